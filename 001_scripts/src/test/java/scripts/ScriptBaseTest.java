package scripts;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import org.junit.Rule;
import org.junit.Test;

/**
 * loadSCEData on a data root made here (SysbioSystem's DataRoot set to a temporary folder).
 */
public class ScriptBaseTest {

	@Rule
	public DataRootFolder root = new DataRootFolder();

	/** A study with log flag 10 holds log10 values: a missing value is filled as 0, not as 1 (3.32 in log2). */
	@Test
	public void log10StudyFillsMissingValuesWithZero() throws Exception {
		root.write("expression/sce/YeastArrays/YeastData.txt", "Name\tFile\tSymbol\tLog\tPlatform\tGzip\n"
				+ "study10\tstudy10.txt\t0\t10\t0\t0\n");
		root.write("expression/sce/YeastArrays/study10.txt", "ID\tc1\tc2\n"
				+ "YAL001C\t1\t\n"
				+ "YAL002W\t0.5\t2\n");

		ExtendedDataMatrix data = new ScriptBase().loadSCEData("study10", EstimationMethod.ZERO_ESTIMATION);

		float[] row = data.getDataRow(data.getProbeIndex("YAL001C"));
		assertEquals(3.3219f, row[0], 1e-3f);
		assertEquals(0f, row[1], 1e-6f);
	}
}

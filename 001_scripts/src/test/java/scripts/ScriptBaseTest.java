package scripts;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.expression.algo.MissingValueEstimator.EstimationMethod;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * loadSCEData on a data root made here (SysbioSystem's DataRoot set to a temporary folder).
 */
public class ScriptBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String root;

	private void write(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void pointDataRoot() {
		root = tmp.getRoot().getPath() + "/";
		SysbioSystem.props.setProperty("DataRoot", root);
	}

	@After
	public void clearDataRoot() {
		SysbioSystem.props.clear();
	}

	/** A study with log flag 10 holds log10 values: a missing value is filled as 0, not as 1 (3.32 in log2). */
	@Test
	public void log10StudyFillsMissingValuesWithZero() throws Exception {
		write("expression/sce/YeastArrays/YeastData.txt", "Name\tFile\tSymbol\tLog\tPlatform\tGzip\n"
				+ "study10\tstudy10.txt\t0\t10\t0\t0\n");
		write("expression/sce/YeastArrays/study10.txt", "ID\tc1\tc2\n"
				+ "YAL001C\t1\t\n"
				+ "YAL002W\t0.5\t2\n");

		ExtendedDataMatrix data = new ScriptBase().loadSCEData("study10", EstimationMethod.ZERO_ESTIMATION);

		float[] row = data.getDataRow(data.getProbeIndex("YAL001C"));
		assertEquals(3.3219f, row[0], 1e-3f);
		assertEquals(0f, row[1], 1e-6f);
	}
}

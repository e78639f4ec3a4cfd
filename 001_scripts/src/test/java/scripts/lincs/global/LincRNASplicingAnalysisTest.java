/*
 * Writes a transcriptStats table for samples A and B, runs computeRatiosForSplicedUnspliced on it,
 * and compares the splicedRatios file it derives.
 */
package scripts.lincs.global;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * computeRatiosForSplicedUnspliced on a transcriptStats table as identifyRetainedIntrons writes it.
 */
public class LincRNASplicingAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ratiosComeFromTheSplicedAndUnsplicedColumns() throws Exception {
		// Per name: CoveredIntrons, Spliced, Unspliced, Total, Ratio, WorstIntron.
		String base = new File(tmp.getRoot(), "x").getPath();
		// The file name is the base plus .LINC.transcriptStats.txt, which is where the method
		// reads from. Only the Spliced and Unspliced columns (7, 1 for A and 15, 3 for B) enter
		// the expected values.
		Files.write(new File(base + ".LINC.transcriptStats.txt").toPath(), ("ID\tExons"
				+ "\tA_CoveredIntrons\tA_Spliced\tA_Unspliced\tA_Total\tA_Ratio\tA_WorstIntron"
				+ "\tB_CoveredIntrons\tB_Spliced\tB_Unspliced\tB_Total\tB_Ratio\tB_WorstIntron\n"
				+ "T1\t3\t2\t7\t1\t8\t0.8333\t0.5\t2\t15\t3\t18\t0.8421\t0.6\n").getBytes(StandardCharsets.UTF_8));

		// Both directions are written, so A over B is the negation of B over A: log2((1+7)/(1+15))
		// = -1 spliced and log2((1+1)/(1+3)) = -1 unspliced.
		new LincRNASplicingAnalysis().computeRatiosForSplicedUnspliced(new String[] {"A", "B"}, base, 1);

		// log2((1+15)/(1+7)) = 1 spliced and log2((1+3)/(1+1)) = 1 unspliced.
		assertEquals(Arrays.asList("ID\tRatio B A spliced\tRatio B A unspliced\tRatio A B spliced\tRatio A B unspliced",
				"T1\t1.0\t1.0\t-1.0\t-1.0"),
				Files.readAllLines(new File(base + ".splicedRatios.txt").toPath()));
	}
}

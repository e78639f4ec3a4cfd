/*
 * Runs LOHAnalysis on a seven-call genotype file with a one-sample sheet, then checks the segment
 * lines written and a chi-square p-value.
 */
package scripts.snp;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import scripts.DataRootFolder;

/**
 * LOHAnalysis on small inputs: segments of every chromosome are extracted, and the 2x2
 * chi-square has one degree of freedom.
 */
public class LOHAnalysisTest {

	@Rule
	public DataRootFolder root = new DataRootFolder();

	@Test
	public void extractCNVSegmentsKeepsTheLastChromosome() throws Exception {
		// The sheet maps ID S1 to Name1, which both expected lines carry, and the S1.GType column
		// holds S1's calls.
		root.write("genotypes/hsa/ES-LOH/sample_names.0909.txt",
				"Use\tID\tName\tDesc\tType\tPassage\tRep\tIsRep\n1\tS1\tName1\tdesc\tESC\tp10\tS1\t0\n");
		File in = new File(root.getRoot(), "calls.txt.gz");
		try (Writer w = OutputUtilities.openGZipOutput(in.getPath())) {
			w.write("Index\tSNP\tX\tChr\tPosition\tc5\tc6\tc7\tc8\tc9\tS1.GType\n");
			w.write("1\trs1\t-\t1\t100\t-\t-\t-\t-\t-\t2\n");
			w.write("2\trs2\t-\t1\t200\t-\t-\t-\t-\t-\t1\n");
			w.write("3\trs3\t-\t1\t300\t-\t-\t-\t-\t-\t1\n");
			w.write("4\trs4\t-\t1\t400\t-\t-\t-\t-\t-\t2\n");
			w.write("5\trs5\t-\t2\t100\t-\t-\t-\t-\t-\t2\n");
			w.write("6\trs6\t-\t2\t200\t-\t-\t-\t-\t-\t0\n");
			w.write("7\trs7\t-\t2\t300\t-\t-\t-\t-\t-\t2\n");
		}
		File out = new File(root.getRoot(), "segs.txt");

		new LOHAnalysis().extractCNVSegments(in.getPath(), out.getPath(), null);

		// Chromosome 2 ends the input, so its line appears only if a segment still open at end of
		// file is written; the last field equals end minus start plus one: 400-200+1=201 and
		// 300-200+1=101.
		assertEquals(Arrays.asList("S1\tName1\t1\t2\t1\t200\t400\t201", "S1\tName1\t0\t1\t2\t200\t300\t101"),
				Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void computeChiSqUsesOneDegreeOfFreedom() {
		// Statistic 7.5 (the example of computeChiSq); with 1 degree of freedom p is 0.00617.
		assertEquals(0.00617, new LOHAnalysis().computeChiSq(5, 3, 10, 30, 8, 40), 1e-4);
	}
}

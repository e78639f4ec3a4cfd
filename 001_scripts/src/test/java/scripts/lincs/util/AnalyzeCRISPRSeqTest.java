package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AnalyzeCRISPRSeq analyze_reads on a read table: count, mouse, CIGAR, sequence.
 */
public class AnalyzeCRISPRSeqTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void summarisesEveryMouseAndTrailingInsertions() throws Exception {
		// m1 has a 78M wild type and a 2-base insertion at the read end; m2 has no mapped read.
		File reads = tmp.newFile("reads.txt");
		Files.write(reads.toPath(), ("60\tm1\t78M\tACGT\n40\tm1\t76M2I\tACGT\n10\tm2\t*\tACGT\n")
				.getBytes(StandardCharsets.UTF_8));

		AnalyzeCRISPRSeq.main(new String[] {"analyze_reads", reads.getPath()});

		List<String> sum = Files.readAllLines(new File(reads.getPath() + ".sum.txt").toPath());
		Collections.sort(sum);
		// mouse, alleles, WT, total, % mapped, % WT, % non-WT, % deletions, FS/non-FS deletions,
		// FS/non-FS insertions
		assertEquals(Arrays.asList("m1\t2\t60\t100\t100.0\t60.0\t40.0\t0.0\t0\t0\t40\t0",
				"m2\t1\t0\t10\t0.0\t0.0\t0.0\t0.0\t0\t0\t0\t0"), sum);
	}
}

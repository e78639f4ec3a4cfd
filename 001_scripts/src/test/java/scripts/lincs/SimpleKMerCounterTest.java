/*
 * Counts the k-mers that SimpleKMerCounter prints for a one-read FASTQ file. Standard output is
 * captured while countKMers runs, and the test then searches that output for tab-separated k-mer
 * and count lines.
 */
package scripts.lincs;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.util.OutputUtilities;

/**
 * SimpleKMerCounter on a small FASTQ file: the k-mer counts it prints.
 */
public class SimpleKMerCounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsTheLastKMerOfEachRead() throws Exception {
		// ACGTACGT holds ACGT at offsets 0 and 4, the latter ending the read.
		File fastq = tmp.newFile("reads.fastq");
		Files.write(fastq.toPath(), "@r1\nACGTACGT\n+\nIIIIIIII\n".getBytes(StandardCharsets.UTF_8));

		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed counts can be read back. The finally
		// block puts the real stream back even if countKMers throws, so later tests still print
		// normally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			new SimpleKMerCounter().countKMers(fastq.getPath(), OutputUtilities.CompressionType.UNCOMPRESSED, 0, 4, 100);
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString("UTF-8");
		// ACGTACGT gives ACGT at offsets 0 and 4, so a count of 2 means the window ending on the
		// read's last base is counted. The output is passed as the assertion message so that a
		// failure shows everything that was printed.
		assertTrue(out, out.contains("ACGT\t2\n"));
		// TACG occurs only at offset 3, so it must be counted exactly once.
		assertTrue(out, out.contains("TACG\t1\n"));
	}
}

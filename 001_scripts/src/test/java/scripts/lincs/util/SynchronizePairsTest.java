/*
 * Runs SynchronizePairs names on a single-end gzipped FASTQ file, with R2 given as NONE and a file
 * of banned barcodes. It then counts the lines of the clean output.
 */
package scripts.lincs.util;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SynchronizePairs "names" run on single-end reads (R2 given as NONE) with a banned barcode list.
 */
public class SynchronizePairsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void singleEndRunWithBannedBarcodesKeepsEveryRead() throws Exception {
		String base = new File(tmp.getRoot(), "s").getPath();
		// try-with-resources closes the gzip writer, so the input is complete before main reads
		// it.
		try (Writer w = OutputUtilities.openGZipOutput(base + ".fastq.gz")) {
			w.write("@r1\nACGTACGT\n+\nIIIIIIII\n@r2\nTTTTGGGG\n+\nIIIIIIII\n");
		}
		File banned = tmp.newFile("banned.txt");
		Files.write(banned.toPath(), "ACGT\n".getBytes(StandardCharsets.UTF_8));

		// The base is passed without an extension: the reads sit at base.fastq.gz and the output
		// is expected at base.clean.fastq.gz.
		SynchronizePairs.main(new String[] {"names", base, "NONE", "-banBarcodes", banned.getPath()});

		int lines = 0;
		try (BufferedReader br = OutputUtilities.openInput(base + ".clean.fastq.gz", OutputUtilities.CompressionType.GZIP)) {
			while (br.readLine() != null)
				lines++;
		}
		// 8 lines are two four-line records, so both reads are kept even though r1 begins with the
		// banned ACGT.
		assertEquals(8, lines);
	}
}

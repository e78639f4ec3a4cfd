/*
 * Runs CheckChromosomeNames.main on a gzipped BED12 file and a chrom.sizes table, capturing what
 * it prints. It then checks the entry count and the two bracketed chromosome lists.
 */
package scripts.lincs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CheckChromosomeNames as it is run: a gzipped BED12 file and a chrom.sizes table, the two
 * chromosome lists printed.
 */
public class CheckChromosomeNamesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses the first line that starts with the label, taking the text between its first '[' and
	 * last ']' as a list split on ", ". For example, "Matching chromosomes: [chr1, chr2]" gives
	 * {chr1, chr2}. Empty brackets give an empty set, because splitting an empty string would
	 * otherwise yield one empty name.
	 */
	private static Set<String> listed(String out, String label) {
		for (String line : out.split("\n")) {
			if (line.startsWith(label)) {
				String inner = line.substring(line.indexOf('[') + 1, line.lastIndexOf(']')).trim();
				return inner.isEmpty() ? new HashSet<String>() : new HashSet<String>(Arrays.asList(inner.split(", ")));
			}
		}
		// A missing label fails the test and includes the whole printed output for context.
		throw new AssertionError("No line " + label + " in:\n" + out);
	}

	@Test
	public void listsSharedAndUnknownChromosomes() throws Exception {
		File bed = tmp.newFile("genes.bed.gz");
		Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(bed)), StandardCharsets.UTF_8);
		w.write("chr1\t100\t200\tgeneA\t0\t+\t100\t200\t0\t2\t30,20,\t0,80,\n"
				+ "chr2\t50\t80\tgeneB\t0\t-\t50\t80\t0\t1\t30,\t0,\n"
				+ "chrUn\t10\t20\tgeneC\t0\t+\t10\t20\t0\t1\t10,\t0,\n");
		// The writer must be closed before main runs, so the gzip trailer is written and the file
		// reads back complete.
		w.close();
		File sizes = tmp.newFile("hg.chrom.sizes");
		Files.write(sizes.toPath(), "chr1\t1000\nchr2\t500\nchr3\t300\n".getBytes(StandardCharsets.UTF_8));

		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CheckChromosomeNames.main(new String[] {bed.getPath(), sizes.getPath()});
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString("UTF-8");
		// Three BED rows must be reported as 3 entries.
		assertTrue(out, out.contains("3 entries"));
		// chr3 is in the sizes table but not in the BED file, and it is expected in neither list.
		// The lists therefore cover only chromosomes used in the BED file. Sets make the printed
		// order irrelevant.
		assertEquals(new HashSet<String>(Arrays.asList("chr1", "chr2")), listed(out, "Matching chromosomes: "));
		assertEquals(new HashSet<String>(Arrays.asList("chrUn")), listed(out, "Nonmatching chromosomes: "));
	}
}

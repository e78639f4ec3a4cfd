/*
 * Runs AnalyzeLOC647979 through main in analyze_sequences mode with the -writeSitesAll flag. It
 * then checks each motif hit that is written to the extra ".sitesAll.txt" file.
 */
package scripts.lincs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AnalyzeLOC647979 analyze_sequences on a FASTA file without a BED file.
 */
public class AnalyzeLOC647979Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAllSitesWithoutBedFile() throws Exception {
		File fa = tmp.newFile("seqs.fa");
		Files.write(fa.toPath(), ">s1\nAAACGTAAAAACGTAA\n>s2\nTTTTTT\n".getBytes(StandardCharsets.UTF_8));
		File motifs = tmp.newFile("motifs.txt");
		Files.write(motifs.toPath(), "ACGT\n".getBytes(StandardCharsets.UTF_8));
		String out = new File(tmp.getRoot(), "out.txt").getPath();

		// The arguments are the mode, the flag, the FASTA file, the motif list, the value 0 and
		// the output prefix.
		AnalyzeLOC647979.main(new String[] {"analyze_sequences", "-writeSitesAll", fa.getPath(), motifs.getPath(), "0", out});

		// In AAACGTAAAAACGTAA the motif ACGT starts at 0-based offsets 2 and 10, and each hit has
		// length 4. Sequence s2 has no hit, so it produces no line.
		assertEquals(Arrays.asList("s1\t2\tACGT\t4", "s1\t10\tACGT\t4"),
				Files.readAllLines(new File(out + ".sitesAll.txt").toPath()));
	}
}

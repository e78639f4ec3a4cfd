package edu.mitetix.compbio.mirna;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mature sequences read from miRBase and tab-delimited files, and their seeds.
 */
public class MirSequenceDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f.getPath();
	}

	/** A miRBase sequence line: the blocks, then the running count ending at column 80. */
	private static String seqLine(String blocks, int count) {
		return String.format("%-78s%2d%n", "     " + blocks, count);
	}

	/**
	 * The location 5..26 includes both ends, so the mature keeps all 22 bases of its stem loop.
	 */
	@Test
	public void miRBaseMatureKeepsItsLastBase() throws Exception {
		String dat = "ID   hsa-mir-21        standard; RNA; HSA; 30 BP.\n"
				+ "XX\n"
				+ "FT   miRNA           5..26\n"
				+ "FT                   /accession=\"MIMAT0000076\"\n"
				+ "FT                   /product=\"hsa-miR-21\"\n"
				+ "XX\n"
				+ "SQ   Sequence 30 BP; 7 A; 4 C; 8 G; 0 T; 11 other;\n"
				+ seqLine("ugucuagcuu aucagacuga uguugacugu", 30)
				+ "//\n";
		MirSequenceDB db = new MirSequenceDB(file(dat), MirSequenceDB.FileFormat.MIRBASE);

		assertEquals("UAGCUUAUCAGACUGAUGUUGA", db.getSequence("hsa-mir-21"));
		assertEquals("UAGCUUAU", db.getSeed("hsa-mir-21"));
	}

	/**
	 * A stored sequence that is only the seed, shorter than eight bases, is its own seed.
	 */
	@Test
	public void seedOfAShortSequenceIsTheSequence() throws Exception {
		MirSequenceDB db = new MirSequenceDB(file("name\tfamily\tsequence\nhsa-miR-21\tmiR-21\tAGCUUAU\n"),
				MirSequenceDB.FileFormat.OUR);

		assertEquals("AGCUUAU", db.getSeed("hsa-mir-21"));
	}
}

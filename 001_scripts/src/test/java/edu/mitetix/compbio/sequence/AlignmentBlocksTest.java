/*
 * Exercises both MAF readers of AlignmentBlocks on one alignment block. The block comes after a
 * header, a comment and an empty line, so each reader must get past those lines before it parses
 * the block.
 */
package edu.mitetix.compbio.sequence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.mitetix.compbio.util.OutputUtilities;

/**
 * Both MAF readers on the example of the MAF format description: a header, a comment line and a
 * blank line before the first block.
 */
public class AlignmentBlocksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the example into a new file in the temporary folder on each call and returns its
	 * path.
	 */
	private String maf() throws Exception {
		File f = tmp.newFile("example.maf");
		Files.write(f.toPath(), ("##maf version=1 scoring=tba.v8\n"
				+ "# tba.v8 (((human chimp) baboon) (mouse rat))\n"
				+ "\n"
				+ "a score=23262.0\n"
				+ "s hg16.chr7    27578828 38 + 158545518 AAA-GGGAATGTTAACCAAATGA---ATTGTCTCTTACGGTG\n"
				+ "s panTro1.chr6 28741140 38 + 161576975 AAA-GGGAATGTTAACCAAATGA---ATTGTCTCTTACGGTG\n"
				+ "s baboon         116834 38 +   4622798 AAA-GGGAATGTTAACCAAATGA---GTTGTCTCTTATGGTG\n"
				+ "s mm4.chr6     53215344 38 + 151104725 -AATGGGAATGTTAAGCAAACGA---ATTGTCTCTCAGTGTG\n"
				+ "s rn3.chr4     81344243 40 + 187371129 -AA-GGGGATGCTAAGCCAATGAGTTGTTGTCTCTCAATGTG\n"
				+ "\n").getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void retrieveAlignableBlocksReadsPastTheBlankHeaderLine() throws Exception {
		AbstractList<long[]> blocks = new AlignmentBlocks().retrieveAlignableBlocks(maf(),
				OutputUtilities.CompressionType.UNCOMPRESSED, "hg16", "chr7");

		assertEquals(1, blocks.size());
		// The hg16 row starts at 27578828 and has size 38, so the block ends at 27578828 + 38 =
		// 27578866.
		assertArrayEquals(new long[] {27578828, 27578866}, blocks.get(0));
	}

	@Test
	public void readFromMAFReadsPastTheBlankHeaderLine() throws Exception {
		AlignmentBlocks blocks = new AlignmentBlocks();
		// The last argument is null, and the block is still stored under chr7.
		blocks.readFromMAF(maf(), OutputUtilities.CompressionType.UNCOMPRESSED, "hg16", null);

		assertEquals(1, blocks.getAllBlocks("chr7").size());
		// Besides hg16, the block has four more species rows (panTro1, baboon, mm4 and rn3), which
		// matches the expected count of informant species.
		assertEquals(4, blocks.getAllBlocks("chr7").iterator().next().getInformantSpecies().size());
	}
}

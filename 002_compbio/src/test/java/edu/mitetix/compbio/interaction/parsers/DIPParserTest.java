/*
 * Checks that DIPParser still loads the edge from an interaction file whose last line is empty.
 * Numeric identifiers in each record are translated to gene IDs through a gzip-compressed table,
 * and the parse is limited to taxon 9606.
 */
package edu.mitetix.compbio.interaction.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DIPParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A file ending in an empty line loads its edge instead of aborting the parse. */
	@Test
	public void trailingEmptyLineIsSkipped() throws Exception {
		// The table has a header row and two rows for taxon 9606; the last column pairs 11 with G1
		// and 22 with G2.
		File trans = tmp.newFile("gene2accession.gz");
		Writer w = OutputUtilities.openGZipOutput(trans.getPath());
		w.write("tax_id\tGeneID\t2\t3\t4\t5\t6\tgi\n9606\tG1\t-\t-\t-\t-\t-\t11\n9606\tG2\t-\t-\t-\t-\t-\t22\n");
		w.close();
		File dip = tmp.newFile("dip.txt");
		FileWriter fw = new FileWriter(dip);
		// One record whose endpoints carry 11 and 22, then an empty line; the assertions expect
		// this record to become the edge G1-G2.
		fw.write("E1\t\tn1\ts1\tp1\t11\tN2\tn2\ts2\tp2\t22\n\n");
		fw.close();
		InteractionMap im = new DIPParser().parseInteractionFile(dip.getPath(), CompressionType.UNCOMPRESSED, trans.getPath(), 9606);
		assertEquals(1, im.sizeInteractions());
		assertNotNull(im.getInteraction(im.getInteractor("G1"), im.getInteractor("G2")));
	}
}

/*
 * Writes Reactome-style tab-separated text to temporary files and parses it with
 * CustomParser.parseReactome for yeast, against a gene database that knows A, B and C. The
 * returned count of loaded interactions is asserted, and the map is inspected for the pair. Each
 * reactome call writes a new file.
 */
package edu.mitetix.compbio.interaction.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Species yeast = TaxonomyUniverse.getSaccharomycesCerevisiae();

	private String file(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f.getPath();
	}

	/**
	 * Maps A, B and C to the symbols SA, SB and SC.
	 */
	private SimpleGeneDB domain() {
		Map<String, String> names = new HashMap<String, String>();
		for (String id : new String[] {"A", "B", "C"})
			names.put(id, "S" + id);
		return new SimpleGeneDB(yeast, names);
	}

	private int reactome(String text, InteractionMap im) throws Exception {
		// Files are read uncompressed.
		return new CustomParser().parseReactome(file(text), CompressionType.UNCOMPRESSED, im, yeast, domain(), true, true);
	}

	/** An empty file loads nothing, and a blank line before the rows is skipped. */
	@Test
	public void reactomeEmptyFileAndLeadingBlankLine() throws Exception {
		assertEquals(0, reactome("", new InteractionMap("net")));
		InteractionMap im = new InteractionMap("net");
		// The leading newline forms a blank line. The row puts SGD:A and SGD:B in columns 0 and 3
		// and the reaction id in column 7.
		assertEquals(1, reactome("\nSGD:A\t-\t-\tSGD:B\t-\t-\treaction\tR1\n", im));
		assertNotNull(im.getInteraction(im.getInteractor("A"), im.getInteractor("B")));
	}

	/** For yeast only rows with SGD ids on both sides are loaded; a UniProt partner is left out. */
	@Test
	public void reactomeYeastKeepsOnlySgdPairs() throws Exception {
		InteractionMap im = new InteractionMap("net");
		// Besides the "# header" line, only the SGD-to-SGD row counts; the UniProt row adds
		// nothing, leaving one interaction.
		assertEquals(1, reactome("# header\nSGD:A\t-\t-\tSGD:B\t-\t-\treaction\tR1\n"
				+ "SGD:A\t-\t-\tUniProt:C\t-\t-\treaction\tR2\n", im));
		assertEquals(1, im.sizeInteractions());
	}
}

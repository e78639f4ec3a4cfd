/*
 * Checks how DefaultNetworkLoader counts phosphorylation sites per protein from kinase-target
 * pairs. The test lays out a temporary data root with interactions/sce and annotation/sce folders.
 * The loader gets the root path with a trailing slash, and a yeast gene database whose map holds
 * K1 and K2.
 */
package edu.mitetix.compbio.interaction.parsers;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultNetworkLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * T1 is the target of two kinases and on the chip, T2 of one and not on it, T3 only on the chip:
	 * they count 2, 1 and 0.
	 */
	@Test
	public void chipProteinsKeepTheirPhosphoSiteCount() throws Exception {
		File sce = tmp.newFolder("interactions", "sce");
		// Three kinase-target pairs: T1 is the target twice, T2 once.
		Files.write(new File(sce, "Ptacek05.inter").toPath(), "K1\tT1\nK2\tT1\nK1\tT2\n".getBytes());
		File chip = tmp.newFolder("annotation", "sce");
		// T3 appears in no pair, so its expected count of 0 can only come from the chip list.
		Files.write(new File(chip, "orfsOnProteinChip.txt").toPath(), "T1\nT3\n".getBytes());
		Map<String, String> kinases = new HashMap<String, String>();
		kinases.put("K1", "K1");
		kinases.put("K2", "K2");
		AttribSet sites = new DefaultNetworkLoader(tmp.getRoot().getPath() + "/")
				.generateNumberOfPhosphoSitesFromPtacek(new SimpleGeneDB(TaxonomyUniverse.getSaccharomycesCerevisiae(), kinases));
		assertEquals(2f, sites.getAttrib("T1"), 0f);
		assertEquals(1f, sites.getAttrib("T2"), 0f);
		assertEquals(0f, sites.getAttrib("T3"), 0f);
	}
}

/*
 * Builds pillars and YGOB gene orders for two yeast species from small temporary files, then
 * checks the contig figures that PillarBreakpointAnalysis reports for three adjacent query genes.
 */
package edu.mitetix.compbio.geneorder;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PillarBreakpointAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each line, followed by a line separator, into a new file in the temporary folder.
	 * newFile fails if the name is already taken, so each name can be used only once per test.
	 */
	private File write(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		PrintWriter pw = new PrintWriter(f);
		for (String line : lines)
			pw.println(line);
		pw.close();
		return f;
	}

	/**
	 * Three query genes whose orthologs lie next to each other on one chromosome form one contig of
	 * three genes.
	 */
	@Test
	public void adjacentOrthologsFormOneContig() throws Exception {
		Species scer = TaxonomyUniverse.getSaccharomycesCerevisiae();
		Species klac = TaxonomyUniverse.getKluyveromycesLactis();
		Species[] specs = {scer, klac};

		Pillars pillars = new Pillars(specs, specs);
		// Each pillar line pairs one S. cerevisiae gene with its K. lactis counterpart, separated
		// by a tab.
		pillars.readYGOBPillars(write("pillars.tab", "a1\tb1", "a2\tb2", "a3\tb3").getPath());
		Map<Species, GeneOrder> orders = new HashMap<Species, GeneOrder>();
		// Both orders place their three genes on chromosome 1 with the same strand, one after
		// another.
		orders.put(scer, GeneOrder.createFromYGOBFormat(scer,
				write("scer.tab", "a1\t1\t+", "a2\t1\t+", "a3\t1\t+").getPath()));
		orders.put(klac, GeneOrder.createFromYGOBFormat(klac,
				write("klac.tab", "b1\t1\t+", "b2\t1\t+", "b3\t1\t+").getPath()));

		PillarBreakpointAnalysis pba = new PillarBreakpointAnalysis(pillars, orders,
				PillarBreakpointAnalysis.RELATIVE_INTACT_SCORE);
		float[] res = pba.countContigLengths(scer, new String[] {"a1", "a2", "a3"});

		// {window size, species with a contig, average longest contig}
		assertEquals(3f, res[0], 0f);
		assertEquals(1f, res[1], 0f);
		assertEquals(3f, res[2], 0f);
	}
}

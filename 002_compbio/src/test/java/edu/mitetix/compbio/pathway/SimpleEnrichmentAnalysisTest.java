package edu.mitetix.compbio.pathway;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The corrections of SimpleEnrichmentAnalysis, on background G0..G19 and target {G0, G1, G2, G7}:
 * a pathway of G0..G4 has raw p = 31/969 = 0.032 (see ModuleEnrichmentTest), R = {G7, G8, G9}
 * has 0.509.
 */
public class SimpleEnrichmentAnalysisTest {

	private static Set<String> genes(int... ks) {
		Set<String> out = new HashSet<String>();
		for (int k : ks)
			out.add("G" + k);
		return out;
	}

	private static EnrichmentResult run(SimpleAnnotationDB db, double thres, MultipleTestingCorrection corr) {
		int[] all = new int[20];
		for (int k = 0; k < 20; k++)
			all[k] = k;
		AbstractList<Collection<String>> targets = new ArrayList<Collection<String>>();
		targets.add(genes(0, 1, 2, 7));
		return new SimpleEnrichmentAnalysis().computeEnrichments(targets, genes(all), db, thres, 1, corr).get(0);
	}

	/**
	 * Step-up: with m = 3 tests the lines are 0.05/3 and 0.1/3. The first of the two 0.032s
	 * misses its line, but the larger meets the second, so both pass; R stays out.
	 */
	@Test
	public void fdrAcceptsEveryRankUpToTheLastPassing() {
		SimpleAnnotationDB db = new SimpleAnnotationDB("db");
		db.addAnnotationSet(new SimpleAnnotationSet("P", "P", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("P2", "P2", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("R", "R", genes(7, 8, 9)));
		EnrichmentResult res = run(db, 0.05, MultipleTestingCorrection.FDR);
		assertEquals(new HashSet<String>(Arrays.asList("P", "P2")), new HashSet<String>(res.getCategories()));
		assertEquals(31.0 / 969, res.getPValue(0), 1e-12);
	}

	/** Bonferroni multiplies by the number of tests, 1 target set times 2 pathways: 2 * 31/969. */
	@Test
	public void bonferroniMultipliesByTheNumberOfTests() {
		SimpleAnnotationDB db = new SimpleAnnotationDB("db");
		db.addAnnotationSet(new SimpleAnnotationSet("P", "P", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("R", "R", genes(7, 8, 9)));
		EnrichmentResult res = run(db, 0.1, MultipleTestingCorrection.BONFERRONI_CORRECTION);
		assertEquals(Arrays.asList("P"), res.getCategories());
		assertEquals(2 * 31.0 / 969, res.getPValue(0), 1e-12);
	}
}

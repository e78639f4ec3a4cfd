package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ModuleEnrichmentTest {

	private static Set<String> genes(int... ks) {
		Set<String> out = new HashSet<String>();
		for (int k : ks)
			out.add("G" + k);
		return out;
	}

	/**
	 * Background G0..G19, module {G0, G1, G2, G7}. Pathway P = G0..G4 holds 3 of its 4 genes:
	 * P(X >= 3) = [C(5,3)C(15,1) + C(5,4)C(15,0)] / C(20,4) = (150 + 5) / 4845 = 31/969, factor
	 * (3/4) / (5/20) = 3. R = {G7, G8, G9} holds one gene: 1 - C(17,4)/C(20,4) = 0.509, above 0.05;
	 * Q shares no gene. So P alone is reported.
	 */
	@Test
	public void moduleEnrichedInPathway() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("s", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int k = 0; k < 19; k++)
			im.addInteractionSource("G" + k, "G" + (k + 1), src, false, "-");
		Module module = new Module("m", im, im.getInteractors(genes(0, 1, 2, 7)));

		SimpleAnnotationDB db = new SimpleAnnotationDB("pathways");
		db.addAnnotationSet(new SimpleAnnotationSet("P", "P", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("Q", "Q", genes(10, 11, 12, 13, 14, 15)));
		db.addAnnotationSet(new SimpleAnnotationSet("R", "R", genes(7, 8, 9)));
		AnnotationDBManager dbs = new AnnotationDBManager();
		dbs.addDB(db, false);
		module.setAnnotationDBs(dbs, im.getIdentifiers(), null);

		EnrichmentResult res = module.getAnnotationData(0);
		assertEquals(Arrays.asList("P"), res.getCategories());
		assertEquals(31.0 / 969, res.getPValue(0), 1e-12);
		assertEquals(3.0, res.getEnrichmentFactor(0), 1e-9);
		assertEquals(genes(0, 1, 2), res.getGeneIds(0));
	}

	/**
	 * Two copies of P (raw 31/969 = 0.032 each) and R (0.509), three sets tested. Bonferroni:
	 * 3 * 0.032 = 0.096 for each P. Benjamini-Hochberg: min(0.032 * 3/1, 0.032 * 3/2) = 0.048 for
	 * both, R 0.509. At 0.05 only FDR keeps them.
	 */
	@Test
	public void correctionsCountTheSetsTested() {
		InteractionMap im = new InteractionMap("net");
		for (int k = 0; k < 20; k++)
			im.getOrAddInteractor("G" + k);
		Module module = new Module("m", im, im.getInteractors(genes(0, 1, 2, 7)));
		SimpleAnnotationDB db = new SimpleAnnotationDB("pathways");
		db.addAnnotationSet(new SimpleAnnotationSet("P", "P", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("P2", "P2", genes(0, 1, 2, 3, 4)));
		db.addAnnotationSet(new SimpleAnnotationSet("R", "R", genes(7, 8, 9)));

		AnnotationData bonf = new AnnotationData(module, db, im.getIdentifiers(), 0.1,
				MultipleTestingCorrection.BONFERRONI_CORRECTION, false, null, false);
		assertEquals(2, bonf.sizeCategories());
		assertEquals(3 * 31.0 / 969, bonf.getPValue(0), 1e-12);
		bonf.pvalueThresholdChanged(0.05);
		assertEquals(0, bonf.sizeCategories());

		AnnotationData fdr = new AnnotationData(module, db, im.getIdentifiers(), 0.05,
				MultipleTestingCorrection.FDR, false, null, false);
		assertEquals(new HashSet<String>(Arrays.asList("P", "P2")), new HashSet<String>(fdr.getCategories()));
		assertEquals(1.5 * 31.0 / 969, fdr.getPValue(1), 1e-12);
		assertEquals(31.0 / 969, fdr.getRawPValue(1), 1e-12);
	}
}

package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.annot.SubsetManagerTANGO;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.promoters.PromoterAnalysisTool;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * TANGO and PRIMA run their programs and write and read their files in the working folder, which
	 * a JVM cannot change: main runs in a new JVM started in the test's folder, where the stand-in
	 * from the checkout (../stubs, seen from the module folder the tests run in) is linked under the
	 * name the code runs. Returns the module's results that main wrote.
	 */
	private BufferedReader runInFolder(String analysis, String standIn, String program) throws Exception {
		File dir = _tmp.getRoot();
		Files.createSymbolicLink(new File(dir, program).toPath(), new File("../stubs/" + standIn).getAbsoluteFile().toPath());
		File log = new File(dir, "log.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ModuleEnrichmentTest.class.getName(), analysis).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		int exit = p.waitFor();
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, exit);
		return Files.newBufferedReader(new File(dir, "result.txt").toPath());
	}

	/**
	 * Runs TANGO (args[0] "tango") or PRIMA on the module G0, G1, G2, G7 in the background G0..G19
	 * and writes the module's results to result.txt, all in the working folder.
	 */
	public static void main(String[] args) throws IOException {
		InteractionMap im = new InteractionMap("net");
		for (int k = 0; k < 20; k++)
			im.getOrAddInteractor("G" + k);
		Module module = new Module("m", im, im.getInteractors(genes(0, 1, 2, 7)));
		ModuleSet sm = new ModuleSet("modules");
		sm.addModule(module);
		Species human = TaxonomyUniverse.getHuman();
		BufferedWriter bw = Files.newBufferedWriter(new File("result.txt").toPath());
		if (args[0].equals("tango")) {
			SimpleAnnotationDB db = new SimpleAnnotationDB("pathways");
			db.addAnnotationSet(new SimpleAnnotationSet("P", "pathway P", genes(0, 1, 2, 3)));
			db.addAnnotationSet(new SimpleAnnotationSet("R", "pathway R", genes(7, 8, 9)));
			Map<String, String> names = new HashMap<String, String>();
			for (String id : im.getIdentifiers())
				names.put(id, "S" + id);
			new SubsetManagerTANGO(human, new ProgressManager()).analyzeAnnotationEnrichment(sm, im.getIdentifiers(), 0.05f,
					null, db, new SimpleGeneDB(human, names));
			module.getFunctionData().writeTabDelimited(bw);
		} else {
			new PromoterAnalysisTool(sm, im.getIdentifiers(), 0.05f, 1, false, "", human, new ProgressManager()).operate();
			module.getPromoterData().writeTabDelimited(bw);
		}
		bw.close();
	}

	/**
	 * Classes of at most the module's size (4) are tested: P = G0..G3 holds 3 module genes,
	 * P(X >= 3) = [C(4,3)C(16,1) + C(4,4)] / C(20,4) = 65/4845, times the 2 classes tested; R shares
	 * one gene, under the overlap of 2 that TANGO asks for.
	 */
	@Test
	public void tangoStandInAnswersTheAnnotationAnalysis() throws Exception {
		new File(_tmp.getRoot(), "annots/temp").mkdirs();
		new File(_tmp.getRoot(), "edu/mitetix/compbio/annot/tango").mkdirs();
		FunctionalData fd = FunctionalData.parseTabDelimited(runInFolder("tango", "tango.pl", "tango_linux.exe"));
		assertEquals(Arrays.asList("pathway P"), fd.getCategories());
		assertEquals(2 * 65.0 / 4845, fd.getPValue(0), 1e-6);
		assertEquals(genes(0, 1, 2), fd.getGeneIds(0));
	}

	/**
	 * TF A [M1] binds G0..G3: 65/4845 as above, Bonferroni over the 2 TFs of the fingerprint file;
	 * B [M2] binds G7 and G12: 1 - C(18,4)/C(20,4) = 0.37, not reported.
	 */
	@Test
	public void primaStandInAnswersThePromoterAnalysis() throws Exception {
		new File(_tmp.getRoot(), "moredata").mkdirs();
		Files.write(new File(_tmp.getRoot(), "moredata/human_fingerprints.txt").toPath(), ("G0\tM1\tA\t0.9\nG1\tM1\tA\t0.8\n"
				+ "G2\tM1\tA\t0.7\nG3\tM1\tA\t0.6\nG7\tM2\tB\t0.9\nG12\tM2\tB\t0.5\n").getBytes());
		PromoterData pd = PromoterData.parseTabDelimited(runInFolder("prima", "run.pl", "run.pl"));
		assertEquals(Arrays.asList("A [M1]"), pd.getCategories());
		assertEquals("M1", pd.getShortName(0));
		assertEquals(2 * 65.0 / 4845, pd.getPValue(0), 1e-6);
		assertEquals(genes(0, 1, 2), pd.getGeneIds(0));
	}
}

package edu.mitetix.compbio.interaction.operation.annot;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.FunctionalData;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * External > TANGO "Selected node attributes in this module set" tests, for each module, the
 * module's nodes that carry each selected attribute.
 */
public class ExecuteTangoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Background G0..G19, module G0..G11, whose nodes G0, G1, G2 carry the attribute "core";
	 * pathway P = G0..G2. The attribute's 3 nodes are P itself: only classes of at most 3 genes are
	 * tested (P alone), P(X >= 3) = 1/C(20,3) = 1/1140. The whole module (12 genes, so R = G12..G15
	 * is tested too) shares 3 genes with P: C(17,9)/C(20,12) = 0.19, not reported.
	 */
	@Test
	public void selectedAttributesAreTestedOnTheirOwn() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "annots/temp").mkdirs();
		new File(dir, "edu/mitetix/compbio/annot/tango").mkdirs();
		// TANGO runs ./tango_linux.exe and writes its files in the working folder, which a JVM
		// cannot change: main runs in a new JVM started there, with the stand-in of the checkout.
		Files.createSymbolicLink(new File(dir, "tango_linux.exe").toPath(), new File("../stubs/tango.pl").getAbsoluteFile().toPath());
		File log = new File(dir, "log.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), ExecuteTangoTest.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.waitFor());

		FunctionalData fd = FunctionalData.parseTabDelimited(Files.newBufferedReader(new File(dir, "result.txt").toPath()));
		assertEquals(Arrays.asList("pathway P"), fd.getCategories());
		assertEquals(1.0 / 1140, fd.getPValue(0), 1e-6);
	}

	/**
	 * Runs the annotation TANGO of the test above on the attribute "core" and writes the module's
	 * result to result.txt in the working folder.
	 */
	public static void main(String[] args) throws Exception {
		InteractionMap im = new InteractionMap("net");
		for (int k = 0; k < 20; k++)
			im.getOrAddInteractor("G" + k);
		Module module = new Module("m", im, im.getInteractors(genes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)));
		module.setNodeProperty(im.getInteractors(genes(0, 1, 2)), "core");
		ModuleSet sm = new ModuleSet("modules");
		sm.addModule(module);

		Species human = TaxonomyUniverse.getHuman();
		Map<String, String> names = new HashMap<String, String>();
		for (String id : im.getIdentifiers())
			names.put(id, "S" + id);
		SimpleAnnotationDB db = new SimpleAnnotationDB("pathways");
		db.addAnnotationSet(new SimpleAnnotationSet("P", "pathway P", genes(0, 1, 2)));
		db.addAnnotationSet(new SimpleAnnotationSet("R", "pathway R", genes(12, 13, 14, 15)));
		AnnotationDBManager dbs = new AnnotationDBManager();
		dbs.addDB(db, false);
		SubsetAnalyzer sa = new SubsetAnalyzer();
		sa.setSpecies(human);
		sa.setGeneDB(new SimpleGeneDB(human, names));
		sa.setAnnotationDBs(dbs);
		sa.addBGSet("all", new HashSet<String>(im.getIdentifiers()));

		new ExecuteTango(sa, null, ExecuteTango.ModuleSetOption.SELECTED_PROPERTIES, ExecuteTango.DBOption.ACTIVE_ANNOTATION)
				.analyzeSubsetManager(sm, new String[] {"core"});
		BufferedWriter bw = Files.newBufferedWriter(new File("result.txt").toPath());
		module.getFunctionData().writeTabDelimited(bw);
		bw.close();
	}

	private static Set<String> genes(int... ks) {
		Set<String> out = new HashSet<String>();
		for (int k : ks)
			out.add("G" + k);
		return out;
	}
}

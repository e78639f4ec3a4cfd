package edu.mitetix.compbio.interaction.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.SubsetEvent;
import edu.mitetix.compbio.interaction.SubsetListener;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis.OverlapCoefficient;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.parsers.SimpleParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.swing.Action;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The graphical SubsetAnalyzer (the one with an ActionsHandler) without its main window, which
 * a headless run cannot open: a network and an expression matrix written here are loaded, MATISSE
 * finds a module set, and the "Remove module set" operation runs through the ActionsHandler. Every
 * other operation reports to or draws in the main window, so this is the one that runs headless.
 */
public class SubsetAnalyzerActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * 30 genes on a ring with random chords; M0..M5 lie on a path of the ring and share one noisy
	 * profile. The actions follow the loaded data: finding modules needs the network, standardizing
	 * needs the matrix, and removing a module set needs one.
	 */
	@Test
	public void loadFindAndRemoveModuleSetThroughActions() throws Exception {
		Random rnd = new Random(7);
		int genes = 30, conds = 30;
		StringBuilder net = new StringBuilder();
		for (int k = 0; k < genes; k++)
			net.append(name(k)).append('\t').append(name((k + 1) % genes)).append('\n');
		for (int k = 0; k < 15; k++) {
			int a = 6 + rnd.nextInt(genes - 6), b = 6 + rnd.nextInt(genes - 6);
			if (a != b)
				net.append(name(a)).append('\t').append(name(b)).append('\n');
		}
		StringBuilder exp = new StringBuilder("ID\tSymbol");
		for (int c = 0; c < conds; c++)
			exp.append("\tc").append(c);
		exp.append('\n');
		float[] pattern = new float[conds];
		for (int c = 0; c < conds; c++)
			pattern[c] = (float)rnd.nextGaussian() * 2;
		for (int k = 0; k < genes; k++) {
			exp.append(name(k)).append('\t').append(name(k));
			for (int c = 0; c < conds; c++) {
				float v = k < 6 ? pattern[c] + 0.3f * (float)rnd.nextGaussian() : 2 * (float)rnd.nextGaussian();
				exp.append('\t').append(String.format(Locale.ROOT, "%.3f", v));
			}
			exp.append('\n');
		}

		SubsetAnalyzer sa = new SubsetAnalyzer();
		ActionsHandler ah = sa.getActionsHandler();
		assertFalse(ah.getFindModules().isEnabled());
		assertTrue(ah.getLoadNetworkTabDelimited().isEnabled());

		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(write("net.txt", net), CompressionType.UNCOMPRESSED, im, 1, 2,
				InteractionType.PROTEIN_PROTEIN, false, null);
		sa.setInteractionMap(im);
		assertTrue(ah.getFindModules().isEnabled());
		assertFalse(ah.getStandardizeDataMatrix().isEnabled());

		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		data.readTabDelimited(write("exp.txt", exp), null);
		data.setName("exp.txt");
		sa.addMatrixData(data);
		assertEquals(genes, sa.getMainMatrixData().sizeProbes());
		assertTrue(ah.getStandardizeDataMatrix().isEnabled());
		assertFalse(ah.getRemoveModuleSet().isEnabled());

		MatisseFinder matisse = new MatisseFinder(tmp.getRoot() + "/matisse", data.getProbeIds(), 10, 0.95f);
		matisse.findModules(sa.getInteractionMap(), new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION), data);
		ModuleSet found = new ModuleSet(matisse.getModules());
		assertTrue(found.size() > 0);
		sa.addModuleSet(found, null, null);
		assertSame(found, sa.getActiveModuleSet());
		assertTrue(ah.getRemoveModuleSet().isEnabled());

		ah.getRemoveModuleSet().actionPerformed(null);
		assertEquals(0, sa.getSubsetManagers().length);
		assertNull(sa.getActiveModuleSet());
	}

	/**
	 * A session of an "Other species" analysis (taxon id -1, an empty SimpleGeneDB, as the start
	 * dialog makes it) opens again in a new SubsetAnalyzer, as "Load session" in the start dialog
	 * does, with its network, expression data and module set.
	 */
	@Test
	public void otherSpeciesSessionLoadsBack() throws Exception {
		SubsetAnalyzer sa = otherSpeciesAnalyzer();
		InteractionMap im = sa.getInteractionMap();
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		data.readTabDelimited(write("exp.txt", "ID\tSymbol\tc0\tc1\nM0\tM0\t1\t2\nM1\tM1\t2\t1\nG3\tG3\t0\t3\n"), null);
		data.setName("exp.txt");
		sa.addMatrixData(data);
		Module module = new Module("m", im, im.getNodes(Arrays.asList(name(0), name(1), name(2))));
		sa.addModuleSet(new ModuleSet(new ArrayList<Module>(Arrays.asList(module)), "found"), null, null);
		String session = new File(tmp.getRoot(), "session.zip").getPath();
		sa.saveSession(session, new ProgressManager(false));

		SubsetAnalyzer back = new SubsetAnalyzer();
		assertTrue(back.loadSession(session, new ProgressManager(false), false));
		assertEquals(-1, back.getSpecies().getTaxaID());
		assertTrue(back.getGeneDB() instanceof SimpleGeneDB);
		assertEquals(4, back.getInteractionMap().getNodes().size());
		assertEquals(3, back.getMatrixData("exp.txt").sizeProbes());
		assertEquals(1, back.getSubsetManagers().length);
		assertEquals(InteractionMap.getIdentifiers(module.getNodes()),
				InteractionMap.getIdentifiers(back.getSubsetManagers()[0].getSubset(0).getNodes()));
	}

	/**
	 * An "Other species" analyzer (taxon id -1, an empty SimpleGeneDB, as the start dialog makes
	 * it) with the network M0-M1-M2-G3.
	 */
	private SubsetAnalyzer otherSpeciesAnalyzer() throws Exception {
		SubsetAnalyzer sa = new SubsetAnalyzer();
		Species other = new Species(-1, "Other species");
		sa.setSpecies(other);
		sa.setGeneDB(new SimpleGeneDB(other));
		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(write("net.txt", "M0\tM1\nM1\tM2\nM2\tG3\n"), CompressionType.UNCOMPRESSED,
				im, 1, 2, InteractionType.PROTEIN_PROTEIN, false, null);
		sa.setInteractionMap(im);
		return sa;
	}

	/**
	 * A session with two module sets, the second one active: loading it back keeps the second one
	 * active.
	 */
	@Test
	public void sessionKeepsTheActiveModuleSet() throws Exception {
		SubsetAnalyzer sa = otherSpeciesAnalyzer();
		InteractionMap im = sa.getInteractionMap();
		ModuleSet first = new ModuleSet(new ArrayList<Module>(Arrays.asList(
				new Module("a", im, im.getNodes(Arrays.asList(name(0), name(1)))))), "first");
		ModuleSet second = new ModuleSet(new ArrayList<Module>(Arrays.asList(
				new Module("b", im, im.getNodes(Arrays.asList(name(1), name(2), "G3"))))), "second");
		sa.addModuleSet(first, null, null);
		sa.addModuleSet(second, null, null);
		sa.setActiveModuleSet(second);
		String session = new File(tmp.getRoot(), "session.zip").getPath();
		sa.saveSession(session, new ProgressManager(false));

		SubsetAnalyzer back = new SubsetAnalyzer();
		assertTrue(back.loadSession(session, new ProgressManager(false), false));
		assertEquals("second", back.getActiveModuleSet().getName());
		assertEquals(2, back.getSubsetManagers().length);
	}

	/**
	 * The main window's module list (InformationPane, which a headless run cannot build) listens
	 * to the active module set; removing one module (as "Remove active module" does) and
	 * filtering overlapping modules must each tell the set's listeners, after the modules left.
	 */
	@Test
	public void removingModulesTellsTheSetListeners() throws Exception {
		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(write("net.txt", "G6\tG7\nG7\tG8\nG8\tG9\nG9\tG10\n"),
				CompressionType.UNCOMPRESSED, im, 1, 2, InteractionType.PROTEIN_PROTEIN, false, null);
		SubsetAnalyzer sa = new SubsetAnalyzer();
		sa.setInteractionMap(im);
		ModuleSet set = new ModuleSet("set");
		for (int k : new int[] {6, 7, 9}) {
			Module m = new Module("m" + k, im, im.getInteractors(Arrays.asList(name(k), name(k + 1))));
			m.setAttribute("Score", k);
			set.addModule(m);
		}
		sa.addModuleSet(set, null, null);
		final List<Integer> listed = new ArrayList<Integer>();
		sa.getActiveModuleSet().addSubsetListener((SubsetListener)Proxy.newProxyInstance(
				SubsetListener.class.getClassLoader(), new Class[] {SubsetListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("subsetRemoved"))
						listed.add(((ModuleSet)((SubsetEvent)args[0]).getSource()).size());
					// The handler keeps its listeners in a HashSet, which asks for hashCode.
					return method.getName().equals("hashCode") ? 0 : null;
				}));

		set.removeSubset(set.getSubset(2));
		assertEquals(1, set.filterOverlaps(OverlapCoefficient.MEET_MIN, 0.5f, "Score"));
		assertEquals(Arrays.asList(2, 1), listed);
	}

	// ---- Actions that stay enabled after a module set is removed ----

	/**
	 * The "Compare module sets" actions stay enabled once two sets were loaded, also after one of
	 * them is removed. With the one set left they must do nothing instead of asking for a second
	 * set that is not there.
	 */
	@Test
	public void twoSetActionsDoNothingWithOneSetLeft() throws Exception {
		SubsetAnalyzer sa = analyzerWithNetwork();
		ActionsHandler ah = sa.getActionsHandler();
		sa.addModuleSet(moduleSet(sa, "first"), null, null);
		sa.addModuleSet(moduleSet(sa, "second"), null, null);
		ah.getRemoveModuleSet().actionPerformed(null);
		assertEquals(1, sa.getSubsetManagers().length);

		ah.getCalculateSubsetOverlapBetweenModuleSets().actionPerformed(null);
		for (Action a : ah.getShowEnrichmentDifferencesBetweenModuleSets())
			a.actionPerformed(null);
		for (Action a : ah.getPlotEnrichmentBetweenModuleSets())
			a.actionPerformed(null);
		for (Action a : ah.getCalculateSubsetCorrelationsBetweenModuleSets())
			a.actionPerformed(null);
		assertEquals(1, sa.getSubsetManagers().length);
	}

	/**
	 * The Weights actions stay enabled after the only module set, the one with weights, is
	 * removed. With no active set and no weights they must do nothing instead of starting a worker.
	 */
	@Test
	public void weightActionsDoNothingAfterTheWeightedSetIsRemoved() throws Exception {
		SubsetAnalyzer sa = analyzerWithNetwork();
		ActionsHandler ah = sa.getActionsHandler();
		SimilarityMatrix<String> weights = new SimilarityMatrix<String>(Arrays.asList(name(6), name(7), name(8)));
		sa.addModuleSet(moduleSet(sa, "weighted"), weights, null);
		assertSame(weights, sa.getActiveCustomWeightsMatrix());
		ah.getRemoveModuleSet().actionPerformed(null);
		assertNull(sa.getActiveModuleSet());

		ah.getCalculateSubsetAverageCustomScore().actionPerformed(null);
		ah.getCalculateSubsetTotalCustomScore().actionPerformed(null);
		ah.getCalculateCustomWeightAverageSignificance().actionPerformed(null);
		ah.getCalculateCustomScoreSignificance().actionPerformed(null);
		assertNull(sa.getActiveModuleSet());
	}

	private SubsetAnalyzer analyzerWithNetwork() throws Exception {
		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(write("net.txt", "G6\tG7\nG7\tG8\nG8\tG9\n"),
				CompressionType.UNCOMPRESSED, im, 1, 2, InteractionType.PROTEIN_PROTEIN, false, null);
		SubsetAnalyzer sa = new SubsetAnalyzer();
		sa.setInteractionMap(im);
		return sa;
	}

	private static ModuleSet moduleSet(SubsetAnalyzer sa, String title) {
		InteractionMap im = sa.getInteractionMap();
		ModuleSet set = new ModuleSet(title);
		set.addModule(new Module(title + "1", im, im.getInteractors(Arrays.asList(name(6), name(7), name(8)))));
		return set;
	}

	// ---- end of the actions that stay enabled after a module set is removed ----

	private String write(String name, CharSequence text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter fw = new FileWriter(f);
		fw.write(text.toString());
		fw.close();
		return f.getPath();
	}

	private static String name(int k) {
		return (k < 6 ? "M" : "G") + k;
	}
}

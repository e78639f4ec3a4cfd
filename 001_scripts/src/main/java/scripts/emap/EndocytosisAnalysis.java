/*
 * Finds gene modules in an endocytosis E-MAP genetic-interaction matrix, using a yeast
 * physical-interaction map as the connectivity graph, then reports on them. Every entry point
 * calls initAll first, which fills the shared fields (gene database, E-MAP matrix, background set,
 * interaction map) that the other methods read. operate runs a two-stage module search twice, once
 * requiring physical connectivity and once not, and saves each result as a session file.
 * loadModules and writeWebsite reload those two sessions, compute annotation enrichments and write
 * text reports, heat maps and graph images. preparePresetCorrelationWeights also writes the
 * correlation matrix file that the loading methods read back.
 */
package scripts.emap;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.graph.algo.EdgeDensity;
import edu.mitetix.compbio.graph.algo.SubgraphCoefficient;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.gui.display.SimilarityMatrixViewer;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.AbstractMultipleSubsetsExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.HierarchicalClusteringExtractor;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.DoubleMixtureWeightingScheme;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.finders.MultipleFoesMatisseFinder;
import edu.mitetix.compbio.interaction.parameters.RegParamsEM;
import edu.mitetix.compbio.interaction.sources.filter.InteractionSourcePMIDFilter;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.interaction.view.LayoutManager;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.interaction.view.graph.InteractionEdgePainter;
import edu.mitetix.compbio.interaction.view.graph.InteractorNameNodePainter;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractionColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.GraphCanvas;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import scripts.ScriptBase;
import scripts.pheno.AnalyzeEMap;

/**
 * Run subset analysis pipeline on the endocytosis E-MAP dataset.
 */
public class EndocytosisAnalysis extends ScriptBase {
	/**
	 * Organism passed to SubsetAnalyzer when sessions are reloaded.
	 */
	Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
	/**
	 * Gene database loaded by initAll; used to map identifiers to gene names and to fetch symbols
	 * for the interaction map.
	 */
	GeneDB domain = null;
	/**
	 * Background gene set for enrichment tests: the E-MAP genes. initAll takes the matrix's object
	 * set, and loadModules and writeWebsite replace it with a HashSet copy.
	 */
	Set<String> bgSet = null;
	/**
	 * E-MAP scores between gene pairs, read from a binary file by initAll; missing pairs are NaN.
	 */
	SimilarityMatrix<String> emapValues = null;
	/**
	 * Annotation databases used for enrichment; filled lazily by the methods that compute
	 * enrichments.
	 */
	AnnotationDBManager paths = null;
	/**
	 * Physical interaction map, extended by initAll so that it holds a node for every E-MAP gene.
	 */
	InteractionMap im = null;

	/**
	 * Loads the shared state in a fixed order. Every E-MAP gene is added to the interaction map
	 * before obtainSymbols and reindexInteractors, so genes with no physical edge still get a
	 * node, a symbol and an index. Without that step those genes could not appear in modules.
	 */
	public void initAll() throws IOException {
		domain = loadSCEDomain();
		emapValues = new SimilarityMatrix<String>();
		emapValues
				.readBinary(getRoot() + "interactions/sce/EMap/Endo/endoEMap2.bin");
		System.out.println("E-MAP contains " + emapValues.size() + " genes");
		bgSet = emapValues.getObjectSet();

		im = readInteractionMap("sceIM_PPIECREL_141107.bin");
		// Protein-DNA edges are dropped, and so are interactions from the single listed PMID,
		// before any search sees the map.
		im.removeInteractionsByType(InteractionType.PROTEIN_DNA);
		im.removeInteractions(new InteractionSourcePMIDFilter(new String[] { "16319894" }));

		for (String id : emapValues.getObjects()) {
			im.getOrAddInteractor(id);
		}

		im.obtainSymbols(domain);
		im.reindexInteractors();

		System.out.println("Physical map contains " + im.sizeInteractions() + " edges between " + im.sizeInteractors()
				+ " nodes");
	}

	/**
	 * Produces the two sessions that the other entry points expect. The first run, without the
	 * connectivity requirement, writes sessions/endo2CorrsNoConn2.session. The second run, with
	 * it, writes sessions/endo2Corrs2.session.
	 */
	public void operate() throws IOException {
		initAll();
		analyzeMonoCorrs(emapValues, im, "endo2CorrsNoConn2", false);
		analyzeMonoCorrs(emapValues, im, "endo2Corrs2", true);
	}

	/**
	 * Builds a single module set from hierarchical clustering of the saved correlation matrix cut
	 * at thres, with each cluster named by its index. It saves the set as a session with one null
	 * weight manager. The file endoCorrMatrix.bin must already exist from
	 * preparePresetCorrelationWeights.
	 */
	public void analyzeHierchical(String name, float thres) throws IOException {
		SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emapValues.getObjects());
		corrMatrix.readBinary("endoCorrMatrix.bin");
		HierarchicalClusteringExtractor<String> hce = new HierarchicalClusteringExtractor<String>();
		AbstractList<Set<String>> sets = hce.extractClusters(corrMatrix, thres, 2);
		ModuleSet sm = new ModuleSet("Hierarchical");
		for (int k = 0; k < sets.size(); k++) {
			sm.addModule(new Module(String.valueOf(k), im, im.getNodes(sets.get(k))));
		}

		SubsetAnalyzer.saveModuleSets(new ModuleSet[] { sm }, new CustomWeightManager[1], "sessions/" + name
				+ ".session", true);
	}

	/**
	 * Two-stage module search. Stage one grows modules from singleton seeds using preset
	 * correlation weights. Stage two takes stage one's modules as predefined seeds and refines
	 * them with preset weights plus difference weights under random foe thresholds. The stage-two
	 * modules and their weight matrices are saved as one session. The connected flag is passed to
	 * both finders and decides whether modules must be physically connected in im.
	 */
	public void analyzeMonoCorrs(SimilarityMatrix<String> simMat, InteractionMap im, String name, boolean connected)
			throws IOException {
		// Weights
		String presetFilename = name + "Weights.weights.bin";
		// Recomputes the correlation-based weights with beta 0.95 on every call, writes them to
		// disk and reads them straight back. This also rewrites endoCorrMatrix.bin as a side
		// effect.
		preparePresetCorrelationWeights(emapValues, 0.95f, presetFilename);
		SimilarityMatrix<String> presetCorrelationWeights = new SimilarityMatrix<String>(new ArrayList<String>());
		presetCorrelationWeights.readBinary(presetFilename);

		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		AbstractList<CustomWeightManager> cwms = new ArrayList<CustomWeightManager>();

		PrecompiledSimilarityAnalysis simAna = new PrecompiledSimilarityAnalysis(simMat);

		// Calibration
		NormalDistribution nonDist = new NormalDistribution(0.05f, 0.6f);

		// Fixed three-component mixture for E-MAP scores: positive mates, near-zero
		// non-interactions, negative foes, with 5% prior weight each for mates and foes.
		// analyzeDensities plots samples from the same parameters.
		NormalDistribution mateDist = new NormalDistribution(1.5f, 0.8f);
		NormalDistribution foeDist = new NormalDistribution(-1.5f, 0.8f);
		float pMates = 0.05f;
		float pFoes = 0.05f;

		// Degenerate priors
		MultipleFoesMatisseFinder matisse1 = new MultipleFoesMatisseFinder(name + "EMapAnalysisMulti",
				new ArrayList<String>(simMat.getObjects()), GreedyType.SUM_GREEDY,
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
				BasicMatisseFinder.SeedType.SINGLETON_SEEDS,
				BasicMatisseFinder.WeightingSchemeType.PRESET_WEIGHTS, null, connected);

		// Preset weights flag
		matisse1.setPresetMatrices(presetCorrelationWeights, null);
		// Seeds may have 2 to 15 genes and outputs may have up to 25.
		matisse1.setSeedSizeConstrains(2, 15);
		matisse1.setOutputSizeConstraints(2, 2, 25);

		// Weighting scheme
		matisse1.setReadEMData(true);
		matisse1.setReadWeights(false);
		matisse1.setMixture(mateDist, nonDist, foeDist, pMates, pFoes);
		matisse1.setBetaMates(0.7f);
		matisse1.setBetaFoes(0.7f);
		matisse1.setBetaNon(1.0f);
		matisse1.setRequirePositivity(false);
		matisse1.setCancelNegativeFoeScores(AbstractMultipleSubsetsExpander.FoeFlagPolicy.POSITIVITY_CANCELLATION,
				0.005f, 1000);

		/* Execution */
		matisse1.setGreedyIters(2000);
		// The finder has read EM data enabled, so the mixture parameters are not refitted unless
		// that reading supplies them.
		matisse1.setForceSameStdInEM(false);
		matisse1.setGreedyMode(true, true, true, true, true);
		matisse1.setUseNonWeights(false);

		matisse1.findModules(im, simAna, null);
		AbstractList<Module> results1 = new ModuleSet(matisse1.getModules()).getModules();

		// Stage-two finder: same naming and priors as stage one, but seeded from stage one's
		// output and given difference weights as a second weighting scheme.
		MultipleFoesMatisseFinder matisse2 = new MultipleFoesMatisseFinder(name + "EMapAnalysisMulti",
				new ArrayList<String>(simMat.getObjects()), GreedyType.SUM_GREEDY,
				BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
				BasicMatisseFinder.SeedType.PREDEFINED_SEEDS,
				BasicMatisseFinder.WeightingSchemeType.PRESET_WEIGHTS,
				BasicMatisseFinder.WeightingSchemeType.DIFFERENCE_WEIGHTS, connected);
		AbstractList<AnnotatedInteractorSet> seeds1 = new ArrayList<AnnotatedInteractorSet>();
		for (Module m : results1) {
			seeds1.add(m);
		}
		matisse2.setPredefinedSeeds(seeds1);
		matisse2.setPresetMatrices(presetCorrelationWeights, null);
		matisse2.setSeedSizeConstrains(2, 15);
		// Unlike stage one, stage two may output modules with a single gene.
		matisse2.setOutputSizeConstraints(1, 1, 25);

		// Weighting scheme
		matisse2.setReadEMData(true);
		matisse2.setMixture(mateDist, nonDist, foeDist, pMates, pFoes);
		matisse2.setReadWeights(false);
		matisse2.setBetaMates(0.7f);
		matisse2.setBetaFoes(0.7f);
		matisse2.setBetaNon(1.0f);
		matisse2.setRequirePositivity(false);
		// Stage one cancels negative foe scores by positivity, while stage two uses random
		// thresholds with the same 0.005 and 1000 arguments.
		matisse2.setCancelNegativeFoeScores(AbstractMultipleSubsetsExpander.FoeFlagPolicy.RANDOM_THRESHOLDS, 0.005f,
				1000);

		/* Execution */
		matisse2.setGreedyIters(2000);
		matisse2.setForceSameStdInEM(false);
		matisse2.setGreedyMode(true, true, true, true, true);
		matisse2.setUseNonWeights(false);
		matisse2.findModules(im, simAna, null);
		matisse2.setMatesScalingFactor(1.0f);
		AnnotatedInteractorSetList<AnnotatedInteractorSet> smMat2 = matisse2.getModules();
		// The weight matrix array is read by position as mate, foe and non weights. cwm2 below
		// labels them in that order.
		SimilarityMatrix<String> mateWeights = matisse2.getWeightsMatrices()[0];
		SimilarityMatrix<String> foeWeights = matisse2.getWeightsMatrices()[1];
		SimilarityMatrix<String> nonWeights = matisse2.getWeightsMatrices()[2];

		// Gene-pair matrices indexed by every gene in a stage-two module, filled below from the
		// module-level foe flags.
		System.out.println("Initializing foe flags...");
		SimilarityMatrix<String> simFoeFlags = new SimilarityMatrix<String>(smMat2.getAllIdentifiers());
		SimilarityMatrix<String> emapWithFoeFlags = new SimilarityMatrix<String>(smMat2.getAllIdentifiers());
		SimilarityMatrix<AnnotatedInteractorSet> foeFlags = matisse2.getFoeFlags();
		SimilarityMatrix<String> foeMinusNon = new SimilarityMatrix<String>(smMat2.getAllIdentifiers());
		SimilarityMatrix<String> foeMinusNonWithFoeFlags = new SimilarityMatrix<String>(smMat2.getAllIdentifiers());

		// Foe-minus-non weight difference for every ordered pair of module genes.
		for (String id1 : foeMinusNon.getObjects()) {
			for (String id2 : foeMinusNon.getObjects()) {
				float val = foeWeights.getSimilarity(id1, id2) - nonWeights.getSimilarity(id1, id2);
				foeMinusNon.setSimilarity(id1, id2, val);
			}
		}

		// Only modules that are in the final output are considered. Each unordered module pair is
		// visited once because pairs with is2 ordered before is1 are skipped, and a module paired
		// with itself is included.
		if (foeFlags != null) {
			// Starting from NaN means any gene pair not covered by a flagged module pair stays
			// NaN, which later readers treat as unflagged.
			emapWithFoeFlags.fill(Float.NaN);
			foeMinusNonWithFoeFlags.fill(Float.NaN);
			for (AnnotatedInteractorSet is1 : foeFlags.getObjects()) {
				if (!smMat2.getModules().contains(is1)) {
					continue;
				}
				for (AnnotatedInteractorSet is2 : foeFlags.getObjects()) {
					if (!smMat2.getModules().contains(is2)) {
						continue;
					}
					if (is2.compareTo(is1) < 0) {
						continue;
					}
					float foeFlag = foeFlags.getSimilarity(is1, is2);
					// A module pair counts when its foe flag is positive, or when both sides are
					// the same module, so within-module scores are always kept.
					if (foeFlag > 0.0f || is1.equals(is2)) {
						// Every gene pair across the two modules gets flag 1.0. The E-MAP score is
						// copied only within a module or when it is not NaN; otherwise that entry
						// is left at NaN from the fill.
						for (String id1 : is1.getNodeIdentifiers()) {
							for (String id2 : is2.getNodeIdentifiers()) {
								simFoeFlags.setSimilarity(id1, id2, 1.0f);
								float emapSim = emapValues.getSimilarity(id1, id2);
								if (is1.equals(is2) || !Float.isNaN(emapSim)) {
									emapWithFoeFlags.setSimilarity(id1, id2, emapSim);
									float val = foeWeights.getSimilarity(id1, id2) - nonWeights.getSimilarity(id1, id2);
									foeMinusNonWithFoeFlags.setSimilarity(id1, id2, val);
								}
							}
						}
					}
				}
			}
		}
		// These labels are lookup keys elsewhere: loadModules and writeWebsite read "Emap with Foe
		// flags", and generateImages reads "EMap values".
		CustomWeightManager cwm2 = new CustomWeightManager();
		cwm2.addData("Mate Weights", mateWeights, null);
		cwm2.addData("Foe Weights", foeWeights, null);
		cwm2.addData("Non Weights", nonWeights, null);
		cwm2.addData("EMap values", simMat, null);
		cwm2.addData("Foe flags", simFoeFlags, null);
		cwm2.addData("Emap with Foe flags", emapWithFoeFlags, null);

		ModuleSet modules2 = new ModuleSet(smMat2);
		// Annotations are loaded here so that enrichments are stored in the saved session,
		// measured against the E-MAP gene background.
		paths = initSCEAnnotations(domain);
		modules2.computeEnrichments(paths, bgSet, null);

		sms.add(modules2);
		cwms.add(cwm2);

		// Exactly one module set and one weight manager, kept as parallel arrays for
		// saveModuleSets.
		ModuleSet[] smArr = new ModuleSet[sms.size()];
		sms.toArray(smArr);
		CustomWeightManager[] cwmArr = new CustomWeightManager[cwms.size()];
		cwms.toArray(cwmArr);

		SubsetAnalyzer.saveModuleSets(smArr, cwmArr, "sessions/" + name + ".session", true);
	}

	/**
	 * Prints the share of within-module gene pairs that have an edge in im. For example, a 4-gene
	 * module gives 6 pairs; if 3 have edges it prints 3/6 and 50%. If no module has two nodes,
	 * total is 0 and the float division prints NaN.
	 */
	private void checkConnectivity(ModuleSet sm) {
		int connected = 0;
		int total = 0;

		for (Module m : sm.getModules()) {
			AbstractList<Interactor> nList = new ArrayList<Interactor>(m.getNodes());
			for (int i = 0; i < nList.size(); i++) {
				for (int j = i + 1; j < nList.size(); j++) {
					if (im.edgeExists(nList.get(i), nList.get(j))) {
						connected++;
					}
					total++;
				}
			}
		}

		float frac = 100.0f * connected / total;
		System.out.println(connected + "/" + total + " are connected: " + frac + "%");

	}

	/**
	 * Reloads the two sessions and adds the E-MAP and correlation matrices to their weights. It
	 * titles each module by its gene symbols, writes plain-text module and module-pair reports,
	 * and prints physical connectivity for both sets. With name endo2Corrs it reads
	 * endo2Corrs2.session and endo2CorrsNoConn2.session, the files operate writes.
	 */
	private ModuleSet loadModules(String name) throws IOException {
		initAll();
		// Replaces the background with a HashSet copy of the E-MAP genes before annotations are
		// loaded.
		bgSet = new HashSet<String>(emapValues.getObjects());
		paths = initSCEAnnotations(domain);
		SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emapValues.getObjects());
		corrMatrix.readBinary("endoCorrMatrix.bin");

		SubsetAnalyzer applic = new SubsetAnalyzer(false, null, im, null, species, domain, paths, null, null, bgSet);
		applic.loadModuleSets("sessions/" + name + "2.session", true, true);
		ModuleSet sm1 = applic.getSubsetManager(0);
		sm1.setName("Connected modules");
		sm1.filterBySize(2, 1000);
		CustomWeightManager cwm1 = applic.getCustomWeights(sm1);
		SimilarityMatrix<String> connFoeFlags = cwm1.getWeights("Emap with Foe flags");

		// If the first session brought three module sets, the extra two are removed by taking
		// index 1 twice, because the list shifts after each removal. The no-PPI set loaded next
		// then lands at index 1.
		if (applic.getSubsetManagers().length == 3) {
			applic.removeSubsetManager(applic.getSubsetManager(1));
			applic.removeSubsetManager(applic.getSubsetManager(1));
		}
		AbstractList<ModuleSet> noconnSMs = applic.loadModuleSets("sessions/" + name + "NoConn2.session", true, true);
		noconnSMs.get(0).setName("No PPI modules");
		noconnSMs.get(0).filterBySize(2, 1000);
		CustomWeightManager cwm2 = applic.getCustomWeights(noconnSMs.get(0));
		SimilarityMatrix<String> noconnFoeFlags = cwm2.getWeights("Emap with Foe flags");

		ModuleSet sm = applic.getSubsetManager(0);
		sm.computeEnrichments(paths, bgSet, null);

		// Module titles become the gene symbols joined by "|", for example ABC1|DEF2, and a
		// one-gene module gets " singleton" appended.
		for (ModuleSet smOne : applic.getSubsetManagers()) {
			for (Module is : smOne.getModules()) {
				StringBuffer sb = new StringBuffer();
				for (Interactor n : is.getNodes()) {
					if (sb.length() > 0) {
						sb.append("|");
					}
					sb.append(n.getSymbol());
				}
				if (is.size() == 1) {
					sb.append(" singleton");
				}
				is.setTitle(sb.toString());
			}
		}

		// The new manager carries the raw E-MAP scores and correlations. It fills empty weight
		// slots and is joined into existing managers, so every module set can show both matrices.
		CustomWeightManager cwmNew = new CustomWeightManager("Emap", emapValues, null);
		cwmNew.addData("EMAP Correlations", corrMatrix, null);
		CustomWeightManager[] cwms = applic.getCustomWeights();
		for (int k = 0; k < cwms.length; k++) {
			if (cwms[k] == null) {
				cwms[k] = cwmNew;
			} else {
				cwms[k].join(cwmNew);
			}
		}
		applic.setBPOntMapping(_bpmapping);

		applic.setCustomWeights(cwms);

		AnalyzeEMap.writeNiceModules(im, "ppi_modules.txt", "ppi_cmps.txt", sm1, connFoeFlags);
		AnalyzeEMap.writeNiceModules(im, "noppi_modules.txt", "noppi_cmps.txt", noconnSMs.get(0), noconnFoeFlags);
		// Index 0 is the connected set and index 1 the no-PPI set, which relies on the trimming
		// above.
		ModuleSet ppiSM = applic.getSubsetManager(0);
		ModuleSet noppiSM = applic.getSubsetManager(1);
		checkConnectivity(ppiSM);
		checkConnectivity(noppiSM);
		return sm;
	}

	/**
	 * Writes a heat-map PNG of simMat with rows grouped by the module partition. It also writes
	 * the gene names in display order to filename plus ".symbols.txt". simMat is modified: its
	 * objects are replaced by gene names, using the raw identifier when the database has no entry.
	 */
	protected void saveClustergram(SimilarityMatrix<String> simMat, ModuleSet sm, String filename, float lowVal,
			float highVal) throws IOException {
		SimilarityMatrixViewer<String> smv = new SimilarityMatrixViewer<String>();
		int[] order = new int[simMat.size()];
		// computePartitions fills order with the display permutation; the returned set holds the
		// partition boundaries drawn as white lines.
		Set<Integer> partitions = SimilarityMatrixDataViewer.computePartitions(null, simMat, sm, order);
		AbstractList<String> symbols = new ArrayList<String>();
		for (String id : simMat.getObjects()) {
			GeneDBEntry vue = domain.getEntry(id);
			if (vue == null) {
				symbols.add(id);
			} else {
				symbols.add(vue.getName());
			}
		}
		AbstractList<String> sortedIds = new ArrayList<String>();
		// order[i] is the original row shown at position i, so the names file follows the picture
		// from top to bottom.
		for (int i = 0; i < symbols.size(); i++) {
			sortedIds.add(symbols.get(order[i]));
		}
		OutputUtilities.writeIds(sortedIds, filename + ".symbols.txt");

		simMat.setObjects(symbols);

		smv.setMatrix(simMat, order, null, null);
		// Colour scale runs from lowVal through 0 to highVal: blue for negative, black at zero,
		// yellow for positive.
		smv.setRanges(lowVal, 0.0f, highVal);
		smv.setPartitions(partitions);
		smv.setPartitionColor(Color.WHITE);
		smv.setColorRanges(new Color(31, 177, 234), Color.BLACK, new Color(255, 255, 17));
		smv.zoomIn(4.0f);
		JFrame jf = new JFrame();

		jf.getContentPane().add(new JScrollPane(smv));
		// Saved at a fixed 1000 by 1000 pixels.
		smv.savePNGExternal(filename, 1, 1, 1, 1000, 1000);

	}

	/**
	 * Saves six clustergrams: E-MAP scores, E-MAP with foe flags, and correlations, for both the
	 * connected set at index 0 and the no-PPI set at index 1. It needs weights under these labels,
	 * which loadModules provides by joining its extra matrices.
	 */
	public void generateImages(SubsetAnalyzer applic) throws IOException {
		ModuleSet ppiSM = applic.getSubsetManager(0);
		ModuleSet noppiSM = applic.getSubsetManager(1);
		// The E-MAP matrix and the correlations come from the first manager for both sets, while
		// the foe-flag matrix comes from each set's own manager.
		SimilarityMatrix<String> emap = applic.getCustomWeights()[0].getWeights("EMap values");
		SimilarityMatrix<String> corrs = applic.getCustomWeights()[0].getWeights("EMAP Correlations");
		SimilarityMatrix<String> emapWithFlagsPPI = applic.getCustomWeights()[0].getWeights("Emap with Foe flags");
		SimilarityMatrix<String> emapWithFlags = applic.getCustomWeights()[1].getWeights("Emap with Foe flags");

		// E-MAP scores are drawn on a range of -3 to 3 and correlations on -1 to 1.
		saveClustergram(emap.extractMatrix(ppiSM.getAllIdentifiers()), ppiSM, "endo/emapPPI.png", -3.0f, 3.0f);
		saveClustergram(emapWithFlagsPPI.extractMatrix(ppiSM.getAllIdentifiers()), ppiSM, "endo/emapFlagsPPI.png",
				-3.0f, 3.0f);
		saveClustergram(corrs.extractMatrix(ppiSM.getAllIdentifiers()), ppiSM, "endo/corrsPPI.png", -1.0f, 1.0f);
		saveClustergram(emap.extractMatrix(noppiSM.getAllIdentifiers()), noppiSM, "endo/emap.png", -3.0f, 3.0f);
		saveClustergram(emapWithFlags.extractMatrix(noppiSM.getAllIdentifiers()), noppiSM, "endo/emapFlags.png",
				-3.0f, 3.0f);
		saveClustergram(corrs.extractMatrix(noppiSM.getAllIdentifiers()), noppiSM, "endo/corrs.png", -1.0f, 1.0f);
	}

	/**
	 * Turns E-MAP profile correlations into pairwise module weights with a two-component mixture
	 * and writes them to filename. The correlation matrix is written to endoCorrMatrix.bin before
	 * NaNs are zeroed, so the saved file keeps NaN for undefined correlations while the weights
	 * are computed with 0 in their place.
	 */
	public void preparePresetCorrelationWeights(SimilarityMatrix<String> emap, float beta, String filename)
			throws IOException {
		ProgressManager progMan = new ProgressManager(true);

		final SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emap.getObjects());
		AnalyzeEMap.prepareCorrelationMatrix(emap, corrMatrix);
		corrMatrix.writeBinary("endoCorrMatrix.bin");
		System.out.println(corrMatrix.replaceNaNs(0.0f) + " NaN values replaced with 0 in the correlatin matrix");
		// Every gene gets the same regulation value of 1.0.
		double[] regs = new double[corrMatrix.size()];
		Arrays.fill(regs, 1.0);
		/* Calibration */
		NormalDistribution matesDist = new NormalDistribution(0, 1);
		NormalDistribution nonDist = new NormalDistribution(0, 1);
		float matesP = 0.10f;

		// readEM is fixed to true, so the EM fit is skipped and readEMData is given the
		// distribution objects and returns the mates proportion from the saved .degem file. The EM
		// branch is the one that writes that file.
		boolean readEM = true;
		if (!readEM) {
			RegParamsEM em = new RegParamsEM(corrMatrix, regs);
			em.setUpdateMode(true, true, true);
			em.setSameStd(true);
			em.run(new ProgressManager(true));
			matesDist = em.getMatesDistribution();
			nonDist = em.getNonMatesDistribution();
			matesP = (float) em.getMatesP();
			MatisseFinder.writeEMData("presetEMAPCorrelations.degem", matesDist, nonDist, matesP);
		} else {
			matesP = (float) MatisseFinder.readEMData("presetEMAPCorrelations.degem", matesDist, nonDist);
			System.out.println("Successfully read EM results:");
			System.out.println("p Mates:   " + matesP);
			System.out.println("Mates dist:" + matesDist);
			System.out.println("Non dist:  " + nonDist);
		}

		// beta is passed to the weighting scheme along with the mates proportion and the two
		// distributions; analyzeMonoCorrs passes 0.95.
		DoubleMixtureWeightingScheme weightScheme = new DoubleMixtureWeightingScheme(regs, matesP, beta, matesDist,
				nonDist);

		PrecompiledSimilarityAnalysis psa = new PrecompiledSimilarityAnalysis(corrMatrix);
		// The weight matrix is computed over the E-MAP gene list, so its objects match the E-MAP
		// matrix.
		SimilarityMatrix<String> finalMat = new SimilarityMatrix<String>(emap.getObjects(),
				weightScheme.getWeightMatrix(emap.getObjects(), psa, progMan));
		finalMat.writeBinary(filename);
		System.out.println("Wrote new weights to " + filename);
	}

	/**
	 * Converts the tab-delimited CDT export of the E-MAP into the binary matrix that initAll
	 * reads. It also writes a tab-delimited copy to temp.txt.
	 */
	public void prepareMatrix() throws IOException {
		initAll();
		String[][] table = OutputUtilities.readStringTable(getRoot()
				+ "interactions/sce/EMap/Endo/endoEMap2.cdt", false);
		// The first two table rows are headers, so an n-row file gives an (n-2) by (n-2) matrix.
		// Row i of the matrix comes from table row i+2.
		float[][] mat = new float[table.length - 2][table.length - 2];
		AbstractList<String> ids = new ArrayList<String>();
		for (int i = 0; i < table.length - 2; i++) {
			// The gene is the first space-separated token of column 1; it is mapped to a database
			// identifier when possible and otherwise kept as is.
			String id1 = table[i + 2][1].split(" ")[0];
			GeneDBEntry vue = domain.getEntry(id1);
			if (vue == null) {
				System.err.println("Error finding gene for " + id1);
			}
			String gid = (vue == null) ? id1 : vue.getIdentifier();
			// A repeated gene is reported but still added, so ids can hold duplicates.
			if (ids.contains(gid)) {
				System.err.println("Repeated gene " + id1);
			}
			ids.add(gid);
			// Empty cells stay NaN. Scores start at column 4, so matrix column j is table column
			// j+4.
			Arrays.fill(mat[i], Float.NaN);
			for (int j = 0; j < table[i + 2].length - 4; j++) {
				if (!table[i + 2][j + 4].equals("")) {
					mat[i][j] = Float.parseFloat(table[i + 2][j + 4]);
				}
			}
		}
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(ids, mat);
		simMat.writeTabDelimited("temp.txt");
		simMat.writeBinary(getRoot() + "interactions/sce/EMap/Endo/endoEMap2.bin");
	}

	/** Plots the distribution of E-MAP similarities against samples from the mixture components */
	public static void analyzeDensities(SimilarityMatrix<String> emapValues) throws IOException {
		// Expects a symmetric matrix whose NaNs include the whole diagonal. For example, with 4
		// genes, all off-diagonal values present and a NaN diagonal, (16 - 4) / 2 = 6, which
		// matches the 6 upper-triangle pairs. Any other pattern makes count differ and throws
		// IllegalStateException.
		int valCount = (emapValues.size() * emapValues.size() - emapValues.getNaNCount()) / 2;
		float[] allVals = new float[valCount];
		int count = 0;
		for (int i = 0; i < emapValues.size(); i++) {
			for (int j = i + 1; j < emapValues.size(); j++) {
				float sim = emapValues.getSimilarity(i, j);
				if (!Float.isNaN(sim)) {
					allVals[count++] = sim;
				}
			}
		}
		if (count != valCount) {
			throw new IllegalStateException();
		}
		System.out.println("Got " + allVals.length + " similarities");
		Random rand = new Random();
		// More than 50000 observed values are cut down to 50000 draws with replacement, so every
		// curve in the plot has the same sample size.
		if (allVals.length > 50000) {
			float[] tempVals = allVals;
			allVals = new float[50000];
			for (int k = 0; k < 50000; k++) {
				int ind = rand.nextInt(tempVals.length);
				allVals[k] = tempVals[ind];
			}
		}
		// Same mixture parameters as analyzeMonoCorrs.
		NormalDistribution nonDist = new NormalDistribution(0.05f, 0.6f);
		NormalDistribution mateDist = new NormalDistribution(1.5f, 0.8f);
		NormalDistribution foeDist = new NormalDistribution(-1.5f, 0.8f);
		float pMates = 0.05f;
		float pFoes = 0.05f;
		float[] nonVals = new float[50000];
		float[] mateVals = new float[50000];
		float[] foeVals = new float[50000];
		float[] combVals = new float[50000];
		for (int k = 0; k < nonVals.length; k++) {
			nonVals[k] = (float) nonDist.draw();
			mateVals[k] = (float) mateDist.draw();
			foeVals[k] = (float) foeDist.draw();
			// The combined sample follows the mixture. A first draw above 0.1 (probability 0.9)
			// picks non. Otherwise a fresh draw times 0.1 above 0.05 picks foe, half of the
			// remaining 10%, so foe and mate each come out about 5% of the time.
			if (rand.nextFloat() > pMates + pFoes) {
				combVals[k] = (float) nonDist.draw();
			} else if (rand.nextFloat() * (pMates + pFoes) > pMates) {
				combVals[k] = (float) foeDist.draw();
			} else {
				combVals[k] = (float) mateDist.draw();
			}
		}

		// Curve order in the plot: observed values, then foe, mate, non and mixture samples.
		float[][] vals = new float[][] { allVals, foeVals, mateVals, nonVals, combVals };
		DensityPlot dp = new DensityPlot(null, "All similarities", vals, false);
		dp.setVisible(true);
	}

	/**
	 * Builds a module-level network. Each module becomes a node in im named by its title, and each
	 * pair of modules whose foe-flag entry is not NaN gets a genetic edge weighted by the average
	 * E-MAP score between them. It returns two module sets: the network as one module, and one
	 * union module per linked pair. The pairs are also written to modulePairs.txt. It changes both
	 * im and simFoeFlags.
	 */
	private AbstractList<ModuleSet> generateModuleMap(String name, ModuleSet sm,
			SimilarityMatrix<String> simFoeFlags) throws IOException {

		ModuleSet mmSM = new ModuleSet(name + " ModuleMap");
		ModuleSet pairSM = new ModuleSet(name + " Module pairs");
		Module outIS = new Module("ModuleMap", im);
		mmSM.addModule(outIS);
		Set<Interactor> outISnodes = new HashSet<Interactor>();
		BufferedWriter bwPairs = OutputUtilities.openOutput("modulePairs.txt");
		InteractionSource source = new InteractionSource("|", "|", InteractionType.GENETIC_LETHAL, "-", "-", "-", "-");
		// ns[i] is the map node for module i, named after the module's title.
		Interactor[] ns = new Interactor[sm.size()];

		for (int i = 0; i < sm.size(); i++) {
			Module is1 = sm.getSubset(i);
			ns[i] = im.getOrAddInteractor(is1.getTitle());
			ns[i].setSymbol(is1.getTitle());
			outIS.addNode(ns[i]);
			// Only j below i, so each unordered module pair is handled once.
			for (int j = 0; j < i; j++) {
				Module is2 = sm.getSubset(j);
				// One gene pair, the first identifier of each module, stands for the whole module
				// pair, since flags are set per module pair. NaN there means the pair was not
				// flagged, or those two genes had no E-MAP score.
				float foeFlag = simFoeFlags.getSimilarity(is1.getNodeIdentifiers().iterator().next(), is2
						.getNodeIdentifiers().iterator().next());
				if (Float.isNaN(foeFlag)) {
					for (Interactor n1 : is1.getNodes()) {
						for (Interactor n2 : is2.getNodes()) {
							// Unlinked pairs are written back as negative infinity for every gene
							// pair across the two modules.
							simFoeFlags.setSimilarity(n1.getIdentifier(), n2.getIdentifier(), Float.NEGATIVE_INFINITY);
						}
					}
					continue;
				}
				double emapAverage = emapValues.getAverageSimilarityBetweenSets(is1.getNodeIdentifiers(), is2
						.getNodeIdentifiers());
				// Average E-MAP score between the two gene sets becomes the edge confidence; the
				// same value is the last column in modulePairs.txt.
				Interaction e = im.addInteractionSource(is1.getTitle(), is2.getTitle(), source, false, "---");
				e.setConfidence((float) emapAverage);
				bwPairs.write(is1.getTitle() + "\t" + is2.getTitle() + "\t" + is1.size() + "\t" + is2.size() + "\t"
						+ emapAverage + "\n");

				AbstractList<Module> newPair = new ArrayList<Module>();
				newPair.add(is1);
				newPair.add(is2);
				Module pairIS = ModuleSet.createSubsetUnion(newPair);
				// Nodes are tagged Optimized0 or Optimized1 by module of origin, so a colour
				// handler can tell the two halves of a pair apart.
				pairIS.setNodeProperty(im.getNodes(is1.getNodeIdentifiers()), "Optimized0");
				pairIS.setNodeProperty(im.getNodes(is2.getNodeIdentifiers()), "Optimized1");
				pairIS.setAttribute("E-MAP average", (float) emapAverage);
				pairSM.addModule(pairIS);
			}
		}
		// Module nodes left without any link are dropped from the network module.
		outIS.removeBelowDegree(1);
		bwPairs.close();

		pairSM.addSupportedAttribute("E-MAP average");
		pairSM.addSupportedAttribute("Pair p-value");
		pairSM.addSupportedAttribute("Pool p-value");
		AbstractList<ModuleSet> out = new ArrayList<ModuleSet>();
		out.add(mmSM);
		out.add(pairSM);
		return out;
	}

	/**
	 * Loads the shared state and hands the E-MAP matrix, background set, gene database and the
	 * phenotype annotation database to UberMapAnalysis.analyzeGS.
	 */
	public void analyzeGS() throws IOException {
		initAll();
		AnnotationDBManager paths = initSCEAnnotations(domain);
		UberMapAnalysis.analyzeGS(emapValues, _bpmapping, bgSet, domain, paths.getDB("SGD phenotypes"));
	}

	/**
	 * Writes one line per enriched category for module is: title, tab, then category, p-value and
	 * linked gene names separated by "|". Lines are ordered by the ranks from sortWithRanks on the
	 * p-values. Every gene listed must have a database entry, or getName fails.
	 */
	public void writeEnrichment(Module is, EnrichmentResult gobp, BufferedWriter bw, GeneDB domain) throws IOException {
		float[] pvals = new float[gobp.getCategories().size()];
		String[] strs = new String[gobp.getCategories().size()];
		for (int k = 0; k < gobp.getCategories().size(); k++) {
			strs[k] = is.getTitle() + "\t" + gobp.getCategory(k) + "|" + FormattedDouble.toHTML(gobp.getPValue(k))
					+ "|";
			boolean f = true;
			for (String id : gobp.getGeneIds(gobp.getCategory(k))) {
				if (!f) {
					strs[k] += ",";
				}
				strs[k] += "<A HREF=\"" + "http://db.yeastgenome.org/cgi-bin/locus.pl?locus=" + id
						+ "\" target=_blank>" + domain.getEntry(id).getName() + "</A>";
				f = false;
			}
			strs[k] += "\n";
			pvals[k] = (float) gobp.getPValue(k);
		}
		// A module with no categories writes nothing.
		if (strs.length > 0) {
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k = 0; k < ranks.length; k++) {
				bw.write(strs[ranks[k]]);
			}
		}
	}

	/**
	 * Builds the files behind a module website: gene lookup and annotation tables, module and
	 * module-pair lists, enrichment lines, interaction evidence, graph images and heat maps for
	 * each module. It reloads the two sessions written by operate, retitles their modules conn1,
	 * conn2 and so on and noconn1, noconn2 and so on, and merges them into one set.
	 */
	public void writeWebsite() throws IOException {

		initAll();
		bgSet = new HashSet<String>(emapValues.getObjects());
		paths = initSCEAnnotations(domain);
		// Annotations are restricted to E-MAP genes, then databases 0, 2 and 5 keep only sets of 3
		// to 50 genes. The same filter is written out three times.
		paths.restrictToGenes(emapValues.getObjectSet());
		AbstractList<AnnotationSet> goToRemove = new ArrayList<AnnotationSet>();
		for (AnnotationSet as : paths.getDB(0).getAnnotationSets()) {
			if (as.size() < 3 || as.size() > 50) {
				goToRemove.add(as);
			}
		}
		paths.getDB(0).removeAnnotations(goToRemove);
		
		AbstractList<AnnotationSet> slimToRemove = new ArrayList<AnnotationSet>();
		for (AnnotationSet as : paths.getDB(5).getAnnotationSets()) {
			if (as.size() < 3 || as.size() > 50) {
				slimToRemove.add(as);
			}
		}
		paths.getDB(5).removeAnnotations(slimToRemove);

		AbstractList<AnnotationSet> ccToRemove = new ArrayList<AnnotationSet>();
		for (AnnotationSet as : paths.getDB(2).getAnnotationSets()) {
			if (as.size() < 3 || as.size() > 50) {
				ccToRemove.add(as);
			}
		}
		paths.getDB(2).removeAnnotations(ccToRemove);
		
		SimilarityMatrix<String> corrMatrix = new SimilarityMatrix<String>(emapValues.getObjects());
		corrMatrix.readBinary("endoCorrMatrix.bin");
		// Self-correlations are set to NaN so module average correlations only count distinct gene
		// pairs.
		for (int i = 0; i < corrMatrix.size(); i++) {
			corrMatrix.setSimilarity(i, i, Float.NaN);
		}
		SubsetAnalyzer applic = new SubsetAnalyzer(false, null, im, null, species, domain, paths, null, null, bgSet);
		applic.loadModuleSets("sessions/endo2Corrs2.session", true, true);
		ModuleSet sm1 = applic.getSubsetManager(0);
		sm1.setName("Connected modules");
		sm1.filterBySize(2, 1000);
		CustomWeightManager cwm1 = applic.getCustomWeights(sm1);
		SimilarityMatrix<String> connFoeFlags = cwm1.getWeights("Emap with Foe flags");

		AbstractList<ModuleSet> noconnSMs = applic.loadModuleSets("sessions/endo2CorrsNoConn2.session", true, true);
		noconnSMs.get(0).setName("No PPI modules");
		noconnSMs.get(0).filterBySize(2, 1000);
		CustomWeightManager cwm2 = applic.getCustomWeights(noconnSMs.get(0));
		SimilarityMatrix<String> noconnFoeFlags = cwm2.getWeights("Emap with Foe flags");
		// Same trimming as in loadModules, so index 0 is the connected set.
		if (applic.getSubsetManagers().length == 3) {
			applic.removeSubsetManager(applic.getSubsetManager(1));
			applic.removeSubsetManager(applic.getSubsetManager(1));
		}
		ModuleSet sm = new ModuleSet();

		ModuleSet connSM = applic.getSubsetManager(0);
		connSM.computeEnrichments(paths, bgSet);
		// Enrichment summaries for databases 0, 2 and 5 per set. Only the database-0 results are
		// kept, and their union count is printed.
		Set<String> enriched1 = analyzeEnrichments(connSM, paths.getDB(0), 0);
		analyzeEnrichments(connSM, paths.getDB(2), 2);
		analyzeEnrichments(connSM, paths.getDB(5), 5);

		ModuleSet noConnSM = noconnSMs.get(0);

		Set<String> enriched2 = analyzeEnrichments(noConnSM, paths.getDB(0), 0);
		analyzeEnrichments(noConnSM, paths.getDB(2), 2);
		analyzeEnrichments(noConnSM, paths.getDB(5), 5);
		System.out.println(CollectionUtil.sizeUnion(enriched1, enriched2) + " GO annotations enriched somewhere");
		/* Give the modules of the two sets distinct titles */
		int count = 1;
		// Titles must start with "conn" or "noconn": the module loop below strips those prefixes
		// by length.
		for (Module m : connSM.getModules()) {
			m.setTitle("conn" + String.valueOf(count++));
		}
		count = 1;
		for (Module m : noConnSM.getModules()) {
			m.setTitle("noconn" + String.valueOf(count++));
		}
		sm.join(connSM, "");
		sm.join(noConnSM, "");
		sm.computeEnrichments(paths, bgSet, null);
		String prefix = "endo/web/";
		String prefix_images = prefix + "images/";

		/** Annotation lookup output ***/
		SGDGeneDB domain = loadSCEDomain();
		// Uses the SGDGeneDB loaded just above, which hides the field of the same name for the
		// rest of this method.
		Set<GeneDBEntry> entries = new HashSet<GeneDBEntry>(domain.getEntries());
		BufferedWriter bwLookup = OutputUtilities.openOutput(prefix + "lookup.txt");
		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix + "annotation.txt");
		for (GeneDBEntry gdbe : entries) {
			bwLookup.write(gdbe.getIdentifier() + "\t");
			bwLookup.write(gdbe.getName());
			// Lookup line: identifier, tab, name, then every non-blank trimmed alias after a
			// comma.
			for (String alias : (Iterable<String>) gdbe.getAliases()) {
				alias = alias.trim();
				if (alias.equals("")) {
					continue;
				}
				bwLookup.write("," + alias);
			}
			bwLookup.write("\n");
			bwAnnotation.write(gdbe.getIdentifier() + "\t" + gdbe.getName() + "\t" + gdbe.getDescription() + "\n");
		}
		bwLookup.close();
		bwAnnotation.close();

		/* Module maps (names instead of IDs) */
		generateModuleMap("PPI ", sm1, connFoeFlags);
		// The module networks name their nodes by module title, which lets the loop below find a
		// module's node with is.getTitle() and list its neighbours.
		generateModuleMap("No PPI ", noconnSMs.get(0), noconnFoeFlags);

		BufferedWriter bwModules = OutputUtilities.openOutput(prefix + "modules.html");
		BufferedWriter bw = OutputUtilities.openOutput(prefix + "modules.txt");
		BufferedWriter bwCMPs = OutputUtilities.openOutput(prefix + "cmps.txt");
		BufferedWriter bwGOBP = OutputUtilities.openOutput(prefix + "gobp.txt");
		BufferedWriter bwGOComplexes = OutputUtilities.openOutput(prefix + "goslim.txt");
		BufferedWriter bwEDGES = OutputUtilities.openOutput(prefix + "edges.txt");
		SubgraphCoefficient coef = new EdgeDensity();
		coef.setGraph(im);
		// Single-gene modules are skipped.
		for (Module is : sm.getModules()) {
			if (is.size() < 2) {
				continue;
			}
			System.out.println(is.getTitle());
			// Display names drop the set prefix: conn3 becomes Module 3 and noconn12 becomes
			// Module 12, because "noconn" does not begin with "conn" and so loses 6 characters.
			String cleanName = "Module "
					+ (is.getTitle().substring(0, 4).equals("conn") ? is.getTitle().substring(4) : is.getTitle()
							.substring(6));
			// Average correlation within the module and physical edge density are the two numbers
			// in each HTML row.
			double avCorr = corrMatrix.getAverageSimilarity(is.getNodeIdentifiers());

			bw.write(is.getTitle() + "\t" + cleanName + "\t");
			StringBuffer sbGenes = new StringBuffer();
			for (Interactor n : is.getNodes()) {
				if (sbGenes.length() > 0) {
					sbGenes.append(", ");
				}
				sbGenes.append(n.getSymbol());
			}
			double dens = coef.computeCoefficient(is.getNodes());
			bwModules
					.write("<TR><TD><A HREF=\"http://modules.example/cgi-bin/pmemap/show_module.pl?MODULE="
							+ is.getTitle()
							+ "\">Module "
							+ is.getTitle()
							+ "</A></TD><TD>"
							+ sbGenes.toString()
							+ "</TD><TD>"
							+ String.format("%1.3f", avCorr)
							+ "</TD><TD>" + String.format("%1.3f", dens) + "</TD></TR>\n");

			boolean first = true;
			for (String id : is.getNodeIdentifiers()) {
				if (!first) {
					bw.write(',');
				}
				bw.write(id);
				first = false;
			}
			bw.write("\n");
			// Module-pair lines come only if the module has a node in the map, with neighbours
			// sorted by name through the TreeSet; the last column is the edge confidence.
			Interactor moduleN = applic.getInteractionMap().getInteractor(is.getTitle());
			if (moduleN != null) {
				TreeSet<String> cmpSorted = new TreeSet<String>();
				for (Interactor cmp : applic.getInteractionMap().getAdjacentNodes(moduleN)) {
					cmpSorted.add(cmp.getName());
				}
				for (String c : cmpSorted) {
					String cleanName1 = "Module "
							+ (moduleN.getName().substring(0, 4).equals("conn") ? moduleN.getName().substring(4)
									: moduleN.getName().substring(6));
					String cleanName2 = "Module "
							+ (c.substring(0, 4).equals("conn") ? c.substring(4) : c.substring(6));
					Interaction e = im.getInteraction(moduleN, applic.getInteractionMap().getInteractor(c));
					bwCMPs.write(moduleN.getName() + "\t" + c + "\t" + cleanName1 + "\t" + cleanName2 + "\t"
							+ String.format("%2.3f", e.getConfidence()) + "\n");
				}
			}
			writeEnrichment(is, is.getAnnotationData(0), bwGOBP, domain);
			// Enrichment output uses annotation index 0 for the GO process file and the index of
			// the named GO-Slim complexes database for the complexes file.
			writeEnrichment(is, is.getAnnotationData(paths.getDBIndex("SGD GO-Slim complexes")), bwGOComplexes, domain);

			/* LAYOUT */
			InteractionPerspectiveView ipv = new InteractionPerspectiveView(is.getTitle(), im, is);
			// Genes with no physical neighbour inside the module are removed from the view, so the
			// picture shows only connected members.
			for (Interactor n : is.getNodes()) {
				if (CollectionUtil.sizeOverlap(im.getAdjacentNodes(n), is.getNodes()) == 0) {
					ipv.removeNode(ipv.getNode(n));
				}
			}
			// A layout is run only with at least two nodes; a one-node view is still drawn at its
			// current position.
			if (ipv.getNodes().size() > 1) {
				SpringsAndGravityWithClasses sag = new SpringsAndGravityWithClasses(null);
				sag.setGraphModel(ipv);
				LayoutManager.spreadGraph(ipv);
				sag.executeOffline(0.5f, 10000);
				is.getGraphics();
			}
			if (ipv.getNodes().size() > 0) {
				// A 10 by 10 image exists only to obtain font metrics for measuring labels.
				BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = (Graphics2D) image.getGraphics();

				Font f = new Font("Arial", Font.PLAIN, 10);
				FontMetrics myFontMetrics = g.getFontMetrics(f);
				// Bounding box grows horizontally by 5 plus the label width. For example, nodes at
				// x=100 and x=300 with a 20-pixel label give minX 75 and maxX 325. After shifting,
				// the first node sits at 45, and the image is 250 + 40 = 290 wide, leaving a
				// 20-pixel margin.
				int maxX = 0, maxY = 0;
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
				for (Node n : (Iterable<Node>) ipv.getNodes()) {
					int width = 5 + myFontMetrics.stringWidth(n.getName());
					minX = Math.min(minX, n.getLocation().x - width);
					minY = Math.min(minY, n.getLocation().y);
					maxX = Math.max(maxX, n.getLocation().x + width);
					maxY = Math.max(maxY, n.getLocation().y);
				}
				for (Node n : (Iterable<Node>) ipv.getNodes()) {
					n.setLocation(new Point(n.getLocation().x - minX + 20, n.getLocation().y - minY + 20));
				}
				maxX -= minX;
				maxY -= minY;
				GraphCanvas gc = new GraphCanvas(ipv);
				// Genes tagged Optimized0 are highlighted in a pale yellow.
				ExtendedInteractorColorHandler eich = new ExtendedInteractorColorHandler(is, ipv);
				eich.setHighlightedProperty("Optimized0", new Color(255, 255, 220));
				gc.setNodePainter(new InteractorNameNodePainter(eich, domain));
				gc.setEdgePainter(new InteractionEdgePainter(new ExtendedInteractionColorHandler(is)));
				gc.savePNGExternal(prefix_images + is.getName() + "_graph.png", 1, 0, 0, maxX + 40, maxY + 40);
			}

			// One evidence line per source of each drawn interaction, carrying method, source name
			// and a reference link.
			for (Edge edge : (Iterable<Edge>) ipv.getEdges()) {
				Interaction e = (Interaction) edge.getUserData();
				for (InteractionSource source : e.getSources()) {
					String line = e.getSource().getSymbol() + " --- " + e.getTarget().getSymbol() + "|<FONT COLOR=#0000AA>"
							+ source.getMethod() + "</FONT>|<FONT COLOR=#AA0000>" + source.getSource()
							+ "</FONT>|<A HREF=\"http://www.ncbi.nlm.nih.gov/pubmed/" + source.getPMID() + "\">"
							+ source.getReference() + "</A>";
					bwEDGES.write(is.getTitle() + "\t" + line + "\n");
				}
			}

			// Heat-map matrices are extracted for the module's genes and relabelled with their
			// symbols.
			SimilarityMatrix<String> emap = emapValues.extractMatrix(is.getNodeIdentifiers());
			SimilarityMatrix<String> corrs = corrMatrix.extractMatrix(is.getNodeIdentifiers());
			SimilaityClustering simClust = new SimilaityClustering(2);
			AbstractList<String> names = new ArrayList<String>();
			for (String id : is.getNodeIdentifiers()) {
				names.add(im.getInteractor(id).getSymbol());
			}

			emap.setObjects(names);
			corrs.setObjects(names);
			JFrame jf = new JFrame();
			jf.setSize(400, 400);
			SimilarityMatrixViewer<String> smv = new SimilarityMatrixViewer<String>();
			// Order comes from clustering the E-MAP submatrix. The second image clusters the E-MAP
			// matrix again rather than the correlations, so both pictures use the E-MAP ordering.
			int[] order = simClust.cluster(emap, -100.0f);
			if (order.length == 0) {
				int i = 0;
			}
			// Fixed ranges keep colours comparable across modules: S-scores from -3 to 3 here,
			// correlations from -1 to 1 below.
			smv.setAutosetRange(false);
			smv.setAutoscrolls(false);
			smv.setLegendString("S-scores");
			smv.setRanges(-3.0f, 0.0f, 3.0f);
			smv.setColorRanges(new Color(31, 177, 234), Color.BLACK, new Color(255, 255, 17));
			smv.setMatrix(emap, order, null, null);
			jf.getContentPane().add(new JScrollPane(smv));
			jf.setSize(smv.getPreferredSize());
			jf.setVisible(true);
			smv.saveImageToFile(prefix_images + is.getName() + "_emap.png", 100, SimilarityMatrixViewer.PNG);
			jf.dispose();

			order = simClust.cluster(emap, -100.0f);
			smv.setLegendString("Correlation");
			smv.setRanges(-1.0f, 0.0f, 1.0f);
			smv.setColorRanges(new Color(0, 0, 255), Color.WHITE, new Color(255, 0, 0));
			smv.setMatrix(corrs, order, null, null);
			jf = new JFrame();
			jf.getContentPane().add(new JScrollPane(smv));
			jf.setSize(smv.getPreferredSize());
			jf.setVisible(true);
			smv.saveImageToFile(prefix_images + is.getName() + "_corrs.png", 100, SimilarityMatrixViewer.PNG);
			jf.dispose();

		}
		bw.close();
		bwModules.close();
		bwCMPs.close();
		bwGOBP.close();
		bwGOComplexes.close();
		bwEDGES.close();

	}

	/**
	 * Counts the modules of sm that have at least one annotation from database index ind passing a
	 * step-up threshold of 0.1 times (i + 1) divided by the total annotation count. For example,
	 * with 200 annotations the thresholds are 0.0005, 0.001, 0.0015 and so on. It returns the
	 * names of every passing annotation across modules and prints a summary.
	 */
	public Set<String> analyzeEnrichments(ModuleSet sm, AnnotationDB annotData, int ind) {
		TreeSet<String> ms = new TreeSet<String>();
		int countPass = 0;
		Set<String> enrichedAnnots = new TreeSet<String>();
		for (Module m : sm.getModules()) {
			AbstractList<String> annots = new ArrayList<String>();
			AbstractList<Float> pvals = new ArrayList<Float>();
			// Categories and p-values are stored as parallel lists.
			for (int i = 0; i < m.getAnnotationData(ind).sizeCategories(); i++) {
				annots.add(m.getAnnotationData(ind).getCategory(i));
				pvals.add((float) m.getAnnotationData(ind).getPValue(i));
			}

			int lastPass = -1;
			int[] ranks = null;
			if (!pvals.isEmpty()) {
				float[] pvalArr = ListCalc.getFloatArr(pvals);
				ranks = VecCalc.sortWithRanks(pvalArr);
				// lastPass ends at the largest position meeting its threshold, even if earlier
				// positions fail, which is how a step-up rule works.
				for (int i = 0; i < ranks.length; i++) {
					float thres = 0.1f * (i + 1) / annotData.sizeAnnotations();
					if (pvalArr[i] <= thres) {
						lastPass = i;
					}
				}
			}
			// The annotations at the first lastPass+1 ranks are added. A module with no categories
			// keeps lastPass at -1 and does not count.
			if (lastPass >= 0) {
				for (int i = 0; i <= lastPass; i++) {
					enrichedAnnots.add(annots.get(ranks[i]));
				}
				ms.add(m.getName());
				countPass++;
			}
		}

		System.out.println(countPass + "/" + sm.size() + " modules enriched at FDR<0.1 " + ms.toString() + " ("
				+ enrichedAnnots.size() + "/" + annotData.sizeAnnotations() + " total annots)");
		return enrichedAnnots;
	}

	/**
	 * With "load" it reloads and reports the endo2Corrs sessions. With "website" it writes the
	 * website files. Otherwise it runs operate, which creates the sessions that both other options
	 * read.
	 */
	public static final void main(String[] args) throws IOException {
		EndocytosisAnalysis script = new EndocytosisAnalysis();
		if (args.length > 0 && args[0].equals("load")) {
			script.loadModules("endo2Corrs");
		} else if (args.length > 0 && args[0].equals("website")) {
			script.writeWebsite();
		} else {
			script.operate();
		}
	}
}

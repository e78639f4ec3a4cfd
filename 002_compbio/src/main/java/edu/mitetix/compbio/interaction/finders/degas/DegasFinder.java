/*
 * Finds small network modules whose nodes together cover the dysregulated genes of every case
 * sample at least k times, and scores their size against randomized networks. operate drives the
 * run: it turns case-versus-control expression into per-sample gene sets (buildPValAndRatioMats,
 * prepareDiffs), one coverage bit vector per interactor (prepareBitMat) and a graph with selected
 * hubs masked (buildFMG). For each round and each k it calls doFinding on the real graph and on
 * every prebuilt random graph, and derives an empirical p-value and z-score from the sizes. It
 * keeps the modules of the best k, masks the first best module's nodes for the next round, and can
 * rerun doFinding with each module node inactivated as take-one-out bootstrapping. doFinding
 * writes the lastBestCover field that calculateStats later reads, so operate saves and restores it
 * around the random runs.
 */
package edu.mitetix.compbio.interaction.finders.degas;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.RandomRewirer;
import edu.mitetix.compbio.interaction.cover.algo.AbstractMCSCFinder;
import edu.mitetix.compbio.interaction.cover.algo.BFSTreeMCSCFinder;
import edu.mitetix.compbio.interaction.cover.algo.GreedyMCSCFinder;
import edu.mitetix.compbio.interaction.cover.algo.MCSCFinderConfiguration;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;
import edu.mitetix.compbio.interaction.finders.AbstractModuleFinder;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the run's parameters and the state its steps share. caseNames and diffs from prepareDiffs
 * fix the length and content of every bit vector, config is created in operate and reused by
 * doFinding, runRandomIteration and bootstrapTakeOneOut, and results accumulate in _sa,
 * allModules, bootstrapSM, _stats and bestSeeds. prepareBitMat, buildFMG and neighborhoodSizes
 * read caseNames, so they only work once it has been filled.
 */
public class DegasFinder extends AbstractModuleFinder {

	/**
	 * Prefix for the stats and bootstrapping output files, which go under its "degas/"
	 * subdirectory; it is joined by plain concatenation, so it needs a trailing separator.
	 */
	private String workingDirPath = "./";

	public static final boolean DEBUG = false;
	public static final boolean VERBOSE = false;
	/**
	 * Read by buildFMG; when false the graph is built with an empty hub set. It is static and
	 * mutable, so changing it affects every instance.
	 */
	public static boolean HIDE_HUBS = true;
	/**
	 * Percentile of the per-node neighbour coverage ratios that buildFMG uses as the cut below
	 * which a large hub is masked.
	 */
	public static final int PERCENTILE = 75;
	/**
	 * Only nodes with more than this many neighbours can be masked as hubs.
	 */
	public static final int MAX_NEIGHBORHOOD_SIZE = 100;
	public static final boolean KEEP_SIGNIFICANT = false;

	/**
	 * ALL builds and runs each algorithm from actualValues, and the SHUFFLE results then feed the
	 * main p-value and z-score; any other value runs just that one.
	 */
	public RandomizationAlgorithm randomization = RandomizationAlgorithm.SHUFFLE;

	PrecomputedDiameterCoverage _pdc = null;
	
	/**
	 * One row per k that produced a module: k, the minimum size and the actual diameter of the
	 * first kept module, NaN when none is kept.
	 */
	AbstractList<float[]> _stats = null;
	
	
	DegasAlgorithm alg;

	/**
	 * Every kept module of every round and k, joined with the prefix "Candidate ".
	 */
	ModuleSet allModules = new ModuleSet();
	
	/**
	 * Built by prepareBitMat: one row per interactor and one column per case, 5 where the gene is
	 * dysregulated in that case and 0 elsewhere.
	 */
	ExtendedDataMatrix bitMat = null;

	
	/**
	 * Set to TAKE_ONE_OUT when the constructor's bootstrap flag is true; bootstrapSM collects the
	 * modules found while bootstrapping.
	 */
	BootstrapMethod bootstrap = BootstrapMethod.NONE;
	ModuleSet bootstrapSM = new ModuleSet();

	/**
	 * Condition titles of the case columns, appended by prepareDiffs; its size is the length of
	 * every bit vector.
	 */
	public ArrayList<String> caseNames = null;

	MCSCFinderConfiguration config = null;

	/**
	 * Optional probe-to-gene map; when set, operate refreshes the matrix symbols from it and
	 * prepareDiffs records mapped gene ids instead of probe ids.
	 */
	Map<String, String> conversion = null;

	/**
	 * diffs[c] holds the ids found dysregulated in case column c that are also present in the
	 * network.
	 */
	public Set<String>[] diffs = null;
	
	DysregulationDirection dir;

	/**
	 * Maximum number of find rounds in operate, taken from the constructor's moduleCount.
	 */
	int dpCount;
	
	/**
	 * Above 1 switches the configuration to multi-node seeds of this size; otherwise BEST_K
	 * starting points are used.
	 */
	int seedSize;
	float dysRatio;
	float dysThres;
	/**
	 * When true, diameter coverage is precomputed and its best starting points, node levels and
	 * stop radius are fixed in the configuration before each search.
	 */
	boolean findMinDiameter = true;

	/**
	 * Passed to the finder configuration and, with automateKSelection, subtracted from the case
	 * count to choose which expression count caps maxK.
	 */
	int L;
	/**
	 * This holds the counts of the most recent doFinding call that lowered its minimum, random
	 * runs included; operate restores the real run's counts before writing stats.
	 */
	int[] lastBestCover = null;
	/**
	 * k runs from minK to maxK in steps of stepK; with automateKSelection operate may lower maxK
	 * and recompute stepK.
	 */
	int maxK;
	int minK;
	String name;
	
	public int randIters;
	int stepK;
	
	String serCase;
	String serControl;
	String serList;

	/**
	 * Rounds stop once the best p-value of a round exceeds this value.
	 */
	float sizePValueThres;

	int startingPoints;

	AnnotationSet pathway;

	Set<AnnotationSet> diseasePathways;
	InteractionMap map;
	boolean automateKSelection;


	/**
	 * Per randomization algorithm, the random minimum sizes of the current k, replaced on every k;
	 * the WithFailures arrays hold Float.MAX_VALUE for runs without a solution, the lists only
	 * successful sizes.
	 */
	public HashMap<RandomizationAlgorithm, float[]> randomizationMinSizesWithFailures;
	public HashMap<RandomizationAlgorithm, ArrayList<Float>> randomizationMinSizes;
	public float[] randomMinSizesWithFailures;
	
	/**
	 * Seed node of a kept module mapped to that module's size; filled for every k and round, so a
	 * seed met again keeps the latest size.
	 */
	public Map<Interactor,Integer> bestSeeds;

	/**
	 * Stores parameters only; no data is read until operate. moduleCount becomes dpCount and rAlg
	 * the randomization mode.
	 */
	public DegasFinder(String name, int minK, int maxK, int stepK, int L,
			int randIters, float dysThres, float dysRatio,
			DegasAlgorithm alg, int startingPoints, DysregulationDirection dir,
			String serList,
			String serControl, String serCase, int moduleCount, int seedSize,
			float sizePValueThres, boolean findMinDiameter, boolean automateKSelection, boolean bootstrap,
			AnnotationSet path, Set<AnnotationSet> diseasePathways, RandomizationAlgorithm rAlg) {

		super(name);

		this.name = name;
		this.minK = minK;
		this.maxK = maxK;
		this.stepK = stepK;
		this.L = L;

		this.randIters = randIters;
		this.dysThres = dysThres;
		this.dysRatio = dysRatio;
		this.alg = alg;

		this.serList = serList;
		this.serCase = serCase;
		this.serControl = serControl;

		this.dir = dir;
		this.startingPoints = startingPoints;
		this.dpCount = moduleCount;
		this.seedSize = seedSize;

		this.sizePValueThres = sizePValueThres;
		this.findMinDiameter = findMinDiameter;
		this.automateKSelection = automateKSelection;

		this.pathway = path;
		this.diseasePathways = diseasePathways;
		this.randomization = rAlg;
		this.bestSeeds = new HashMap<Interactor,Integer>();
		if (bootstrap)
			this.bootstrap = BootstrapMethod.TAKE_ONE_OUT;
		
		
		randomizationMinSizesWithFailures = new HashMap<RandomizationAlgorithm, float[]>();
		randomizationMinSizes = new HashMap<DegasFinder.RandomizationAlgorithm, ArrayList<Float>>();
	}

	/**
	 * For each start node, grows a breadth-first search level by level, adding each reached node's
	 * bit vector to per-case counts, and records the level at which the counts first pass
	 * meetsMultiCover; the start node alone is level 0. A 20-bucket histogram of those levels,
	 * checked every 50 starters, lets later searches stop earlier: once more than requiredCount
	 * starters succeeded within some radius, the cut drops to that radius. Start nodes that never
	 * succeed get no entry in the returned map.
	 */
	public Map<Interactor, Integer> computeMinDiameters(InteractionMap im,
			SmartBitVec[] vecs, int[] multiCoverVec, int allowedMisCovers,
			int requiredCount) {
		int[] counts = new int[20];

		Map<Interactor, Integer> minDiameters = new HashMap<Interactor, Integer>();

		int nCount = 0;
		int maxDiameter = Integer.MAX_VALUE;

		for (Interactor starter : im.getNodes()) {
			Set<Interactor> level = new HashSet<Interactor>();
			Set<Interactor> next_level = new HashSet<Interactor>();
			level.add(starter);
			for (Interactor n : im.getNodes()) {
				// Colour 1 marks nodes already expanded in this search, so all colours are reset
				// for each new start node.
				n.setColor(0);
			}
			int[] cover = new int[multiCoverVec.length];
			int nLevel = 0;
			boolean success = false;
			while (!level.isEmpty()) {
				for (Interactor n : level) {
					n.setColor(1);
					for (Interaction e : (Set<Interaction>) n.getConnectingEdges()) {
						Interactor nei = (Interactor) e.getOtherGraphComponent(n);
						// Skips nodes already expanded or in the current level; next_level is a
						// set, so a node reached from two parents is added once.
						if (nei.getColor() > 0 || level.contains(nei)) {
							continue;
						}
						next_level.add(nei);
					}
					SmartBitVec v = vecs[n.getIndex()];
					// A node without a vector adds nothing to the counts but is still traversed.
					if (v != null) {
						v.addToCounts(cover);
					}
				}
				// Coverage is tested after each complete level, so the result is a radius in
				// levels rather than a node count.
				if (AbstractMCSCFinder.meetsMultiCover(cover, multiCoverVec,
						allowedMisCovers)) {
					success = true;
					break;
				}
				level.clear();
				level.addAll(next_level);
				next_level.clear();
				// nLevel counts finished levels; once it passes maxDiameter the search gives up
				// and the starter gets no entry.
				if (++nLevel > maxDiameter) {
					break;
				}
			}
			if (success) {
				// Radii of 19 or more share the last bucket.
				if (nLevel >= counts.length) {
					counts[counts.length - 1]++;
				} else {
					counts[nLevel]++;
				}
				minDiameters.put(starter, Integer.valueOf(nLevel));
			}
			// Runs at nCount 0, 50, 100 and so on. Example: with requiredCount 10 and counts
			// starting 0, 3, 8, the running sum reaches 11 at k=2, so maxDiameter becomes 3 if it
			// was larger.
			if (nCount % 50 == 0) {
				System.out.println(nCount);
				int acc = 0;
				for (int k = 0; k < counts.length; ++k) {
					acc += counts[k];
					if (acc > requiredCount) {
						if ((k + 1) < maxDiameter) {
							System.out.println(acc + " nodes with diam<= " + (k + 1)
									+ ", reducing maxDiameter");
							maxDiameter = k + 1;
						}
						break;
					}
				}
			}
			++nCount;
		}
		return minDiameters;
	}
	/**
	 * Keeps the map for the pathway scoring done in operate, then runs operate; an IOException
	 * from the output files ends the run with its text in errMsg.
	 */
	@Override
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna,
			MatrixData data) {
		
		map = im;
		
		try {
			operate(data, im);
		} catch (IOException exp) {
			this.errMsg = exp.toString();
			exp.printStackTrace();
		}
	}
	/**
	 * Runs one multi-cover search on the given graph and vectors, turns every distinct
	 * minimum-size qualifying cover into an annotated Module added to sm, and returns that minimum
	 * size, or -1 when the finder returns no modules. It serves the real search, every random
	 * iteration and bootstrapping; each call with a qualifying module overwrites lastBestCover,
	 * and with findMinDiameter each call rewrites the starting points, levels and fixed diameter
	 * held in config.
	 */
	public int doFinding(MCSCFinderConfiguration config,
			int[] multiCoverVec, ProblemInstance instance, ModuleSet sm,
			String pre, InteractionMap im, PrecomputedDiameterCoverage pdc) {

		if (findMinDiameter) {

			// With no precomputed coverage passed in, one is built and computed for this instance
			// here; operate and the random iterations pass their own so each graph is computed
			// once.
			if (pdc == null) {
				pdc = new PrecomputedDiameterCoverage(instance.fmg, instance.vecs, config
					.getAllowedMisCovers());
				pdc.compute(this.maxK, config.getBestKStartingPoints());
			}
			
			// Both branches choose starting points for the largest entry of multiCoverVec, which
			// in operate is k for every case.
			if (config.getStartPoints() == MCSCFinderConfiguration.StartingPoints.MULTIPLE_NODES) {
				config.setFixedStartingPoints(pdc.getBestMultiNodeStartingPoints(
						VecCalc.getMax(multiCoverVec), config.getBestKStartingPoints(), config.getSeedSize()));
			}
			else {  //default to best_k
			/*
			 * Try to reduce the list of starting points that have to be considered
			 * The actual number of starting points remains the same, but in most
			 * cases they will be the same points and not random points
			 */
				config.setFixedStartingPoints(pdc.getBestStartingPoints(
						VecCalc.getMax(multiCoverVec), config.getBestKStartingPoints()));
			}

			// The stop radius of the coverage becomes the fixed diameter reported as "Expected
			// diameter" on each module.
			config.setLevelsOfNodes(pdc.getLevelsOfNodes(config
					.getFixedStartingPoints()));
			config.setFixedDiameter(pdc.stopRadius);
		}

		AbstractMCSCFinder finder = null;

		// The four BFS_TREE variants use the tree finder; every other algorithm uses the greedy
		// finder.
		if ((config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE)) 
				|| (config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP))
				|| (config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP))
				|| (config.getAlgorithm().equals(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP_ITERATIVE))) {
			finder = new BFSTreeMCSCFinder(instance.fmg, instance.vecs, caseNames, config, pdc);
			
		}
		else {
			
			finder = new GreedyMCSCFinder(instance.fmg, instance.vecs, caseNames, config, pdc);
			
		}

		// The finder's result lists are parallel: index j of covers, seeds and the min, max and
		// average covers belongs to modules.get(j).
		AbstractList<Set<Integer>> modules = finder.find(multiCoverVec);
		AbstractList<Integer> minCovers = finder.getMinCovers();
		AbstractList<Integer> maxCovers = finder.getMaxCovers();
		AbstractList<Float> avCovers = finder.getAverageCovers();
		AbstractList<int[]> covers = finder.getCovers();
		AbstractList<Set<Integer>> seeds = finder.getSeeds();

		if (modules.size() == 0) {
			return -1;
		}
		// minSize starts at the graph's edge count; minSets is cleared whenever a strictly smaller
		// qualifying module appears and extended on ties. Example: qualifying sizes 7, 5, 5, 6 at
		// j = 0..3 give minSize 5 and minSets [1, 2].
		int minSize = instance.fmg.sizeEdges();
		AbstractList<Integer> minSets = new ArrayList<Integer>();
		for (int j = 0; j < modules.size(); ++j) {
			Set<Integer> module = modules.get(j);
			int[] counts = covers.get(j);
			if (GreedyMCSCFinder.meetsMultiCover(counts, multiCoverVec,
					config.getAllowedMisCovers())) {
				if (module.size() < minSize) {
					minSize = module.size();
					lastBestCover = counts;
					minSets.clear();
				}
				minSets.add(Integer.valueOf(j));
			}
		}
		/*
		 * Now we have the lists of all minimum covers. Since a minimum may
		 * contain duplicates (at least the search in GreedyMCSC works this way), We have to weed out
		 * the duplicates.
		 */
		AbstractList<Set<Integer>> doneModules = new ArrayList<Set<Integer>>();
		// A candidate is dropped when getSubtraction of an already kept module against it is
		// empty; all candidates here share the minimum size.
		for (int m = 0; m < minSets.size(); m++) {
			int count = minSets.get(m).intValue();
			Set<Integer> inds = modules.get(count);
			boolean newModule = true;
			for (Set<Integer> oldModule : doneModules) {
				if (CollectionUtil.getSubtraction(oldModule,inds).isEmpty()) {
					newModule=false;
					break;
				}
			}
			if (newModule) {
				doneModules.add(inds);
				Set<Interactor> module = new HashSet<Interactor>();
				for (int ind : inds) {
					module.add(instance.fmg.getNode(ind));
				}
				Set<Interactor> seed = new HashSet<Interactor>();
				// Seeds come from the finder's seed list at the same index as the module.
				for (int ind : seeds.get(count)) {
					seed.add(instance.fmg.getNode(ind));
				}
				// m is the position in minSets, so names can skip numbers where duplicates were
				// dropped.
				Module mod = new Module(pre + " " + m + " size=" + module.size(), im, module);
				mod.setAttribute("Min cover", minCovers.get(count));
				mod.setAttribute("Max cover", maxCovers.get(count));
				mod.setAttribute("Average cover", avCovers.get(count));
				mod.setAttribute("Cover", generateString(covers.get(count)));
				mod.setAttribute("Expected diameter", config
						.getFixedDiameter());
				// Only multiCoverVec[0] is recorded as k; callers fill the vector with one value.
				mod.setAttribute("k", Integer.valueOf(multiCoverVec[0]));
				Set<Integer> intModule = new HashSet<Integer>();
				// Each module node gets its bit vector as user data and its count of on bits as
				// description, e.g. bits 1, 0, 1 give "coverage: 2"; every module node needs a
				// non-null vector here.
				for (Interactor ind : module) {
					intModule.add(ind.getIndex());
					ind.setUserData(instance.vecs[ind.getIndex()]);
					int coverage = 0;
					for (int index = 0; index < instance.vecs[ind.getIndex()].size(); index++) {
						if (instance.vecs[ind.getIndex()].getBit(index) == 1) {
							coverage++;
						}
					}
					ind.setDescription("coverage: " + coverage);
				}
				// The reported diameter is the largest distance, within the module's nodes, from
				// the first seed node the iterator yields.
				int diameter = VecCalc.getMax(instance.fmg
						.getDistancesFromNodeUsingModule(
								(seed.iterator().next()).getIndex(),
								intModule));
				mod.setAttribute("Actual diameter", Integer.valueOf(diameter));
				// The "Seed" property is what operate later reads to fill bestSeeds.
				mod.setNodeProperty(seed, "Seed");
				annotateNodes(mod, instance.vecs);
				sm.addModule(mod);
			}
		}

		return minSize;
	}
	public ModuleSet getAllModules() {
		return allModules;
	}
	public ExtendedDataMatrix getBitMat() {
		return bitMat;
	}
	public ModuleSet getBootstrapModules() {
		return bootstrapSM;
	}
	public MCSCFinderConfiguration getConfiguration() {
		return config;
	}
	public Map<String, String> getConversion() {
		return conversion;
	}
	
	public PrecomputedDiameterCoverage getPrecomputedDiameterCoverage() {
		return _pdc;
	}
	public AbstractList<float[]> getStats() {
		return _stats;
	}
	public boolean isFindMinDiameter() {
		return findMinDiameter;
	}
	/**
	 * Runs the whole search and returns true on completion, or false when cancelled or when no
	 * case column has at least minK dysregulated genes, errMsg then saying so. One stats line per
	 * successful k goes to the cover_stats5 file, which is closed even when an exception escapes.
	 */
	public boolean operate(MatrixData data, InteractionMap im) throws IOException {
		

		progMan.enableCancel();

		// Reindexing comes first because getIndex values serve as positions in every vector array
		// built below.
		im.reindexInteractors();

		if ((this.conversion != null) && (data instanceof ExtendedDataMatrix)) {
			((ExtendedDataMatrix) data).clearSymbols();
			((ExtendedDataMatrix) data).obtainSymbols(this.conversion);
		}

		// mats[0] holds p-values and mats[1] differences, one column per case sample.
		ExtendedDataMatrix[] mats = buildPValAndRatioMats(data, this.serCase, this.serControl, this.dir);

		this.diffs = ((Set<String>[]) new Set[mats[0].sizeConditions()]);
		caseNames = new ArrayList<String>();

		boolean enough = prepareDiffs(mats[0], mats[1], this.diffs, caseNames,
				this.minK, this.progMan, this.dysThres, this.dysRatio,
				this.conversion, im.getIdentifiers());

		// Caps maxK at the expression count findKthLargest picks for diffs.length - L and spreads
		// about ten k steps over the new range. Example: minK 5 and a new maxK of 27 give stepK
		// ceil(22 / 10) = 3, so k runs 5, 8, ..., 26.
		if (automateKSelection) {
			ArrayList<Integer> expressionCounts = new ArrayList<Integer>(diffs.length);
			for (int i = 0; i < diffs.length; i++) {
				expressionCounts.add(diffs[i].size());
			}
			int largest = VecCalc.findKthLargest(expressionCounts, diffs.length - this.L);
			if (largest < maxK) {
				maxK = largest;
				stepK = Math.max(1, (int)Math.ceil((float)(maxK - minK)/10));
			}
		}
		
		// Cancellation is checked before the result of prepareDiffs is used.
		if (this.progMan.isCancelled()) {
			return false;
		}
		if (!enough) {
			this.errMsg = "Not enough genes are differentially expressed!";
			return false;
		}
		this.progMan.setTitle("Preparing binary matrix...");

		// prepareBitMat needs the caseNames and diffs filled just above.
		SmartBitVec[] vecMap = prepareBitMat(im);

		if (this.progMan.isCancelled()) {
			return false;
		}

		FastMaskedGraph fmg = buildFMG(im, vecMap);

		BufferedWriter bwStats = OutputUtilities.openOutput(this.workingDirPath + "degas/" 
				+ this.name + "_" + this.alg + "_cover_stats5.txt");
		try {
		
			_stats = new ArrayList<float[]>();
		
			// The starting-point mode given to this constructor is overridden right after
			// according to seedSize.
			this.config = new MCSCFinderConfiguration(MCSCFinderConfiguration.TieBreaking.LOOK_AHEAD, 
					MCSCFinderConfiguration.StartingPoints.MULTIPLE_NODES, 
					this.startingPoints, 
					true, 
					this.alg, 
					this.L);
		
			if (seedSize>1) {
				config.setStartPoints(MCSCFinderConfiguration.StartingPoints.MULTIPLE_NODES);
				config.setSeedSize(seedSize);
			}
			else {
				config.setStartPoints(MCSCFinderConfiguration.StartingPoints.BEST_K);
			}

			_sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>("Best for " + this._name);
			this.bootstrapSM = new ModuleSet("Bootstrap for " + this._name);
			this.allModules = new ModuleSet("All for " + this._name);
		
			ArrayList<Float> actualMinSizes = new ArrayList<Float>();
			ArrayList<Float> randMinSizeAverage = new ArrayList<Float>();
			ArrayList<Float> randMinSizeStd = new ArrayList<Float>();
			float randP;

			// Indices of nodes taken by an earlier round's best module; newVecMap nulls their
			// vectors.
			HashSet<Integer> masked = new HashSet<Integer>();
			int numEdges = fmg.sizeEdges();
			progMan.setTitle("Building random networks");

			SmartBitVec[] tempVecMap;
			PrecomputedDiameterCoverage realPDC;
			// Random graphs are built once, from the full unmasked vecMap, and reused for every
			// round and k; with ALL each listed algorithm gets its own randIters graphs.
			HashMap<RandomizationAlgorithm, HashMap<ProblemInstance, PrecomputedDiameterCoverage>> randomizationGraphs = new HashMap<RandomizationAlgorithm, HashMap<ProblemInstance,PrecomputedDiameterCoverage>>();
		
			if (randomization.equals(RandomizationAlgorithm.ALL))
			{
				for (RandomizationAlgorithm rAlg : RandomizationAlgorithm.actualValues())
					randomizationGraphs.put(rAlg, buildRandomGraphs(fmg, numEdges, vecMap, rAlg));
			}
			else
				randomizationGraphs.put(randomization, buildRandomGraphs(fmg, numEdges, vecMap, randomization));
			// Each round finds the best k, records its modules, optionally bootstraps them and
			// masks the first best module, until dpCount rounds, a round without modules, or a
			// round whose best p-value exceeds sizePValueThres.
			for (int f = 0; f < dpCount; ++f) {

				AbstractList<AnnotatedInteractorSet> bestSubsets = new ArrayList<AnnotatedInteractorSet>();
				float bestP = 1;
				float bestZ = 0;
				int bestK=-1;
				tempVecMap = newVecMap(vecMap, masked);

				realPDC = null;
				// The real graph's coverage is computed once per round, after masking, and shared
				// by all k values of the round.
				if (findMinDiameter) {	
					realPDC = new PrecomputedDiameterCoverage(fmg, tempVecMap, config.getAllowedMisCovers());
					realPDC.compute(this.maxK, config.getBestKStartingPoints());	
				}
			
				for (int k = minK; k <= maxK; k+=stepK) {

					// Every case must be covered k times.
					int[] kVec = new int[mats[0].sizeConditions()];
					Arrays.fill(kVec, k);

					if (this.progMan.isCancelled()) {
						return false;
					}

					this.progMan.setTitle("Finding for k value: " + k);

					ModuleSet sm = new ModuleSet("Cover for " + k);
					String pre = "DP #" + (f + 1) + " l=" + config.getLParameter() + ";k=" + k;
					int minSize = doFinding(config, kVec, new ProblemInstance(fmg, tempVecMap), sm, pre, im, realPDC);
					// Kept so the real cover can be put back for calculateStats after the random
					// runs.
					int[] realBestCover = lastBestCover;

					// A k with no real solution gets no random runs, no stats line and no _stats
					// row.
					if (minSize == -1) {
						System.out.println("No solution found");
						continue;
					}

					System.out.println("Found module of size: " + minSize);
					// The arrays of the previous k are dropped; in ALL mode the SHUFFLE results
					// become the ones used for the p-value and z-score.
					randomMinSizesWithFailures = null;
					ArrayList<Float> randomMinSizes = null;
					if (randomization.equals(RandomizationAlgorithm.ALL))
					{
						for (RandomizationAlgorithm rAlg : RandomizationAlgorithm.actualValues())
						{
							float[] tmpArray = new float[this.randIters];
							ArrayList<Float> randomizationMinSizesArr = new ArrayList<Float>();
							runRandomIterations(randomizationGraphs.get(rAlg), f, k, numEdges, kVec, im, tmpArray, randomizationMinSizesArr);
							randomizationMinSizesWithFailures.put(rAlg, tmpArray);
							randomizationMinSizes.put(rAlg, randomizationMinSizesArr);
							if (rAlg == RandomizationAlgorithm.SHUFFLE)
							{
								randomMinSizesWithFailures = tmpArray;
								randomMinSizes = randomizationMinSizesArr;
							}
						}
					}
					else
					{
						randomMinSizesWithFailures = new float[this.randIters];
						randomMinSizes = new ArrayList<Float>();
						runRandomIterations(randomizationGraphs.get(randomization), f, k, numEdges, kVec, im, randomMinSizesWithFailures, randomMinSizes);
						randomizationMinSizesWithFailures.put(randomization, randomMinSizesWithFailures);
						randomizationMinSizes.put(randomization, randomMinSizes);
					}

					lastBestCover = realBestCover;
					// Failed random runs stay in the array as Float.MAX_VALUE and so take part in
					// the empirical p-value over randIters runs, while the z-score below uses only
					// successful sizes.
					randP = StatUtils.calculateEmpiricPval(minSize, randomMinSizesWithFailures,randIters,2);
					float zScore = calculateStats(ListCalc.getFloatArr(randomMinSizes),randMinSizeAverage,randMinSizeStd,minSize,actualMinSizes,randP,k,bwStats);
					float avRand = VecCalc.average(ListCalc.getFloatArr(randomMinSizes));
					// Records the seed of each module in sm: all of them when there are fewer than
					// 10, otherwise up to ten whose size reaches the tenth largest size.
					ArrayList<Integer> seedSizes = new ArrayList<Integer>();
					for (int i = 0; i < sm.size(); i++)
						seedSizes.add(sm.getSubset(i).size());

					if (seedSizes.size() < 10) {
						for (int i = 0; i < sm.size(); i++) {
							bestSeeds.put(sm.getSubset(i).getNodesWithProperty("Seed").iterator().next(), sm.getSubset(i).size());
						}
					} else {
						int kth = VecCalc.findKthLargest(seedSizes, 10);
						int used = 0;
						for (int i = 0; i < sm.size(); i++) {
							if (sm.getSubset(i).size() >= kth)
							{
								bestSeeds.put(sm.getSubset(i).getNodesWithProperty("Seed").iterator().next(), sm.getSubset(i).size());
								if (++used >= 10) {
									break;
								}
							}
						}
					}


					// Keeps only modules whose size equals minSize.
					ModuleSet output = new ModuleSet("Cover for "+k);
					if ((randIters > 0) && (randP <= 0.05F)) {
							for (int i = 0; i < sm.size();i++) {
								if (sm.getSubset(i).size() == minSize) {
									output.addModule(sm.getSubset(i));
								}
							}
					} else {
						for (int i = 0; i < sm.size();i++) {
							if (sm.getSubset(i).size() == minSize) {
								output.addModule(sm.getSubset(i));
							}
						}
					}
					sm = output;
					doVisualizations(sm);
					// The diameter in _stats is taken from the first kept module only.
					float diam = Float.NaN;
					if (sm.size() > 0) {
						diam = ((Integer) sm.getSubset(0).getAttribute("Actual diameter")).intValue();
					}
					_stats.add(new float[] { k, minSize, diam });
					this.allModules.join(sm, "Candidate ");

					 // With a pathway, each module also gets an enrichment score and its count of
					 // pathway genes, and with disease pathways its rank among them; the size
					 // statistics use the same random sizes as the p-value.
					 for (Module mod : sm.getModules()) {
						 if (this.pathway != null) {
							 	float score1 = scoreModuleHypergeometric(mod,this.pathway,this.map);
							    mod.setAttribute("Biological score", Float.valueOf(score1));
							     int num = numAnnotated(mod);
							     mod.setAttribute("Num annotated", Integer.valueOf(num));
						 }
						 if ((this.pathway != null) && (this.diseasePathways != null)) {
							 mod.setAttribute("Pathway rank", computePathwayRank(mod,this.pathway,this.diseasePathways,this.map));
						 }
					     mod.setAttribute("Expected size by randomization", Float.valueOf(avRand));
					     mod.setAttribute("Size z-score", Float.valueOf((mod.size() - VecCalc.average(ListCalc.getFloatArr(randomMinSizes))) / VecCalc.calcStd(ListCalc.getFloatArr(randomMinSizes))));
					     mod.setAttribute("Size p-value", Float.valueOf(StatUtils.calculateEmpiricPval(mod.size(), randomMinSizesWithFailures, randIters, 2)));
					     if (randomization.equals(RandomizationAlgorithm.ALL))
					     {
					    	 for (RandomizationAlgorithm rAlg : RandomizationAlgorithm.actualValues())
					    	 {
					    		 mod.setAttribute(rAlg.toString() + " p-value", Float.valueOf(StatUtils.calculateEmpiricPval(mod.size(), randomizationMinSizesWithFailures.get(rAlg), randIters, 2)));
					    		 mod.setAttribute(rAlg.toString() + " z-score", Float.valueOf((mod.size() - VecCalc.average(ListCalc.getFloatArr(randomizationMinSizes.get(rAlg)))) / VecCalc.calcStd(ListCalc.getFloatArr(randomizationMinSizes.get(rAlg)))));
					    		 mod.setAttribute(rAlg.toString() + " Expected Size", Float.valueOf(VecCalc.average(ListCalc.getFloatArr(randomizationMinSizes.get(rAlg)))));
					    	 }
					     }
					     mod.setAttribute("l parameter", Integer.valueOf(config.getLParameter()));
					     mod.setAttribute("Algorithm", alg.toString());
					     mod.setAttribute("Dysregulation threshold", Float.valueOf(dysThres));
					     mod.setAttribute("Dysregulation ratio", Float.valueOf(dysRatio));
					     mod.setAttribute("Starting points" , config.getStartPoints() );
					     mod.setAttribute("Random iterations", randIters);
					 }

					// A k replaces the round's best when it has modules and either no
					// randomization is run (so the last k with modules wins), its p-value is
					// lower, or the p-values tie and its z-score is lower. Example: p 0.01 with z
					// -3 at k 5 and p 0.01 with z -4 at k 7 keep k 7.
					if ((sm.size() > 0)
							&& ((randIters == 0) || (randP < bestP) || (((randP == bestP) && (zScore < bestZ))))) {
						bestSubsets.clear();
						bestSubsets.addAll(sm.getModules());
						bestP = randP;
						bestZ = zScore;
						bestK = k;
					}
					sm = null;

				}
				// A round in which no k produced modules ends all rounds.
				if (bestSubsets.isEmpty()) {
					break;
				}

				_sa.addSubsets(bestSubsets);
				for (AnnotatedInteractorSet bestIS : bestSubsets) {
					// Bootstrapping runs before this round's masking, so it still sees the vectors
					// of the module it tests.
					switch (bootstrap)
					{
					case TAKE_ONE_OUT:
						bootstrapTakeOneOut(mats, bestK, vecMap, masked, bestIS, fmg, im);
						break;
					default:
						break;
					}
				
				}
				// Only the first best module's nodes are added to masked, so later rounds and
				// bootstrapping search without their vectors.
				for (Interactor n : bestSubsets.get(0).getNodes()) {
					masked.add(n.getIndex());
				}
				// Rounds stop once even the best k of a round is not significant at
				// sizePValueThres.
				if (bestP > this.sizePValueThres)
					break;
			}
			doFinalVisualizations(_sa,this.allModules);
			this.progMan.disableCancel();

			return true;
		} finally {
			bwStats.close();
		}
	}

	/**
	 * Gives every interactor, at position getIndex, a vector with one bit per case that is on when
	 * that case's diffs set contains the interactor's identifier, and mirrors the same pattern
	 * into bitMat; neighborhoodSizes later reads these vectors for every neighbour.
	 */
	public SmartBitVec[] prepareBitMat(InteractionMap im) {
		this.bitMat = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION, "Binary diff. expression");

		String[] nameArr = new String[this.caseNames.size()];
		this.caseNames.toArray(nameArr);
		this.bitMat.setConditionTitles(nameArr);

		SmartBitVec[] vecMap = new SmartBitVec[im.sizeInteractors()];
		for (Interactor n : im.getNodes()) {
			SmartBitVec vec = new SmartBitVec(this.caseNames.size());
			float[] fVec = new float[this.caseNames.size()];
			for (int k = 0; k < this.caseNames.size(); k++) {
				if (this.diffs[k].contains(n.getIdentifier())) {
					vec.turnBitOn(k);
					// 5 is the value written to bitMat for an on bit; off bits stay 0.
					fVec[k] = 5;
				}
			}
			this.bitMat.addRow(n.getIdentifier(), n.getSymbol(), fVec);
			vecMap[n.getIndex()] = vec;
		}
		return vecMap;
	}

	/**
	 * Runs doFinding once per prebuilt random instance and writes the sizes into the caller's
	 * array and list. The array is indexed by iteration count, so it needs room for every map
	 * entry; ProblemInstance keeps identity equality, so each instance is its own key and the
	 * visiting order is whatever the HashMap yields.
	 */
	public void runRandomIterations(Map<ProblemInstance, PrecomputedDiameterCoverage> randomGraphs, int f, int k, int numEdges, int[] kVec, 
			InteractionMap im, float[] randMinSizesWithFailures, ArrayList<Float> randMinSizes) {
		int randIter = 0;
		for (ProblemInstance problem : randomGraphs.keySet())
		{
			progMan.setProgress(((float) (randIter) / (this.randIters)));
			if (randIter % 10 == 0) {
				System.out.println("Random iteration: " + randIter);
			}
			
			int randMinSize = runRandomIteration(randIter, f, k, problem, numEdges, config, kVec, im, randomGraphs.get(problem));
			// A failed run is stored as Float.MAX_VALUE in the array and left out of the list, so
			// the list can be shorter than randIters.
			if (randMinSize == -1) {
				System.out.println("No random solution found, skipping");
				randMinSizesWithFailures[randIter] = Float.MAX_VALUE;
			} else {
				randMinSizesWithFailures[randIter] = randMinSize;
				randMinSizes.add((float) randMinSize);
			}

			randIter++;
		}
	}

	/**
	 * Prepares the instance's precomputed coverage when one is given, then runs doFinding into a
	 * throwaway module set and returns its minimum size or -1.
	 */
	public int runRandomIteration(int randIter, int f, int k, ProblemInstance instance, int numEdges, 
			MCSCFinderConfiguration config, int[] kVec, InteractionMap im, PrecomputedDiameterCoverage pdc) {
		long time = System.currentTimeMillis();
		
		if (pdc != null) {
			// Array equals is identity, so the coverage is pointed at the instance's vectors
			// unless it already holds that same array; it is computed at most once, on first use.
			if (!instance.vecs.equals(pdc.vecs))
				pdc.setVecs(instance.vecs);
			if (!pdc.isComputed) {
				pdc.compute(this.maxK, config.getBestKStartingPoints());
			}
		}
		ModuleSet randSM = new ModuleSet("-");
		time = System.currentTimeMillis();

		int minSize = doFinding(config, kVec, instance,
				randSM, " rand", im, pdc);
		 time = System.currentTimeMillis();
		 time = System.currentTimeMillis();
		return minSize;
	}

	/**
	 * Builds randIters randomized instances for one algorithm, each paired with an uncomputed
	 * coverage object when findMinDiameter is set, or with null. Graph randomizations chain: each
	 * SHUFFLE or REWIRE copy starts from the previous iteration's randomized graph, while permuted
	 * vectors are always copied from the original vecMap. Label shuffles and rewiring are called
	 * with three times the edge count.
	 */
	public HashMap<ProblemInstance, PrecomputedDiameterCoverage> buildRandomGraphs(FastMaskedGraph fmg, 
			int numEdges,
			SmartBitVec[] vecMap,
			RandomizationAlgorithm rAlg) {
		HashMap<ProblemInstance, PrecomputedDiameterCoverage> randomGraphs = new HashMap<ProblemInstance, PrecomputedDiameterCoverage>();
		FastMaskedGraph randFMG = fmg;
		System.out.println("Building random graphs");
		for (int i = 0; i < randIters; i++)
		{	
			long time = System.currentTimeMillis();
			SmartBitVec[] otherVecMap = vecMap;
			switch (rAlg)
			{
			case SHUFFLE:
				randFMG = new FastMaskedGraph(randFMG);
				randFMG.shuffleLabels(numEdges * 3);
				break;
			case REWIRE:
				randFMG = new FastMaskedGraph(randFMG);
				RandomRewirer rr = new RandomRewirer(randFMG,false);
				rr.rewire(numEdges * 3);
				break;
			case PERMUTE:
				// PERMUTE keeps the current graph and shuffles copies of the vectors over it; the
				// asserts check that the total of on bits is unchanged.
				SmartBitVec[] tmpVecMap = new SmartBitVec[vecMap.length];
				for (int j = 0; j < otherVecMap.length; j++) {
					tmpVecMap[j] = new SmartBitVec(otherVecMap[j]);
					assert(tmpVecMap[j].equals(otherVecMap[j]));
				}
				SmartBitVec.shuffle(tmpVecMap, randFMG, true);
				assert(SmartBitVec.getOnBits(tmpVecMap) == SmartBitVec.getOnBits(vecMap));
				assert(SmartBitVec.isConsistent(tmpVecMap, vecMap));
				otherVecMap = tmpVecMap;
				break;
			case SHUFFLE_PERMUTE:
				randFMG = new FastMaskedGraph(randFMG);
				randFMG.shuffleLabels(numEdges * 3);
				tmpVecMap = new SmartBitVec[vecMap.length];
				for (int j = 0; j < otherVecMap.length; j++) {
					tmpVecMap[j] = new SmartBitVec(otherVecMap[j]);
					assert(tmpVecMap[j].equals(otherVecMap[j]));
				}
				SmartBitVec.shuffle(tmpVecMap, randFMG, false);
				assert(SmartBitVec.getOnBits(tmpVecMap) == SmartBitVec.getOnBits(vecMap));
				assert(SmartBitVec.isConsistent(tmpVecMap, vecMap));
				otherVecMap = tmpVecMap;
				break;
			case REWIRE_PERMUTE:
				randFMG = new FastMaskedGraph(randFMG);
				rr = new RandomRewirer(randFMG,false);
				rr.rewire(numEdges * 3);
				tmpVecMap = new SmartBitVec[vecMap.length];
				for (int j = 0; j < otherVecMap.length; j++) {
					tmpVecMap[j] = new SmartBitVec(otherVecMap[j]);
					assert(tmpVecMap[j].equals(otherVecMap[j]));
				}
				SmartBitVec.shuffle(tmpVecMap, randFMG, false);
				assert(SmartBitVec.getOnBits(tmpVecMap) == SmartBitVec.getOnBits(vecMap));
				assert(SmartBitVec.isConsistent(tmpVecMap, vecMap));
				otherVecMap = tmpVecMap;
				break;
			default:
				break;
			}
			
			
			assert(randFMG.isConsistent());
			time = System.currentTimeMillis();

			if (findMinDiameter) {

				randomGraphs.put(new ProblemInstance(randFMG, otherVecMap),
						new PrecomputedDiameterCoverage(randFMG,otherVecMap,config.getAllowedMisCovers()));

			} else {
				randomGraphs.put(new ProblemInstance(randFMG, otherVecMap), null);
			}
			
		}
		return randomGraphs;
	}

	/**
	 * Registers the attribute names doFinding sets so the module set exposes them.
	 */
	public void doVisualizations(ModuleSet sm) 
	{
		sm.addSupportedAttribute("Min cover");
		sm.addSupportedAttribute("Max cover");
		sm.addSupportedAttribute("Average cover");
		sm.addSupportedAttribute("Seed");
		sm.addSupportedAttribute("Cover");
	}
	/**
	 * Builds the search graph from the map with selected hubs passed as the set to mask. A node's
	 * ratio is its neighbours' mean per-case coverage count divided by its neighbour count; the
	 * threshold is the PERCENTILE of the ratios of nodes with at least 5 neighbours. Example: a
	 * node with 200 neighbours and on average 10 dysregulated neighbours per case has ratio 0.05
	 * and is masked if the threshold is above that. Masked hubs are also removed from the pathway
	 * annotation set, so later pathway scores leave them out.
	 */
	public FastMaskedGraph buildFMG(InteractionMap im, SmartBitVec[] vecMap) {

		Set<Interactor> hubs = new HashSet<Interactor>();

		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>();
		Map<Integer,int[]> coverages = new HashMap<Integer, int[]>();
		neighborhoodSizes(im, vecMap, this.caseNames, sizes, coverages);
		
		// Hide large hubs whose neighbours have a low average coverage
		if (HIDE_HUBS) {
			ArrayList<Float> averages = new ArrayList<Float>();
			for (Integer n: sizes.keySet()) {
				if (sizes.get(n).intValue() < 5)
					continue;
				averages.add(VecCalc.average(coverages.get(n))/(float)sizes.get(n).intValue());
			}
			float[] aveArray = new float[averages.size()];
			for (int i = 0; i < averages.size(); i++)
				aveArray[i] = averages.get(i).floatValue();
			float threshold = VecCalc.getPercentile(PERCENTILE, aveArray);
			for (Integer n: sizes.keySet()) {
				if ((sizes.get(n).intValue() > MAX_NEIGHBORHOOD_SIZE) && ((VecCalc.average(coverages.get(n)))/(float)sizes.get(n).intValue()) < threshold) {
					hubs.add(im.getNode(n.intValue()));
					if ((pathway != null) && (pathway.containsGene(im.getNode(n.intValue()).getIdentifier()))) {
						pathway.removeGenes(Collections.singleton(im.getNode(n.intValue()).getIdentifier()));
					}
				}
			}
		}
		return new FastMaskedGraph(im,(Collection) hubs);
	}
	/**
	 * Appends one tab-separated line: configuration, k, cover counts, minimum size, random mean
	 * and standard deviation, p-value and z-score; the flush after each line keeps completed k
	 * values on disk if the run stops.
	 */
	public void writeStats(BufferedWriter bwStats, 
			MCSCFinderConfiguration config, 
			int k, 
			int[] lastBestCover, 
			int minSize, 
			float avRand, float stdRand,
			float randP,
			float zScore) throws IOException {
		bwStats.write(config.toString());
		bwStats.write("\t"+k);
		bwStats.write("\t"+ generateString(lastBestCover));
		bwStats.write("\t"+minSize);
		bwStats.write("\t"+avRand);
		bwStats.write("\t"+stdRand);
		bwStats.write("\t"+randP);
		bwStats.write("\t"+zScore);

		bwStats.write("\n");
		bwStats.flush();
	}
	/**
	 * With nothing masked, returns the same array rather than a copy; otherwise a new array whose
	 * masked positions are null, while the remaining vector objects are shared with vecMap.
	 */
	public SmartBitVec[] newVecMap(SmartBitVec[] vecMap, HashSet<Integer> masked) {
		SmartBitVec[] tempVecMap = null;
		if (!masked.isEmpty())
		{
			tempVecMap = new SmartBitVec[vecMap.length];
			for (int j = 0; j < vecMap.length; ++j) {
				if (!masked.contains(j)) {
					tempVecMap[j] = vecMap[j];
				}
			}
			return tempVecMap;
		}
		else
		{
			tempVecMap = vecMap;
			return tempVecMap;
		}
	}

	/**
	 * Appends the random mean, standard deviation and real size to the three lists, writes a stats
	 * line when a writer is given, and returns the z-score. Example: minSize 12 against random
	 * sizes with mean 20 and deviation 4 gives z = -2. The stats line uses the lastBestCover
	 * field, so the real run's cover must be restored first.
	 */
	public float calculateStats(float[] randMinSizes, AbstractList<Float> randMinSizeAverage, AbstractList<Float> randMinSizeStd,int minSize, 
			AbstractList<Float> actualMinSizes,float randP, int k, BufferedWriter bwStats) throws IOException {
		float avRand = VecCalc.average(randMinSizes);
		float stdRand = VecCalc.calcStd(randMinSizes);
		randMinSizeAverage.add(Float.valueOf(avRand));
		randMinSizeStd.add(Float.valueOf(stdRand));
		actualMinSizes.add(Float.valueOf(minSize));
		float zScore = (minSize - avRand) / stdRand;
		if (bwStats != null)
		{
			writeStats(bwStats,config,k,lastBestCover,minSize,avRand,stdRand,randP,zScore);
		}
		return zScore;
	}
	/**
	 * Hides each node of bestIS in turn, reruns doFinding at bestK on the real graph and counts
	 * how often every module node appears in the last module that run added to bootstrapSM. Each
	 * node's score is its count divided by the module size, e.g. 7 of 10 reruns gives 0.7; scores
	 * go to the bootstrapping file and onto bestIS as "Bootstrap".
	 */
	public void bootstrapTakeOneOut(ExtendedDataMatrix[] mats, int bestK, SmartBitVec[] vecMap, 
			HashSet<Integer> masked, AnnotatedInteractorSet bestIS, FastMaskedGraph fmg, InteractionMap im) throws IOException {
		int[] kVec = new int[mats[0].sizeConditions()];
		Arrays.fill(kVec, bestK);
		SmartBitVec[] tempVecMap = new SmartBitVec[vecMap.length];
		for (int j = 0; j < vecMap.length; ++j) {
			if (!masked.contains(j)) {
				tempVecMap[j] = vecMap[j];
			}
		}
		int hideCount = 0;
		Map<Interactor, Integer> bootCounts = new HashMap<Interactor, Integer>();
		for (Interactor n : bestIS.getNodes()) {
			bootCounts.put(n, 0);
		}

		for (Interactor hiddenN : bestIS.getNodes()) {

			System.out.println("XXX Hiding "
					+ hiddenN.getSymbol() 
					+ " " + hideCount 
					+ "/" + bestIS.size());
			// The graph is shared with operate, so every inactivate is paired with the activate at
			// the end of the loop body.
			fmg.inactivate(Collections.singleton(hiddenN));

			// Passing null makes doFinding build and compute a fresh coverage for the graph with
			// this node hidden, when findMinDiameter is set.
			int mod = doFinding(config, 
					kVec, 
					new ProblemInstance(fmg,tempVecMap), 
					this.bootstrapSM, 
					"Hiding " + hiddenN.getSymbol(),
					im, 
					null);
			if (mod != -1) {
				System.out.println("bootstrapping found module of size: "
						+ this.bootstrapSM.getSubset(
						this.bootstrapSM.size() - 1).size());
				// Only the newest module in bootstrapSM is checked, although doFinding may have
				// added several.
				for (Interactor n : bootCounts.keySet()) {
					if (this.bootstrapSM.getSubset(
							this.bootstrapSM.size() - 1)
							.containsInteractor(n)) {
						bootCounts.put(n, bootCounts.get(n) + 1);
					}
				}

			} else {
				System.out.println("Found no solution: "+hideCount);
			}
			++hideCount;

			fmg.activate(Collections.singleton(hiddenN));
		}

		Map<Interactor, Float> bootScores = new HashMap<Interactor, Float>();
		BufferedWriter bootStrappingOut = OutputUtilities.openOutput(
				this.workingDirPath + "degas/" + name + "_" + alg + "_bootstrapping.txt");
		for (Interactor n : bootCounts.keySet()) {
			bootScores.put(n, (float) bootCounts.get(n) / bestIS.size());
			System.out.println("Bootstrapping score: " + n + " \t"
					+ bootScores.get(n));
			bootStrappingOut.write(n + " " + bootScores.get(n) + "\n");
		}
		bootStrappingOut.close();
		bestIS.addCustomScores("Bootstrap", bootScores);
	}

	/**
	 * Registers the randomization and parameter attributes set in operate on both result
	 * collections.
	 */
	public void doFinalVisualizations(
			AnnotatedInteractorSetList<AnnotatedInteractorSet> _sa, 
			ModuleSet allModules) {

		_sa.addSupportedAttribute("Expected size by randomization");
		_sa.addSupportedAttribute("Size z-score");
		_sa.addSupportedAttribute("Size p-value");
		_sa.addSupportedAttribute("l parameter");
		allModules.addSupportedAttribute("Expected size by randomization");
		allModules.addSupportedAttribute("Size z-score");
		allModules.addSupportedAttribute("Size p-value");
		allModules.addSupportedAttribute("l parameter");
	
	}
	public void setConversion(Map<String, String> conversion) {
		this.conversion = conversion;
	}
	public void setFindMinDiameter(boolean findMinDiameter) {
		this.findMinDiameter = findMinDiameter;
	}
	public void setPrecomputedDiameterCoverage(PrecomputedDiameterCoverage pdc) {
		this._pdc = pdc;
	}
	/**
	 * Labels each node by the fraction of cases its vector covers; the checks are nested, so a
	 * node with 13 of 20 bits on (0.65) receives ">=20%", ">=40%" and ">=60%" in that order, and a
	 * node without a vector is marked as having no expression data.
	 */
	public static void annotateNodes(Module mod, SmartBitVec[] vecs) {
		for (Interactor n: mod.getNodes()) {
			int ind = n.getIndex();
			if (vecs[ind] == null) {
				mod.setNodeProperty(n, "No expression data");
			}
			else {
				int on = vecs[ind].getBitsOn(); 
				float frac = (float) on/vecs[ind].size();
				if (frac < 0.2) {
					mod.setNodeProperty(n, "<20% coverage");
				}
				else {
					mod.setNodeProperty(n, ">=20% coverage");
					if (frac >= 0.4) {
						mod.setNodeProperty(n, ">=40% coverage");
						if (frac >= 0.6) {
							mod.setNodeProperty(n, ">=60% coverage");
							if (frac >= 0.8) {
								mod.setNodeProperty(n, ">=80% coverage");
								if (frac == 1) {
									mod.setNodeProperty(n, "100% coverage");
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Builds two matrices with the data's probes as rows and one column per case sample: the
	 * p-value of the case value under a normal distribution fitted to that probe's control mean
	 * and deviation, and the difference from the control mean. UP uses the upper tail and case
	 * minus mean, DOWN the lower tail and mean minus case, EITHER twice the smaller tail and the
	 * absolute difference. Example: if approxPhi returns 0.977, UP gives 0.023, DOWN 0.977 and
	 * EITHER 0.046.
	 */
	public static ExtendedDataMatrix[] buildPValAndRatioMats(MatrixData data, String serCase, 
			String serControl, DysregulationDirection dir) throws IOException {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(data);
		 
		System.out.println(mda.getIndices(new String[] { serControl }).length + " control samples");
		System.out.println(mda.getIndices(new String[] { serCase }).length + " case samples");

		ExtendedDataMatrix pMat = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		ExtendedDataMatrix diffMat = new ExtendedDataMatrix(
				ExperimentalDataType.GENE_EXPRESSION);
		// Rows are added with no values so that each case column can be appended whole below.
		for (int k = 0; k < data.sizeProbes(); k++) {
			pMat.addRow(data.getProbeId(k), data.getSymbol(k), new float[0]);
			diffMat.addRow(data.getProbeId(k), data.getSymbol(k), new float[0]);
		}

		float[] controlAv = mda.getAverageColumn(serControl);
		float[] controlStd = mda.getStdColumn(serControl);
		NormalDistribution[] distControl = new NormalDistribution[controlAv.length];
		for (int j = 0; j < data.sizeProbes(); j++) {
			// Probes with zero or undefined control deviation get no distribution, so every case
			// gets p 1 and a NaN difference for them.
			if (Float.isNaN(controlStd[j]) || (controlStd[j] == 0)) {
				distControl[j] = null;
			}
			else {
				distControl[j] = new NormalDistribution(
				controlAv[j], controlStd[j]);
			}
		}
		for (int col : mda.getIndices(new String[] { serCase })) {
			String condName = data.getConditionTitle(col);
			float[] pVec = new float[controlAv.length];
			float[] diffVec = new float[controlAv.length];
			for (int j = 0; j < data.sizeProbes(); j++) {
				float val = data.getDataRow(j)[col];
				float logVal = Float.NaN;
				if (distControl[j] == null) {
					pVec[j] = 1;
					diffVec[j] = Float.NaN;
				}
				else
				{
					switch (dir)
					{
					case UP:
						pVec[j] = (1 - (float)distControl[j].approxPhi(val));
						diffVec[j] = val-controlAv[j];
						break;
					case EITHER:
						float up = Float.NaN;
						float down = Float.NaN;
						up = ((float)distControl[j].approxPhi(val));
						down = 1- ((float)distControl[j].approxPhi(val));
						pVec[j] = Math.min(up, down)*2;
						
						diffVec[j] = Math.max(controlAv[j], val) - Math.min(controlAv[j],val);
						
						break;
					case DOWN:
						pVec[j] = ((float)distControl[j].approxPhi(val));
						diffVec[j] = controlAv[j]-val;
						
						break;
					default:
						break;
					}
				}
			}
			pMat.addCondition(condName, null, pVec);
			diffMat.addCondition(condName, null, diffVec);
		}
		
		return new ExtendedDataMatrix[] { pMat, diffMat};
	}
	/**
	 * Formats counts as "[a, b, c]", or "null" for a null array; a non-null array must have at
	 * least one element.
	 */
	public static String generateString(int[] cover) {
		if (cover==null) {
		            return "null";
		    }
		    StringBuffer out = new StringBuffer("["+String.valueOf(cover[0]));
		    for (int k=1;k<cover.length;++k) {
		            out.append(", ");
		            out.append(cover[k]);
		    }
		    out.append(']');

		    return out.toString();
	}
	/**
	 * Fills diffs with one set per case column of the probe ids, or converted gene ids, that pass
	 * both thresholds, keeping only ids in filter, and appends each column title to setNames.
	 * Returns false when even the largest set is smaller than minK.
	 */
	public static boolean prepareDiffs(ExtendedDataMatrix pValMat, 
			ExtendedDataMatrix diffMat,
			Set<String>[] diffs,
			AbstractList<String> setNames,
			int minK, ProgressManager progMan, 
			float dysThres, float dysRatio,
			Map<String, String> conversion, Set<String> filter) {
		progMan.setTitle("Extracting dysregulated genes");
		int[] diffNumbers = new int[pValMat.sizeConditions()];
		for (int k = 0; k < pValMat.sizeConditions(); k++) {
			diffs[k] = new HashSet<String>();
			setNames.add(pValMat.getConditionTitle(k));
			for (int j = 0; j < pValMat.sizeProbes(); j++) {
				float pval = pValMat.getDataRow(j)[k];
				float diff = diffMat.getDataRow(j)[k];
				// A probe passes when its p-value is defined and at most dysThres and, unless
				// dysRatio is negative infinity, its absolute difference reaches |log2(dysRatio)|.
				// Example: dysRatio 2 needs a difference of at least 1, so 0.8 fails; a NaN
				// difference always fails this test.
				if (Float.isNaN(pval) || (pval > dysThres) || ((dysRatio != Float.NEGATIVE_INFINITY) && !(Math.abs(diff)>=Math.abs(Math.log(dysRatio)/Math.log(2))))) {
					continue;
				}
				String probe = pValMat.getProbeId(j);
				// With a conversion map, probes without a mapped gene are dropped.
				if (conversion != null) {
					String geneid = conversion.get(probe);
					if (geneid != null) {
						diffs[k].add(geneid);
					}
				} else {
					diffs[k].add(probe);
				}
			}
			// Only ids present in the network remain.
			diffs[k].retainAll(filter);
			diffNumbers[k] = diffs[k].size();
		}
		int maxDiff = VecCalc.getMax(diffNumbers);

		progMan.setTitle(String.valueOf(VecCalc.average(diffNumbers))
				+ " diff. expressed genes on average");

		if (maxDiff < minK) {
			return false;
		}
		return true;
	}
	/**
	 * For every node, stores its neighbour count and, per case, how many neighbours have that bit
	 * on; every neighbour needs a non-null vector.
	 */
	public void neighborhoodSizes(InteractionMap im, SmartBitVec[] vecMap, ArrayList<String> caseNames, Map<Integer,Integer> sizes, Map<Integer,int[]> coverages) {
		for (Interactor node: im.getNodeArray()) {
			Set<Interactor> neighbors = im.getAdjacentNodes(node);
			int size = neighbors.size();
			int[] coverage = new int[caseNames.size()];
			Arrays.fill(coverage, 0);
			for (Interactor nei: neighbors)
				vecMap[nei.getIndex()].addToCounts(coverage);
			sizes.put(node.getIndex(), size);
			coverages.put(node.getIndex(),coverage);
		}
	}
	/**
	 * Counts module nodes whose identifier is in the pathway; pathway must be set.
	 */
	public int numAnnotated(Module module)
	{
	    int num = 0;
	    for (Interactor interactor : module.getNodes())
	    {
	      if (this.pathway.containsGene(interactor.getIdentifier())) {
	        num++;
	      }
	    }
	    return num;
	}
	/**
	 * Fraction of module nodes in the pathway, e.g. 3 of 12 gives 0.25; float division makes an
	 * empty module NaN.
	 */
	public float scoreModuleCounts(Module module) {
	    float score = 0.0F;
	    for (Interactor interactor : module.getNodes()) {
	      if (this.pathway.containsGene(interactor.getIdentifier())) {
	        score += 1.0F;
	      }
	    }
	    score /= module.size();
	    return score;
	}
	
	/**
	 * Scores enrichment from four numbers: interactors in the network, genes in the pathway,
	 * module size and pathway genes in the module, returning -log10 of
	 * TailProbs.probHyperGeometric for them, so a probability of 0.001 scores 3.
	 */
	public static float scoreModuleHypergeometric(Module module, AnnotationSet pathway, InteractionMap map)
	{
	    int n_0 = map.sizeInteractors();
	    int n_1 = pathway.size();
	    int m = module.size();
	    int score = 0;
	    for (Interactor interactor : module.getNodes()) {
	      if (pathway.containsGene(interactor.getIdentifier())) {
	        score = (int)(score + 1.0F);
	      }
	    }
	    return (float)-Math.log10(TailProbs.probHyperGeometric(n_0, n_1, m, score));
	}
	
	/**
	 * Ranks path among all pathways by the module's score: the midpoint of the fraction scoring
	 * strictly higher and the fraction scoring at least as high, both out of the other pathways.
	 * path must be in pathways, so numEqual counts it. Example: 11 pathways, 2 higher and 3 equal
	 * give (0.2 + 0.4) / 2 = 0.3; 0 means no pathway scores higher.
	 */
	public static float computePathwayRank(Module module, AnnotationSet path, Set<AnnotationSet> pathways, InteractionMap map)
	{
	    assert (pathways.contains(path));
	    float[] scores = new float[pathways.size()];
	    int i = 0;
	    for (AnnotationSet pathway : pathways)
	    {
	      scores[i] = scoreModuleHypergeometric(module, pathway, map);
	      i++;
	    }
	    float myScore = scoreModuleHypergeometric(module, path, map);

	    int numGreater = 0;
	    int numEqual = 0;
	    for (float score : scores)
	    {
	      if (score > myScore) {
	        numGreater++;
	      }
	      if (score == myScore) {
	        numEqual++;
	      }
	    }
	    float lowScore = (float) numGreater / (pathways.size() - 1);
	    float highScore = (float) (numGreater + numEqual - 1) / (pathways.size() - 1);
	    return (lowScore + highScore) / 2.0F;
	}

	/**
	 * The same for a bare set of nodes, scored as a module of those nodes; NaN without a pathway.
	 */
	public static float scoreModuleHypergeometric(Set<Interactor> nodes, AnnotationSet pathway, InteractionMap map)
	{
	    return (pathway == null) ? Float.NaN : scoreModuleHypergeometric(new Module("", map, nodes), pathway, map);
	}

	/**
	 * The same for a bare set of nodes, ranked as a module of those nodes; NaN without a pathway.
	 */
	public static float computePathwayRank(Set<Interactor> nodes, AnnotationSet path, Set<AnnotationSet> pathways, InteractionMap map)
	{
	    return (path == null) ? Float.NaN : computePathwayRank(new Module("", map, nodes), path, pathways, map);
	}

	public String getWorkingDirPath() {
		return workingDirPath;
	}

	public void setWorkingDirPath(String workingDirPath) {
		this.workingDirPath = workingDirPath;
	}

	/**
	 * EITHER prints as "DIFF".
	 */
	public static enum DysregulationDirection{
		DOWN("DOWN"),
		EITHER("DIFF"),
		UP("UP");
		
		protected String str = "Algorithm";
		DysregulationDirection(String str) {
			this.str = str;
		}
		public String toString() {
			return str;
		}
	}
	
	/**
	 * actualValues lists only SHUFFLE, REWIRE and PERMUTE, so ALL never runs the combined
	 * algorithms.
	 */
	public static enum RandomizationAlgorithm {
		SHUFFLE("Shuffle"),
		REWIRE("Rewire"),
		PERMUTE("Permute"),
		SHUFFLE_PERMUTE("Shuffle+Permute"),
		REWIRE_PERMUTE("Rewire+Permute"),
		ALL("All");
		
		public String str;
		public String toString()
		{
			return str;
		}	
    	
		RandomizationAlgorithm(String str)
		{
			this.str = str;
		}
		
		public static RandomizationAlgorithm[] actualValues()
		{
			return new RandomizationAlgorithm[]{SHUFFLE, REWIRE, PERMUTE};
		}
		
	}
	
	/**
	 * NONE skips bootstrapping; TAKE_ONE_OUT runs bootstrapTakeOneOut on each best module of a
	 * round.
	 */
	public static enum BootstrapMethod
	{
		NONE,
		TAKE_ONE_OUT;
	}

	
	/**
	 * Pairs a graph with its vector array. It is an inner class without equals or hashCode, so as
	 * a HashMap key each instance is distinct by identity.
	 */
	public class ProblemInstance
	{
		public ProblemInstance(FastMaskedGraph graph, SmartBitVec[] v) {
			fmg = graph;
			this.vecs = v;
		}
		public FastMaskedGraph fmg;
		public SmartBitVec[] vecs;
	}
	
	/**
	 * The printed names appear in output file names and in the "Algorithm" module attribute.
	 */
	public static enum DegasAlgorithm {
		CONNECTING_GREEDY("ConnectingGreedy"),
		CUSP("CUSP"),
		CUSP_STAR("CUSP*"),
		EXTENDING_GREEDY("ExtendingGreedy"),
		EXTENDING_GREEDY_TWICE("ExtendingGreedyTwice"),
		VANILLA_GREEDY("VanillaGreedy");

		protected String str = "Algorithm";

		DegasAlgorithm(String str) {
			this.str = str;
		}

		public String toString() {
			return str;
		}
	}
}

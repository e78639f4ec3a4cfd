/*
 * Finds modules by greedily expanding seed sets under mates and foes pairwise weights, extended by
 * a third "non" weight matrix. doFind builds the weighted graph through the superclass and derives
 * the non weights, or an all-zero matrix in their place. It then seeds from the mates weights,
 * configures a GreedyMultipleSubsetExpander and turns its non-empty outputs into modules. Setters
 * only change fields that doFind reads, so they take effect on the next run; getGreedy and
 * getFoeFlags expose state from the latest run.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.AbstractMultipleSubsetsExpander;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.finders.filter.FixedSizeModuleScoreFilter;
import edu.mitetix.compbio.interaction.finders.significance.PairwiseWeightSignificanceEvalator;
import edu.mitetix.compbio.interaction.finders.significance.RowColumnPairwiseSignificanceEvaluator;
import edu.mitetix.compbio.util.FormattedDouble;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultipleFoesMatisseFinder extends FoesMatisseFinder{
	
	/**
	 * Policy handed to the expander; when its doCancellation() is true, doFind also copies the
	 * expander's per-module foe flags into _foeFlags, and RANDOM_THRESHOLDS additionally attaches
	 * a pairwise significance evaluator.
	 */
	protected AbstractMultipleSubsetsExpander.FoeFlagPolicy _cancelNegativeFoeScores = AbstractMultipleSubsetsExpander.FoeFlagPolicy.NO_CANCELLATION;
	protected SimilarityMatrix<AnnotatedInteractorSet> _foeFlags = null;
	private TripleMixtureWeightingScheme _nonWeightScheme;
	protected SimilarityMatrix<String> _nonWeights = null;
	protected float[][] _weightMat3 = null;
	protected float _betaNon = 1f;
	protected boolean _greedyAdd = true;
	protected boolean _greedyRemove = true;
	protected boolean _greedyMerge = true;
	protected boolean _greedyKick = true;
	protected boolean _greedySwap = true;
	protected boolean _useNonWeights = true;
	/**
	 * Together with _pairSigThres, written by both setPairwiseSignificanceParameters and
	 * setCancelNegativeFoeScores, so whichever of the two is called last decides the iterations
	 * and threshold.
	 */
	protected int _pairSigIters = 1000;
	protected float _pairSigThres = 0.005f;		// Significance value for pairwise weight random tests
	protected GreedyMultipleSubsetExpander _greedy = null;
	
	/**
	 * Constructor method
	 * @param execName
	 * @param ids
	 * @param greedyMethod
	 */
	public MultipleFoesMatisseFinder(String execName,
			AbstractList<String> ids, GreedyType greedyMethod,
			BasicMatisseFinder.RegulationPriorStrategy regStrategy, BasicMatisseFinder.SeedType seedType,
			BasicMatisseFinder.WeightingSchemeType mateType, BasicMatisseFinder.WeightingSchemeType foeType, 
			boolean requireConnectivity) {
		
		// The same id list is passed twice: directly, and as the only element of a one-element
		// array.
		super (execName, ids, new AbstractList[] { ids }, greedyMethod,
				regStrategy, seedType, mateType, foeType, requireConnectivity);
	}
	
	protected AbstractList<AnnotatedInteractorSet> buildSingleSeeds(InteractionMap im, WeightedGraph wg) {
		System.out.println("Building single seeds...");
		// Seeds are built from the mates weights and the weighted graph; the non weights play no
		// part here.
		AbstractList<AnnotatedInteractorSet> basicSeeds = buildMatesSeeds(im, _matesWeights, wg);
		System.out.println("Found " + basicSeeds.size() + " single seeds");
		return basicSeeds;
	}
	

	/**
	 * Default value is true
	 * @param flag
	 */
	public void setUseNonWeights(boolean flag) {
		_useNonWeights = flag;
	}
	
	public void setPairwiseSignificanceParameters(float thres, int iters) {
		_pairSigIters = iters;
		_pairSigThres = thres;
	}
	
	public void setGreedyMode(boolean greedyAdd, boolean greedyRemove, boolean greedyMerge, boolean greedyKick, boolean greedySwap) {
		_greedyAdd = greedyAdd;
		_greedyRemove = greedyRemove;
		_greedyMerge = greedyMerge;
		_greedyKick = greedyKick;
		_greedySwap = greedySwap;
	}
	
	
	public void setCancelNegativeFoeScores(AbstractMultipleSubsetsExpander.FoeFlagPolicy flag, float pairSigThres, int pairSigIters) {
		_cancelNegativeFoeScores = flag;
		_pairSigIters = pairSigIters;
		_pairSigThres = pairSigThres;
	}
	
	public void setBetaNon(float betaNon) {
		_betaNon = betaNon;
	}
	
	public SimilarityMatrix<AnnotatedInteractorSet> getFoeFlags() {
		return _foeFlags;
	}
	
	public GreedyMultipleSubsetExpander getGreedy() {
		return _greedy;
	}
	
	@Override
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) {
		HashSet<String> attribs = new HashSet<String>();
		_im = im;
		progMan.resetProgress();
		progMan.setTitle("Generating weights...");
		WeightedGraph wg = buildWeightedGraph(im, simAna, data);
		
		// With non weights enabled, a three-way mixture scheme over mates, foes and non-mate
		// distributions yields the matrix over _mateIds; otherwise a zero matrix over the same ids
		// is used, so the expander and the foes-minus-non subtraction still receive a matrix of
		// matching size.
		if (_useNonWeights) {
			_nonWeightScheme = new TripleMixtureWeightingScheme(
					_regs, _matesP, _foesP, _betaM, _betaF, _betaNon,
					_matesDist, _foesDist, _nonMatesDist, "High Non Strategy");
			_weightMat3 = _nonWeightScheme.getWeightMatrix(
					_mateIds, simAna, progMan);
			_nonWeights = new SimilarityMatrix<String>(_mateIds, _weightMat3);
		} else {
			_nonWeights = new SimilarityMatrix<String>(_mateIds);
			// Fill with 0s
			_nonWeights.fill(0.0f);
			_weightMat3 = _nonWeights.getSimilarities();
		}
		if (progMan.isCancelled())
			return;
		
		progMan.setTitle("Building mates seeds...");
		AbstractList<AnnotatedInteractorSet> seeds = buildSingleSeeds(im, wg);
		// Seeds are reduced to their node sets, kept in list order, because optimize takes an
		// array of sets.
		Set[] seedSets = new Set[seeds.size()];
		int k = 0;
		for (AnnotatedInteractorSet seed : seeds) {
			seedSets[k] = seed.getNodes();
			k++;
		}
		
		// Here comes the greedy optimization
		_greedy = new GreedyMultipleSubsetExpander(
				_im, _mateIds, _mateIndex2Index, _foeIndex2Index,
				_matesWeights.getSimilarities(), _foesWeights.getSimilarities(),
				_minOutputSize, _minOutputEffective, _maxOutputSize, _greedyMethod,
				_requireConnectivity);
		_greedy.setCancelNegativeFoeScores(_cancelNegativeFoeScores);
		// Only the random-thresholds policy gets an evaluator; it tests foes weights minus non
		// weights against _pairSigThres, so with non weights disabled the foes weights are tested
		// unchanged.
		if (_cancelNegativeFoeScores.equals(AbstractMultipleSubsetsExpander.FoeFlagPolicy.RANDOM_THRESHOLDS)) {
		PairwiseWeightSignificanceEvalator _pairSigEval = new RowColumnPairwiseSignificanceEvaluator(_foesWeights.subtract(_nonWeights));
			_greedy.setPairwiseSignificanceEvaluator(_pairSigEval, _pairSigThres);
		}
		_greedy.setNonWeights(_weightMat3);
		_greedy.setMaintainMinimum(false);
		_greedy.setMode(_greedyAdd, _greedyRemove, _greedyMerge, _greedyKick, _greedySwap);
		_greedy.setThreshold(_greedyThres);
		if (_missingValues != null)
			_greedy.setMissingValues(_missingValues, _maxLegalMissingValues);
		
		// Results are read by position below; null or empty entries are skipped.
		Set[] optimized = _greedy.optimize(
				seedSets, _greedyIters, progMan);
		_sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>(_name);
		for (k = 0; k < optimized.length; k++) {
			if ((optimized[k] == null) || (optimized[k].isEmpty()))
				continue;
			// Module names use the position in the optimized array, so names can jump when entries
			// are skipped, e.g. outputs [A, empty, B] give modules named "0" and "2".
			AnnotatedInteractorSet newIS =
				new AnnotatedInteractorSet(im, String.valueOf(k), optimized[k]);
			// Mates Weight is the total mates similarity among the module's identifiers.
			newIS.setAttribute("Mates Weight", new FormattedDouble(
					_matesWeights.getTotalSimilarity(
					InteractionMap.getIdentifiers(optimized[k]))));
			// Tags the module nodes found among _mateIds with the property "Nodes with data".
			newIS.setNodeProperty(newIS.getNodes(_mateIds),
					"Nodes with data");
			// Add the new module
			_sa.addModule(newIS);
		}
		if (_cancelNegativeFoeScores.doCancellation()) {
			_foeFlags = new SimilarityMatrix<AnnotatedInteractorSet>(_sa.getModules());
			// indI and indJ count only non-empty outputs, so they follow the order in which
			// modules were added to _sa; e.g. with outputs [A, null, B], greedy flag [2][0] is
			// stored for the modules at positions 1 and 0.
			int indI = 0;
			for (int i = 0; i < optimized.length; i++) {
				if ((optimized[i] == null) || (optimized[i].isEmpty()))
					continue;
				int indJ = 0;
				for (int j = 0; j < optimized.length; j++) {
					if ((optimized[j] == null) || (optimized[j].isEmpty()))
						continue;
					_foeFlags.setSimilarity(
							_sa.getSubset(indI), _sa.getSubset(indJ),
							_greedy.getFoeFlags()[i][j]);
					indJ++;
				}
				indI++;
			}
		}

		attribs.add("Mates Weight");
		attribs.add("Module score");
		_sa.addSupportedAttributes(attribs);
				
		if (progMan.isCancelled())
			return;

		// Filters are installed only when the run was not cancelled; a cancelled run returns with
		// its modules already in _sa.
		initFilters();
	}
	
	@Override
	protected void initFilters() {
		// Uses 1000 iterations and a 0.005 threshold fixed here, not the configurable
		// _pairSigIters and _pairSigThres.
		addFilter(new FixedSizeModuleScoreFilter(0.005f, _matesWeights, 1000));
	}
	
	@Override
	public SimilarityMatrix<String>[] getWeightsMatrices() {
		// Order is mates, foes, non; _nonWeights stays null until doFind has run.
		return new SimilarityMatrix[] {
				_matesWeights, _foesWeights, _nonWeights};
	}
	
	/**
	 * Builds thresholds for every size pair (i, j) with 1 <= i <= j <= _maxOutputSize, e.g. 6
	 * pairs for a maximum of 3, using the configured iterations and significance; negative
	 * thresholds are clamped to 0.
	 */
	protected Map<Integer, Float> computePairwiseFixedSizeThresholds(SimilarityMatrix weights) {
		// Create a list of all needed combinations
		AbstractList<Integer[]> sizes = new ArrayList<Integer[]>();
		for (int i = 1; i <= _maxOutputSize; i++)
			for (int j = i; j <= _maxOutputSize; j++)
				sizes.add(new Integer[] { i, j });
		// Estimate thresholds
		Map<Integer, Float> scores =
			FixedSizeModuleScoreFilter.computeInterThresholds(
					sizes, weights, _pairSigIters, _pairSigThres);
		Map<Integer, Float> outScores = new HashMap<Integer, Float>();
		// Convert negative module scores to 0
		for (int key : scores.keySet()) {
			float val = scores.get(key);
			if (val < 0f)
				outScores.put(key, 0f);
			else
				outScores.put(key, val);
		}
		return outScores;
	}
}

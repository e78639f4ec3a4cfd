/*
 * Searches an interaction map for modules specific to classes of conditions in an expression
 * matrix, once per class combination and direction. prepareScores groups conditions by their
 * series label and drops small classes. It then enumerates class combinations with
 * buildClassCombis and fills probe-by-combination matrices of t-scores, ratios and p-values, plus
 * ±1 ideal profiles. doFind then, for each combination column and direction, picks differentially
 * expressed probes as mates and foes, scores them by correlation to an ideal profile, and runs a
 * sub-finder built by initMatisseFinder. Each result is optionally extended, annotated and joined
 * into one solution, while per-run module lists and weight managers are kept for the interim
 * getters.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.finders.extender.SubsetExtender;
import edu.mitetix.compbio.interaction.foes.PairSeedGenerator;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.RandomSampler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds configuration from the setters and per-run results from doFind, which rebuilds those
 * results on every call.
 */
public class MultiClassMatisseExecuter extends BasicMatisseFinder {

	/**
	 * Selects the sub-finder built by initMatisseFinder: FoesMatisseFinder,
	 * ConfidenceMatisseFinder, or MatisseFinder for BASIC_MATISSE.
	 */
	public static enum MatisseFinderMode {
		BASIC_MATISSE, FOES_MATISSE, CONFIDENCE_MATISSE
	};

	protected ProgressManager _progMan = new ProgressManager();

	/**
	 * Classes (series labels) with fewer conditions than this are dropped in prepareScores before
	 * combinations are built.
	 */
	protected int _minCondsPerCluster = 5;

	/**
	 * doFind skips a combination and direction when the mate list, differential plus fixed ids, is
	 * shorter than this.
	 */
	protected int _minDiffExp = 20;

	/**
	 * Probe-by-combination matrix filled by prepareScores, with one column per entry of _combis;
	 * columns stay zero for "All" and "Correlation" entries, where no t-test runs.
	 */
	protected ExtendedDataMatrix _tScoreMat = null;

	/**
	 * Fold ratios from the same t-tests; a probe must exceed _ratioThres here to count as
	 * differential.
	 */
	protected ExtendedDataMatrix _ratiosMat = null;

	/**
	 * Uncorrected t-test p-values, compared against _pValThres.
	 */
	protected ExtendedDataMatrix _pvalMat = null;

	/**
	 * Indexed [direction][combination][condition]: direction 0 holds +1 on the combination's
	 * conditions and -1 elsewhere, direction 1 the negation; entries stay null for combinations
	 * without a t-test.
	 */
	protected float[][][] _idealProfs = null;

	protected float _pValThres = 0.005f;

	protected float _ratioThres = 1.2f;

	protected boolean _requireConnectivity = true;

	/**
	 * Changed by setFoesConfiguration and setConfidenceWeights; whichever is called last decides
	 * the sub-finder.
	 */
	protected MatisseFinderMode _mode = MatisseFinderMode.BASIC_MATISSE;

	/**
	 * Outside FOES_MATISSE mode only the first scheme is passed to the sub-finder.
	 */
	protected WeightingSchemeType[] _matesWeightingScheme = new WeightingSchemeType[] { WeightingSchemeType.SIMILARITY_WEIGHTS };

	protected float[] _mateSchemesWeights = new float[] { 1.0f };

	/**
	 * Mode 2 paramters
	 */
	protected WeightingSchemeType[] _foesWeightingScheme = new WeightingSchemeType[] { WeightingSchemeType.DENSE_INTERACTION_WEIGHTS };

	protected float[] _foesSchemesWeights = new float[] { 1.0f };

	protected InteractionMap _auxMap = null;

	protected PairSeedGenerator _pairSeedBuilder = new PairSeedGenerator();

	/**
	 * Ids added to the mates in every run, whether or not differential selection runs.
	 */
	protected Collection<String> _fixedMateIds = null;

	/**
	 * One collection per foe group; each run copies them, and differential ids join group 0.
	 */
	protected Collection<String>[] _fixedFoeIds = null;

	/**
	 * When set, only these probes can be counted as differentially expressed.
	 */
	protected Collection<String> _diffAnalIds = null;

	protected IdentifierBasedWeightsProvider _matesRandomCon = null;

	protected IdentifierBasedWeightsProvider _foesRandomCon = null;

	/**
	 * One module list here and one weight manager in _interimCWMs are appended for each
	 * combination and direction that reaches the search, in the same order.
	 */
	protected AbstractList<AnnotatedInteractorSetList<AnnotatedInteractorSet>> _interimSMs = null;

	protected AbstractList<CustomWeightManager> _interimCWMs = null;

	protected boolean _requirePositivity = false;

	/**
	 * -1 or 0 turns off differential selection in doFind; a positive value is the largest number
	 * of classes combined against the rest.
	 */
	protected int _maxClassCombis = 1;

	protected AbstractList<int[]> _combis = null;

	protected SubsetExtender _extender = null;

	protected float _betaF = 0.9f;

	/**
	 * When set, prepareScores skips t-tests, and doFind, if multi-class selection is off,
	 * correlates to this vector, negated for direction 1.
	 */
	protected float[] _predefVec = null;

	/**
	 * Combinations that include any class outside this collection are removed in prepareScores.
	 */
	protected Collection<String> _restrictToSeries = null;

	/**
	 * -1 searches both directions; 0 (up) or 1 (down) searches only that one.
	 */
	protected int _restrictedDirection = -1;

	/**
	 * Used only by ConfidenceMatisseFinder, set through setConfidenceWeights.
	 */
	protected Map<Interaction, Double> _weights = null;

	protected double _cutThres = 1.0;

	public MultiClassMatisseExecuter(boolean requireConnectivity) {
		super("Multi-class MATISSE finder", null, null, SeedType.ALL_NEIS_SEEDS, RegulationPriorStrategy.DEGENERATE_PRIORS, requireConnectivity);
		// EM data reading is turned off here, and this flag is copied into every sub-finder by
		// initMatisseFinder.
		_readEMData = false;
		_requireConnectivity = requireConnectivity;
	}

	public void setRestrictToSeries(Collection<String> sers) {
		_restrictToSeries = sers;
	}

	public void setRestrictedDirection(int dir) {
		_restrictedDirection = dir;
	}

	public void setMaxClassCombis(int combis) {
		_maxClassCombis = combis;
	}

	@Override
	public void setRequirePositivity(boolean flag) {
		_requirePositivity = flag;
	}

	/**
	 * Returns nothing: it stores the ids that limit differential selection in doFind.
	 */
	public void getDifferentialAnalysisIds(Collection<String> diffIds) {
		_diffAnalIds = diffIds;
	}

	public void setExtender(SubsetExtender extender) {
		_extender = extender;
	}

	/**
	 * Neither argument is copied here; doFind copies the foe groups on each run but appends the
	 * mate ids directly.
	 */
	public void setFixedIds(Collection<String> fixedMateIds, Collection<String>[] fixedFoeIds) {
		_fixedMateIds = fixedMateIds;
		_fixedFoeIds = fixedFoeIds;
	}

	@Override
	public void setAuxillaryMap(InteractionMap auxMap) {
		_auxMap = auxMap;
	}

	public void setMinimumClusterConditions(int min) {
		_minCondsPerCluster = min;
	}

	public PairSeedGenerator getPairSeedBuilder() {
		return _pairSeedBuilder;
	}

	public void setBetaFoes(float betaf) {
		_betaF = betaf;
	}

	public void setRandomConnectivityWeights(IdentifierBasedWeightsProvider matesRandomCon, IdentifierBasedWeightsProvider foesRandomCon) {
		_matesRandomCon = matesRandomCon;
		_foesRandomCon = foesRandomCon;
	}

	/**
	 * Switches to CONFIDENCE_MATISSE; a later setFoesConfiguration call switches to FOES_MATISSE
	 * instead.
	 */
	public void setConfidenceWeights(Map<Interaction, Double> weights, double cutThres) {
		_mode = MatisseFinderMode.CONFIDENCE_MATISSE;
		_weights = weights;
		_cutThres = cutThres;
	}

	/**
	 * The extension step in doFind casts the sub-finder to FoesMatisseFinder, which this mode
	 * builds.
	 */
	public void setFoesConfiguration(WeightingSchemeType[] matesWeightingScheme, float[] mateSchemesWeights, WeightingSchemeType[] foesWeightingScheme, float[] foesSchemesWeights) {
		// switch to mode 2 operation
		_mode = MatisseFinderMode.FOES_MATISSE;
		_matesWeightingScheme = matesWeightingScheme;
		_mateSchemesWeights = mateSchemesWeights;
		_foesWeightingScheme = foesWeightingScheme;
		_foesSchemesWeights = foesSchemesWeights;
	}

	public void setPValueThreshold(float pValThres) {
		_pValThres = pValThres;
	}

	public void setRatioThreshold(float ratioThres) {
		_ratioThres = ratioThres;
	}

	public void setRequireConnectivity(boolean requireConnectivity) {
		_requireConnectivity = requireConnectivity;
	}

	/**
	 * A non-null vector makes prepareScores title every column "Correlation" and skip its t-tests.
	 */
	public void setPredefinedIdeal(float[] vec) {
		_predefVec = vec;
	}

	@Override
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) {
		// All outputs are replaced, so results of an earlier call are dropped once this runs.
		_sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>("Multi-Class MATISSE solution");
		_interimSMs = new ArrayList<AnnotatedInteractorSetList<AnnotatedInteractorSet>>();
		_interimCWMs = new ArrayList<CustomWeightManager>();
		// Builds the per-combination score matrices and ideal profiles; the cast requires an
		// ExtendedDataMatrix.
		prepareScores((ExtendedDataMatrix) data);
		// Each column of the score matrices is one class combination from prepareScores.
		for (int combiID = 0; combiID < _ratiosMat.sizeConditions(); combiID++) {
			String clusterName = _ratiosMat.getConditionTitle(combiID);
			System.out.println("Finding class-specific modules for " + clusterName + " !!!");
			float[] ts = _tScoreMat.getDataColumn(combiID);
			float[] ratios = _ratiosMat.getDataColumn(combiID);
			float[] pvalues = _pvalMat.getDataColumn(combiID);
			boolean useMultiClass = _maxClassCombis > 0;
			// Two directions run only when none is forced and there is a profile to flip; e.g.
			// maxClassCombis 1 gives up and down, while maxClassCombis 0 with no predefined vector
			// runs once.
			int maxDirs = _restrictedDirection == -1 && (useMultiClass || _predefVec != null) ? 2 : 1;
			for (int dir = 0; dir < maxDirs; dir++) {
				// With a forced direction maxDirs is 1, so dir jumps to it and the loop ends after
				// one pass; e.g. 1 runs only down.
				if (_restrictedDirection > -1) {
					dir = _restrictedDirection;
				}
				AbstractList<String> mateIds = new ArrayList<String>();
				AbstractList<String> diffExp = null;
				if (useMultiClass) {
					System.out.println("--- Direction: " + (dir == 0 ? "Up regulation " : "Down regulation"));
					diffExp = new ArrayList<String>();
					// A probe counts when its t-score sign fits the direction (zero fits both), it
					// is in _diffAnalIds if that is set, p < _pValThres and ratio > _ratioThres;
					// with the defaults, p < 0.005 and ratio > 1.2.
					for (int k = 0; k < pvalues.length; k++) {
						if (dir == 0 && ts[k] < 0)
							continue;
						if (dir == 1 && ts[k] > 0)
							continue;
						String id = _ratiosMat.getProbeId(k);
						if (_diffAnalIds != null && !_diffAnalIds.contains(id))
							continue;
						if (pvalues[k] < _pValThres && ratios[k] > _ratioThres) {
							diffExp.add(id);
						}
					}
					System.out.println(diffExp.size() + " differentially expressed genes");
					mateIds.addAll(diffExp);
				}
				// Fixed ids are appended without removing duplicates.
				if (_fixedMateIds != null) {
					mateIds.addAll(_fixedMateIds);
				}
				// With the default of 20, a combination with 15 differential probes and no fixed
				// ids is skipped for this direction.
				if (mateIds.size() < _minDiffExp)
					continue;
				AbstractList<String>[] foeIds = null;
				// Foe groups are rebuilt each pass, so adding differential ids leaves _fixedFoeIds
				// unchanged; with neither fixed foes nor multi-class selection, foeIds stays null.
				if (_fixedFoeIds != null) {
					foeIds = new AbstractList[_fixedFoeIds.length];
					for (int k = 0; k < foeIds.length; k++) {
						foeIds[k] = new ArrayList<String>(_fixedFoeIds[k]);
					}
					if (useMultiClass)
						foeIds[0].addAll(diffExp);
				} else if (useMultiClass)
					foeIds = new AbstractList[] { new ArrayList<String>(diffExp) };
				float[] idealProf = null;
				SimpleCorrelationAnalysis fca;
				// Mates are scored against the combination's ideal profile for this direction, or
				// against the predefined vector, negated for down; with neither, plain Pearson
				// among probes is used.
				if (useMultiClass) {
					fca = new SimpleCorrelationAnalysis(data, CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL);
					fca.setFocusedScaling(1.5f);
					idealProf = _idealProfs[dir][combiID];
					fca.setPartialReferenceProfile(idealProf);
				} else if (_predefVec != null) {
					fca = new SimpleCorrelationAnalysis(data, CorrelationType.FOCUSED_PEARSON_CORRELATION_PARTIAL);
					fca.setFocusedScaling(1.5f);
					if (dir != 0) {
						float[] tempVec = new float[_predefVec.length];
						for (int l = 0; l < tempVec.length; l++) {
							tempVec[l] = -_predefVec[l];
						}
						idealProf = tempVec;
					} else
						idealProf = _predefVec;
					fca.setPartialReferenceProfile(idealProf);
				} else {
					fca = new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION);
				}

				// Similarities among the mates only; the sub-finder reads them through
				// PrecompiledSimilarityAnalysis.
				SimilarityMatrix<String> diffScores = fca.getSimilarityMatrix(mateIds);
				AbstractList<String> randIDs = null;
				// Only when both the probe count and the mate count exceed 2000 are 2000 probe ids
				// drawn at random from all probes for EM; otherwise the mates themselves are used.
				if (_tScoreMat.sizeProbes() > 2000 && mateIds.size() > 2000)
					randIDs = new ArrayList<String>(RandomSampler.drawSubset(_tScoreMat.getProbeIdsSet(), 2000));
				else
					randIDs = mateIds;
				// The name joins the combination title and direction index, e.g.
				// multiClassTs-A;-0.
				BasicMatisseFinder singleTScoreFinder = initMatisseFinder("multiClassTs-" + clusterName + "-" + dir, mateIds, foeIds, randIDs);

				SimilarityAnalysis singleTScoreSims = new PrecompiledSimilarityAnalysis(diffScores);
				// The search uses the ratio matrix as its data, not the matrix passed in.
				singleTScoreFinder.findModules(im, singleTScoreSims, _ratiosMat);
				AnnotatedInteractorSetList<AnnotatedInteractorSet> thisSM = singleTScoreFinder.getModules();
				thisSM.setName(_ratiosMat.getConditionTitle(combiID));
				_interimSMs.add(thisSM);
				// Extension runs in passes over all modules; a pass in which any module gains
				// nothing clears cont, but the remaining modules of that pass are still extended.
				if (thisSM.size() > 0 && _extender != null) {
					int iteration = 0;
					boolean cont = true;
					HashSet<String> extended = new HashSet<String>();
					System.out.println("Starting extension...");
					int maxIteration = 0;
					while (cont) {
						for (AnnotatedInteractorSet is : thisSM.getModules()) {
							Set<Interactor> ex = _extender.extend(is);
							if (ex.isEmpty()) {
								System.out.println("Extension is finished");
								if (iteration > maxIteration)
									maxIteration = iteration;
								cont = false;
							} else {
								extended.addAll(InteractionMap.getIdentifiers(ex));
								System.out.println("Extension " + iteration + "; Extended with " + ex.size() + " nodes");
								is.setNodeProperty(ex, "Expanded in iteration " + iteration);
								is.setAttribute("Extended in iteration " + iteration, ex.size());
								for (Interactor n : ex) {
									singleTScoreFinder.getMatesIndex2Index()[n.getIndex()] = -1;
									singleTScoreFinder.getFoesIndex2Index()[n.getIndex()] = -1;
								}
								// Re-optimization starts from the two Optimized groups and
								// receives every id extended so far, across all modules and
								// passes.
								Set<Interactor> set1 = is.getNodesWithProperty("Optimized0");
								Set<Interactor> set2 = is.getNodesWithProperty("Optimized1");
								Set[] sets = { set1, set2 };
								AnnotatedInteractorSet optimized = ((FoesMatisseFinder) singleTScoreFinder).optimizeExternal(is.getTitle(), (Set<Interactor>[]) sets,
										extended);
								// The module's nodes and both Optimized labels are replaced by the
								// re-optimized result.
								is.setNodes(optimized.getNodes());
								is
										.setNodeProperty(optimized.getNodesWithProperty("Optimized0"), "Optimized0");
								is
										.setNodeProperty(optimized.getNodesWithProperty("Optimized1"), "Optimized1");
							}
						}
						iteration++;
					}
					// Declares one attribute per pass up to the latest pass that ended extension;
					// e.g. ending in pass 2 declares iterations 0, 1 and 2.
					for (int k = 0; k <= maxIteration; k++) {
						thisSM.addSupportedAttribute("Extended in iteration " + k);
					}
				}
				// _idealProfs is non-null after prepareScores, so this runs when a non-null ideal
				// profile was used for scoring.
				if (_idealProfs != null && idealProf != null && data != null) {
					// average correlation of the module's nodes with data
					// to the ideal profile
					SimpleCorrelationAnalysis pearson = new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION);
					for (AnnotatedInteractorSet is : thisSM.getModules()) {
						float thisSum = 0;
						int thisCount = 0;
						for (String id : is.getNodeIdentifiersWithProperty("Nodes with data")) {
							int ind = data.getProbeIndex(id);
							if (ind != -1) {
								thisSum += pearson.getSimilarity(idealProf, data.getDataRow(ind));
								thisCount++;
							}
						}
						// A module with no data-bearing node divides zero by zero and stores NaN.
						float thisAv = thisSum / thisCount;
						is.setAttribute("Correlation with ideal", thisAv);
					}
					thisSM.addSupportedAttribute("Correlation with ideal");
				}
				// MatisseFinder yields one mates matrix with regulation priors; FoesMatisseFinder
				// yields mates and foes matrices without priors.
				CustomWeightManager cwm = new CustomWeightManager();
				if (singleTScoreFinder instanceof MatisseFinder) {
					MatisseFinder matisseFinder = (MatisseFinder) singleTScoreFinder;
					cwm.addData("Mates", matisseFinder.getWeightsMatrix(), matisseFinder.getRegPriors());
				} else if (singleTScoreFinder instanceof FoesMatisseFinder) {
					FoesMatisseFinder foesFinder = (FoesMatisseFinder) singleTScoreFinder;
					SimilarityMatrix[] weights = foesFinder.getWeightsMatrices();
					cwm.addData("Mates", weights[0], null);
					cwm.addData("Foes", weights[1], null);
				}
				_interimCWMs.add(cwm);
				// Joined with a prefix such as A;_UP_, built from the combination title and
				// direction.
				_sa.join(thisSM, clusterName + "_" + (dir == 0 ? "UP" : "DOWN") + "_");
			}
		}
	}

	/**
	 * Builds a sub-finder for one combination and direction according to _mode, then copies the
	 * shared configuration, much of it inherited, onto it.
	 */
	public BasicMatisseFinder initMatisseFinder(String name, AbstractList<String> mateIds, AbstractList<String>[] foeIds, AbstractList<String> emIDs) {
		BasicMatisseFinder matisse = null;
		if (_mode.equals(MatisseFinderMode.FOES_MATISSE)) {
			matisse = new FoesMatisseFinder(name, mateIds, foeIds, GreedyType.SUM_GREEDY, RegulationPriorStrategy.DEGENERATE_PRIORS, SeedType.ALL_NEIS_SEEDS, _matesWeightingScheme,
					_mateSchemesWeights, _foesWeightingScheme, _foesSchemesWeights, _requireConnectivity);
			((FoesMatisseFinder) matisse).setPairSeedBuilder(_pairSeedBuilder);
			((FoesMatisseFinder) matisse).setBetaFoes(_betaF);
			((FoesMatisseFinder) matisse).setRandomConnectivityMatrix(_matesRandomCon, _foesRandomCon);
		} else if (_mode.equals(MatisseFinderMode.CONFIDENCE_MATISSE)) {
			// Confidence and basic finders take only the first mates weighting scheme.
			matisse = new ConfidenceMatisseFinder(name, mateIds, _matesWeightingScheme[0], GreedyType.SUM_GREEDY, 0.001F, RegulationPriorStrategy.DEGENERATE_PRIORS,
					SeedType.ALL_NEIS_SEEDS, _requireConnectivity, _weights);
			((ConfidenceMatisseFinder) matisse).setCutWeightThreshold(_cutThres);
		} else {
			matisse = new MatisseFinder(name, mateIds, _matesWeightingScheme[0], GreedyType.SUM_GREEDY, 0.001f, RegulationPriorStrategy.DEGENERATE_PRIORS, SeedType.ALL_NEIS_SEEDS,
					_requireConnectivity);
		}
		// Scales pass pairwise by index, so _matesSpecificScaled needs at least as many entries as
		// _matesSpecificScale.
		for (int k = 0; k < _matesSpecificScale.size(); k++)
			matisse.addMatesSpecificScale(_matesSpecificScaled.get(k), _matesSpecificScale.get(k));
		matisse.setMixture(_presetMates, _presetNonMates, _presetFoes, _presetMatesP, _presetFoesP);
		matisse.setEMIds(emIDs);
		matisse.setOutputSizeConstraints(_minOutputSize, _minOutputEffective, _maxOutputSize);
		matisse.setReadEMData(_readEMData);
		matisse.setReadWeights(false);
		matisse.setBetaMates(_betaM);
		// Mates bounds are fixed at 0.01 and 0.3 for every sub-finder.
		matisse.setMinPMates(0.01f);
		matisse.setMaxPMates(0.3f);
		matisse.setAuxillaryMap(_auxMap);
		matisse.setRequirePositivity(_requirePositivity);
		matisse.setWriteWeights(false);
		matisse.setUseRandomSamplingFilter(_useRandomSamplingFilter);
		matisse.setPresetMatrices(_presetMatesMatrix, _presetFoesMatrix);
		return matisse;
	}

	/**
	 * Keeps classes with at least _minCondsPerCluster conditions and runs one t-test per class
	 * combination: that combination's classes against all other kept classes.
	 */
	public void prepareScores(ExtendedDataMatrix expData) {
		String[] series = expData.getConditionSeries();
		HashMap<String, String> chip2cluster = new HashMap<String, String>();
		HashMap<String, Integer> clusterCounts = new HashMap<String, Integer>();
		AbstractList<String> clusterNames = new ArrayList<String>();

		for (int k = 0; k < series.length; k++) {
			String cond = expData.getConditionTitle(k);
			chip2cluster.put(cond, series[k]);
			// Only titles that resolve to an index are counted; the label at k is also copied to
			// that index first.
			int condInd = expData.getConditionIndex(cond);
			if (condInd == -1)
				continue;
			series[condInd] = series[k];
			// clusterNames keeps first-appearance order, which fixes each class index used by
			// combinations; e.g. series A,A,B gives A=0, B=1.
			if (!clusterCounts.containsKey(series[k])) {
				clusterCounts.put(series[k], 1);
				clusterNames.add(series[k]);
			} else {
				clusterCounts.put(series[k], clusterCounts.get(series[k]) + 1);
			}
		}
		expData.setConditionSeries(series);

		Iterator<String> i = clusterCounts.keySet().iterator();
		while (i.hasNext()) {
			String clusterName = i.next();
			// Removal goes through the iterator because the map is being iterated; clusterNames
			// keeps its order, so indices shift, e.g. dropping A makes B index 0.
			if (clusterCounts.get(clusterName) < _minCondsPerCluster) {
				i.remove();
				clusterNames.remove(clusterName);
			}
		}
		// Calculate t-test score matrix.
		_tScoreMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		_ratiosMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		_pvalMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		// Class indices in combinations refer to clusterNames after small classes are removed.
		_combis = buildClassCombis(clusterCounts.size(), 1, _maxClassCombis);
		if (_restrictToSeries != null) {
			Iterator<int[]> combiIter = _combis.iterator();
			while (combiIter.hasNext()) {
				boolean good = true;
				int[] combo = combiIter.next();
				for (int k = 0; k < combo.length; k++) {
					// -1 is the "All" marker and names no class.
					if (combo[k] == -1)
						continue;
					if (!_restrictToSeries.contains(clusterNames.get(combo[k]))) {
						good = false;
						break;
					}
				}
				if (!good)
					combiIter.remove();
			}
		}
		// Every probe gets a zero row with one column per remaining combination, in input probe
		// order, so row l matches t-test result l.
		for (int j = 0; j < expData.sizeProbes(); j++) {
			_tScoreMat.addRow(expData.getProbeId(j), expData.getSymbol(j), new float[_combis.size()]);
			_ratiosMat.addRow(expData.getProbeId(j), expData.getSymbol(j), new float[_combis.size()]);
			_pvalMat.addRow(expData.getProbeId(j), expData.getSymbol(j), new float[_combis.size()]);
		}

		String[] condNames = new String[_combis.size()];
		_idealProfs = new float[2][_combis.size()][];
		for (int k = 0; k < _combis.size(); k++) {
			int[] combo = _combis.get(k);
			// A predefined vector skips all t-tests and ideal profiles, so its columns stay zero.
			if (_predefVec != null) {
				condNames[k] = "Correlation";
				continue;
			}
			if (combo.length == 0 || combo[0] == -1) {
				condNames[k] = "All";
				continue;
			}
			String[] ser1 = new String[combo.length];
			// ser2 holds all kept classes not in the combination; e.g. classes A,B,C with
			// combination {0} compare A against B and C.
			String[] ser2 = new String[clusterCounts.size() - combo.length];
			int j = 0;
			condNames[k] = "";
			HashSet<String> seriesInCombo = new HashSet<String>();
			for (int combI : combo) {
				String clusterName = clusterNames.get(combI);
				ser1[j++] = clusterName;
				condNames[k] += clusterName + ";";
				seriesInCombo.add(clusterName);
			}
			j = 0;
			for (String s : clusterNames) {
				if (!seriesInCombo.contains(s))
					ser2[j++] = s;
			}
			for (int dir = 0; dir < 2; dir++) {
				_idealProfs[dir][k] = new float[expData.sizeConditions()];
				for (j = 0; j < expData.sizeConditions(); j++) {
					// Conditions whose series is in the combination get +1 for up and -1 for down;
					// all others, including those of dropped classes, get the opposite. E.g.
					// series A,B,B with combination {A} gives the up profile 1,-1,-1.
					_idealProfs[dir][k][j] = dir == 0 ? -1 : 1;
					for (int combI : combo) {
						if (series[j].equals(clusterNames.get(combI))) {
							_idealProfs[dir][k][j] = dir == 0 ? 1 : -1;
							break;
						}
					}
				}
			}
			// One uncorrected t-test per combination; its per-probe results fill column k.
			TTestAnalysis tta = new TTestAnalysis(TTestAnalysis.StatisticalTest.TTEST, MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED);
			tta.calculatePValues(expData, ser1, ser2, 1.1f);
			double[] pvalues = tta.getPValues();
			float[] scores = tta.getScores();
			float[] ratios = tta.getRatios();
			for (int l = 0; l < expData.sizeProbes(); l++) {
				_tScoreMat.getDataRow(l)[k] = scores[l];
				_ratiosMat.getDataRow(l)[k] = ratios[l];
				_pvalMat.getDataRow(l)[k] = (float) pvalues[l];
			}
		}
		// Titles such as A;B; name each column for doFind's logs, module names and prefixes.
		_ratiosMat.setConditionTitles(condNames);
		_pvalMat.setConditionTitles(condNames);
		_tScoreMat.setConditionTitles(condNames);
	}

	public AbstractList<AnnotatedInteractorSetList<AnnotatedInteractorSet>> getInterimSubsetManagers() {
		return _interimSMs;
	}

	public AbstractList<CustomWeightManager> getInterimCustomWeightManager() {
		return _interimCWMs;
	}

	/**
	 * -1 gives the single marker {-1}, which prepareScores titles "All". 0 gives one empty
	 * combination, titled "All" as well. Otherwise it lists every subset of class indices with
	 * size from minClassCombis to maxClassCombis, smaller sizes first. Example: classCount 3,
	 * sizes 1..2 gives {0},{1},{2},{0,1},{0,2},{1,2}.
	 */
	public static AbstractList<int[]> buildClassCombis(int classCount, int minClassCombis, int maxClassCombis) {
		AbstractList<int[]> out = new ArrayList<int[]>();
		if (maxClassCombis == -1) {
			out.add(new int[] { -1 });
			return out;
		}
		if (maxClassCombis == 0) {
			out.add(new int[] {});
			return out;
		}
		// Combinations of each size are built in turn: partial holds unfinished prefixes in
		// increasing index order, with their filled lengths in partialSizes.
		for (int combiSize = minClassCombis; combiSize <= maxClassCombis; combiSize++) {
			AbstractList<int[]> partial = new ArrayList<int[]>();
			AbstractList<Integer> partialSizes = new ArrayList<Integer>();
			for (int cur = 0; cur < classCount; cur++) {
				// Every existing prefix is copied and extended by cur, so one prefix can lead to
				// many combinations; unfinished copies are collected in toAdd and appended after
				// the loop, so partial is not changed while it is iterated.
				Iterator<int[]> i = partial.iterator();
				Iterator<Integer> j = partialSizes.iterator();
				AbstractList<int[]> toAdd = new ArrayList<int[]>();
				AbstractList<Integer> toAddSizes = new ArrayList<Integer>();
				while (i.hasNext()) {
					int[] prof = i.next();
					int[] copy = prof.clone();
					int size = j.next();
					copy[size] = cur;
					// If combiSize exceeds classCount no prefix ever completes, so that size adds
					// nothing.
					if (size + 1 == combiSize)
						out.add(copy);
					else {
						toAdd.add(copy);
						toAddSizes.add(size + 1);
					}
				}
				partial.addAll(toAdd);
				partialSizes.addAll(toAddSizes);
				// Each class also starts a new prefix; for size 1 that prefix is already complete.
				int[] freshStart = new int[combiSize];
				freshStart[0] = cur;
				if (combiSize == 1) {
					out.add(freshStart);
				} else {
					partial.add(freshStart);
					partialSizes.add(1);
				}
			}
		}
		return out;
	}
}

package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ConstrainedDenseCluster;
import edu.mitetix.compbio.interaction.algo.SeedGenerator;
import edu.mitetix.compbio.stat.NormalDistribution;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * And abstract class for the MATISSE module finding algorithm.
 * <p/>
 * <p>
 * This class rrovides means to perform TPS-style algorithms to finding modules,
 * which for the most part do not differ among the various Matisse-based
 * algorithms
 * </p>
 */
public abstract class BasicMatisseFinder extends AbstractModuleFinder {

    /**
     * Various strategies for biasing seed priors according to regulation.
     */
    public enum RegulationPriorStrategy {
        /**
         * Does not use regulation
         */
        DEGENERATE_PRIORS,

        /**
         * Logistic regulation based on absolute log change
         */
        SMOOTH_FOLD_PRIORS,

        /**
         * Logistic regulation based on variation in all conditions
         */
        SMOOTH_VARIATION_PRIORS,

        /**
         * Logistic regulation based on average co-regulation according to
         * top-25 correlations
         */
        SMOOTH_COREG_PRIORS,

        /**
         * Step regulation based on variation in all conditions
         */
        STEP_VARIATION_PRIORS;

        @Override
        public String toString() {
            if (this == DEGENERATE_PRIORS)
                return "Do not use regulation priors";
            else
                if (this == SMOOTH_FOLD_PRIORS)
                    return "Logistic priors based on fold-change";
                else
                    if (this == SMOOTH_VARIATION_PRIORS)
                        return "Logistic priors based on variation";
                    else
                        if (this == SMOOTH_COREG_PRIORS)
                            return "Logistic priors based on co-regulation";
                        else
                            if (this == STEP_VARIATION_PRIORS)
                                return "Step-wise priors based on variation";
                            else
                                if (this == DEGENERATE_PRIORS)
                                    return "Do not use regulation priors";
            // Not reached for any of the declared constants
            return "Strategy without toString()";
        }
    }

    /**
     * Various ways of computing mate groups
     */
    public enum SeedType {
        /**
         * All forward neighbors with a positive score
         */
        ALL_NEIS_SEEDS,

        /**
         * Best forward neighbors
         */
        BEST_NEIS_SEEDS,

        /**
         * Heaviest Subgraph
         */
        HEAVIEST_SUBGRAPH_SEEDS,

        /**
         * Singleton / each gene separately
         */
        SINGLETON_SEEDS,

        /**
         * Pre-defined seeds
         */
        PREDEFINED_SEEDS;

        @Override
        public String toString() {
            if (this == ALL_NEIS_SEEDS)
                return "All-neighbors seeds";
            else
                if (this == BEST_NEIS_SEEDS)
                    return "Best-neighbors seeds";
                else
                    if (this == HEAVIEST_SUBGRAPH_SEEDS)
                        return "Heaviest subnetwork seeds";
                    else
                        if (this == SINGLETON_SEEDS)
                            return "Singleton seeds";
                        else
                            if (this == PREDEFINED_SEEDS)
                                return "Pre-defined seeds";

            // Not reached for any of the declared constants
            return "Seed type without a proper toString()";
        }
    }

    public enum WeightingSchemeType {
        SIMILARITY_WEIGHTS, DIFFERENCE_WEIGHTS, DENSE_INTERACTION_WEIGHTS, PRESET_WEIGHTS, EMAP_TRIPLE_WEIGHTS
    }

    /**
     * Should require connectivity
     */
    protected boolean _requireConnectivity = true;

    /**
     * Should read EM data
     */
    protected boolean _readEMData = true;

    /**
     * Should read weights
     */
    protected boolean _readWeights = true;

    /**
     * Should Write Weights
     */
    protected boolean _writeWeights = true;
    /**
     * Should Update Expectation and log-likelihood
     */
    protected boolean _updateExp = true;
    /**
     * Should Update Standard Deviations
     */
    protected boolean _updateStd = true;
    /**
     * Should Update P mates
     */
    protected boolean _updateP = true;
    /**
     * Regularize SDs according to observations
     */
    protected boolean _forceStd = true;

    /**
     * Minimum seed size for Charikar style algorithms
     */
    protected int _minSeedSize = 20;

    /**
     * Maximum seed size for Charikar style algorithms
     */
    protected int _maxSeedSize = 50;

    /**
     * How to generate seeds
     */
    protected SeedType _seedType = SeedType.HEAVIEST_SUBGRAPH_SEEDS;

    /**
     * For all-/best- neighbors seeds, the size of the seed
     */
    protected int _seedSize = 5;

    /**
     * For all-/best-/all-consecutive-neighbor seeds, the minimum similarity
     * criterion for inclusion in seed set
     */
    protected float _seedMinSim = 0;

    /**
     * When using CAST for seeds generation, the minimum score
     */
    protected float _seedMinScore = 0;

    /**
     * Minimum subnet size for output (lower is discarded in final chunk)
     */
    protected int _minOutputSize = 5;

    /**
     * Minimum "effective" subnet size for output (lower is discarded in final
     * chunk)
     */
    protected int _minOutputEffective = 4;

    /**
     * Maximum subnet size for output (on all chunks)
     */
    protected int _maxOutputSize = 80;

    /**
     * Kept parallel to _matesSpecificScale: the set at position k pairs with the scale at position
     * k. Only addMatesSpecificScale keeps them aligned.
     */
    protected java.util.AbstractList<java.util.Set<String>> _matesSpecificScaled = new ArrayList<Set<String>>();

    protected java.util.AbstractList<Float> _matesSpecificScale = new ArrayList<Float>();

    /**
     * Should require positive score on example
     */
    protected boolean _requirePositivity = false;
    /**
     * The Identifiers by which EM data will be matched
     */
    protected java.util.AbstractList<String> _emIds = null;
    /**
     * Should use random sampling filter
     */
    protected boolean _useRandomSamplingFilter = false;

    protected SimilarityMatrix<String> _presetFoesMatrix = null;

    protected SimilarityMatrix<String> _presetMatesMatrix = null;

    /**
     * A null distribution means no preset was given. The same holds for the other two _preset
     * distributions below.
     */
    protected NormalDistribution _presetMates = null;

    protected NormalDistribution _presetNonMates = null;

    protected NormalDistribution _presetFoes = null;

    /**
     * NaN marks "not preset", since any real probability is a number.
     */
    protected float _presetMatesP = Float.NaN;

    protected float _presetFoesP = Float.NaN;

    public void setUseRandomSamplingFilter(boolean v) {
        this._useRandomSamplingFilter = v;
    }

    /**
     * We can preset the similarity matrices so they don't have to be built
     * on-line
     *
     * @param presetMates Preset mates matrix
     * @param presetFoes  Preset foes matrix
     */
    public void setPresetMatrices(SimilarityMatrix<String> presetMates, SimilarityMatrix<String> presetFoes) {
        this._presetMatesMatrix = presetMates;
        this._presetFoesMatrix = presetFoes;
    }

    protected java.util.AbstractList<String> _mateIds = null;

    protected java.util.AbstractList<String>[] _foeIds = null;

    /**
     * Steepness of the logistic used in SortingRegulationStrategy. Larger values make the step
     * between low and high priors sharper.
     */
    protected float _lbeta = 24;

    protected float _betaM = 0.9f; // Update honors only 90% of weight

    /**
     * Indexed by interactor index in the map. Each entry holds that interactor's row in the mates
     * data, or -1 when it has none.
     */
    protected int[] _mateIndex2Index = null;

    protected int[] _foeIndex2Index = null;

    /**
     * Starting guesses with mean 0.4 for mates and -0.1 for non-mates, both with spread 0.2. They
     * are used until other values are set.
     */
    protected NormalDistribution _matesDist = new NormalDistribution(0.4, 0.2);

    protected NormalDistribution _nonMatesDist = new NormalDistribution(-0.1, 0.2);

    protected double _matesP = 0.05;

    protected InteractionMap _im = null;

    /**
     * Only changes which increase likelihood above this threshold are accepted
     */
    protected float _scoreThres = 0.01f;

    /**
     * How to bias seed priors according to regulation
     */
    protected RegulationPriorStrategy _regStrategy = RegulationPriorStrategy.DEGENERATE_PRIORS;

    /**
     * Seeds and samples will not have EM with mates probability lower than this
     * value
     */
    protected float _emMinPMates = 0.001f;

    /**
     * Seeds and samples will not have EM with mates probability higher than
     * this value
     */
    protected float _emMaxPMates = 0.15f;

    /**
     * Maximum number of greedy iterations
     */
    protected int _greedyIters = 100000;

    /**
     * Predefined seeds, if to be used
     */
    protected java.util.AbstractList<AnnotatedInteractorSet> _predefinedSeeds = null;

    /**
     * The constructor.
     *
     * @param execName Name to be used for the execution
     * @param mateIds  Identifiers whose similarity will be EMed to identify mates
     * @param foeIds   The clusterings according to which mate similarity will be
     *                 EMed to identify foes
     * @param seedType How to generate seedSet IDs
     * @param regPrior What type of regulation score should be used for biasing
     *                 seed priors
     */
    public BasicMatisseFinder(String execName, java.util.AbstractList<String> mateIds,
                              java.util.AbstractList<String>[] foeIds, SeedType seedType, RegulationPriorStrategy regPrior,
                              boolean useSparsification) {
        super(execName);
        this._execName = execName;
        this._mateIds = mateIds;
        this._foeIds = foeIds;
        this._seedType = seedType;
        this._regStrategy = regPrior;
        // The sparsification flag is stored as the connectivity requirement; there is no separate
        // field for it.
        this._requireConnectivity = useSparsification;
    }

    /**
     * Pre-set the matures and non-mates distribution.
     *
     * @param matesDist    Distribution of mates
     * @param nonMatesDist Distribution of non-mates
     * @param matesP       Prior probability for mates
     */
    public void setMixture(NormalDistribution matesDist, NormalDistribution nonMatesDist, float matesP) {
        // This overload leaves the preset foes distribution and foes prior untouched.
        this._presetMates = matesDist;
        this._presetNonMates = nonMatesDist;
        this._presetMatesP = matesP;
    }

    /**
     * Pre-set the matures and non-mates distribution.
     *
     * @param matesDist    Distribution of mates
     * @param nonMatesDist Distribution of non-mates
     * @param matesP       Prior probability for mates
     */
    public void setMixture(NormalDistribution matesDist, NormalDistribution nonMatesDist,
                           NormalDistribution foesDist, float matesP, float foesP) {
        this._presetMates = matesDist;
        this._presetNonMates = nonMatesDist;
        this._presetFoes = foesDist;
        this._presetMatesP = matesP;
        this._presetFoesP = foesP;
    }

    public int[] getMatesIndex2Index() {
        return this._mateIndex2Index;
    }

    public int[] getFoesIndex2Index() {
        return this._foeIndex2Index;
    }

    /**
     * Require a mates probability of over probNonMates.
     *
     * @param v
     */
    public void setRequirePositivity(boolean v) {
        this._requirePositivity = v;
    }

    public void addMatesSpecificScale(java.util.Set<String> involved, float s) {
        _matesSpecificScaled.add(involved);
        _matesSpecificScale.add(s);
    }

    /**
     * Size constraints for output.
     *
     * @param minOutputSize      Minimum size for output
     * @param minOutputEffective Minimum "effective size" size for output
     * @param maxOutputSize      Maximum size for output
     */
    public void setOutputSizeConstraints(int minOutputSize, int minOutputEffective, int maxOutputSize) {
        this._minOutputSize = minOutputSize;
        this._minOutputEffective = minOutputEffective;
        this._maxOutputSize = maxOutputSize;
    }

    /**
     * Give a pre-defined set of seeds.
     *
     * @param predefinedSeeds
     */
    public void setPredefinedSeeds(java.util.AbstractList<AnnotatedInteractorSet> predefinedSeeds) {
        this._predefinedSeeds = predefinedSeeds;
    }

    /**
     * Set the identifiers for mate seeding.
     *
     * @param matesIds Identifiers for mate seeding
     */
    public void setIds(java.util.AbstractList<String> matesIds) {
        this._mateIds = matesIds;
    }

    /**
     * Set the identifiers for data matching in EM.
     *
     * @param emIds
     */
    public void setEMIds(java.util.AbstractList<String> emIds) {
        this._emIds = emIds;
    }

    /**
     * Define logistic parameters for sampling seed priors.
     *
     * @param alpha Minimum accepted probablity
     * @param beta  Concavity of logistic function
     * @param gamma Crossing point for 50% of maximum weight
     */
    public void setLogisticParameters(float alpha, float beta, float gamma) {
        this._lalpha = alpha;
        this._lbeta = beta;
        this._lgamma = gamma;
    }

    /**
     * Define a hard lower baound EM probablities, thus discarding seeds and
     * samples which diverge too much
     *
     * @param emMinPMates A lower bound
     */
    public void setMinPMates(float emMinPMates) {
        this._emMinPMates = emMinPMates;
    }

    /**
     * Define a hard upper bound on EM probablities, thus discarding seeds and
     * samples which diverge too much
     *
     * @param emMaxPMates The upper bound
     */
    public void setMaxPMates(float emMaxPMates) {
        this._emMaxPMates = emMaxPMates;
    }

    /**
     * Sets the should read em data.
     *
     * @param shouldReadEMData the shouldReadEMData to set
     */
    public void setReadEMData(boolean shouldReadEMData) {
        this._readEMData = shouldReadEMData;
    }

    /**
     * Sets the should read weights.
     *
     * @param shouldReadWeights the shouldReadWeights to set
     */
    public void setReadWeights(boolean shouldReadWeights) {
        this._readWeights = shouldReadWeights;
    }

    /**
     * Sets the should Write weights.
     *
     * @param shouldWriteWeights the shouldWriteWeights to set
     */
    public void setWriteWeights(boolean shouldWriteWeights) {
        this._writeWeights = shouldWriteWeights;
    }

    /**
     * Sets the seed mode.
     *
     * @param seedMode the seedMode to set
     */
    public void setSeedMode(SeedType seedMode) {
        this._seedType = seedMode;
    }

    /**
     * Define the size of seed sets (for ALL_NEIS_SEEDS and BESTS_NEIS_SEEDS), or
     * the size limits for a seed (for HEAVIEST_SUBGRAPH_SEEDS).
     *
     * @param minSeedSize Minimum seed size
     * @param maxSeedSize Maximum seed size
     */
    public void setSeedSizeConstrains(int minSeedSize, int maxSeedSize) {
        // The all-/best-neighbors seed size is tied to the minimum here. setBestNeisSeedSize can
        // override it afterwards without changing _minSeedSize.
        this._seedSize = minSeedSize;
        this._minSeedSize = minSeedSize;
        this._maxSeedSize = maxSeedSize;
    }

    /**
     * Sets the greedy iters.
     *
     * @param greedyIters the greedyIters to set
     */
    public void setGreedyIters(int greedyIters) {
        this._greedyIters = greedyIters;
    }

    /**
     * How to generate sample subsets from a seed?
     *
     * @param minCharikarSampledSize A seed of size lower or equal to this size
     *                               will not be charikar sampled
     * @param charikarSampleSize     Charikar sample size
     * @param charikarResample       How many times to resample
     */
    public void setSubnetSamplingParameters(int minCharikarSampledSize, int charikarSampleSize, int charikarResample) {
        this._minCharikarSampledSize = minCharikarSampledSize;
        this._charikarSampleSize = charikarSampleSize;
        this._charikarResample = charikarResample;
    }

    /**
     * Sets how much weight honored by the given mateIds. This is useful for
     * down-playing data prior knowledge of the data
     *
     * @param betaM The wright for the FIRST Ids (0..1)
     */
    public void setBetaMates(float betaM) {
        this._betaM = betaM;
    }

    /**
     * Builds an array sized to all interactors of im, with -1 for those not in mateIds. The others
     * get their position in iteration order. Example: mateIds [a, b, c] gives a→0, b→1, c→2. Every
     * id must resolve to an interactor of im. With a duplicate id the later position wins and one
     * position is skipped.
     */
    protected int[] initIndex2Index(InteractionMap im, Collection<String> mateIds) {
        int[] index2index = new int[im.sizeInteractors()];
        Arrays.fill(index2index, -1);
        int count = 0;
        for (String id : mateIds) {
            Interactor n = im.getInteractor(id);
            index2index[n.getIndex()] = count++;
        }
        return index2index;
    }

    protected String _execName = null;

    protected float _lalpha = 0.7f;

    protected float _lgamma = 0.25f;

    protected int _minCharikarSampledSize = 800;

    protected int _charikarSampleSize = 500;

    protected int _charikarResample = 10;

    protected double[] _regs;

    /**
     * Get the regulation priors
     *
     * @return Regulation priors
     */
    public double[] getRegPriors() {
        return _regs;
    }

    /**
     * Get the Distribution of similarity between mates.
     *
     * @return Distribution of average similarity between mates
     */
    public NormalDistribution getMatesDist() {
        return _matesDist;
    }

    /**
     * Get the Distribution of similarity between non-mates.
     *
     * @return Distribution of average similarity between non-mates
     */
    public NormalDistribution getNonMatesDist() {
        return _nonMatesDist;
    }

    /**
     * Get the probability of a gene being a mate.
     *
     * @return Probability of two genes being a mate
     */
    public double getMatesP() {
        return _matesP;
    }

    public void setBestNeisSeedSize(int nn) {
        this._seedSize = nn;
    }

    /**
     * The two neighbor modes differ only in subset confinement. Both read _mateIndex2Index, which
     * the regulation strategies fill, so priors should be computed first. Heaviest-subgraph seeds
     * use wg and the Charikar sampling settings instead of simMatrix. Every declared SeedType
     * returns inside the chain.
     */
    protected java.util.AbstractList<AnnotatedInteractorSet> buildMatesSeeds(InteractionMap im,
                                                                             SimilarityMatrix<String> simMatrix, WeightedGraph wg) {
        if (_seedType.equals(SeedType.BEST_NEIS_SEEDS)) {
            SeedGenerator<Interactor> sg = new SeedGenerator<Interactor>(im, simMatrix, _mateIndex2Index,
                    SeedGenerator.SeedScore.SUM_SEED_SCORE, SeedGenerator.SeedConfinement.CONFINED_SUBSET);

            java.util.AbstractList<AnnotatedInteractorSet> mateSeeds = sg.generateAllPairsSeeds(_seedSize, _seedMinSim,
                    0, _maxSeedSize);

            return mateSeeds;
        } else
            if (_seedType.equals(SeedType.ALL_NEIS_SEEDS)) {
                SeedGenerator<Interactor> sg = new SeedGenerator<Interactor>(im, simMatrix, _mateIndex2Index,
                        SeedGenerator.SeedScore.SUM_SEED_SCORE, SeedGenerator.SeedConfinement.NON_CONFINED_SUBSET);

                java.util.AbstractList<AnnotatedInteractorSet> mateSeeds = sg.generateAllPairsSeeds(_seedSize,
                        _seedMinSim, 0, _maxSeedSize);

                return mateSeeds;
            } else
                if (_seedType.equals(SeedType.HEAVIEST_SUBGRAPH_SEEDS)) {
                    ConstrainedDenseCluster sdc = new ConstrainedDenseCluster(wg, im, _minSeedSize, _maxSeedSize, true,
                            _scoreThres, "Sum Criterion");
                    sdc.setSamplingParameters(_minCharikarSampledSize, _charikarSampleSize, _charikarResample);
                    return sdc.getClusters();
                } else
                    if (_seedType.equals(SeedType.SINGLETON_SEEDS)) {
                        AbstractList<AnnotatedInteractorSet> outList = new ArrayList<AnnotatedInteractorSet>();
                        // One single-node seed per mate id found in im, titled by the interactor's name.
                        for (String id : _mateIds) {
                            Set<Interactor> singleton = new HashSet<Interactor>();
                            Interactor n = im.getInteractor(id);
                            if (n == null) {
                                continue;
                            }
                            singleton.add(n);
                            outList.add(new AnnotatedInteractorSet(im, n.getName(), singleton));
                        }
                        return outList;
                    } else
                        if (_seedType.equals(SeedType.PREDEFINED_SEEDS)) {
                            AbstractList<AnnotatedInteractorSet> outList = new ArrayList<AnnotatedInteractorSet>();
                            // Requires setPredefinedSeeds to have been called. The "k|" prefix
                            // keeps seeds with equal titles distinct. The node sets are copied
                            // into new HashSets, so changes to the returned seeds leave the
                            // predefined ones unchanged.
                            for (int k = 0; k < _predefinedSeeds.size(); ++k) {
                                outList.add(new AnnotatedInteractorSet(im, k + "|" + _predefinedSeeds.get(k).getTitle(),
                                        new HashSet<Interactor>(_predefinedSeeds.get(k).getNodes())));
                            }
                            return outList;
                        }

        return null;
    }

    /**
     * Turns a sorted id list into per-row priors in [_lalpha, 1]. Ids earlier in the list get
     * higher priors.
     */
    protected abstract class SortingRegulationStrategy {
        protected abstract AbstractList<String> doSort(SimilarityMatrix<String> simMatrix, MatrixData expData);

        public void computeRegulatedPriors(InteractionMap im, SimilarityMatrix<String> simMatrix,
                                           MatrixData expData) {
            int size = simMatrix.size();
            _regs = new double[size];
            _mateIndex2Index = new int[im.sizeInteractors()];
            Arrays.fill(_mateIndex2Index, -1);
            AbstractList<String> sorted = doSort(simMatrix, expData);
            // NaN marks rows not yet reached, so the check after the loop catches any matrix row
            // that doSort left out.
            Arrays.fill(_regs, Double.NaN);
            int count = 1;
            for (String id : sorted) {
                Interactor n = im.getInteractor(id);
                int ind = simMatrix.getIndex(n.getIdentifier());
                // sorted must only hold ids present in simMatrix, because _regs is indexed by ind
                // below without a check.
                if (ind != -1) {
                    _mateIndex2Index[n.getIndex()] = ind;
                }
                // count starts at 1, so rank runs from (n-1)/n for the first id down to 0 for the
                // last. With the defaults and n = 100, the first id gets rank 0.99, adj ≈ 1 and
                // prior ≈ 1.0. At rank 0.25 (= _lgamma), adj = 0.5 and the prior is 0.85. The last
                // id gets rank 0, adj = 1/(1+e^6) ≈ 0.0025 and prior ≈ 0.7007.
                double rank = ((double) sorted.size() - count) / sorted.size();
                double adj = 1d / (1d + Math.exp(-_lbeta * (rank - _lgamma)));
                _regs[ind] = _lalpha + adj * (1 - _lalpha);
                if (Double.isNaN(_regs[ind])) {
                    throw new IllegalStateException("NaN regulation prior");
                }
                ++count;
            }
            // Every row of simMatrix must have received a prior. Otherwise the run stops here with
            // an exception.
            for (int k = 0; k < _regs.length; ++k) {
                if (Double.isNaN(_regs[k])) {
                    throw new IllegalStateException("NaN regulation prior");
                }
            }// end for (k)
        } // end computeRegulatedPriors
    }


    /**
     * All priors are 1.0. Here _regs is indexed by position in _mateIds, not by matrix row. Ids
     * not found in im still get a prior but keep -1 in the index map.
     */
    protected class DegenerateRegulationStrategy {
        public DegenerateRegulationStrategy() {
        }

        public void computeRegulatedPriors(InteractionMap im, MatrixData expData) {

            _mateIndex2Index = new int[im.sizeInteractors()];
            Arrays.fill(_mateIndex2Index, -1);
            _regs = new double[_mateIds.size()];
            for (int k = 0; k < _regs.length; ++k) {
                String id = _mateIds.get(k);
                Interactor n = im.getInteractor(id);
                if (n != null) {
                    _mateIndex2Index[n.getIndex()] = k;
                }
                _regs[k] = 1.0;
            }// end for (k)
        }
    }// end class

    protected class SmoothedFoldRegulationStrategy extends SortingRegulationStrategy {
        protected SmoothedFoldRegulationStrategy() {
        }

        @Override
        protected AbstractList<String> doSort(SimilarityMatrix<String> simMatrix, MatrixData emData) {
            return new MatrixDataAnalyzer(emData).sortByMaxAbsoluteValue(simMatrix.getObjectSet());
        }
    }

    protected class SmoothedVariationRegulationStrategy extends SortingRegulationStrategy {
        protected SmoothedVariationRegulationStrategy() {
        }

        @Override
        protected AbstractList<String> doSort(SimilarityMatrix<String> simMatrix, MatrixData expData) {
            return new MatrixDataAnalyzer(expData).sortByVariance(simMatrix.getObjectSet());
        }
    }


    protected class SmoothedBestCoRegRegulationStrategy extends SortingRegulationStrategy {


        protected SmoothedBestCoRegRegulationStrategy() {
        }

        @Override
        protected AbstractList<String> doSort(SimilarityMatrix<String> simMatrix, MatrixData expData) {
            // Ranks each id by the average of its 25 highest similarities.
            final int _BEST_CO_REGULATED_K = 25;
            return simMatrix.sortByAverageTopSimilarity(_BEST_CO_REGULATED_K);
        }
    }

    /**
     * Priors are indexed in the probe order of expData: 0.7 for probes the variance filter returns
     * and 0.3 for all others. This strategy does not touch _mateIndex2Index.
     */
    protected class StepVariationRegulationStrategy {
        public void computeRegulatedPriors(MatrixData expData) {
            _regs = new double[expData.sizeProbes()];
            Set<String> regulated = new HashSet<String>(new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.VARIANCE, 200).getSortedIds(expData));
            int count = 0;
            for (Object id : expData.getProbeIds()) {
                _regs[count++] = (regulated.contains((String) id) ? 0.7 : 0.3);
            }
        }
    }// end class

}

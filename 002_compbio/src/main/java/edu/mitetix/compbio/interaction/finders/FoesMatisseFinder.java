/*
 * Searches an interaction map for modules made of several interactor sets, where each set should
 * be tightly linked by a "mates" weight matrix and the sets should be linked to each other by a
 * "foes" weight matrix. doFind drives the flow: buildWeightedGraph computes regulation priors,
 * mixture parameters and both weight matrices, buildSeeds turns them into seed set arrays, and
 * each seed is grown by GreedyMultipleSubsetExpander, then scored and kept or dropped. The
 * matrices, _foeIndex2Index and _im are shared fields, so buildWeightedGraph must run before
 * seeding, optimizeExternal and initFilters. Optional missing-value data trims and splits biclique
 * seeds before optimization.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.PairwiseWeightingSceme;
import edu.mitetix.compbio.interaction.algo.SimilarityGraphBuilder;
import edu.mitetix.compbio.interaction.finders.filter.MatesFoesScorePValueFilter;
import edu.mitetix.compbio.interaction.foes.PairSeedGenerator;
import edu.mitetix.compbio.interaction.parameters.MultipleRegParamsEM;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a generic module finder that uses the foes methodology
 */
public class FoesMatisseFinder extends BasicMatisseFinder
{
    protected float _similarityGraphCutoff = -0.2f; // TODO: Optimize this - maybe adjust after setting p?
    protected float _scoreThres = 0.01f; // TODO: Optimize this - maybe adjust after setting p?
    protected GreedyType _greedyMethod = null;
    protected float _greedyThres = 0.05f;

    protected float[][] _mateWeightMat = null;
    protected float[][] _presetFoeWeightMat = null;
    protected float[][] _foeWeightMat = null;
    protected SimilarityMatrix<String> _matesWeights = null;
    protected SimilarityMatrix<String> _foesWeights = null;

    /**
     * Default foes mixture component; it is overwritten by EM results, by a read .degem file or by
     * the preset distributions, depending on the path buildWeightedGraph takes.
     */
    protected NormalDistribution _foesDist = new NormalDistribution(-0.5,0.3);
    protected double _foesP = 0.1;
    /**
     * Beta passed to every foe weighting scheme, playing the role _betaM plays for mates.
     */
    protected float _betaF = 0.9f;

    protected double _interSeedWeightThreshold = 100;

    protected PairSeedGenerator _pairSeedBuilder = new PairSeedGenerator();

    /**
     * Foe weighting types, parallel to _foeTypePriors: entry k of the priors weighs the matrix
     * produced by type k.
     */
    protected WeightingSchemeType[] _foeType = new WeightingSchemeType[0];
    /**
     * Mate weighting types, parallel to _mateTypePriors; the priors array must be at least as
     * long, or the weighted sum in buildWeightedGraph runs past its end.
     */
    protected WeightingSchemeType[] _mateTypes= new WeightingSchemeType[0];

    protected float[] _foeTypePriors = new float[0];
    protected float[] _mateTypePriors = new float[0];
    /**
     * Multiplies the whole mates matrix once after it is computed; a value of exactly 1 skips the
     * scaling step.
     */
    protected float _matesScalingFactor = 1f;
    protected boolean _maintainDirected = true;

    protected IdentifierBasedWeightsProvider _predefinedRandMatesMat = null;
    protected IdentifierBasedWeightsProvider _predefinedRandFoesMat = null;

    /**
     * Flags per pair of mate indices (the positions from _mateIndex2Index) whose pairwise data is
     * missing; null turns off all missing-value handling.
     */
    protected boolean[][] _missingValues = null;
    /**
     * Fraction of the other data-bearing nodes in a set with which a node may have missing data
     * before it is dropped from a biclique seed.
     */
    protected float _maxLegalMissingValues = 0f;


    /**
     * Single-type form: a non-null mate or foe type becomes a one-element array with prior 1.0,
     * and a null type becomes an empty array, which contributes no weights for that side.
     */
    public FoesMatisseFinder(String execName,
                             AbstractList<String> mateIds,
                             AbstractList<String>[] foeIds,
                             GreedyType greedyMethod,
                             RegulationPriorStrategy regStrategy,
                             SeedType seedType,
                             WeightingSchemeType mateType,
                             WeightingSchemeType foeType,
                             boolean requireConnectivity)
    {
        super(execName,mateIds,foeIds,seedType,regStrategy,requireConnectivity);
        WeightingSchemeType[] foeTypes = new WeightingSchemeType[0];
        float[] foeTypeWeights = new float[0];
        if (foeType!=null)
        {
            foeTypes = new WeightingSchemeType[]{foeType};
            foeTypeWeights = new float[]{1.0f};
        }
        WeightingSchemeType[] mateTypes = new WeightingSchemeType[0];
        float[] mateTypeWeights = new float[0];
        if (mateType!=null)
        {
            mateTypes = new WeightingSchemeType[]{mateType};
            mateTypeWeights = new float[]{1.0f};
        }
        init(greedyMethod,mateTypes,mateTypeWeights,foeTypes,foeTypeWeights);
    }

    public FoesMatisseFinder(String execName,
                             AbstractList<String> mateIds,
                             AbstractList<String>[] foeIds,
                             GreedyType greedyMethod,
                             RegulationPriorStrategy regStrategy,
                             SeedType seedType,
                             WeightingSchemeType mateType[],
                             float[] mateTypeWeights,
                             WeightingSchemeType foeType[],
                             float[] foeTypeWeights,
                             boolean requireConnectivity)
    {
        super(execName,mateIds,foeIds,seedType,regStrategy,requireConnectivity);
        init(greedyMethod,mateType,mateTypeWeights,foeType,foeTypeWeights);
    }

    /**
     * Stores the weighting configuration and appends the regulation strategy and seed type to the
     * finder's name, so each call adds another suffix.
     */
    public void init(GreedyType greedyMethod,
                     WeightingSchemeType[] mateType,
                     float[] mateTypeWeights,
                     WeightingSchemeType[] foeType,
                     float[] foeTypeWeights)
    {

        _greedyMethod = greedyMethod;

        _foeType = foeType;
        _foeTypePriors = foeTypeWeights;
        _mateTypes = mateType;
        _mateTypePriors = mateTypeWeights;

        super.setName(super.getName()+";Regs:"+_regStrategy+";"+_seedType);
    }

    /**
     * Set the foe weight matrix directly
     */
    public void setPresetFoeWeightMat(float[][] presetFoesWeightMat)
    {
        _presetFoeWeightMat = presetFoesWeightMat;
    }

    /**
     * Both values are consulted by the seed reduction step and passed to each greedy expander; the
     * matrix must be indexed by mate index.
     */
    public void setMissingValues(boolean[][] missingValues, float maxLegalMissingValues)
    {
        _missingValues = missingValues;
        _maxLegalMissingValues = maxLegalMissingValues;
    }
    
    public void setPairSeedBuilder(PairSeedGenerator pairSeedBuilder)
    {
        _pairSeedBuilder = pairSeedBuilder;
    }

    /**
     * When set, these providers are handed to the interaction-density schemes in place of the
     * schemes' own random connectivity.
     */
    public void setRandomConnectivityMatrix(IdentifierBasedWeightsProvider matesMat, IdentifierBasedWeightsProvider foesMat)
    {
        _predefinedRandMatesMat = matesMat;
        _predefinedRandFoesMat = foesMat;
    }

    public void setMaintainDirected(boolean maintain)
    {
        _maintainDirected = maintain;
    }

    public void setMatesScalingFactor(float factor)
    {
        _matesScalingFactor = factor;
    }

    public PairSeedGenerator getPairSeedBuilder() {
        return _pairSeedBuilder;
    }

    public void setBetaFoes(float betaF) {
        _betaF = betaF;
    }

    /**
     * Registers a p-value filter on the mates and foes scores of the two node groups labelled
     * Optimized0 and Optimized1, using 0.05; it reads the weight matrices, so it is only
     * meaningful once they exist.
     */
    protected void initFilters()
    {
        if (_useRandomSamplingFilter)
        {
            addFilter(new MatesFoesScorePValueFilter(0.05f,
                    _matesWeights,
                    _foesWeights,
                    _im,
                    new String[]{"Optimized0",
                                 "Optimized1"}));
        }
    }

    /**
     * Writes the three size limits straight to the fields that every greedy expander built later
     * in doFind and optimizeExternal reads.
     */
    @Override
    public void setOutputSizeConstraints(int min, int minEffective, int max)
    {
        _minOutputSize = min;
        _minOutputEffective = minEffective;
        _maxOutputSize = max;
    }

    public void setInterSeedWeightThreshold(double thres)
    {
        _interSeedWeightThreshold = thres;
    }



    /**
     * Prepares everything the search needs, in order: regulation priors, mixture parameters, the
     * mates and foes matrices, per-group mate scaling, and the foe index map. It returns a
     * similarity graph only for heaviest-subgraph seeding; in every other case it returns null.
     */
    protected WeightedGraph buildWeightedGraph(InteractionMap im, SimilarityAnalysis simAna, MatrixData expData)
    {
        SimilarityGraphBuilder sgb= new SimilarityGraphBuilder(simAna);
        progMan.setTitle("Computing regulation priors...");
        // Each strategy is an if-else branch, so at most one runs; a strategy not listed here
        // computes no priors.
        if (_regStrategy.equals(RegulationPriorStrategy.DEGENERATE_PRIORS)) new DegenerateRegulationStrategy().computeRegulatedPriors(im,expData);
        else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_COREG_PRIORS)) new SmoothedBestCoRegRegulationStrategy().computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_FOLD_PRIORS)) new SmoothedFoldRegulationStrategy().computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_VARIATION_PRIORS)) new SmoothedVariationRegulationStrategy().computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        else if (_regStrategy.equals(RegulationPriorStrategy.STEP_VARIATION_PRIORS)) (new StepVariationRegulationStrategy()).computeRegulatedPriors(expData);

        // With no preset distributions, EM parameters are needed only if some mate or foe type is
        // a mixture type (similarity or difference); the interaction-density and preset types use
        // no mixture.
        if (_presetMates==null)
        {
            boolean needEM = false;
            for (WeightingSchemeType mateType : _mateTypes)
            {
                if (mateType.equals(WeightingSchemeType.SIMILARITY_WEIGHTS)
                    || mateType.equals(WeightingSchemeType.DIFFERENCE_WEIGHTS)
                    ) needEM = true;
            }
            for (WeightingSchemeType foeType: _foeType)
            {
                if (foeType.equals(WeightingSchemeType.SIMILARITY_WEIGHTS)
                    || foeType.equals(WeightingSchemeType.DIFFERENCE_WEIGHTS)
                    ) needEM = true;
            }
            if (needEM)
            {
                boolean couldRead = false;
                if (_readEMData)
                {
                    progMan.setTitle("Reading EM parameters...");
                    try {
                        // readEMData calls init on the three distribution objects passed in,
                        // filling them in place, and returns only the two mixing proportions.
                        double[] ps = readEMData(_execName+".degem",_matesDist,_foesDist,_nonMatesDist);
                        _matesP = ps[0];
                        _foesP = ps[1];
                        System.out.println("Successfully read EM results:");
                        System.out.println("p Mates:   "+_matesP);
                        System.out.println("p Foes:    "+_foesP);
                        System.out.println("Mates dist:"+_matesDist);
                        System.out.println("Foes dist: "+_foesDist);
                        System.out.println("Non dist:  "+_nonMatesDist);
                        couldRead = true;
                    } catch (IOException exp)
                    {
                        System.err.println("Couldn't read EM parameters");
                    }
                    
                }
                if (!couldRead)
                {
                    startTempTimer();
                    progMan.setTitle("Generating similarity matrix...");
                    SimilarityMatrix emMat = null;
                    // EM is fitted on the _emIds matrix when given, otherwise on all mate ids;
                    // every regulation weight is 1.0, one per row of that matrix.
                    if (_emIds!=null) emMat = simAna.getSimilarityMatrix(_emIds);
                    else emMat = simAna.getSimilarityMatrix(_mateIds);
                    progMan.setTitle("Executing EM...");
                    double[] regs = new double[emMat.size()];
                    Arrays.fill(regs, 1.0);
                    MultipleRegParamsEM em = new MultipleRegParamsEM(emMat,regs);
                    em.setUpdateMode(_updateExp,_updateStd,_updateP);
                    em.setSameStd(_forceStd);
                    em.run(progMan);
                    _matesDist = em.getMatesDistribution();
                    _foesDist = em.getFoesDistribution();
                    _nonMatesDist = em.getNonMatesDistribution();
                    _matesP = (float)em.getMatesP();
                    try {
                        progMan.setTitle("Saving EM parameters...");
                        // Results are saved so a later run with _readEMData set can skip EM;
                        // unlike a failed read, a failed write aborts the run.
                        writeEMData(_execName+".degem",_matesDist,_foesDist,_nonMatesDist,_matesP,_foesP);
                    } catch (IOException exp)
                    {
                        exp.printStackTrace();
                        throw new IllegalStateException("Error writing em settings");
                    }

                    long emtime = stopTempTimer();
                    System.out.println("EM took "+(emtime/1000)+" seconds");
                }

            }
        } else
        {
            _matesDist = _presetMates;
            _foesDist = _presetFoes;
            _nonMatesDist = _presetNonMates;
            _matesP = _presetMatesP;
            _foesP = _presetFoesP;
        }

        // The same couldRead pattern applies to the weight matrices: a read error falls back to
        // computing them, but stored ids that differ from the current ids abort.
        boolean couldRead = false;
        if (_readWeights)
        {
            progMan.setTitle("Reading weights...");
            try {
                _matesWeights = new SimilarityMatrix<String>(_mateIds);
                _matesWeights.readBinary(_execName+".mates");
                for (int k=0; k< _mateIds.size(); k++)
                    if (!_mateIds.get(k).equals(_matesWeights.getObject(k)))
                        throw new IllegalStateException("The ids in the stored weights does not match the current ids");

                _foesWeights = new SimilarityMatrix<String>(new ArrayList<String>());
                _foesWeights.readBinary(_execName+".foes");
                // Foe ids are stored as one concatenated list, so list i is checked at offset off,
                // the total size of earlier lists; with lists of 3 and 4 ids, the second is
                // compared at positions 3 to 6.
                for (int i1 = 0, off = 0; i1< _foeIds.length; off += _foeIds[i1].size(), i1++)
                    for (int k=0; k< _foeIds[i1].size(); k++)
                        if (!_foeIds[i1].get(k).equals(_foesWeights.getObject(off+k)))
                            throw new IllegalStateException("The ids in the stored weights does not match the current ids");
                couldRead = true;
            } catch (IOException exp)
            {
                System.err.println("Couldn't read weights");
            }


        }
        if (!couldRead)
        {

            // The mates matrix is a prior-weighted sum over all mate types; with priors 0.7 and
            // 0.3 and entries 2 and -1 for a pair, the stored weight is 1.4 - 0.3 = 1.1.
            _mateWeightMat = new float[_mateIds.size()][_mateIds.size()];
            {
                int typeCount = 0;
                for (WeightingSchemeType mateType : _mateTypes)
                {
                    PairwiseWeightingSceme mateWeightScheme = null;
                    if (mateType.equals(WeightingSchemeType.SIMILARITY_WEIGHTS)) mateWeightScheme = new DoubleMixtureWeightingScheme(_regs,_matesP,_betaM,_matesDist,_nonMatesDist);
                    else if (mateType.equals(WeightingSchemeType.DENSE_INTERACTION_WEIGHTS))
                    {
                        if (_predefinedRandMatesMat==null) mateWeightScheme = new InteractionDensityWeightingScheme(_mateIds,_im,_betaM,_maintainDirected);
                        else mateWeightScheme = new InteractionDensityWeightingScheme(_mateIds,_im,_betaM,_maintainDirected,_predefinedRandMatesMat);
                    }
                    else if (mateType.equals(WeightingSchemeType.PRESET_WEIGHTS))
                    {
                        mateWeightScheme = new SimilarityMatrixWeightingScheme(_mateIds,_presetMatesMatrix);
                    }
                    else throw new IllegalStateException("Unsupported weight type");



                    progMan.setTitle("Generating mates weight matrix for "+ _mateIds.size()+" genes..");
                    if (mateWeightScheme!=null)
                    {
                        float[][] tempMat = mateWeightScheme.getWeightMatrix(_mateIds,simAna,progMan);
                        for (int i = 0; i < tempMat.length; i++)
                        {
                            for (int j = 0; j < tempMat[i].length; j++)
                            {
                                _mateWeightMat[i][j]+=_mateTypePriors[typeCount]*tempMat[i][j];
                            }
                            // Self pairs are reset to zero after every type is added, so no prior
                            // can give a node weight with itself.
                            _mateWeightMat[i][i] = 0;
                        }

                    }
                    typeCount++;
                }
            }

            // Builds _foeWeightMat and returns the concatenated foe ids, whose order sets the rows
            // of the foes matrix.
            AbstractList<String> allFoeIds = buildFoeWeightMatrix(simAna);
            _matesWeights = new SimilarityMatrix<String>(_mateIds,_mateWeightMat);
            _foesWeights = new SimilarityMatrix<String>(allFoeIds,_foeWeightMat);

            // Scaling happens before the optional write, so stored .mates files hold
            // already-scaled weights and are not scaled again when read back.
            if (_matesScalingFactor!=1)
            {
                _matesWeights.scaleSimilarity(_matesScalingFactor);
            }

            if (_writeWeights)
            {
                progMan.setTitle("Writing weights...");
                try {
                    _matesWeights.writeBinary(_execName+".mates");

                    _foesWeights.writeBinary(_execName+".foes");
                } catch (IOException exp)
                {
                    exp.printStackTrace();
                    throw new IllegalStateException("Error writing weights");
                }
            }

        }

        //Scale the weights of the specifically scaled mates
        for (int k = 0; k< _matesSpecificScaled.size(); k++)
        {
            // Runs on both the read and the computed path. Group k multiplies every weight in the
            // row of each listed id by its own factor. Ids missing from the matrix are skipped,
            // and an id listed in two groups gets both factors.
            for (String id : _matesSpecificScaled.get(k))
            {
                int ind = _matesWeights.getIndex(id);
                if (ind==-1) continue;
                for (int i = 0; i < _matesWeights.size(); i++)
                {
                    if (ind==i) continue; //no need to scale weight between the seed node and itself...
                    float sim = _matesWeights.getSimilarity(ind,i);
                    _matesWeights.setSimilarity(ind,i,sim*_matesSpecificScale.get(k).floatValue());
                }
            }
        }

        // This seed type needs only the mates graph, built with a 0.5 fraction threshold, and
        // returns before the foe index map below is filled.
        if (_seedType.equals(SeedType.HEAVIEST_SUBGRAPH_SEEDS))
        {
            return sgb.buildCustomGraph(im,_mateIndex2Index,_matesWeights.getSimilarities(),0.5,SimilarityGraphBuilder.FRACTION_THRESHOLD,_mateIds.size());
        }

        // Maps interactor index to position in the concatenated foe list, or -1 for interactors
        // that are not foes.
        _foeIndex2Index = new int[_im.sizeInteractors()];
        Arrays.fill(_foeIndex2Index,-1);
        int count = 0;
        for (int i = 0; i< _foeIds.length; i++)
            for (String foeId : _foeIds[i])
            {
                Interactor n = _im.getInteractor(foeId);
                if (n!=null) _foeIndex2Index[n.getIndex()] = count;
                // count advances even for ids absent from the interaction map, so positions keep
                // matching the rows of the foes matrix.
                count++;
            }
        
        return null;
    }

    public ArrayList<String> buildFoeWeightMatrix(SimilarityAnalysis simAna)
    {
        // A preset matrix is used as is; the foe id list is still built so callers get ids that
        // match its rows.
        if (_presetFoeWeightMat!=null)
        {
            _foeWeightMat = _presetFoeWeightMat;
        }

        ArrayList<String> allFoeIds = new ArrayList<String>();

        for (int i = 0; i< _foeIds.length; i++)
            allFoeIds.addAll(_foeIds[i]);

        if (_presetFoeWeightMat!=null)
            return allFoeIds;

        // Accumulation starts from an all-zero matrix sized to the concatenated list of every foe
        // list.
        _foeWeightMat = new float[allFoeIds.size()][allFoeIds.size()];
        {
            int typeCount = 0;
            for (WeightingSchemeType foeType: _foeType)
            {
                PairwiseWeightingSceme foeWeightScheme = null;
                if (foeType.equals(WeightingSchemeType.SIMILARITY_WEIGHTS)) foeWeightScheme = new TripleMixtureWeightingScheme(_regs,_matesP,_foesP,_betaM,_betaF,1.0,_matesDist,_foesDist,_nonMatesDist,"High Mates Strategy");
                else if (foeType.equals(WeightingSchemeType.DIFFERENCE_WEIGHTS)) foeWeightScheme = new TripleMixtureWeightingScheme(_regs,_matesP,_foesP,_betaM,_betaF,1.0,_matesDist,_foesDist,_nonMatesDist,"High Foes Strategy");
                else if (foeType.equals(WeightingSchemeType.DENSE_INTERACTION_WEIGHTS)) {
                    if (_predefinedRandFoesMat==null) foeWeightScheme = new InteractionDensityWeightingScheme(allFoeIds,_auxMap,_betaF,_maintainDirected);
                    else foeWeightScheme = new InteractionDensityWeightingScheme(allFoeIds,_auxMap,_betaF,_maintainDirected,_predefinedRandFoesMat);
                }
                else if (foeType.equals(WeightingSchemeType.PRESET_WEIGHTS))
                {
                    foeWeightScheme = new SimilarityMatrixWeightingScheme(allFoeIds,_presetFoesMatrix);
                }
                else throw new IllegalStateException("Unsupported weight type");



                progMan.setTitle("Generating foes weight matrix. Foe ids:"+allFoeIds.size());
                if (foeWeightScheme!=null)
                {
                    // With more than one foe list, the matrix is reset to NaN and only cross
                    // entries between list 0 and list 1 are filled, both ways round. For lists of
                    // 2 and 3 ids, only rows 0–1 against columns 2–4 and their mirror get values.
                    if (_foeIds.length!=1)
                    {


                        for (int i = 0; i< _foeWeightMat.length; i++)
                            Arrays.fill(_foeWeightMat[i],Float.NaN);

                        for (int i = 0; i< _foeIds[0].size(); i++)
                            for (int j = 0; j< _foeIds[1].size(); j++)
                            {
                                int ind2 = _foeIds[0].size()+j;
                                _foeWeightMat[i][ind2]=_foeWeightMat[ind2][i]=(float)foeWeightScheme.getWeight(i,ind2,0);
                            }
                    } else
                    {
                        float[][] tempMat = foeWeightScheme.getWeightMatrix(_foeIds[0],simAna,progMan);
                        // With a single list, each type's matrix is added scaled by its prior; a
                        // prior of exactly 1 instead makes that type's matrix the whole result,
                        // replacing whatever was added before.
                        if (_foeTypePriors[typeCount]!=1) for (int i = 0; i< tempMat.length; i++)
                        {
                            for (int j = 0; j < tempMat[i].length; j++)
                            {
                                _foeWeightMat[i][j] += _foeTypePriors[typeCount]*tempMat[i][j];
                            }
                        }
                        else _foeWeightMat = tempMat;
                    }
                }
                typeCount++;
            }
        }

        return allFoeIds;
    }

    /**
     * Writes eight values, one per line: mean and standard deviation of the mates, foes and
     * non-mates distributions, then the mates and foes proportions; readEMData expects this exact
     * order.
     */
    protected void writeEMData(String filename, NormalDistribution matesDist, NormalDistribution foesDist, NormalDistribution nonMatesDist, double matesP, double foesP) throws IOException
    {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        bw.write(matesDist.getExp()+"\n");
        bw.write(matesDist.getStd()+"\n");
        bw.write(foesDist.getExp()+"\n");
        bw.write(foesDist.getStd()+"\n");
        bw.write(nonMatesDist.getExp()+"\n");
        bw.write(nonMatesDist.getStd()+"\n");
        bw.write(String.valueOf(matesP)+"\n");
        bw.write(String.valueOf(foesP)+"\n");
        bw.close();
    }

    /**
     * Parses the eight-line layout of writeEMData; the reader is closed in the finally block
     * whether parsing succeeds or throws.
     */
    protected double[] readEMData(String filename, NormalDistribution matesDist, NormalDistribution foesDist, NormalDistribution nonMatesDist) throws IOException
    {
        BufferedReader br = OutputUtilities.openInput(filename);
        try {
            double exp1 = Double.parseDouble(br.readLine());
            double std1 = Double.parseDouble(br.readLine());
            double exp2 = Double.parseDouble(br.readLine());
            double std2 = Double.parseDouble(br.readLine());
            double exp3 = Double.parseDouble(br.readLine());
            double std3 = Double.parseDouble(br.readLine());
            double p1 = Double.parseDouble(br.readLine());
            double p2 = Double.parseDouble(br.readLine());

            matesDist.init(exp1,std1);
            foesDist.init(exp2,std2);
            nonMatesDist.init(exp3,std3);

            return new double[]{p1,p2};
        } finally {
            br.close();
        }
    }

    /**
     * Runs one greedy expansion on caller-given seed sets without the size filtering or
     * between-set scores of doFind, and with no greedy threshold set. It needs the weight matrices
     * and index maps from an earlier buildWeightedGraph.
     */
    public AnnotatedInteractorSet optimizeExternal(String isName, Set<Interactor>[] seedSets, Collection<String> bannedFromCleaning)
    {
        // The expander works over the union of mate ids and all foe ids.
        Set<String> weightedIds = CollectionUtil.getUnion(_mateIds,CollectionUtil.getUnion(_foeIds));

       GreedyMultipleSubsetExpander greedy = new GreedyMultipleSubsetExpander(_im, weightedIds,
                _mateIndex2Index,
                _foeIndex2Index,
                _matesWeights.getSimilarities(),
                _foesWeights.getSimilarities(),
                _minOutputSize, _minOutputEffective, _maxOutputSize, _greedyMethod,_requireConnectivity);
       if (_missingValues!=null)
       {
           greedy.setMissingValues(_missingValues,_maxLegalMissingValues);
       }
        // Nodes in this collection are passed to the expander as exempt from its cleaning step.
        greedy.setBannedFromCleaning(bannedFromCleaning);
        greedy.setMaintainMinimum(true);
        greedy.setMode(true,true,false,true,true);
        greedy.setRequirePositivity(_requirePositivity);

        AnnotatedInteractorSet newIS = new AnnotatedInteractorSet(_im,isName);
        // The result has one entry per seed set, in the same order, so seedSets[k] and
        // optimized[k] describe the same side.
        Set<Interactor>[] optimized = greedy.optimize(seedSets,_greedyIters,progMan);
        String name = "";
        for (int k = 0; k< optimized.length; k++)
        {
            name+=k+":";
            Set<Interactor> isSEED = seedSets[k];
            newIS.addNodes(optimized[k]);
            newIS.setNodeProperty(isSEED,"Seed"+k);

            newIS.setNodeProperty(optimized[k],"Optimized"+k);
            String attrib = "Innter score "+k;
            // Inner score k is the total mates weight among the ids of optimized set k.
            newIS.setAttribute(attrib,new FormattedDouble(_matesWeights.getTotalSimilarity(InteractionMap.getIdentifiers(optimized[k]))));

        }
        return newIS;
    }

    /**
     * Element 0 is the mates matrix and element 1 the foes matrix; both are null until weights
     * have been built or read.
     */
    public SimilarityMatrix<String>[] getWeightsMatrices()
    {
        return new SimilarityMatrix[]{_matesWeights,_foesWeights};
    }

    public void setForceSameStdInEM(boolean flag)
    {
        _forceStd = flag;
    }

    /**
     * Entry point: builds weights, then grows each seed into a module and keeps the ones whose
     * every side reaches the minimum size. Cancellation is checked after the weight step and
     * before the summary steps.
     */
    @Override
    protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data)
    {
        _im = im;
        progMan.resetProgress();
        progMan.setTitle("Generating weights...");
        WeightedGraph wg = buildWeightedGraph(im,simAna,data);

        if (progMan.isCancelled())
            return;

        progMan.setTitle("Building mates seeds...");
        AbstractList<AnnotatedInteractorSet[]> seeds = buildSeeds(im,wg);
        AbstractList<AnnotatedInteractorSet> comps = new ArrayList<AnnotatedInteractorSet>();
        Iterator<AnnotatedInteractorSet[]> i= seeds.iterator();
        java.util.Set<String> attribs = new HashSet<String>();
        int count = 0;
        while (i.hasNext())
        {
            System.out.println("Optimizing "+(count++)+"/"+seeds.size());
            AnnotatedInteractorSet[] seed = i.next();
            // Each side is copied into a fresh HashSet before it is handed to the expander.
            Set<Interactor>[] seedSets = new Set[seed.length];
            for (int k = 0; k < seed.length; k++)
            {
                seedSets[k] = new HashSet<Interactor>(seed[k].getNodes());
            }

           Set<String> weightedIds = CollectionUtil.getUnion(_mateIds,CollectionUtil.getUnion(_foeIds));

           // A new expander is built for each seed and reads the same shared matrices; only this
           // path applies _greedyThres.
           GreedyMultipleSubsetExpander greedy = new GreedyMultipleSubsetExpander(_im, weightedIds,
                    _mateIndex2Index,
                    _foeIndex2Index,
                    _matesWeights.getSimilarities(),
                    _foesWeights.getSimilarities(),
                    _minOutputSize, _minOutputEffective, _maxOutputSize, _greedyMethod,_requireConnectivity);
            if (_missingValues!=null)
            {
                greedy.setMissingValues(_missingValues,_maxLegalMissingValues);
            }
            greedy.setMaintainMinimum(true);
            greedy.setMode(true,true,false,true,true);
            greedy.setRequirePositivity(_requirePositivity);
            greedy.setThreshold(_greedyThres);

            AnnotatedInteractorSet newIS = new AnnotatedInteractorSet(_im,seed.toString());
            Set<Interactor>[] optimized = greedy.optimize(seedSets,_greedyIters,progMan);

            boolean good = true;
            String name = "";
            for (int k = 0; k < optimized.length; k++)
            {
                AnnotatedInteractorSet seedIS = seed[k];
                name+=seedIS.getTitle()+":";
                // One null or undersized side discards the whole module, and the loop stops, so
                // later sides are not annotated.
                if (optimized[k]==null || optimized[k].size()<_minOutputSize)
                {
                    if (optimized[k]==null) System.out.println("Removing from output because a set is empty");
                    else System.out.println("Removing from output because a set is too small");
                    good = false;
                    break;
                }
                Set<Interactor> isSEED = seed[k].getNodes();
                newIS.addNodes(optimized[k]);
                newIS.setNodeProperty(isSEED,"Seed"+k);

                newIS.setNodeProperty(optimized[k],"Optimized"+k);
                String attrib = "Innter score "+k;
                attribs.add(attrib);
                newIS.setAttribute(attrib,new FormattedDouble(_matesWeights.getTotalSimilarity(InteractionMap.getIdentifiers(optimized[k]))));

            }
            // Between scores cover each unordered pair of sides once; with three sides they are
            // 0–1, 0–2 and 1–2, each the total foes weight across the two sets.
            if (good)
            {
                for (int k1 = 0; k1 < optimized.length; k1++)
                    for (int k2 = k1+1; k2 < optimized.length; k2++)
                    {
                        String attrib = "Between score "+k1+" and "+k2;
                        attribs.add(attrib);
                        newIS.setAttribute(attrib,new FormattedDouble(_foesWeights.getTotalSimilarity(InteractionMap.getIdentifiers(optimized[k1]),InteractionMap.getIdentifiers(optimized[k2]))));
                    }
                newIS.setTitle(name);
                // Marks the module nodes that are mate ids, meaning they carry mates weights.
                newIS.setNodeProperty(newIS.getNodes(_mateIds),"Nodes with data");

                // The component count is only printed; a module with several components is still
                // kept.
                int ccs = GraphUtilities.getConnectedComponents(im, newIS.getNodes(), null).size();
                System.out.println("Retained a module with "+newIS.size()+" nodes and "+ccs+" components");

                // The module score is the expander's score from the optimize call just made.
                newIS.setAttribute("Module score",new FormattedDouble(greedy.getLastScore()));
                comps.add(newIS);
            }
        }
        // The result list replaces any earlier _sa, and all attribute names seen across modules,
        // plus the module score, are registered on it.
        _sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>(comps,_name);
        attribs.add("Module score");
        _sa.addSupportedAttributes(attribs);
        if (progMan.isCancelled())
            return;

        System.out.println("The average weight is: "+_matesWeights.getAverageSimilarity());
        if (progMan.isCancelled())
            return;

        // Filters are added last because the p-value filter captures the weight matrices built
        // above.
        initFilters();
        System.out.println("Module finding is done with "+comps.size()+" modules");
    }


    /**
     * Picks the seed builder from PairSeedGenerator's settings; each branch returns a list of seed
     * arrays with one set per side.
     */
    protected AbstractList<AnnotatedInteractorSet[]> buildSeeds(InteractionMap im, WeightedGraph wg)
    {
        System.out.println("Building seeds...");

        // This mode first finds single mates seeds on the weighted graph, which is null unless
        // heaviest-subgraph seeding was chosen, then pairs them using the foes weights.
        if (_pairSeedBuilder.requiresSingleSeeds())
        {
            System.out.println("Building single seeds...");
            AbstractList<AnnotatedInteractorSet> basicSeeds = buildMatesSeeds(im,_matesWeights,wg);
            System.out.println("Found "+basicSeeds.size()+" single seeds");
            System.out.println("Building combined seeds...");
            return _pairSeedBuilder.buildCombinedSeeds(basicSeeds,_mateIds,_foesWeights);
        } else
        {
            if (_pairSeedBuilder.getMethod().equals(PairSeedGenerator.BICLIQUE_THRESHOLD))
            {
                AbstractList<AnnotatedInteractorSet[]> seeds = _pairSeedBuilder.buildBicliques(_foeIds, _matesWeights,_foesWeights,im,_auxMap);
                // Only biclique seeds are trimmed for missing values.
                if (_missingValues!=null)
                {
                    seeds = reduceMissingValues(seeds);
                }
                return seeds;
            } else if (_pairSeedBuilder.getMethod().equals(PairSeedGenerator.STAR_SEEDS))
            {
                return _pairSeedBuilder.buildStars(_foeIds,im,_auxMap);
            } else if (_pairSeedBuilder.getMethod().equals(PairSeedGenerator.PAIR_EXPANSION))
            {
                return _pairSeedBuilder.buildExpandedPairs(_foeIds,_matesWeights,_foesWeights,im,_auxMap);
            } else return _pairSeedBuilder.buildSeeds(_mateIds,im,_foesWeights);
        }
    }

    //TODO: Do something more elegant
    public AbstractList<AnnotatedInteractorSet[]> reduceMissingValues(AbstractList<AnnotatedInteractorSet[]> seeds)
    {
        AbstractList<AnnotatedInteractorSet[]> outSeeds = new ArrayList<AnnotatedInteractorSet[]>();
        for (AnnotatedInteractorSet[] seed : seeds)
        {
            AnnotatedInteractorSet[] newSides1 = reshapeSideByMissingValues(seed[0]);
            AnnotatedInteractorSet[] newSides2 = reshapeSideByMissingValues(seed[1]);
            for (AnnotatedInteractorSet newSide1 : newSides1)
                for (AnnotatedInteractorSet newSide2 : newSides2)
                    outSeeds.add(new AnnotatedInteractorSet[]{newSide1,newSide2});
        }

        return outSeeds;
    }

    /**
     * Repeatedly drops the node with the most missing values among those over the limit,
     * recounting after each removal because counts depend on who is left. It then splits what
     * remains into its connected components.
     */
    private AnnotatedInteractorSet[] reshapeSideByMissingValues(AnnotatedInteractorSet side)
    {
        Set<Interactor> opt = side.getNodes();
        Map<Interactor, Integer> map = buildMissingValueCountMap(opt);
        Map<Interactor, Integer> bad = getMithTooManyMissingValues(map);
        while (!bad.isEmpty())
        {
            int maxVal = Integer.MIN_VALUE;
            Interactor maxN = null;
            // A strict comparison keeps the first maximum met; among ties, the HashMap's iteration
            // order decides which node is dropped.
            for (Interactor n : bad.keySet())
                if (bad.get(n)>maxVal)
                {
                    maxN = n;
                    maxVal = bad.get(n);
                }

            opt.remove(maxN);
            map = buildMissingValueCountMap(opt);
            bad = getMithTooManyMissingValues(map);
        }
        AbstractList<Set<Interactor>> ccs = GraphUtilities.getConnectedComponents(_im,opt,null);
        // A single component updates the given set and returns it; otherwise each component
        // becomes a new set titled with the old title plus "|k".
        if (ccs.size()==1)
        {
            side.setNodes(opt);
            return new AnnotatedInteractorSet[]{side};
        }
        AnnotatedInteractorSet[] newSides = new AnnotatedInteractorSet[ccs.size()];
        for (int k = 0; k< newSides.length; k++)
        {
            newSides[k] = new AnnotatedInteractorSet(_im,side.getTitle()+"|"+k,ccs.get(k));
        }

        return newSides;
    }

    /**
     * The limit is the allowed fraction times the number of other nodes in the map, truncated:
     * with fraction 0.2 and 11 counted nodes, 0.2 × 10 = 2, so only counts of 3 or more are
     * returned.
     */
    public Map<Interactor,Integer> getMithTooManyMissingValues(Map<Interactor,Integer> map)
    {
        Map<Interactor,Integer> out = new HashMap<Interactor, Integer>();
        int thres = (int)(_maxLegalMissingValues*(map.size()-1));

        
        for (Interactor n : map.keySet())
        {
            if (map.get(n)>thres)
                out.put(n,map.get(n));
        }

        return out;
    }

    /**
     * Counts, for each node that has a mate index, how many other such nodes in the set it has
     * missing data with. Nodes without a mate index are left out of the map entirely, so they are
     * never dropped and do not raise the limit.
     */
    private Map<Interactor,Integer> buildMissingValueCountMap(Set<Interactor> nodes)
    {
        Map<Interactor,Integer> counts = new HashMap<Interactor, Integer>();
        for (Interactor n : nodes)
        {
            int ind = _mateIndex2Index[n.getIndex()];
            if (ind==-1) continue;
            int thisCount = 0;
            for (Interactor n2 : nodes)
            {
                if (n==n2) continue;
                int ind2 = _mateIndex2Index[n2.getIndex()];
                if (ind2==-1) continue;
                if (_missingValues[ind][ind2])
                {
                    thisCount++;
                }
            }
            counts.put(n,thisCount);
        }
        return counts;
    }

    public float getGreedyThres() {
        return _greedyThres;
    }

    /**
     * Applies only to expanders built in doFind; optimizeExternal does not set a threshold.
     */
    public void setGreedyThres(float thres) {
        _greedyThres = thres;
    }

}

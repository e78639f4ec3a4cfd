/*
 * Estimates, for each mixture column of combineMat, nonnegative fractions of the basisMat columns
 * whose weighted sum best reproduces that mixture over the probes shared by both matrices and the
 * given id list. deconvolute runs the steps in order: initInds aligns the probe rows, initFracs
 * sets equal fractions, and computeScoreAndPredictions fills _preds, _diffs and _score. Each
 * iterate call then tries to move one step of fraction between two constituents in one mixture,
 * and keeps the move only if the squared error drops. iterate updates _fracs, _diffs and _score in
 * place, so the three must stay consistent; checkScore recomputes the score to compare.
 * Correlations per mixture are taken before and after the search.
 */
package edu.mitetix.compbio.expression.deconvolute;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.Set;

/**
 * Deconvolution algorithm based on a random local search over mixture fractions.
 * A step is kept only if it lowers the total squared error.
 */
public class SimpleSADeconvolutor implements ExpressionDecovolutor {

    /**
     * Holds current fractions mapping for each mixture.
     * Fractions are from basis constituents.
     */
    protected float[][] _fracs = null;

    /**
     * Holds current model predictions for all probes and mixtures.
     */
    protected double[][] _preds = null;

    /**
     * Differences between actual and predicted values.
     */
    protected double[][] _diffs = null;

    /**
     * Difference scores for each probe measured, summed over all mixtures.
     */
    protected double[] _probeDiffs = null;

    /**
     * Group score, total squared differences between actual and predicted
     */
    protected double _score = Double.NaN;

    protected double _epsilon = 1.0;

    /**
     * Number of iterations of the search.
     */
    protected int _iters = 20000;

    /**
     * Fraction that is added or subtracted at each step.
     */
    protected double _step = 0.01f;

    /**
     * Random generator
     */
    protected Random _random = new Random();

    /**
     * Basis profiles (probe rows by constituent columns) and mixture profiles (probe rows by
     * mixture columns), read by row through the aligned index arrays.
     */
    protected ExtendedDataMatrix _basisMat, _combineMat;

    /**
     * Indices of selected probes from the basis matrix.
     */
    protected int[] _basisInds = null;

    /**
     * Indices of selected probes from the combined matrix.
     */
    protected int[] _combinedInds = null;

    /**
     * Correlation between combined expression and predicted mix
     */
    protected float[] _initialCorrelations, _finalCorrelations;

    /**
     * Set number of iterations of the search.
     */
    public void setMaxIters(int iters) {
        _iters = iters;
    }

    /**
     * Returns the _fracs array itself, indexed [mixture][constituent], and a later call replaces
     * it; progress and summary lines go to standard output.
     */
    public float[][] deconvolute(Collection<String> ids, ExtendedDataMatrix basisMat,
                                 ExtendedDataMatrix combineMat) {
        _ids = ids;
        _basisMat = basisMat;
        _combineMat = combineMat;
        initInds();
        _fracs = new float[combineMat.sizeConditions()][basisMat.sizeConditions()];
        initFracs();

        // Sized by the common probe count, so row k of these arrays refers to the probe at
        // _basisInds[k] and _combinedInds[k].
        _probeDiffs = new double[_combinedInds.length];
        _diffs = new double[_combinedInds.length][combineMat.sizeConditions()];
        _preds = new double[_combinedInds.length][combineMat.sizeConditions()];
        // Must run before the loop because iterate reads _diffs and adjusts _score incrementally.
        _score = computeScoreAndPredictions();
        // The search never updates _preds, so predictions are rebuilt from _fracs here and again
        // after the loop, before correlations are taken.
        _preds = computePredictions();
        _initialCorrelations = computeCorrelations();
        int totalImproved = 0;
        System.out.println("Initial score: " + _score);
        for (iter = 0; iter < _iters; ++iter) {
            if (iter % 1000 == 0) {
                System.out.println(iter);
            }
            boolean improved = iterate();
            if (improved) {
                ++totalImproved;
            }
        }
        System.out.println("Optimization finished after " + iter + " iterations with " + totalImproved + " improvements");
        System.out.println("Final score: " + _score);
        _preds = computePredictions();
        _finalCorrelations = computeCorrelations();
        int better = 0, worse = 0;
        // A mixture counts as worse whenever its correlation did not rise, ties included.
        for (int k = 0; k < _finalCorrelations.length; ++k) {
            if (_finalCorrelations[k] > _initialCorrelations[k])
                ++better;
            else
                ++worse;
        }
        System.out.println("Initial correlations:");
        System.out.println(OutputUtilities.buildString(_initialCorrelations));
        System.out.println("Final correlations:");
        System.out.println(OutputUtilities.buildString(_finalCorrelations));
        System.out.println("Better: " + better + "; Worse: " + worse);
        return _fracs;
    }

    /**
     * Kept as a field so checkScore can report the iteration in its message.
     */
    int iter = 0;

    /**
     * Recomputes the score from _fracs, which also overwrites _preds and _diffs, and throws when
     * it differs from the tracked _score by more than 0.01.
     */
    protected void checkScore() {
        double temp = computeScoreAndPredictions();
        if (Math.abs(temp - _score) > 0.01)
            throw new IllegalStateException("Iteration: " + iter + "; The score has gone bogus. Should be:" + temp + " and is: " + _score);
    }

    /**
     * For each mixture column, correlates the actual values of the common probes with the
     * row-aligned _preds values, so _preds must be current.
     */
    public float[] computeCorrelations() {
        float[] corrs = new float[_combineMat.sizeConditions()];
        float[] combinedCol = new float[_combinedInds.length];
        float[] predCol = new float[_combinedInds.length];
        for (int j = 0; j < _combineMat.sizeConditions(); ++j) {
            for (int k = 0; k < _combinedInds.length; ++k) {
                combinedCol[k] = _combineMat.getDataRow(_combinedInds[k])[j];
                predCol[k] = (float) _preds[k][j];
            }
            corrs[j] = VecCalc.calcCorrelationCoefficient(combinedCol, predCol);
        }
        return corrs;
    }

    /**
     * pred[k][j] is the sum over constituents i of _fracs[j][i] times probe k's basis value in i;
     * fractions 0.25 and 0.75 with basis values 4 and 8 give 0.25*4 + 0.75*8 = 7.
     */
    public double[][] computePredictions() {
        double[][] preds = new double[_combineMat.sizeProbes()][_combineMat.sizeConditions()];
        for (int k = 0; k < _combinedInds.length; ++k) {
            for (int i = 0; i < _basisMat.sizeConditions(); ++i) {
                float[] basisProf = _basisMat.getDataRow(_basisInds[k]);
                for (int j = 0; j < _combineMat.sizeConditions(); ++j) {
                    preds[k][j] += _fracs[j][i] * basisProf[i];
                }
            }
        }
        return preds;
    }

    /**
     * List of ids of probes to perform deconvolution on.
     */
    protected Collection<String> _ids;

    /**
     * Keeps ids present in the list and in both matrices, and records each id's row in each matrix
     * at the same position, so index k names one probe in both; order follows the overlap set's
     * iteration.
     */
    public void initInds() {
        Set<String> commonIds = CollectionUtil.getOverlap(new Collection[]{_ids, _basisMat.getProbeIdsSet(), _combineMat.getProbeIdsSet()});
        _basisInds = new int[commonIds.size()];
        _combinedInds = new int[commonIds.size()];
        int count = 0;
        for (String id : commonIds) {
            _basisInds[count] = _basisMat.getProbeIndex(id);
            _combinedInds[count] = _combineMat.getProbeIndex(id);
            ++count;
        }
    }

    /**
     * Picks a random mixture and a signed step, then moves that step from one constituent to
     * another. One fraction gains what the other loses, so each mixture's fractions keep their
     * starting sum of 1, apart from float rounding. Only column combineInd changes, so the score
     * change is summed over that column alone. Returns true when the move was applied.
     */
    public boolean iterate() {
        boolean good = false;
        int combineInd = _random.nextInt(_combineMat.sizeConditions());
        boolean dir = _random.nextBoolean();
        double delta = dir ? _step : -_step;
        int basisFromInd = -1, basisToInd = -1;
        // Redraws until the two constituents differ and neither fraction would fall below zero;
        // with a negative delta the source gains and the target loses.
        while (!good) {
            basisFromInd = _random.nextInt(_basisMat.sizeConditions());
            basisToInd = _random.nextInt(_basisMat.sizeConditions());
            if ((_fracs[combineInd][basisFromInd] - delta) < 0.0f || (_fracs[combineInd][basisToInd] + delta) < 0.0f || basisToInd == basisFromInd)
                continue;
            good = true;
        }
        double scoreDiff = 0.0;
        double[] tempNewDelta = new double[_combinedInds.length];
        for (int k = 0; k < _combinedInds.length; ++k) {
            float[] basisProf = _basisMat.getDataRow(_basisInds[k]);
            double predDelta = delta * basisProf[basisToInd] - delta * basisProf[basisFromInd];
            // The residual r = actual - pred becomes r - predDelta, so the cell's squared error
            // changes from r^2 to (r - predDelta)^2; r = 0.5 and predDelta = 0.2 give 0.09 - 0.25
            // = -0.16.
            double newCellContrib = ((_diffs[k][combineInd] - predDelta) * (_diffs[k][combineInd] - predDelta)), oldCellContrib = _diffs[k][combineInd] * _diffs[k][combineInd];
            double diff = (newCellContrib - oldCellContrib);
            tempNewDelta[k] = predDelta;
            scoreDiff += diff;
        }
        // Only strict decreases are kept; _diffs and _score are adjusted to match the new
        // fractions, while _preds and _probeDiffs stay as they were.
        if (scoreDiff < 0.0) {
            _fracs[combineInd][basisToInd] += delta;
            _fracs[combineInd][basisFromInd] -= delta;
            for (int k = 0; k < _combinedInds.length; ++k) {
                _diffs[k][combineInd] -= tempNewDelta[k];
            }
            _score += scoreDiff;
            return true;
        }
        return false;
    }

    /**
     * Every mixture starts with equal fractions of 1 / number of constituents, e.g. 0.25 each for
     * four.
     */
    protected void initFracs() {
        for (int i = 0; i < (_fracs.length); ++i) {
            for (int j = 0; j < _fracs[i].length; ++j) {
                _fracs[i][j] = 1.0f / _fracs[i].length;
            }
        }
    }

    public double getScore() {
        return _score;
    }

    /**
     * @return Quality score for the current mapping.
     */
    protected double computeScoreAndPredictions() {
        // Rebuilds _preds and _diffs for every aligned probe, stores each probe's squared error
        // summed over mixtures in _probeDiffs, and returns the total; all three arrays must
        // already be allocated.
        double score = 0.0;
        for (int k = 0; k < _combinedInds.length; ++k) {
            // Cleared first because predictions accumulate with += below.
            Arrays.fill(_preds[k], 0.0);
            Arrays.fill(_diffs[k], 0.0);
            for (int i = 0; i < _basisMat.sizeConditions(); ++i) {
                float[] basisProf = _basisMat.getDataRow(_basisInds[k]);
                for (int j = 0; j < _combineMat.sizeConditions(); ++j) {
                    _preds[k][j] += _fracs[j][i] * basisProf[i];
                }
            }
            double comb = 0.0;
            float[] combProf = _combineMat.getDataRow(_combinedInds[k]);
            for (int j = 0; j < _combineMat.sizeConditions(); ++j) {
                _diffs[k][j] = (combProf[j] - _preds[k][j]);
                comb += _diffs[k][j] * _diffs[k][j];
            }
            _probeDiffs[k] = comb;
            score += comb;
        }
        return score;
    }

    public float[] getInitialCorrelations() {
        return _initialCorrelations;
    }

    public float[] getFinalCorrelations() {
        return _finalCorrelations;
    }
}

/*
 * Stores per-probe statistics from an expression comparison (score, p-value, fold, separability
 * and log-ratio), each in its own map keyed by probe id, so a probe may lack any of them and
 * lookups of absent ids give NaN or null. Values come from arrays aligned with a data matrix's
 * probe order, from a tab-delimited file, or from separabilities computed over two condition
 * series. The filters combine these maps: p-value thresholds with optional multiple-testing
 * correction, fold and separability cutoffs, and score sign. getIds, getTopGenes and getSignficant
 * iterate the score map, while getIdsBelowPValue and retainBelowPValue iterate the p-value map.
 */
package edu.mitetix.compbio.expression.ds;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents several sets of comparative gene expression data,
 * probes mapping to a single set of gene. <p>
 * Missing or invalid values are encoded using Float.NaN.
 */
public class ComparativeAnalysisResults {

    /**
     * Identifier for the set of results
     */
    private String _name = "-";

    /**
     * Score per probe id; its key set is what getIds returns.
     */
    private Map<String, Float> _scores = new HashMap<String, Float>();

    /**
     * P-value per probe id, halved by getPValues when a direction is given.
     */
    private Map<String, Float> _pvalues = new HashMap<String, Float>();

    /**
     * Fold change per probe id; getSignficant reads values above 1 as increases and below 1 as
     * decreases.
     */
    private Map<String, Float> _folds = new HashMap<String, Float>();

    /**
     * Separability per probe id, between 0 and 1 when filled by computeGeneSeparabilities.
     */
    private Map<String, Float> _seperabilities = new HashMap<String, Float>();

    /**
     * Log-ratio for each probe.
     */
    private Map<String, Float> _logs = new HashMap<String, Float>();

    /**
     * Matrix whose probe order drives the array constructor, writeTabDelimited and the instance
     * separability computation.
     */
    private ExtendedDataMatrix _expData = null;

    /**
     * Each non-null array must be indexed in expData's probe order; a null array leaves that map
     * empty.
     */
    public ComparativeAnalysisResults(String name, ExtendedDataMatrix expData, float[] scores, float[] pvalues, float[] folds, float[] logs, float[] seperabilities) {
        _name = name;
        _expData = expData;
        for (int k = 0; k < expData.sizeProbes(); ++k) {
            String id = expData.getProbeId(k);
            if (scores != null)
                _scores.put(id, scores[k]);
            if (pvalues != null)
                _pvalues.put(id, pvalues[k]);
            if (folds != null)
                _folds.put(id, folds[k]);
            if (seperabilities != null)
                _seperabilities.put(id, seperabilities[k]);
            if (logs != null)
                _logs.put(id, logs[k]);
        }
    }

    /**
     * Leaves the data matrix null, so setDataMatrix is needed before writeTabDelimited or
     * computeGeneSeparabilities.
     */
    public ComparativeAnalysisResults(String name) {
        _name = name;
    }

    public void setDataMatrix(ExtendedDataMatrix expData) {
        _expData = expData;
    }

    public ExtendedDataMatrix getDataMatrix() {
        return _expData;
    }

    /**
     * Adds to or overwrites existing entries rather than replacing the map.
     */
    public void setSeperabilities(Map<String, Float> seps) {
        _seperabilities.putAll(seps);
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the internal map, so changes made by the caller show through.
     */
    public Map<String, Float> getScores() {
        return _scores;
    }

    public float getScore(String id) {
        Float val = _scores.get(id);
        if (val == null)
            return Float.NaN;
        return val;
    }

    public float getPValue(String id) {
        Float val = _pvalues.get(id);
        if (val == null)
            return Float.NaN;
        return val;
    }

    /**
     * Values follow the order of ids, with NaN for probes that have no score.
     */
    public float[] getScores(AbstractList<String> ids) {
        float[] values = new float[ids.size()];
        int k = 0;
        for (String id : ids) {
            Float val = _scores.get(id);
            if (val == null)
                values[k] = Float.NaN;
            else
                values[k] = val;
            ++k;
        }
        return values;
    }

    /**
     * A nonzero dir halves each found p-value, e.g. 0.04 becomes 0.02; absent ids give NaN.
     */
    public float[] getPValues(Collection<String> ids, int dir) {
        float[] values = new float[ids.size()];
        int k = 0;
        for (String id : ids) {
            Float val = _pvalues.get(id);
            if (val == null)
                values[k] = Float.NaN;
            else {
                values[k] = val;
                if (dir != 0) {
                    // One-sided test: halve the two-sided p-value.
                    values[k] /= 2.0f;
                }
            }
            ++k;
        }
        return values;
    }

    public Map<String, Float> getPValues() {
        return _pvalues;
    }

    public Set<String> getIds() {
        return _scores.keySet();
    }

    /**
     * Drops every probe whose p-value exceeds thres from both the p-value and score maps, keeping
     * values equal to thres; folds, separabilities and log-ratios stay.
     */
    public void retainBelowPValue(float thres) {
        for (Iterator<String> i = _pvalues.keySet().iterator(); i.hasNext();) {
            String id = i.next();
            float pval = _pvalues.get(id);
            if (pval > thres) {
                _scores.remove(id);
                i.remove();
            }
        }
        System.out.println(_name + ": " + _scores.size() + " passed p-value filter");
    }

    /**
     * Columns are numbered from 1 and the first column is always the probe id; a fold or
     * separability column of 0 or less is skipped. A new score map replaces the old one, while
     * p-values, folds and separabilities are added to the existing maps.
     */
    public void readTabDelimited(String filename, int scoreColumn, int pvalueColumn, int foldColumn, int sepColumn, boolean hasHeader) throws IOException {
        _scores = new HashMap<String, Float>();
        BufferedReader br = OutputUtilities.openInput(filename);
        try {
            String line = br.readLine();
            // With a header, the first line read is discarded.
            if (hasHeader) {
                line = br.readLine();
            }
            // The token buffer is sized from the first data line, and each later line is split
            // into that same buffer.
            String[] toks = new String[line.split("\t").length];
            while (line != null) {
                Strings.splitIntoBuffer(line, "\t", toks);
                _scores.put(toks[0], Float.parseFloat(toks[scoreColumn - 1]));
                _pvalues.put(toks[0], Float.parseFloat(toks[pvalueColumn - 1]));
                if (foldColumn > 0)
                    _folds.put(toks[0], Float.parseFloat(toks[foldColumn - 1]));
                if (sepColumn > 0)
                    _seperabilities.put(toks[0], Float.parseFloat(toks[sepColumn - 1]));
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        System.out.println(_name + ": " + "Finished loading tscores for " + _scores.size() + " probes");
    }

    /**
     * Writes one row per probe of the data matrix in matrix order; a value missing from a map
     * appears as the text null through string concatenation.
     */
    public void writeTabDelimited(String filename) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        bw.write("Id\tscore\tpvalue\tfold\tseperation\tlog-ratio\n");
        for (int k = 0; k < _expData.sizeProbes(); ++k) {
            String id = _expData.getProbeId(k);
            bw.write(id + "\t");
            bw.write(_scores.get(id) + "\t");
            bw.write(_pvalues.get(id) + "\t");
            bw.write(_folds.get(id) + "\t");
            bw.write(_seperabilities.get(id) + "\t");
            bw.write(_logs.get(id) + "\n");
        }
        bw.close();
    }

    /**
     * Computes a Pearson correlation between the two score maps over the probes they share, prints
     * it with its p-value and the count, and returns the shared ids. mySeps and otherSeps hold
     * scores, filled in one pass so position k is one probe in both.
     */
    public Set<String> compareWithOther(ComparativeAnalysisResults other) {
        Set<String> commonIds = new HashSet<String>(CollectionUtil.getOverlap(this._scores.keySet(), other.getScores().keySet()));
        float[] mySeps = new float[commonIds.size()];
        float[] otherSeps = new float[commonIds.size()];
        int k = 0;
        for (String probe : commonIds) {
            mySeps[k] = _scores.get(probe);
            otherSeps[k] = other._scores.get(probe);
            ++k;
        }
        SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(null, CorrelationType.PEARSON_CORRELATION);
        float sim = sca.getSimilarity(mySeps, otherSeps);
        System.out.println("Correlation between " + _name + " and " + other._name + ": " + sim + "; p-value:" + sca.getPValue() + "; common:" + mySeps.length);
        return commonIds;
    }

    public Set<String> getIdsBelowPValue(float thres) {
        return getIdsBelowPValue(thres, 0);
    }

    /**
     * Keeps probes that pass the fold, separability and sign filters, then applies the p-value cut
     * under the given correction. A fold in the map must reach minFold or 1 / minFold: with
     * minFold 2, folds 1.5 and 0.6 are dropped and 3 and 0.4 kept. A separability must be at least
     * minSep; NaN in either drops the probe, and probes absent from a map skip that check.
     */
    public Set<String> getSignficant(float thres, MultipleTestingCorrection corr, int dir, float minFold, float minSep) {
        int[] ranks = null;
        AbstractList<String> ids = new ArrayList<String>();
        for (String id : _scores.keySet()) {
            float score = _scores.get(id);
            float fold = Float.NaN;
            if (_folds.containsKey(id)) {
                fold = _folds.get(id);
                if (Float.isNaN(fold) || (fold > 1.0f && fold < minFold) || fold < 1.0f && fold > 1.0f / minFold) {
                    continue;
                }
            }
            float sep = Float.NaN;
            if (_seperabilities.containsKey(id)) {
                sep = _seperabilities.get(id);
                if (Float.isNaN(sep) || sep < minSep)
                    continue;
            }
            // dir 0 keeps every sign; otherwise zero scores pass in either direction.
            if (score * dir >= 0.0f) {
                ids.add(id);
            }
        }
        // P-values are halved when dir is nonzero, giving a one-sided cut.
        float[] pvals = getPValues(ids, dir);
        // Without FDR, ranks are the identity, so pvals[k] belongs to ids.get(k). With FDR, the
        // loop reads pvals[k] together with ids.get(ranks[k]), treating pvals as sorted ascending
        // by sortWithRanks and ranks[k] as the original position.
        if (!corr.equals(MultipleTestingCorrection.FDR)) {
            ranks = new int[pvals.length];
            for (int k = 0; k < ranks.length; ++k)
                ranks[k] = k;
        } else {
            ranks = VecCalc.sortWithRanks(pvals);
        }
        float line = thres;
        // Bonferroni divides the threshold by the number of tested probes: 0.05 over 100 probes
        // gives 0.0005.
        if (corr.equals(MultipleTestingCorrection.BONFERRONI_CORRECTION))
            line = line / pvals.length;
        Set<String> outSet = new HashSet<String>();
        for (int k = 0; k < ranks.length; ++k) {
            // For FDR, the k-th smallest p-value is compared with (k + 1) * thres / m, e.g. 0.005,
            // 0.01, 0.015 for thres 0.05 and m = 10, and the scan stops at the first that fails;
            // the comparison is strict.
            if (corr.equals(MultipleTestingCorrection.FDR))
                line = (k + 1) * thres / ranks.length;
            if (pvals[k] < line)
                outSet.add(ids.get(ranks[k]));
            else if (corr.equals(MultipleTestingCorrection.FDR)) {
                break;
            }
        }
        return outSet;
    }

    /**
     * Returns all probes having pvalue below the given threshold.
     *
     * @param thres Maximal allowed p-value
     * @param dir   If 0, consider all significant values.
     *              If +1, only positive scores are allowed.
     *              If -1, only negative scores are allowed.
     */
    public Set<String> getIdsBelowPValue(float thres, int dir) {
        Set<String> outSet = new HashSet<String>();
        for (String id : _pvalues.keySet()) {
            float pvalue = _pvalues.get(id);
            // A p-value equal to thres is kept.
            if (pvalue > thres)
                continue;
            float score = _scores.get(id);
            // A zero score passes in either direction.
            if (dir != 0 && dir * score < 0.0f)
                continue;
            outSet.add(id);
        }
        return outSet;
    }

    /**
     * With names null, every name prints as -; an id absent from names prints null.
     */
    public void printValues(Set<String> ids, Map<String, String> names) {
        System.out.println(_name + " values:");
        for (String id : ids) {
            String name = "-";
            if (names != null)
                name = names.get(id);
            System.out.print(id + "\t" + name + "\t" + _scores.get(id) + "\t" + _pvalues.get(id) + "\n");
        }
    }

    /**
     * Collects scores matching dir (1 excludes negatives, -1 excludes positives, zero passes both,
     * other values keep all), then walks ranks from the last position, taking the highest scores
     * until count ids are gathered. The size check follows the add, so one id is taken even when
     * count is 0 or less, provided any score qualifies.
     */
    public Set<String> getTopGenes(int count, int dir) {
        AbstractList<String> names = new ArrayList<String>();
        AbstractList<Float> scores = new ArrayList<Float>();
        for (String id : _scores.keySet()) {
            float score = _scores.get(id);
            if (dir == 1 && score < 0 || dir == -1 && score > 0) {
                continue;
            }
            names.add(id);
            scores.add(score);
        }
        float[] scoreArr = new float[scores.size()];
        for (int k = 0; k < scores.size(); ++k) {
            scoreArr[k] = scores.get(k);
        }
        int[] ranks = VecCalc.sortWithRanks(scoreArr);
        Set<String> outSet = new HashSet<String>();
        for (int k = ranks.length - 1; k >= 0; --k) {
            outSet.add(names.get(ranks[k]));
            if (outSet.size() >= count)
                break;
        }
        return outSet;
    }

    public Map<String, Float> getSeperabilities() {
        return _seperabilities;
    }

    /**
     * Values follow the order of ids, with NaN for probes that have no separability.
     */
    public float[] getSeperabilities(AbstractList<String> ids) {
        float[] out = new float[ids.size()];
        int count = 0;
        for (String id : ids) {
            out[count] = Float.NaN;
            if (_seperabilities.get(id) != null)
                out[count] = _seperabilities.get(id);
            ++count;
        }
        return out;
    }

    /**
     * Labels each condition 1 if its series equals ser1, 2 if it equals ser2, and 0 otherwise,
     * including null series; then stores each probe's separability in the map, overwriting earlier
     * values.
     */
    public void computeGeneSeparabilities(String ser1, String ser2, float identicalsThres) {
        System.out.println("Computing gene separabilities...");
        int sizeInds1 = 0, sizeInds2 = 0;
        int[] inds = new int[_expData.sizeConditions()];
        for (int k = 0; k < _expData.sizeConditions(); ++k) {
            if (_expData.getConditionSeries(k) != null && _expData.getConditionSeries(k).equals(ser1)) {
                inds[k] = 1;
                ++sizeInds1;
            } else if (_expData.getConditionSeries(k) != null && _expData.getConditionSeries(k).equals(ser2)) {
                inds[k] = 2;
                ++sizeInds2;
            }
        }
        for (int k = 0; k < _expData.sizeProbes(); ++k) {
            float sep = analyzeGeneSeparability(sizeInds1, sizeInds2, inds, _expData.getDataRow(k), identicalsThres);
            _seperabilities.put(_expData.getProbeId(k), sep);
        }
    }

    /**
     * Uses the same labelling as the instance method, but returns the separabilities as an array
     * in the matrix's probe order instead of storing them.
     */
    public static float[] computeGeneSeparabilities(ExtendedDataMatrix expData, String ser1, String ser2, float identicalsThres) {
        System.out.println("Computing gene separabilities...");
        int sizeInds1 = 0, sizeInds2 = 0;
        int[] inds = new int[expData.sizeConditions()];
        for (int k = 0; k < expData.sizeConditions(); ++k) {
            if (expData.getConditionSeries(k) != null && expData.getConditionSeries(k).equals(ser1)) {
                inds[k] = 1;
                ++sizeInds1;
            } else if (expData.getConditionSeries(k) != null && expData.getConditionSeries(k).equals(ser2)) {
                inds[k] = 2;
                ++sizeInds2;
            }
        }
        float[] out = new float[expData.sizeProbes()];
        for (int k = 0; k < expData.sizeProbes(); ++k) {
            out[k] = analyzeGeneSeparability(sizeInds1, sizeInds2, inds, expData.getDataRow(k), identicalsThres);
        }
        return out;
    }

    /**
     * Check whether a gene profile separates between the correct series.
     *
     * @param sizeInds1       Number of conditions in series 1.
     * @param sizeInds2       Number of conditions in series 2.
     * @param serInds         In each index, ID of the series this condition belongs to
     * @param prof            Gene Expression prof across the given conditions
     * @param identicalsThres Maximal allowed fraction of identical values
     * @return 1 if there's a point that separates between all conditions in series 1 and series 2.
     *         1 - error fraction otherwise. 0 for a flat profile or too many identical values.
     */
    public static float analyzeGeneSeparability(int sizeInds1, int sizeInds2, int[] serInds, float[] prof, float identicalsThres) {
        // A profile with a standard deviation below 0.00001 counts as flat and scores 0.
        if (VecCalc.calcStd(prof) < 0.00001)
            return 0.0f;
        // The clone goes to sortWithRanks, so prof stays as given; below, copy is read as sorted
        // values and ranks[k] as the condition at sorted position k.
        float[] copy = prof.clone();
        int[] ranks = VecCalc.sortWithRanks(copy);
        int maxIdenticals = 0, curIdenticals = 0;
        // Tracks the longest run of equal neighbouring sorted values, counting only positions
        // whose condition belongs to series 1 or 2.
        for (int k = 1; k < copy.length; ++k) {
            if (serInds[ranks[k]] == 1 || serInds[ranks[k]] == 2) {
                if (copy[k - 1] == copy[k])
                    ++curIdenticals;
                else
                    curIdenticals = 0;
                if (curIdenticals > maxIdenticals)
                    maxIdenticals = curIdenticals;
            }
        }
        if (curIdenticals > maxIdenticals)
            maxIdenticals = curIdenticals;
        // A run counter of 2 means three equal values; over 10 conditions that gives 3 / 10 = 0.3.
        float identicalsFrac = (float) (maxIdenticals + 1) / copy.length;
        if (identicalsFrac > identicalsThres) {
            return 0.0f;
        }

        // First orientation puts series 1 below the cut and series 2 above. After sorted position
        // k, mistakes are the series-1 conditions still above plus the series-2 conditions already
        // below. The cut stops at the second-to-last position, so at least one condition is always
        // above it.
        int leastMistakes1 = sizeInds1 + sizeInds2, right1 = 0, wrong2 = 0;
        for (int k = 0; k < ranks.length - 1; ++k) {
            int cond = ranks[k];
            if (serInds[cond] == 1) {
                ++right1;
            } else if (serInds[cond] == 2) {
                ++wrong2;
            }
            int mistakes = (sizeInds1 - right1) + wrong2;
            if (mistakes < leastMistakes1)
                leastMistakes1 = mistakes;
        }
        // Second orientation is the mirror image: series 2 below the cut and series 1 above.
        int leastMistakes2 = sizeInds1 + sizeInds2, right2 = 0, wrong1 = 0;
        for (int k = 0; k < ranks.length - 1; ++k) {
            int cond = ranks[k];
            if (serInds[cond] == 2) {
                ++right2;
            } else if (serInds[cond] == 1) {
                ++wrong1;
            }
            int mistakes = (sizeInds2 - right2) + wrong1;
            if (mistakes < leastMistakes2)
                leastMistakes2 = mistakes;
        }
        // Sorted labels 1,1,2,1,2,2 allow at best one mistake, giving 1 - 1/6 = 0.833.
        int minMistakes = Math.min(leastMistakes1, leastMistakes2);
        return 1.0f - (float) minMistakes / (sizeInds1 + sizeInds2);
    }

}

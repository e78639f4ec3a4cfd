/*
 * Scores each probe for differential expression between two groups of conditions, picked by series
 * name, and estimates a false discovery rate by permutation. computeStatistics turns the series
 * names into condition indexes stored in inds1/inds2 and scores every data row through
 * computeStatistic. computeFDR calls it first, counts the probes that pass the threshold, then
 * scores shuffled columns many times and returns the mean null count divided by the real count.
 * The permutation loop reads inds1/inds2, so those indexes must already be filled by
 * computeStatistics.
 */
package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.math.VecCalc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class SAM
{

    public enum DifferentialExpressionStatistic
    {
        FOLD_CHANGE,
        RELATIVE_DIFFERENCE,
        TTEST
    }

    /**
     * The constructor does not set this, so it stays EQUAL_VARIANCE unless code in this package or
     * a subclass changes it.
     */
    protected TTestAnalysis.TTestType ttestType = TTestAnalysis.TTestType.EQUAL_VARIANCE;

    protected DifferentialExpressionStatistic stat = DifferentialExpressionStatistic.TTEST;
    protected TTestAnalysis.Direction dir = TTestAnalysis.Direction.DIFFERENTIALLY_REGULATED;

    protected int[] inds1 = null;
    protected int[] inds2 = null;

    public SAM(DifferentialExpressionStatistic stat, TTestAnalysis.Direction dir) {
        this.stat = stat;
        this.dir = dir;
    }

    public float computeFDR(MatrixData data, String[] sers1, String[] sers2, float thres, int randIters) {
        // Compute the statistics
        double[] stats = computeStatistics(data, sers1, sers2);

        // Compute the thresholded score:
        int pass = -1;
        // Fold change and relative difference pass when the score is at or above the threshold.
        // The t-test score is a p-value, so it passes at or below.
        switch (this.stat) {
            case FOLD_CHANGE:
            case RELATIVE_DIFFERENCE:
                pass = countAbove(stats, thres);
                break;
            case TTEST:
                pass = countBelow(stats, thres);
                break;
        }

        // Compute expected.
        float[] rands = new float[randIters];
        // Holds every condition index 0..C-1. Reading shuffled positions inds1[i] and inds2[i]
        // keeps the group sizes but draws the columns at random, and conditions outside both
        // groups can be drawn too. Example: C=4, inds1={0,1}, inds2={2,3}, shuffled [2,0,3,1], so
        // vec1 takes columns 2,0 and vec2 takes 3,1.
        AbstractList<Integer> tempList = new ArrayList<Integer>();
        for (int k = 0; k < data.sizeConditions(); k++) {
            tempList.add(k);
        }

        float[] vec1 = new float[inds1.length];
        float[] vec2 = new float[inds2.length];

        for (int randIter = 0; randIter < randIters; randIter++) {
            rands[randIter] = 0;

            for (int k = 0; k < data.sizeProbes(); k++) {
                float[] old_prof = data.getDataRow(k);

                // Shuffle columns:
                Collections.shuffle(tempList);

                for (int i = 0; i < vec1.length; i++) {
                    vec1[i] = old_prof[tempList.get(inds1[i])];
                }
                for (int i = 0; i < vec2.length; i++) {
                    vec2[i] = old_prof[tempList.get(inds2[i])];
                }

                double num = computeStatistic(vec1, vec2);

                switch (this.stat) {
                    case FOLD_CHANGE:
                    case RELATIVE_DIFFERENCE:
                        if (num >= thres) {
                            rands[randIter]++;
                        }
                        break;
                    case TTEST:
                        if (num <= thres) {
                            rands[randIter]++;
                        }
                        break;
                }
            }
        }

        // The expected number of passing probes under random labels, averaged over the randIters
        // rounds.
        float exp = VecCalc.average(rands);

        System.out.println("Actual: " + pass);
        System.out.println("Expect: " + exp);

        // This is float division. If no probe passes, the result is Infinity, or NaN when the
        // expected count is also 0.
        return exp / pass;
    }

    protected int countAbove(double[] stats, float thres) {
        int out = 0;
        for (int k = 0; k < stats.length; k++) {
            if (stats[k] >= thres)
                out++;
        }
        return out;
    }

    protected int countBelow(double[] stats, float thres) {
        int out = 0;
        for (int k = 0; k < stats.length; k++) {
            if (stats[k] <= thres)
                out++;
        }
        return out;
    }

    /**
     * Both loops over conditions apply the same match test, so the counts n1/n2 always equal the
     * number of indexes written. A series name listed twice counts a condition twice. Conditions
     * with a null series are skipped.
     */
    public double[] computeStatistics(MatrixData data, String[] sers1, String[] sers2) {
        double[] out = new double[data.sizeProbes()];

        // Compute series sizes:
        int n1 = 0, n2 = 0;
        for (int k = 0; k < data.sizeConditions(); k++) {
            for (int j = 0; j < sers1.length; j++)
                if (data.getConditionSeries(k) != null && data.getConditionSeries(k).equals(sers1[j]))
                    n1++;
            for (int j = 0; j < sers2.length; j++)
                if (data.getConditionSeries(k) != null && data.getConditionSeries(k).equals(sers2[j]))
                    n2++;
        }

        inds1 = new int[n1];
        inds2 = new int[n2];
        float[] vec1 = new float[n1];
        float[] vec2 = new float[n2];

        // Fill indexes:
        int count1 = 0, count2 = 0;
        for (int i = 0; i < data.sizeConditions(); i++) {
            for (int j = 0; j < sers1.length; j++)
                if (data.getConditionSeries(i) != null && data.getConditionSeries(i).equals(sers1[j]))
                    inds1[count1++] = i;
            for (int j = 0; j < sers2.length; j++)
                if (data.getConditionSeries(i) != null && data.getConditionSeries(i).equals(sers2[j]))
                    inds2[count2++] = i;
        }
        // inds1/inds2 are already overwritten when this throws.
        if (n1 == 0 || n2 == 0) {
            throw new IllegalStateException("One of the compared series is empty!");
        }

        if (this.ttestType.equals(TTestAnalysis.TTestType.PAIRED)) {
            // Pairs are formed by the order of condition indexes in each group, so the two groups
            // need the same size.
            if (n1 != n2)
                throw new IllegalStateException("Can't do a pair t-test on unequal size samples!");
        }

        for (int k = 0; k < data.sizeProbes(); k++) {
            float[] prof = data.getDataRow(k);
            for (int j = 0; j < n1; j++)
                vec1[j] = prof[inds1[j]];
            for (int j = 0; j < n2; j++)
                vec2[j] = prof[inds2[j]];

            out[k] = computeStatistic(vec1, vec2);
        }

        return out;
    }

    public double computeStatistic(float[] vec1, float[] vec2) {
        // Get sizes of vectors:
        int n1 = vec1.length;
        int n2 = vec2.length;

        double score = Double.NaN;

        switch (stat) {
            case FOLD_CHANGE:
                // Ratio of the group means, e.g. means 8 and 2 give 4. The direction is not used
                // here.
                score = VecCalc.average(vec1) / VecCalc.average(vec2);
                break;

            case RELATIVE_DIFFERENCE:
                float mean1 = VecCalc.average(vec1);
                float mean2 = VecCalc.average(vec2);

                double nom = mean1 - mean2;
                // small constant to avoid division by zero:
                double delta = 0.00000001;
                // The pooled standard error plus a tiny delta. Example: n1=n2=2 with squared
                // deviations summing to 2 gives sqrt((1/2+1/2)/2*2)=1.
                double denom = delta + Math.sqrt((1.0 / n1 + 1.0 / n2) / (n1 + n2 - 2)
                        * (TTestAnalysis.calcSquareDeviations(vec1, mean1) + TTestAnalysis.calcSquareDeviations(vec2, mean2)));
                score = nom / denom;
                break;

            case TTEST:
                int df = -1;
                // Degrees of freedom: n1+n2-2 for both unpaired types (e.g. 3 and 4 samples give
                // 5), and n-1 for paired.
                switch (this.ttestType) {
                    case EQUAL_VARIANCE:
                    case UNEQUAL_VARIANCE:
                        df = vec1.length + vec2.length - 2;
                        break;
                    case PAIRED:
                        df = vec1.length - 1;
                        break;
                }

                double tstat = Double.NaN;
                switch (this.ttestType) {
                    case EQUAL_VARIANCE:
                    case UNEQUAL_VARIANCE:
                        tstat = TTestAnalysis.computeTStatistic(vec1, vec2, dir);
                        break;
                    case PAIRED:
                        // A one-sample t on the differences: mean/(sd/sqrt(n)). Example: diffs
                        // {1,2,3} give mean 2, sd 1, t=2*sqrt(3)≈3.46. This branch ignores dir.
                        float[] diffs = new float[vec1.length];
                        for (int j = 0; j < vec1.length; j++) {
                            diffs[j] = vec1[j] - vec2[j];
                        }
                        float mean = VecCalc.average(diffs);
                        double std = Math.sqrt(TTestAnalysis.calcSquareDeviations(diffs, mean) / (vec1.length - 1));
                        tstat = mean / std * Math.sqrt(vec1.length);
                        break;
                }
                // Turns the statistic into a p-value, which is why TTEST scores count as passing
                // when low.
                score = TTestAnalysis.getTTestPValue(tstat, df);
                break;
        }

        return score;

    }
}

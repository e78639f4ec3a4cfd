package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.math.TailProbs;

/**
 * Performs a sign test on two given vectors.
 * Gives the binomial probability (p=0.5) of the number of pairs in which vec1 is better than vec2.
 */
public class SignTest
{
    public static final String HIGHER_VALUES = "Higher Values";
    public static final String LOWER_VALUES = "Lower Values";

    protected String _direction = HIGHER_VALUES;
    /**
     * Stored as a double from a float argument, so it holds the float's nearest value to 0.05, not
     * exactly 0.05.
     */
    protected double _threshold = 0.05f;

    public SignTest(String direction, float threshold) {
        _direction = direction;
        _threshold = threshold;
    }

    // Receives two vectors of per-probe scores from an external scoring metric
    // and compares them with a sign test.
    public double computeDifferencePValue(double[] vec1, double[] vec2) {
        // A pair where neither value passes the threshold is skipped entirely.
        int better1 = 0, better2 = 0, even = 0;
        for (int k = 0; k < vec1.length; k++) {
            if (passThreshold(vec1[k], vec2[k])) {
                if (isBetter(vec1[k], vec2[k])) {
                    better1++;
                } else if (isBetter(vec2[k], vec1[k])) {
                    better2++;
                } else {
                    even++;
                }
            }
        }
        System.out.println("Better1:" + better1);
        System.out.println("Better2:" + better2);
        System.out.println("Even:" + even);

        // Ties are left out of the trial count. E.g. 7 better1, 3 better2 and 2 even give 7
        // successes in 10 trials.
        return TailProbs.probBinomial(0.5, (better1 + better2), better1);
    }

    /**
     * For higher values a pair passes if either value exceeds the threshold; for lower values, if
     * either is below it.
     */
    protected boolean passThreshold(double val1, double val2) {
        if (_direction.equals(HIGHER_VALUES)) {
            if (val1 > _threshold || val2 > _threshold)
                return true;
            return false;
        } else if (_direction.equals(LOWER_VALUES)) {
            if (val1 < _threshold || val2 < _threshold)
                return true;
            return false;
        } else
            throw new IllegalStateException("Unrecognized direction");
    }

    /**
     * The comparison is strict, so equal values are better for neither side and count as even.
     */
    protected boolean isBetter(double val1, double val2) {
        if (_direction.equals(HIGHER_VALUES)) {
            if (val1 > val2)
                return true;
            return false;
        } else if (_direction.equals(LOWER_VALUES)) {
            if (val2 > val1)
                return true;
            return false;
        } else
            throw new IllegalStateException("Unrecognized direction");
    }
}

package edu.mitetix.compbio.math;

import java.util.Arrays;

/**
 * Static helpers over float, int and long vectors. Unless a method says otherwise, paired vectors
 * must be the same length; a shorter second vector throws ArrayIndexOutOfBoundsException.
 */
public class VecCalcP {

    public static final float EPSILON = Float.MIN_VALUE;
    public static final int MAX_LEN_FOR_BUBBLE_SORT = 10;

    /**
     * vec2 must be at least as long as vec1. Extra entries in vec2 are ignored.
     */
    public static float calcDotProduct(float[] vec1, float[] vec2) {
        float res = 0;

        for (int i = 0; i < vec1.length; i++) {
            res += vec1[i] * vec2[i];
        }

        return res;
    }

    /**
     * Pearson correlation using population standard deviations, which divide by n rather than n -
     * 1.
     */
    public static float calcCorrelationCoefficient(float[] vec1, float[] vec2) {
        float mean1 = sum(vec1) / vec1.length;
        float std1 = calcStd(vec1);
        float mean2 = sum(vec2) / vec2.length;
        float std2 = calcStd(vec2);

        // Both vectors are already standardized, so the correlation reduces to the dot product
        // over n. Example: {-1, 1} with itself gives 2 / 2 = 1.
        if (mean1 == 0 && mean2 == 0 && std1 == 1 && std2 == 1) {
            return calcDotProduct(vec1, vec2) / vec1.length;
        }

        float res = 0;

        float denom = std1 * std2 * vec1.length;

        // A constant vector has zero std. Replacing zero with the smallest positive float avoids
        // 0/0, so the result stays finite for constant input.
        if (denom == 0) {
            denom = Float.MIN_VALUE;
        }

        for (int i = 0; i < vec1.length; i++) {
            res += ((vec1[i] - mean1) * (vec2[i] - mean2)) / denom;
        }

        return res;
    }

    /**
     * Euclidean distance. Any NaN entry makes the result NaN.
     */
    public static float distance(float[] vec1, float[] vec2) {
        float sum = 0;

        for (int i = 0; i < vec1.length; i++) {
            sum += ((vec1[i] - vec2[i]) * (vec1[i] - vec2[i]));
        }

        return (float) Math.sqrt(sum);
    }

    public static float getMax(float[] vec) {
        if (vec == null || vec.length == 0) {
            return Float.NaN;
        }

        // A leading NaN is not kept as the maximum; the first non-NaN entry found later replaces
        // it. The result is NaN only when every entry is NaN.
        float max = vec[0];

        for (int i = 0; i < vec.length; i++) {
            if (Float.isNaN(max)) {
                max = vec[i];
            } else if (!Float.isNaN(vec[i])) {
                if (vec[i] > max) {
                    max = vec[i];
                }
            }
        }

        return max;
    }

    public static int getMax(int[] vec) {
        // Precondition: vec is non-empty. An empty array throws ArrayIndexOutOfBoundsException.
        int max = vec[0];

        for (int i = 1; i < vec.length; i++) {
            if (vec[i] > max) {
                max = vec[i];
            }
        }

        return max;
    }

    /**
     * find the index of the maximal element in the array - if array is empty
     * return -1
     */
    public static int getMaxInd(float[] vec) {
        if (vec == null || vec.length == 0) {
            return -1;
        }

        float max = vec[0];
        int res = 0;

        // The strict comparison keeps the first index on ties. NaN entries never win, because
        // comparisons with NaN are false, unless they sit at index 0.
        for (int i = 1; i < vec.length; i++) {
            if (vec[i] > max) {
                max = vec[i];
                res = i;
            }
        }

        return res;
    }

    /**
     * find the index of the minimal element in the array - if array is empty
     * return -1
     */
    public static int getMinInd(float[] vec) {
        if (vec == null || vec.length == 0) {
            return -1;
        }

        float min = vec[0];
        int res = 0;

        // The strict comparison keeps the first index on ties.
        for (int i = 1; i < vec.length; i++) {
            if (vec[i] < min) {
                min = vec[i];
                res = i;
            }
        }

        return res;
    }

    public static float getMin(float[] vec) {
        if (vec == null || vec.length == 0) {
            return Float.NaN;
        }

        float min = vec[0];

        for (int i = 1; i < vec.length; i++) {
            if (Float.isNaN(min) == true) {
                min = vec[i];
            } else if (Float.isNaN(vec[i]) == false) {
                if (vec[i] < min) {
                    min = vec[i];
                }
            }
        }

        return min;
    }

    public static int getMin(int[] vec) {
        if (vec == null || vec.length == 0) {
            // Integer.MAX_VALUE is the identity for min, so an empty vector never lowers a minimum
            // it is combined with.
            return Integer.MAX_VALUE;
        }

        int min = vec[0];

        for (int i = 1; i < vec.length; i++) {
            if (vec[i] < min) {
                min = vec[i];
            }
        }

        return min;
    }

    /**
     * NaN entries are skipped, so an all-NaN vector sums to 0. The result is not divided by
     * anything here.
     */
    public static float sum(float[] vec) {
        float res = 0;

        for (int i = 0; i < vec.length; i++) {
            if (!Float.isNaN(vec[i])) {
                res += vec[i];
            }
        }

        return (res);
    }

    public static int sum(int[] vec) {
        // The int sum wraps silently on overflow.
        int res = 0;

        for (int i = 0; i < vec.length; i++) {
            if (!Float.isNaN(vec[i])) {
                res += vec[i];
            }
        }

        return (res);
    }

    public static void sort(float[] vec) {
        Arrays.sort(vec);
    }

    /**
     * vec1 is sorted in place and vec2 is permuted so that each pair (vec1[k], vec2[k]) stays
     * together. Example: vec1 {3, 1, 2}, vec2 {a, b, c} become {1, 2, 3} and {b, c, a}.
     */
    public static void sort(float[] vec1, float[] vec2) {
        // Sort one vector, and rearrnge the second according to the original
        // positions of vec1 so that the same coordinates are still the same
        // pairs

        int[] origPos = sortWithRanks(vec1);

        // Rearrange second vector
        float[] vec2Copy = new float[vec2.length];
        // A copy is needed because vec2 is overwritten while it is still being read through
        // origPos.
        System.arraycopy(vec2, 0, vec2Copy, 0, vec2.length);

        for (int i = 0; i < vec2.length; i++) {
            vec2[i] = vec2Copy[origPos[i]];
        }
    }

    /**
     * vec2 must match vec1 in length and is permuted in place alongside vec1. mergeSort returns a
     * new array, which is copied back into vec1. An empty vec1 throws IllegalArgumentException.
     */
    public static void sort(long[] vec1, int[] vec2) {
        // Sort one vector, and rearrnge the second according to the original
        // positions of vec1 so that the same coordinates are still the same
        // pairs

        long[] sorted = mergeSort(vec1, vec2);

        System.arraycopy(sorted, 0, vec1, 0, vec1.length);
    }

    public static void sort(int[] vec1, int[] vec2) {
        // Sort one vector, and rearrnge the second according to the original
        // positions of vec1 so that the same coordinates are still the same
        // pairs

        int[] sorted = mergeSort(vec1, vec2);

        System.arraycopy(sorted, 0, vec1, 0, vec1.length);
    }

    public static void sort(float[] vec1, int[] vec2) {
        // Sort one vector, and rearrnge the second according to the original
        // positions of vec1 so that the same coordinates are still the same
        // pairs

        float[] sorted = mergeSort(vec1, vec2);

        System.arraycopy(sorted, 0, vec1, 0, vec1.length);
    }

    /**
     * 
     * get rank positions when sorting the values in a vector
     * 
     * @param vec
     * @return ranks when sorting vec
     */
    public static int[] sortWithRanks(int[] vec) {

        // res[k] ends up as the original index of the k-th smallest value, and vec itself is
        // sorted in place. Example: {3, 1, 2} gives res {1, 2, 0}.
        int[] res = new int[vec.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = i;
        }

        sort(vec, res);

        return res;
    }

    public static int[] sortWithRanks(long[] vec) {

        int[] res = new int[vec.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = i;
        }

        sort(vec, res);

        return res;
    }

    public static int[] sortWithRanks(float[] vec) {

        int[] res = new int[vec.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = i;
        }

        sort(vec, res);

        return res;
    }

    /**
     * Returns a new sorted array and leaves vec unchanged. origPos is permuted in place so that
     * origPos[k] stays paired with the k-th returned value. The sort is stable, so equal values
     * keep their input order.
     */
    public static float[] mergeSort(float[] vec, int[] origPos) {
        if (origPos.length != vec.length) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        return mergeSort(vec, 0, vec.length - 1, origPos);
    }

    public static long[] mergeSort(long[] vec, int[] origPos) {
        if (origPos.length != vec.length) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        return mergeSort(vec, 0, vec.length - 1, origPos);
    }

    public static int[] mergeSort(int[] vec, int[] origPos) {
        if (origPos.length != vec.length) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        return mergeSort(vec, 0, vec.length - 1, origPos);
    }

    private static float[] mergeSort(float[] vec, int fromInd, int toInd,
            int[] origPos) {
        // origPos is indexed relative to fromInd, so its length must equal the range length and
        // not the length of vec.
        int len = toInd - fromInd + 1;

        // An empty range is rejected, so sorting an empty array through any public entry point
        // throws.
        if (len <= 0) {
            throw new IllegalArgumentException("Non positive array length");
        }

        if (origPos.length != len) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        float[] res = new float[len];

        if (len == 1) {
            res[0] = vec[fromInd];
            return res;
        }

        if (len == 2) {
            // Swapping only on strict greater-than keeps equal values in input order.
            if (vec[fromInd] <= vec[fromInd + 1]) {
                res[0] = vec[fromInd];
                res[1] = vec[fromInd + 1];
            } else {
                res[0] = vec[fromInd + 1];
                res[1] = vec[fromInd];
                int tmpPos = origPos[0];
                origPos[0] = origPos[1];
                origPos[1] = tmpPos;
            }

            return res;
        }

        // Bubble sort with a strict comparison is also stable, so the whole sort stays stable.
        // Every origPos swap mirrors the value swap at the same relative index.
        if ((len >= 3) && (len <= MAX_LEN_FOR_BUBBLE_SORT)) {
            // sort small arrays with bubble sort for efficiency
            // read data into res, sort it and return res as output
            for (int i = 0; i < len; i++) {
                res[i] = vec[fromInd + i];
            }

            for (int i = 0; i < len; i++) {
                for (int j = 0; j < len - i - 1; j++) {
                    if (res[j] > res[j + 1]) {
                        float tmp = res[j];
                        res[j] = res[j + 1];
                        res[j + 1] = tmp;

                        int tmpPos = origPos[j];
                        origPos[j] = origPos[j + 1];
                        origPos[j + 1] = tmpPos;
                    }
                }
            }

            return res;
        }

        // divide and conquer - do sorting recursively
        int halfLen1 = len / 2;
        // Each half gets its own copy of its positions, because the recursive calls permute them
        // in place. The merge below rebuilds origPos from these copies.
        int[] origPos1 = new int[halfLen1];

        System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
        float[] vec1 = mergeSort(vec, fromInd, fromInd + halfLen1 - 1,
                origPos1);

        int halfLen2 = len - halfLen1;
        int[] origPos2 = new int[halfLen2];

        System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);

        float[] vec2 = mergeSort(vec, fromInd + halfLen1, toInd, origPos2);

        int i = 0;
        int j = 0;

        // now merge the two sorted arrats into a single one
        for (int pos = 0; pos < res.length; pos++) {
            if (i >= vec1.length) {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            } else if (j >= vec2.length) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else if (vec1[i] <= vec2[j]) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            }
        }

        return res;
    }

    /**
     * Same algorithm and rules as the float version.
     */
    private static long[] mergeSort(long[] vec, int fromInd, int toInd,
            int[] origPos) {
        int len = toInd - fromInd + 1;

        if (len <= 0) {
            throw new IllegalArgumentException("Non positive array length");
        }

        if (origPos.length != len) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        long[] res = new long[len];

        if (len == 1) {
            res[0] = vec[fromInd];
            return res;
        }

        if (len == 2) {
            if (vec[fromInd] <= vec[fromInd + 1]) {
                res[0] = vec[fromInd];
                res[1] = vec[fromInd + 1];
            } else {
                res[0] = vec[fromInd + 1];
                res[1] = vec[fromInd];
                int tmpPos = origPos[0];
                origPos[0] = origPos[1];
                origPos[1] = tmpPos;
            }

            return res;
        }

        if ((len >= 3) && (len <= MAX_LEN_FOR_BUBBLE_SORT)) {
            // sort small arrays with bubble sort for efficiency
            // read data into res, sort it and return res as output
            for (int i = 0; i < len; i++) {
                res[i] = vec[fromInd + i];
            }

            for (int i = 0; i < len; i++) {
                for (int j = 0; j < len - i - 1; j++) {
                    if (res[j] > res[j + 1]) {
                        long tmp = res[j];
                        res[j] = res[j + 1];
                        res[j + 1] = tmp;

                        int tmpPos = origPos[j];
                        origPos[j] = origPos[j + 1];
                        origPos[j + 1] = tmpPos;
                    }
                }
            }

            return res;
        }

        // divide and conquer - do sorting recursively
        int halfLen1 = len / 2;
        int[] origPos1 = new int[halfLen1];

        System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
        long[] vec1 = mergeSort(vec, fromInd, fromInd + halfLen1 - 1, origPos1);

        int halfLen2 = len - halfLen1;
        int[] origPos2 = new int[halfLen2];

        System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);

        long[] vec2 = mergeSort(vec, fromInd + halfLen1, toInd, origPos2);

        int i = 0;
        int j = 0;

        // now merge the two sorted arrats into a single one
        for (int pos = 0; pos < res.length; pos++) {
            if (i >= vec1.length) {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            } else if (j >= vec2.length) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else if (vec1[i] <= vec2[j]) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            }
        }

        return res;
    }

    /**
     * Same algorithm and rules as the float version.
     */
    private static int[] mergeSort(int[] vec, int fromInd, int toInd,
            int[] origPos) {
        int len = toInd - fromInd + 1;

        if (len <= 0) {
            throw new IllegalArgumentException("Non positive array length");
        }

        if (origPos.length != len) {
            throw new IllegalArgumentException(
                    "Positions array length not equal to input vector length");
        }

        int[] res = new int[len];

        if (len == 1) {
            res[0] = vec[fromInd];
            return res;
        }

        if (len == 2) {
            if (vec[fromInd] <= vec[fromInd + 1]) {
                res[0] = vec[fromInd];
                res[1] = vec[fromInd + 1];
            } else {
                res[0] = vec[fromInd + 1];
                res[1] = vec[fromInd];
                int tmpPos = origPos[0];
                origPos[0] = origPos[1];
                origPos[1] = tmpPos;
            }

            return res;
        }

        if ((len >= 3) && (len <= MAX_LEN_FOR_BUBBLE_SORT)) {
            // sort small arrays with bubble sort for efficiency
            // read data into res, sort it and return res as output
            for (int i = 0; i < len; i++) {
                res[i] = vec[fromInd + i];
            }

            for (int i = 0; i < len; i++) {
                for (int j = 0; j < len - i - 1; j++) {
                    if (res[j] > res[j + 1]) {
                        int tmp = res[j];
                        res[j] = res[j + 1];
                        res[j + 1] = tmp;

                        int tmpPos = origPos[j];
                        origPos[j] = origPos[j + 1];
                        origPos[j + 1] = tmpPos;
                    }
                }
            }

            return res;
        }

        // divide and conquer - do sorting recursively
        int halfLen1 = len / 2;
        int[] origPos1 = new int[halfLen1];

        System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
        int[] vec1 = mergeSort(vec, fromInd, fromInd + halfLen1 - 1, origPos1);

        int halfLen2 = len - halfLen1;
        int[] origPos2 = new int[halfLen2];

        System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);

        int[] vec2 = mergeSort(vec, fromInd + halfLen1, toInd, origPos2);

        int i = 0;
        int j = 0;

        // now merge the two sorted arrats into a single one
        for (int pos = 0; pos < res.length; pos++) {
            if (i >= vec1.length) {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            } else if (j >= vec2.length) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else if (vec1[i] <= vec2[j]) {
                res[pos] = vec1[i];
                origPos[pos] = origPos1[i];
                i++;
            } else {
                res[pos] = vec2[j];
                origPos[pos] = origPos2[j];
                j++;
            }
        }

        return res;
    }

    /**
     * sort an int vector in place
     * 
     * @param vec
     *            vector to sort
     */
    public static void sort(int[] vec) {
        Arrays.sort(vec);
    }

    /**
     * get ranks for values in the input vector (smallest value has a rank of
     * 0, identical values share their average rank)
     * 
     * @param inVec
     *            an input float vector
     * @return ranks vector
     */
    public static float[] calcRanks(float[] inVec) {
        // The input is cloned because sortWithRanks sorts its argument in place.
        float[] vec = inVec.clone();
        int[] res = sortWithRanks(vec);

        float[] res2 = new float[res.length];
        int i = 0;

        // Example: {5, 2, 5, 1} sorts to {1, 2, 5, 5}. The two 5s share ranks 2 and 3, so
        // totalRank = ((2 + 3) * 2) / 2 = 5 and avgRank = 2.5. The integer division is exact
        // because a sum of consecutive integers is whole.
        while (i < res2.length) {
            // Make sure to update i ourselves
            int identicals = 1;

            if (i < vec.length - 1) {
                // NaN never equals itself, so every NaN gets its own rank.
                for (int j = i + 1; (j < res2.length)
                        && (vec[i] == vec[j]); j++) {
                    identicals++;
                }
            }

            // average of the ranks i .. i + identicals - 1
            float totalRank = ((((i) + (i + identicals - 1)) * identicals) / 2);
            float avgRank = totalRank / identicals;

            for (int j = i; j < i + identicals; j++) {
                // res[j] maps the sorted position back to the original index, so res2 follows the
                // order of inVec.
                res2[res[j]] = avgRank;
            }

            i += identicals;
        }

        return res2;
    }

    /**
     * get a percentile of a vector - returns Float.NEGATIVE_INFINITY if invalid
     * input
     * 
     * @param inPerc
     *            percentile to calculate
     * @param vec
     *            input vector
     */
    public static float getPercentile(int inPerc, float[] vec) {
        if (!((inPerc >= 0) && (inPerc <= 100))) {
            return Float.NEGATIVE_INFINITY;
        }

        // The values are copied so that sorting leaves the caller's vector untouched.
        float[] values = new float[vec.length];

        for (int i = 0; i < vec.length; i++) {
            values[i] = vec[i];
        }

        sort(values);

        // The index is floored. Example: 10 values at the 25th percentile give index 2, the third
        // smallest. Arrays.sort puts NaN entries last, so they only appear at high percentiles.
        int numOfValuesUnder = Math.min((values.length * inPerc) / 100,
                values.length - 1);

        if (numOfValuesUnder < 0) {
            return Float.NEGATIVE_INFINITY;
        }

        return (values[numOfValuesUnder]);
    }

    /**
     * get a range of percentiles of a vector, one entry per percentile -
     * returns null if invalid input
     * 
     * @param inFromPer
     *            starting percentile to calculate
     * @param inToPer
     *            ending percentile to calculate
     * @param vec
     *            input vector
     */
    public static float[] getPercentiles(int inFromPer, int inToPer,
            float[] vec) {
        if (!((inFromPer >= 0) && (inFromPer <= 100)
                && (inToPer >= 0)
                        && (inToPer <= 100)
                        && (inFromPer <= inToPer))) {
            return null;
        }

        float[] values = new float[vec.length];

        for (int i = 0; i < vec.length; i++) {
            values[i] = vec[i];
        }

        sort(values);

        float[] res = new float[inToPer - inFromPer + 1];

        for (int i = inFromPer; i <= inToPer; i++) {
            // Same floored index rule as getPercentile, applied to each percentile from inFromPer
            // through inToPer inclusive.
            res[i - inFromPer] = values[Math.min((values.length * i) / 100,
                    values.length - 1)];
        }

        return (res);
    }

    /**
     * get a range of percentiles over all values of the vectors in the input
     * array, one entry per percentile - returns null if invalid input
     * 
     * @param inFromPer
     *            starting percentile to calculate
     * @param inToPer
     *            ending percentile to calculate
     * @param vecs
     *            input array of vectors
     */
    public static float[] getPercentiles(int inFromPer, int inToPer,
            float[][] vecs) {
        if (!((inFromPer >= 0) && (inFromPer <= 100)
                && (inToPer >= 0)
                        && (inToPer <= 100)
                        && (inFromPer <= inToPer))) {
            return null;
        }

        int length = 0;

        // All vectors are flattened into one pool, so longer vectors weigh more in the result.
        for (int i = 0; i < vecs.length; i++) {
            length += vecs[i].length;
        }

        float[] values = new float[length];
        int pos = 0;

        for (int i = 0; i < vecs.length; i++) {
            for (int j = 0; j < vecs[i].length; j++) {
                values[pos] = vecs[i][j];
                pos++;
            }
        }

        sort(values);

        float[] res = new float[inToPer - inFromPer + 1];

        for (int i = inFromPer; i <= inToPer; i++) {
            res[i - inFromPer] = values[Math.min((values.length * i) / 100,
                    values.length - 1)];
        }

        return (res);
    }

    /**
     * get a list of percentiles of a vector, as an array in the same length as
     * inPercs - an entry is Float.NEGATIVE_INFINITY if its percentile is not
     * valid
     * 
     * @param inPercs
     *            an array of percentiles to calculate
     * @param vec
     *            input vector
     */
    public static float[] getPercentiles(int[] inPercs, float[] vec) {
        float[] res = new float[inPercs.length];

        float[] values = new float[vec.length];

        for (int i = 0; i < vec.length; i++) {
            values[i] = vec[i];
        }

        sort(values);

        for (int i = 0; i < res.length; i++) {
            // Out-of-range entries are marked rather than rejected, so res always has the same
            // length as inPercs.
            if ((inPercs[i] >= 0) && (inPercs[i] <= 100)) {
                int numOfValuesUnder = Math.min(
                        (values.length * inPercs[i]) / 100, values.length - 1);
                res[i] = (values[numOfValuesUnder]);
            } else {
                res[i] = Float.NEGATIVE_INFINITY;
            }
        }

        return (res);
    }

    /**
     * filter a vector - keeps only the values within [min, max], range
     * borders included
     */
    public static float[] filterVec(float min, float max, float[] vec) {
        int size = 0;

        // The first pass counts matches so the result can be allocated at its exact size. NaN
        // fails both comparisons and is always dropped. Input order is preserved.
        for (int i = 0; i < vec.length; i++) {
            if ((vec[i] >= min) && (vec[i] <= max)) {
                size++;
            }
        }

        float[] res = new float[size];
        int pos = 0;

        for (int i = 0; i < vec.length; i++) {
            if ((vec[i] >= min) && (vec[i] <= max)) {
                res[pos] = vec[i];
                pos++;
            }
        }

        return (res);
    }

    /**
     * 
     * @param vec
     * @return NaN if vec is empty or contains only Nans!!!
     */
    public static float average(float[] vec) {
        if ((vec == null) || (vec.length == 0)) {
            return Float.NaN;
        }

        float vecSum = VecCalcP.sum(vec);
        // Only non-NaN entries are counted. Example: {1, NaN, 3} gives 4 / 2 = 2.
        int denome = vec.length - countNanEntries(vec);
        if (denome == 0) {
            return Float.NaN;
        }
        float res = vecSum / (denome);
        return (res);
    }

    /**
     * 
     * @param vec
     * @return NaN if vec is null or empty
     */
    public static float average(int[] vec) {
        if ((vec == null) || (vec.length == 0)) {
            return Float.NaN;
        }

        float vecSum = VecCalcP.sum(vec);
        int denome = vec.length;
        if (denome == 0) {
            return Float.NaN;
        }
        float res = vecSum / (denome);
        return (res);
    }

    /**
     * @return number of NaN entries in vec
     */
    public static int countNanEntries(float[] vec) {
        int res = 0;
        for (int i = 0; i < vec.length; i++) {
            if (Float.isNaN(vec[i])) {
                res++;
            }
        }

        return (res);
    }

    public static float calcVariance(float[] vec) {
        float average = average(vec);
        // A NaN average covers empty and all-NaN vectors, so denome is at least 1 below.
        if (Float.isNaN(average)) {
            return Float.NaN;
        }

        float res = 0;
        int missing = 0;
        for (int i = 0; i < vec.length; i++) {
            if (Float.isNaN(vec[i])) {
                missing++;
            } else {
                res += ((vec[i] - average) * (vec[i] - average));
            }
        }

        // Population variance over the non-NaN entries. Example: {1, 3} has mean 2 and variance (1
        // + 1) / 2 = 1.
        int denome = vec.length - missing;

        res = res / (denome);

        return (res);
    }

    public static float calcStd(float[] vec) {
        // calculate sd
        float res = (float) Math.sqrt(calcVariance(vec));

        return (res);
    }

    /**
     * @return sum of squares of the non-NaN entries
     */
    public static float sumOfSquares(float[] vec) {
        float res = 0;
        for (int i = 0; i < vec.length; i++) {
            if (!Float.isNaN(vec[i])) {
                res += vec[i] * vec[i];
            }
        }

        return (res);
    }

    /**
     * @return standard deviation divided by the mean
     */
    public static float CoefficientOfVariation(float[] inVec) {
        float mean = average(inVec);
        // A zero mean becomes the smallest positive float. This gives 0 for zero variance and a
        // huge or infinite value otherwise, instead of dividing by zero.
        if (mean == 0) {
            mean = Float.MIN_VALUE;
        }
        float variance = calcVariance(inVec);
        return ((float) Math.sqrt(variance) / mean);
    }

    /**
     * @param inVec
     * @param inBase
     * @return a vector of inBase raised to the power of each entry
     */
    public static float[] expVec(float[] inVec, double inBase) {
        float[] res = new float[inVec.length];

        for (int i = 0; i < res.length; i++) {
            int debug = 0;
            if (inVec[i] <= 0) {
                debug = 1;
            }
            // Math.pow is computed in double and then narrowed, so large exponents become float
            // infinity.
            res[i] = (float) Math.pow(inBase, inVec[i]);
        }

        return (res);
    }

    /**
     * @param inVec
     * @param logBase
     * @return transform a vector to a log - base logBase
     */
    public static float[] logVec(float[] inVec, double logBase) {
        float[] res = new float[inVec.length];

        for (int i = 0; i < res.length; i++) {
            int debug = 0;

            if (inVec[i] <= 0) {
                debug = 1;
            }

            // Zero maps to -Infinity and negative entries map to NaN. A logBase of 1 divides by
            // zero.
            res[i] = (float) (Math.log(inVec[i]) / Math.log(logBase));
        }

        return (res);
    }

    /**
     * iteratively keep the entries whose relative ranks in both vectors
     * differ by less than 1%
     * 
     * @return original positions of the remaining entries
     */
    public static int[] findRankInvariantSet(float[] vec1, float[] vec2) {
        int currentSetSize = vec1.length;
        // Setting the previous size above the length forces at least one iteration for a non-empty
        // vec1. An empty vec1 gives an empty result.
        int prevSetSize = vec1.length + 1;
        int maxIterations = 100;

        // These start out aliasing the inputs, but the inputs are never written, because calcRanks
        // clones and each pass builds new arrays.
        float[] usedVec1 = vec1;
        float[] usedVec2 = vec2;

        boolean[] rankInvariantData = null;
        int[] originalPosVec = new int[usedVec1.length];

        for (int i = 0; i < originalPosVec.length; i++) {
            originalPosVec[i] = i;
        }

        int iteration = 0;

        // The loop stops as soon as a pass removes nothing or everything, or after 100 passes.
        while (iteration < maxIterations && (prevSetSize > currentSetSize)
                && (currentSetSize > 0)) {
            rankInvariantData = new boolean[usedVec1.length];

            for (int i = 0; i < rankInvariantData.length; i++) {
                rankInvariantData[i] = true;
            }

            // Ranks are recomputed on the shrunken set each pass, so an entry kept earlier can
            // fall out later.
            float[] vec1Ranks = calcRanks(usedVec1);
            float[] vec2Ranks = calcRanks(usedVec2);

            prevSetSize = currentSetSize;
            currentSetSize = 0;

            for (int i = 0; i < usedVec1.length; i++) {
                // The rank gap is scaled by the current set size. Example: with 200 entries, ranks
                // 10 and 11.5 give 1.5 / 200 = 0.0075 < 0.01, so the entry is kept.
                float diff = Math.abs(vec1Ranks[i] - vec2Ranks[i])
                        / usedVec1.length;

                if (diff < 0.01) {
                    rankInvariantData[i] = true;
                    currentSetSize++;
                } else {
                    rankInvariantData[i] = false;
                }
            }

            float[] newVec1 = new float[currentSetSize];
            float[] newVec2 = new float[currentSetSize];
            int[] tmpPosVec = new int[currentSetSize];

            // remove rows not in correct order
            int j = 0;

            for (int i = 0; i < rankInvariantData.length; i++) {
                if (rankInvariantData[i]) {
                    newVec1[j] = usedVec1[i];
                    newVec2[j] = usedVec2[i];
                    // Original indices are carried through every pass, so the result refers to
                    // positions in the caller's vectors.
                    tmpPosVec[j] = originalPosVec[i];
                    j++;
                }
            }

            originalPosVec = tmpPosVec;
            usedVec1 = newVec1;
            usedVec2 = newVec2;
            iteration++;
        }

        return (originalPosVec);
    }
}

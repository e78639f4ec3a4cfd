package edu.mitetix.compbio.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VecCalc {
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one.
	 */
	public static final float EPSILON = Float.MIN_VALUE;

	/**
	 * mergeSort bubble sorts ranges up to this length instead of splitting them.
	 */
	public static final int MAX_LEN_FOR_BUBBLE_SORT = 10;

	/**
	 * Calculates the dot product. vec1 and vec2 are assumed to have the
	 * same number of entries
	 */
	public static float calcDotProduct(float[] vec1, float[] vec2) {
		// The loop runs over vec1's length, so vec2 needs at least as many entries.
		float res = 0;
		for (int i=0; i<vec1.length; i++)
			res += vec1[i]*vec2[i];
		return res;
	}

	public static float calcSpearmanCorrelation(float[] vec1, float[] vec2) {
		float[] vec1Ranks = calcRanks(vec1);
		float[] vec2Ranks = calcRanks(vec2);
		int n=vec1.length;
		float sum=0.0f;
		float rankDiff_i;
		for (int i=0; i<n; i++) {
			rankDiff_i = vec1Ranks[i] - vec2Ranks[i];
			sum += rankDiff_i*rankDiff_i;
		}
		// This is the rank-difference form of Spearman's coefficient, and tied values share an
		// averaged rank from calcRanks. n*(n*n-1) is computed in float arithmetic. A single entry
		// gives 0/0, so the result is NaN.
		float res = 1 - sum*6/((float)n*((float)n*n - 1));
		return res;
	}

	/**
	 * Calculates the Pearson correlation coefficient. vec1 and vec2 are
	 * assumed to have the same number of entries
	 */
	public static float calcCorrelationCoefficient(float[] vec1, float[] vec2) {
		float mean1 = sum(vec1)/vec1.length;
		float std1 = calcStd(vec1);
		float mean2 = sum(vec2)/vec2.length;
		float std2 = calcStd(vec2);
		
		// When both vectors are already standardized, the coefficient reduces to the mean of the
		// products. The shortcut applies only on exact float equality.
		if (mean1==0.0f && mean2==0.0f && std1==1.0f && std2==1.0f)
			return (calcDotProduct(vec1, vec2)/vec1.length);

		float res = 0;
		float denom = std1*std2*vec1.length;
		if(denom == 0)
		{
			// A constant vector has zero std, so every term below is zero. The substitute
			// denominator then makes the result 0 rather than NaN.
			denom = Float.MIN_VALUE;
		}
		for (int i=0; i<vec1.length; i++)
			res += (vec1[i]-mean1)*(vec2[i]-mean2)/denom;

		return res;
	}

	/**
	 * This overload is for callers that already hold vec1's mean and std, so they are not
	 * recomputed when one vector is correlated against many.
	 */
	public static float calcCorrelationCoefficient(float[] vec1, float[] vec2, float mean1, float std1) {
		float mean2 = sum(vec2)/vec2.length;
		float std2 = calcStd(vec2);

		if (mean1==0.0f && mean2==0.0f && std1==1.0f && std2==1.0f)
			return (calcDotProduct(vec1, vec2)/vec1.length);

		float res = 0;
		float denom = std1*std2*vec1.length;
		if(denom == 0)
		{
			// Same zero-std fallback as the other overload, with a different tiny constant.
			denom = 0.00000001f;
		}
		for (int i=0; i<vec1.length; i++)
			res += (vec1[i]-mean1)*(vec2[i]-mean2)/denom;

		return res;
	}

	/**
	 * Euclidean distance. vec2 needs at least vec1's length.
	 */
	public static float distance(float[] vec1, float[] vec2) {
		float sum = 0;
		for (int i=0;i<vec1.length;i++)
			sum+=((vec1[i]-vec2[i])*(vec1[i]-vec2[i]));
		return (float)Math.sqrt(sum);
	}

	/**
	 * Comparisons with NaN are false, so NaN entries are skipped unless vec[0] is NaN, in which
	 * case NaN stays the result. Null or empty input gives NaN.
	 */
	public static float getMax(float[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Float.NaN;
		}

		float max = vec[0];
		for (int i=1;i<vec.length;i++)
			if (vec[i]>max)
				max = vec[i];
		return max;
	}

	/**
	 * vec must have at least one entry.
	 */
	public static int getMax(int[] vec) {
		int max = vec[0];
		for (int i=1;i<vec.length;i++)
			if (vec[i]>max)
				max = vec[i];
		return max;
	}

	/**
	 * Returns the index of the highest element in vec
	 */
	public static int getMaxInd(float[] vec) {
		if(vec == null || vec.length == 0)
		{
			return -1;
		}

		float max = vec[0];
		int res = 0;
		for (int i=1;i<vec.length;i++)
			if (vec[i]>max) {
				max = vec[i];
				res=i;
			}
		return res;
	}

	/**
	 * Returns the index of the lowest element in vec
	 */
	public static int getMinInd(float[] vec) {
		if(vec == null || vec.length == 0)
		{
			return -1;
		}
		float min = vec[0];
		int res = 0;
		for (int i=1;i<vec.length;i++)
			if (vec[i]<min) {
				min = vec[i];
				res=i;
			}
		return res;
	}

	public static float getMin(float[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Float.NaN;
		}

		float min = vec[0];
		for (int i=1;i<vec.length;i++)
			if (vec[i]<min)
				min=vec[i];
		return min;
	}

	public static double getMin(double[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Double.NaN;
		}

		double min = vec[0];
		for (int i=1;i<vec.length;i++)
			if (vec[i]<min)
				min=vec[i];
		return min;
	}

	/**
	 * Null or empty input gives Integer.MAX_VALUE, the identity for a minimum.
	 */
	public static int getMin(int[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Integer.MAX_VALUE;
		}

		int min = vec[0];
		for (int i=1;i<vec.length;i++)
			if (vec[i]<min)
				min=vec[i];
		return min;
	}

	/**
	 * NaN entries are skipped, so the result is the sum of the defined entries. All-NaN or empty
	 * input gives 0.
	 */
	public static float sum(float[] vec) {
		float res = 0;
		for (int i=0;i<vec.length;i++)
		{
			if(!Float.isNaN(vec[i]))
			{
				res+=vec[i];
			}
		}
		return res;
	}

	public static double sum(double[] vec) {
		double res = 0;
		for (int i=0;i<vec.length;i++)
		{
			if(!Double.isNaN(vec[i]))
			{
				res+=vec[i];
			}
		}
		return res;
	}

	/**
	 * Overflow wraps around, as int arithmetic does.
	 */
	public static int sum(int[] vec) {
		int res = 0;
		for (int i=0;i<vec.length;i++)
			res+=vec[i];
		return res;
	}

	/**
	 * The number of true entries.
	 */
	public static int sum(boolean[] vec) {
		int res = 0;
		for (int i=0;i<vec.length;i++)
			if (vec[i])
				res++;
		return res;
	}

	public static void sort(float[] vec) {
		Arrays.sort(vec);
	}

	/**
	 * Sorts vec1 and also sorts vec2, according to ranks of vec1
	 */
	public static void sort(float[] vec1, float[] vec2) {
		// sortWithRanks sorts vec1 in place and returns where each sorted entry came from. The
		// copy keeps vec2's old order readable while vec2 is overwritten.
		int[] origPos = sortWithRanks(vec1);
		float[] vec2Copy = new float[vec2.length];
		System.arraycopy(vec2, 0, vec2Copy, 0, vec2.length);
		for (int i=0; i<vec2.length; i++)
			vec2[i] = vec2Copy[origPos[i]];
	}

	/**
	 * Sort a vector of floats. The elements of vec2 are moved along with
	 * the input elements
	 */
	public static void sort(float[] vec1, int[] vec2) {
		// mergeSort returns a new array and leaves vec1 untouched, so the copy back is what makes
		// this sort in place. mergeSort permutes vec2 in place, and vec2 must have vec1's length.
		float [] sorted = mergeSort(vec1, vec2);
		System.arraycopy(sorted, 0, vec1, 0, vec1.length);
	}

	/**
	 * Sort a vector of doubles. The elements of vec2 are moved along with
	 * the input elements
	 */
	public static void sort(double[] vec1, int[] vec2) {
		double[] sorted = mergeSort(vec1, vec2);
		System.arraycopy(sorted, 0, vec1, 0, vec1.length);
	}

	/**
	 * Sort a vector of Comparable items. The elements of vec2 are moved along with
	 * the input elements
	 */
	public static void sort(Comparable[] vec1, int[] vec2) {
		Comparable[] sorted = mergeSort(vec1, vec2);
		System.arraycopy(sorted, 0, vec1, 0, vec1.length);
	}

	/**
	 * Returns an array of the original positions of the sorted elements after
	 * sorting vec.
	 */
	public static int[] sortWithRanks(float[] vec) {
		// res starts as the identity 0..n-1, so after sorting res[k] is the original index of the
		// k-th smallest value. vec is sorted in place.
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		sort(vec, res);
		return res;
	}

	/**
	 * Returns an array of the original positions of the sorted elements after
	 * sorting vec.
	 */
	public static int[] sortWithRanks(double[] vec) {
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		sort(vec, res);
		return res;
	}

	/**
	 * Returns an array of the original positions of the sorted elements after
	 * sorting vec.
	 */
	public static int[] sortWithRanks(Comparable[] vec) {
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		sort(vec, res);
		return res;
	}

	/**
	 * Sorts the rows of vec by their first entry, then by their second, and so on (a stable sort),
	 * and returns an array of the original positions of the sorted rows.
	 */
	public static int[] sortWithRanks(final long[][] vec) {
		Integer[] order = new Integer[vec.length];
		for (int i=0; i<order.length; i++)
			order[i] = i;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer i1, Integer i2) {
				long[] r1 = vec[i1], r2 = vec[i2];
				for (int k=0; k<Math.min(r1.length, r2.length); k++)
					if (r1[k]!=r2[k])
						return r1[k]<r2[k] ? -1 : 1;
				return r1.length-r2.length;
			}
		});
		long[][] sorted = new long[vec.length][];
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++) {
			res[i] = order[i];
			sorted[i] = vec[order[i]];
		}
		System.arraycopy(sorted, 0, vec, 0, vec.length);
		return res;
	}

	public static float[] mergeSort(float[] vec, int[] origPos) {
		if (origPos.length!=vec.length)
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		return mergeSort(vec, 0, vec.length-1, origPos);
	}

	public static double[] mergeSort(double[] vec, int[] origPos) {
		if (origPos.length!=vec.length)
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		return mergeSort(vec, 0, vec.length-1, origPos);
	}

	public static Comparable[] mergeSort(Comparable[] vec, int[] origPos) {
		if (origPos.length!=vec.length)
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		return mergeSort(vec, 0, vec.length-1, origPos);
	}

	private static float[] mergeSort(float[] vec, int fromInd, int toInd, int[] origPos) {
		int len = toInd-fromInd+1;
		// An empty vector arrives here with toInd = -1 and throws, so every public sort built on
		// mergeSort rejects empty input.
		if(len <= 0)
		{
			throw new IllegalArgumentException("Non positive array length");
		}

		// origPos covers only the range fromInd..toInd and is indexed from 0, so its length must
		// equal the range length. Recursive calls pass half-sized copies.
		if (origPos.length!=len)
		{
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		}

		float[] res = new float[len];

		if(len == 1) {
			res[0] = vec[fromInd];
			return res;
		}

		if(len == 2)
		{
			if (vec[fromInd]<=vec[fromInd+1]) {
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

		// Ranges of 3 up to MAX_LEN_FOR_BUBBLE_SORT are bubble sorted directly in res instead of
		// being split further. origPos is swapped in step so it stays aligned with res.
		if (len>=3 && len <=MAX_LEN_FOR_BUBBLE_SORT) {
			for (int i=0; i<len; i++)
				res[i] = vec[fromInd+i];
			for (int i=0; i<len; i++)
				for (int j=0; j<(len-i-1); j++)
					if (res[j]>res[j+1]) {
						float tmp = res[j];
						res[j] = res[j+1];
						res[j+1] = tmp;
						int tmpPos = origPos[j];
						origPos[j] = origPos[j+1];
						origPos[j+1] = tmpPos;
					}
			return res;
		}

		// Split vec in two halves
		int halfLen1 = len/2;
		int[] origPos1 = new int[halfLen1];
		System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
		float[] vec1 = mergeSort(vec, fromInd, fromInd+halfLen1-1, origPos1);
		int halfLen2 = len - halfLen1;
		int[] origPos2 = new int[halfLen2];
		System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);
		float[] vec2 = mergeSort(vec, fromInd+halfLen1, toInd, origPos2);

		// merge the two halves
		int i=0, j=0;
		for (int pos=0; pos<res.length; pos++) {
			// Ties are taken from the left half first, which keeps equal values in input order.
			// The sort is therefore stable, and tied entries keep their original positions in
			// order.
			if (i<vec1.length && (j>=vec2.length || vec1[i]<=vec2[j])) {
				res[pos] = vec1[i];
				// origPos entries travel with their values, so any int payload, not only 0..n-1,
				// is permuted alongside.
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

	private static double[] mergeSort(double[] vec, int fromInd, int toInd, int[] origPos) {
		int len = toInd-fromInd+1;
		if(len <= 0)
		{
			throw new IllegalArgumentException("Non positive array length");
		}

		if (origPos.length!=len)
		{
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		}

		double[] res = new double[len];

		if(len == 1) {
			res[0] = vec[fromInd];
			return res;
		}

		if(len == 2)
		{
			if (vec[fromInd]<=vec[fromInd+1]) {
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

		if (len>=3 && len <=MAX_LEN_FOR_BUBBLE_SORT) {
			for (int i=0; i<len; i++)
				res[i] = vec[fromInd+i];
			for (int i=0; i<len; i++)
				for (int j=0; j<(len-i-1); j++)
					if (res[j]>res[j+1]) {
						double tmp = res[j];
						res[j] = res[j+1];
						res[j+1] = tmp;
						int tmpPos = origPos[j];
						origPos[j] = origPos[j+1];
						origPos[j+1] = tmpPos;
					}
			return res;
		}

		// Split vec in two halves
		int halfLen1 = len/2;
		int[] origPos1 = new int[halfLen1];
		System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
		double[] vec1 = mergeSort(vec, fromInd, fromInd+halfLen1-1, origPos1);
		int halfLen2 = len - halfLen1;
		int[] origPos2 = new int[halfLen2];
		System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);
		double[] vec2 = mergeSort(vec, fromInd+halfLen1, toInd, origPos2);

		// merge the two halves
		int i=0, j=0;
		for (int pos=0; pos<res.length; pos++) {
			if (i<vec1.length && (j>=vec2.length || vec1[i]<=vec2[j])) {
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

	private static Comparable[] mergeSort(Comparable[] vec, int fromInd, int toInd, int[] origPos) {
		int len = toInd-fromInd+1;
		if(len <= 0)
		{
			throw new IllegalArgumentException("Non positive array length");
		}

		if (origPos.length!=len)
		{
			throw new IllegalArgumentException("Positions array length not equal to input vector length");
		}

		Comparable[] res = new Comparable[len];

		if(len == 1) {
			res[0] = vec[fromInd];
			return res;
		}

		if(len == 2)
		{
			if (vec[fromInd].compareTo(vec[fromInd+1])<=0) {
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

		if (len>=3 && len <=MAX_LEN_FOR_BUBBLE_SORT) {
			for (int i=0; i<len; i++)
				res[i] = vec[fromInd+i];
			for (int i=0; i<len; i++)
				for (int j=0; j<(len-i-1); j++)
					if (res[j].compareTo(res[j+1])>0) {
						Comparable tmp = res[j];
						res[j] = res[j+1];
						res[j+1] = tmp;
						int tmpPos = origPos[j];
						origPos[j] = origPos[j+1];
						origPos[j+1] = tmpPos;
					}
			return res;
		}

		// Split vec in two halves
		int halfLen1 = len/2;
		int[] origPos1 = new int[halfLen1];
		System.arraycopy(origPos, 0, origPos1, 0, halfLen1);
		Comparable[] vec1 = mergeSort(vec, fromInd, fromInd+halfLen1-1, origPos1);
		int halfLen2 = len - halfLen1;
		int[] origPos2 = new int[halfLen2];
		System.arraycopy(origPos, halfLen1, origPos2, 0, halfLen2);
		Comparable[] vec2 = mergeSort(vec, fromInd+halfLen1, toInd, origPos2);

		// merge the two halves
		int i=0, j=0;
		for (int pos=0; pos<res.length; pos++) {
			if (i<vec1.length && (j>=vec2.length || vec1[i].compareTo(vec2[j])<=0)) {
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

	public static void sort(int[] vec) {
		Arrays.sort(vec);
	}

	/**
	 * As calcRanks(float[]), for doubles: ties get their average 0-based rank.
	 */
	public static float[] calcRanks(double[] inVec) {
		double[] vec = inVec.clone();
		int[] sortedIndices = VecCalc.sortWithRanks(vec);
		float[] res = new float[sortedIndices.length];
		int i=0;
		while (i<res.length) {
			int identicals = 1;
			while (i+identicals<res.length && vec[i]==vec[i+identicals])
				identicals++;
			float avgRank = i+(identicals-1)/2.0f;
			for (int j=i; j<i+identicals; j++)
				res[sortedIndices[j]] = avgRank;
			i+=identicals;
		}
		return res;
	}

	/**
	 * Converts a vector by subsituting values with their ranks.
	 */
	public static float[] calcRanks(float[] inVec) {
		// The clone is needed because sortWithRanks sorts its argument in place, and inVec must
		// keep its order. Ranks start at 0, and an empty input throws from mergeSort.
		float[] vec = inVec.clone();
		int[] sortedIndices = VecCalc.sortWithRanks(vec);
		float[] res = new float[sortedIndices.length];
		int i=0, j;
		int identicals;
		while (i<res.length) {
			identicals = 1;
			if (i<vec.length-1) {
				j=i+1;
				// sortWithRanks sorted vec in place, so equal values sit next to each other and
				// one forward scan finds each run of ties.
				while (j<res.length && vec[i]==vec[j]) {
					identicals++;
					j++;
				}
			}
			// Adds up the 0-based sorted positions i..i+identicals-1. That sum is always a whole
			// number, so the integer division loses nothing. Example: i=2 and identicals=3 give
			// (2+2+2)*3/2 = 9, so the average rank is 3.
			float totalRank = (i+i+identicals-1)*identicals/2;
			float avgRank = totalRank/identicals; // const for all identicals
			for (j=i; j<i+identicals; j++)
				res[sortedIndices[j]] = avgRank; // all identicals are given the same rank
			i+=identicals;
		}
		return res;
	}

	/**
	 * Get the percentile inPerc for the data in vec. Not efficient if used
	 * for repeatedly getting percentiles for the same vector (calculates the
	 * sort on the vector each time it is called)
	 */
	public static float getPercentile(int inPerc, float[] vec) {
		// An out-of-range percent returns negative infinity instead of throwing.
		if (inPerc<0 || inPerc>100)
			return Float.NEGATIVE_INFINITY;
		float[] values = new float[vec.length]; 
		for (int i=0; i<vec.length; i++)
			values[i] = vec[i];
		// Arrays.sort places NaN after all numbers, so NaN entries land in the top percentiles.
		VecCalc.sort(values);
		// The index is floor(n*p/100), capped at the last index, into the sorted copy. Example: 10
		// values and p=25 give index 2, the third smallest.
		int numOfValuesUnder = Math.min((values.length*inPerc)/100, values.length-1);
		return values[numOfValuesUnder];
	}

	/**
	 * Get the percentiles for percent inFromPer to inToPer (inclusive) for
	 * the data in vec. Not efficient if used for repeatedly getting percentiles
	 * for the same vector (calculates the sort on the vector each time it is
	 * called)
	 */
	public static float[] getPercentiles(int inFromPer, int inToPer, float[] vec) {
		if (inFromPer<0 || inFromPer>100 || inToPer<0 || inToPer>100 || inFromPer>inToPer)
			return null;
		float[] values = new float[vec.length]; 
		for (int i=0; i<vec.length; i++)
			values[i] = vec[i];
		VecCalc.sort(values);
		float [] res = new float[inToPer-inFromPer+1];
		for (int i=inFromPer; i<=inToPer; i++)
			res[i-inFromPer] = values[Math.min((values.length*i)/100, values.length-1)];
		return res;
	}

	/**
	 * Get the percentiles from inFromPer percent to inToPer (inclusive) for
	 * the data in vecs. Not efficient if used for repeatedly getting percentiles
	 * for the same vector (calculates the sort on the vector each time it is
	 * called)
	 */
	public static float[] getPercentiles(int inFromPer, int inToPer, float [][] vecs) {
		if (inFromPer<0 || inFromPer>100 || inToPer<0 || inToPer>100 || inFromPer>inToPer)
			return null;
		int length=0;
		// All rows are pooled into one array before sorting, and rows may differ in length.
		for (int i=0; i<vecs.length; i++)
			length+=vecs[i].length;
		float[] values = new float[length]; 
		int pos=0;
		for (int i=0; i<vecs.length; i++) {
			for (int j=0; j<vecs[i].length; j++) {
				values[pos] = vecs[i][j];
				pos++;
			}
		}
		VecCalc.sort(values);
		float [] res = new float[inToPer-inFromPer+1];
		for (int i=inFromPer; i<=inToPer; i++)
			res[i-inFromPer] = values[Math.min((values.length*i)/100, values.length-1)];
		return res;
	}

	/**
	 * Get the percentiles for the percents in inPercs for the data in vec.
	 * Not efficient if used for repeatedly getting percentiles for the same
	 * vector (calculates the sort on the vector each time it is called)
	 */
	public static float[] getPercentiles(int[] inPercs, float[] vec) {
		float [] res = new float[inPercs.length];
		float[] values = new float[vec.length]; 
		for (int i=0; i<vec.length; i++)
			values[i] = vec[i];
		VecCalc.sort(values);
		for (int i=0; i<res.length; i++) {
			// An out-of-range percent marks only its own slot; the other percents are still
			// computed.
			if (inPercs[i]<0 || inPercs[i]>100)
				res[i] = Float.NEGATIVE_INFINITY;
			else {
				int numOfValuesUnder = Math.min((values.length*inPercs[i])/100, values.length-1);
				res[i] = values[numOfValuesUnder];
			}
		}
		return res;
	}

	/**
	 * Filter vec and return only the values from vec that lie within
	 * [min, max] in a new vector
	 */
	public static float[] filterVec(float min, float max, float[] vec) {
		int size = 0;
		// Two passes size the result exactly. Both bounds are inclusive, and NaN fails both
		// comparisons, so NaN is always dropped.
		for (int i=0; i<vec.length; i++)
			if (vec[i]>=min && vec[i]<=max)
				size++;
		float[] res = new float[size];
		int pos=0;
		for (int i=0; i<vec.length; i++) {
			if (vec[i]>=min && vec[i]<=max) {
				res[pos] = vec[i];
				pos++;
			}
		}
		return res;
	}

	public static float average(float[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Float.NaN;
		}
		float vecSum = sum(vec);
		// NaN entries are left out of both the sum and the count, and all-NaN input returns NaN.
		int denome = vec.length-countNanEntries(vec);
		if(denome == 0)
		{
			return Float.NaN;
		}

		float res = vecSum/denome;
		return res;
	}

	public static double average(double[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Double.NaN;
		}
		double vecSum = sum(vec);
		int denome = vec.length-countNanEntries(vec);
		if(denome == 0)
		{
			return Double.NaN;
		}

		double res = vecSum/denome;
		return res;
	}

	public static float average(int[] vec) {
		if(vec == null || vec.length == 0)
		{
			return Float.NaN;
		}
		int vecSum = sum(vec);
		int denome = vec.length;
		if(denome == 0)
		{
			return Float.NaN;
		}

		float res = (float)vecSum/denome;
		return res;
	}

	public static int countNanEntries(float[] vec) {
		int res = 0;
		for (int i=0; i<vec.length; i++)
			if (Float.isNaN(vec[i]))
				res++;
		return res;
	}

	public static int countNanEntries(double[] vec) {
		int res = 0;
		for (int i=0; i<vec.length; i++)
			if (Double.isNaN(vec[i]))
				res++;
		return res;
	}

	/**
	 * Calcuates the variance. NaN elements (Float.isNaN(x)) are ignored. If
	 * the vector is of length zero or contains only NaN elements, the
	 * variance will be NaN
	 */
	public static float calcVariance(float[] vec) {
		float average = average(vec);
		float res;
		if (Float.isNaN(average))
			return Float.NaN;

		res = 0;
		int missing=0;
		for (int i=0;i<vec.length;i++)
		{
			if (Float.isNaN(vec[i]))
			{
				missing++;
			}
			else
			{
				res+=((vec[i]-average)*(vec[i]-average));
			}
		}
		// This is the population variance: it divides by the count of non-NaN entries, not by that
		// count minus one. Example: {1, 3, NaN} has mean 2 and variance (1+1)/2 = 1.
		int denome = vec.length-missing;

		res = res / (float)denome;
		return res;
	}

	public static float calcStd(float[] vec) {
		float res;
		res = (float)Math.sqrt(calcVariance(vec));
		return res;
	}


	public static float sumOfSquares(float[] vec) {
		float res = 0;
		for (int i=0;i<vec.length;i++)
		{
			if(!Float.isNaN(vec[i])) {
				res+=(vec[i]*vec[i]);
			}
		}
		return res;
	}

	/**
	 * Calcuates the Coefficient of Variation. Params like average and
	 * variance are as in functions average(float[]) and
	 * calcVariance(float[])
	 */
	public static float CoefficientOfVariation(float[] inVec) {
		float res;
		float mean = average(inVec);
		// A zero mean is replaced so the divisor is never exactly zero. The result is then very
		// large or infinite unless the variance is 0.
		if(mean == 0)
		{
			mean = Float.MIN_VALUE;
		}
		float variance = calcVariance(inVec);
		res = (float)Math.sqrt(variance) / mean;
		return res;
	}


	public static float[] expVec(float[] inVec, double inBase) {
		float[] res = new float[inVec.length];
		for (int i=0;i<res.length;i++)
		{
			int debug = 0;
			if( inVec[i] <= 0){
				debug = 1;
			}
			// Each entry becomes inBase raised to that entry.
			res[i] = (float)Math.pow(inBase, inVec[i]);
		}
		return res;
	}

	public static float[] logVec(float[] inVec, double logBase) {
		float[] res = new float[inVec.length];
		for (int i=0;i<res.length;i++) {
			float val_i = inVec[i];
			// Change of base: ln(x)/ln(base). Zero entries give negative infinity and negative
			// entries give NaN.
			res[i] = (float)(Math.log(val_i)/Math.log(logBase));
		}
		return res;
	}


	/**
	 * iteratively find the set of genes that preseve their rank between two
	 * conditions (within 1%).
	 * vec1 and vec2 represent the values in the two conditions.
	 * The array returned isn't the ranks calculates, but the inddices of those
	 * genes
	 */
	public static int[] findRankInvariantSet(float[] vec1, float[] vec2) {
		int currentSetSize = vec1.length;
		int prevSetSize = vec1.length + 1;
		int maxIterations = 100;

		float[] usedVec1 = vec1;
		float[] usedVec2 = vec2;
		boolean[] rankInvariantData = null;
		int[] originalPosVec = new int[usedVec1.length];
		for (int i=0;i<originalPosVec.length;i++)
		{
			originalPosVec[i] = i;
		}

		// Each round re-ranks only the surviving entries. The loop stops when a round removes
		// nothing or everything, or after 100 rounds.
		for (int iteration = 0; iteration<maxIterations && prevSetSize>currentSetSize && currentSetSize>0;iteration++)
		{
			rankInvariantData = new boolean[usedVec1.length];
			for (int i=0;i<rankInvariantData.length;i++)
			{
				rankInvariantData[i] = true;
			}

			float[] vec1Ranks = VecCalc.calcRanks(usedVec1);
			float[] vec2Ranks = VecCalc.calcRanks(usedVec2);

			prevSetSize = currentSetSize;
			currentSetSize = 0;
			for (int i=0;i<usedVec1.length;i++)
			{
				// The rank difference is taken as a fraction of the current set size. Example:
				// with 200 entries, ranks 10 and 11 give 0.005, so the entry is kept.
				float diff = Math.abs(vec1Ranks[i]-vec2Ranks[i])/(float)usedVec1.length;
				if (diff < 0.01)
				{
					rankInvariantData[i] = true;
					currentSetSize++;
				}
				else
				{
					rankInvariantData[i] = false;
				}
			}

			// Positive Set
			float[] newVec1 = new float[currentSetSize];
			float[] newVec2 = new float[currentSetSize];
			int[] tmpPosVec = new int[currentSetSize];
			int j=0;
			for (int i=0;i<rankInvariantData.length;i++)
			{
				if (rankInvariantData[i])
				{
					newVec1[j] = usedVec1[i];
					newVec2[j] = usedVec2[i];
					// originalPosVec maps each survivor back to its index in vec1 and vec2, so the
					// returned indices refer to the caller's arrays.
					tmpPosVec[j] = originalPosVec[i];
					j++;
				}
			}
			originalPosVec = tmpPosVec;
			usedVec1 = newVec1;
			usedVec2 = newVec2;
		}

		return originalPosVec;
	}

	/**
	 * Sorts vec and returns an array of the original positions of the sorted
	 * elements
	 */
	public static int[] sortWithRanks(int[] vec) {
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		// Stable in-place bubble sort: the strict > leaves equal values in input order. vec is
		// modified.
		for (int i=0; i<vec.length; i++) {
			for (int j=0; j<vec.length-i-1; j++)
				if (vec[j]>vec[j+1]) {
					int tmp = vec[j];
					int tmpRank = res[j];
					vec[j] =  vec[j+1];
					res[j] = res[j+1];
					vec[j+1] = tmp;
					res[j+1] = tmpRank;
				}
		}
		return res;
	}
	
	public static int[] quickSortWithRanks(int[] vec) {
		
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		
		// high is passed before low. vec is sorted in place, and quicksort is not stable, so tied
		// values may come out with their positions in any order.
		qSort(vec, vec.length - 1, 0, res);
		return res;
	}
	
	private static void qSort(int[] vec, int high, int low, int[] indices)
	{
		// An empty vec arrives with low 0 and high -1 and stops here.
		if(low >= vec.length)
		{
			return;
		}
		
		if(high - low > 0) // when low == high, we should return
		{
			int p = partition(vec, high, low, indices);
			qSort(vec, p - 1, low, indices);
			qSort(vec, high, p + 1, indices);
		}
		
	}
	
	private static int partition(int[] vec, int high, int low, int[] indices)
	{
		// The last element of the range is the pivot. Everything smaller is swapped in front of
		// firstHigh, and then the pivot is swapped to firstHigh, its final place.
		int p = high;
		int firstHigh = low;
		for(int i = low;i<high;i++)
		{
			if(vec[i] < vec[p])
			{
				swap(vec,i, firstHigh, indices);
				firstHigh++;
			}
		}
		swap(vec, p, firstHigh, indices);
		return firstHigh;
	}
	
	private static void swap(int[] vec, int i, int j, int[] indices)
	{
		int x = vec[i];
		vec[i] = vec[j];
		vec[j] = x;
		
		// indices is swapped in step with vec so it keeps recording the original positions.
		int tmpRank = indices[j];
		indices[j] = indices[i];
		indices[i] = tmpRank;
	}

	/**
	 * Sorts vec and returns an array of the original positions of the sorted
	 * elements
	 */
	public static int[] sortWithRanks(long[] vec) {
		int[] res = new int[vec.length];
		for (int i=0; i<res.length; i++)
			res[i] = i;
		// Same stable in-place bubble sort as the int version.
		for (int i=0; i<vec.length; i++) {
			for (int j=0; j<vec.length-i-1; j++)
				if (vec[j]>vec[j+1]) {
					long tmp = vec[j];
					int tmpRank = res[j];
					vec[j] =  vec[j+1];
					res[j] = res[j+1];
					vec[j+1] = tmp;
					res[j+1] = tmpRank;
				}
		}
		return res;
	}
	
	public static Integer[] largestKWithRanks(int[] vec, int k) 
	{
		//make copy of the vector
		ArrayList<Integer> items =  new ArrayList<Integer>();
		for(int i =0;i<vec.length;i++) {
			items.add(vec[i]);
		}
		
		//find the kth largest item
		int value = findKthLargest(items, k);
		
		
		ArrayList<Integer> output =  new ArrayList<Integer>();
		//now go through vec and return the indices of all items that are
		//larger than or equal to value
		for(int i =0;i<vec.length;i++)
		{
			// Every value tied with the k-th largest is kept, so the result can hold more than k
			// indices. Example: {5,3,5,1} with k=1 gives value 5 and indices 0 and 2. Indices come
			// out in ascending order.
			if(vec[i] >= value)
			{
				output.add(i);
			}
		}
		
		Integer[] result =  new Integer[output.size()];
		return output.toArray(result);
		
	}
	
	public static int findKthLargest(ArrayList<Integer> ints, int k)
	{
		
		// The middle element is the pivot. ints itself is only read.
		int median = ints.get(ints.size()/2);
		
		//partition
		ArrayList<Integer> smaller = new ArrayList<Integer>();
		ArrayList<Integer> larger = new ArrayList<Integer>();
		ArrayList<Integer> theSame = new ArrayList<Integer>();
		for(int i = 0;i<ints.size();i++)
		{	
			// Unboxing to int makes the == below compare values, not Integer references.
			int value = ints.get(i);
			if(value == median)
			{	
				theSame.add(value);
			}
			else if(value < median)
			{	
				smaller.add(value);
			}
			else if(value > median)
			{
				larger.add(value);
			}
		}
		
		// k counts from 1. Values equal to the pivot form one block, so when the k-th largest
		// falls in that block the pivot is the answer and no recursion is needed. k must lie
		// between 1 and ints.size(), or a recursive call reaches an empty list and get throws.
		if(larger.size() >= k)
		{
			return findKthLargest(larger,k);
		}else if(larger.size() + theSame.size() >= k)
		{	
			return median;
		}else{
			return findKthLargest(smaller, k - larger.size() - theSame.size());
		}

	
	}
	
	public static Integer[] smallestKWithRanks(int[] vec, int k) 
	{
		//make copy of the vector
		ArrayList<Integer> items =  new ArrayList<Integer>();
		for(int i =0;i<vec.length;i++) {
			items.add(vec[i]);
		}
		
		//find the kth smallest item; an empty vector has none
		if(items.isEmpty())
			return new Integer[0];
		int value = findKthSmallest(items, Math.min(k, items.size()));
		ArrayList<Integer> output =  new ArrayList<Integer>();
		//now go through vec and return the indices of all items that are
		//smaller than or equal to value
		for(int i =0;i<vec.length;i++)
		{
			// Same tie rule as largestKWithRanks: every entry equal to the k-th smallest value is
			// included.
			if(vec[i] <= value)
			{
				output.add(i);
			}
		}
		
		Integer[] result =  new Integer[output.size()];
		return output.toArray(result);
		
	}
	
	public static int findKthSmallest(ArrayList<Integer> ints, int k)
	{
		
		int median = ints.get(ints.size()/2);
		
		//partition
		ArrayList<Integer> smaller = new ArrayList<Integer>();
		ArrayList<Integer> larger = new ArrayList<Integer>();
		ArrayList<Integer> theSame = new ArrayList<Integer>();
		for(int i = 0;i<ints.size();i++)
		{	
			int value = ints.get(i);
			if(value == median)
			{	
				theSame.add(value);
			}
			else if(value < median)
			{	
				smaller.add(value);
			}
			else if(value > median)
			{
				larger.add(value);
			}
		}
		
		// This mirrors findKthLargest with smaller and larger swapped.
		if(smaller.size() >= k)
		{
			return findKthSmallest(smaller,k);
		}else if(smaller.size() + theSame.size() >= k)
		{	
			return median;
		}else{
			return findKthSmallest(larger, k - smaller.size() - theSame.size());
		}
	}

	
	public static double[] scaleVec(double[] inVec, double factor) {
		double[] res = new double[inVec.length];
		for (int i=0;i<inVec.length;i++)
		{
			res[i] = inVec[i]*factor;
		}
		return res;
	}
	
	
	public static float[] scaleVec(float[] inVec, float factor) {
		
		float[] res = new float[inVec.length];
		
		for (int i=0;i<inVec.length;i++)
		{
			res[i] = inVec[i]*factor;
		}
		return res;
	}
	
	public static float[] add(float[] vec1, float[] vec2) {
		
		float[] res = new float[vec1.length];
		
		for (int i=0;i<vec1.length;i++)
		{
			res[i] = vec1[i] + vec2[i];
		}
		return res;
	}
	
	public static float[] subst(float[] vec1, float[] vec2) {
		
		float[] res = new float[vec1.length];
		
		for (int i=0;i<vec1.length;i++)
		{
			res[i] = vec1[i] - vec2[i];
		}
		return res;
	}
	
	

}

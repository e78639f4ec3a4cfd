/*
 * Checks edge cases of VecCalc's static vector helpers: percentiles at 100, Spearman correlation
 * on long inputs, coefficient of variation, and element-wise scaling, addition and subtraction.
 */
package edu.mitetix.compbio.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VecCalcTest {

	@Test
	public void percentile100IsTheMaximum() {
		float[] vec = {3, 1, 2, 5, 4};
		// For the values 1 to 5, percentile 100 is expected to be the largest value, 5.
		assertEquals(5, VecCalc.getPercentile(100, vec), 0);
		assertArrayEquals(new float[] {5, 5}, VecCalc.getPercentiles(99, 100, vec), 0);
		// For the two-row array, the expected 5 is the largest of all four values across both
		// rows.
		assertArrayEquals(new float[] {5}, VecCalc.getPercentiles(100, 100, new float[][] {{1, 2}, {5, 4}}), 0);
		// Percentiles 0 and 100 are expected to give the minimum 1 and the maximum 5.
		assertArrayEquals(new float[] {1, 5}, VecCalc.getPercentiles(new int[] {0, 100}, vec), 0);
	}

	@Test
	public void spearmanOfLongReversedVectorsIsMinusOne() {
		// 2000 entries: n*(n*n-1) no longer fits in an int.
		float[] up = new float[2000], down = new float[2000];
		// up and down are exactly reversed in rank; with n = 2000, n*(n*n-1) is 2000*3999999 =
		// 7999998000, above the int maximum of 2147483647.
		for (int i = 0; i < up.length; i++) {
			up[i] = i;
			down[i] = -i;
		}
		assertEquals(-1, VecCalc.calcSpearmanCorrelation(up, down), 1e-3);
	}

	@Test
	public void coefficientOfVariationIsStdOverMean() {
		// mean 4, population variance 4, std 2
		assertEquals(0.5, VecCalc.CoefficientOfVariation(new float[] {2, 6}), 1e-6);
	}

	@Test
	public void elementwiseOperationsIncludeTheFirstEntry() {
		// Each expected array checks both entries, index 0 included; for subst, 1-3 and 2-4 both
		// give -2.
		assertArrayEquals(new double[] {2, 4}, VecCalc.scaleVec(new double[] {1, 2}, 2.0), 0);
		assertArrayEquals(new float[] {2, 4}, VecCalc.scaleVec(new float[] {1, 2}, 2f), 0);
		assertArrayEquals(new float[] {4, 6}, VecCalc.add(new float[] {1, 2}, new float[] {3, 4}), 0);
		assertArrayEquals(new float[] {-2, -2}, VecCalc.subst(new float[] {1, 2}, new float[] {3, 4}), 0);
	}
}

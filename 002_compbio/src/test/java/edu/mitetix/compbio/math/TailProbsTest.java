package edu.mitetix.compbio.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hypergeometric tails where the support does not start at 0: 6 drawn from 10 with 7 successes,
 * so X runs from 3 to 6, C(10,6) = 210.
 */
public class TailProbsTest {

	@Test
	public void hypergeometricTailsAndSupportBounds() {
		// Outside the support: everything is at least 3, nothing exceeds 6.
		assertEquals(1.0, TailProbs.probHyperGeometric(10, 7, 6, 3), 0);
		assertEquals(0.0, TailProbs.probHyperGeometric(10, 7, 6, 7), 0);
		assertEquals(0.0, TailProbs.probHyperGeometricC(10, 7, 6, 3), 0);
		// P(X = 6) = C(7,6)C(3,0)/210 = 7/210; P(X < 4) = P(X = 3) = C(7,3)C(3,3)/210 = 35/210.
		assertEquals(7.0 / 210, TailProbs.probHyperGeometric(10, 7, 6, 6), 1e-12);
		assertEquals(35.0 / 210, TailProbs.probHyperGeometricC(10, 7, 6, 4), 1e-12);
		// The two tails split at k add up to one.
		assertEquals(1.0, TailProbs.probHyperGeometric(10, 7, 6, 5) + TailProbs.probHyperGeometricC(10, 7, 6, 5), 1e-12);
	}
}

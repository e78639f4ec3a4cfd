/*
 * Checks the coefficient of variation: for {2, 6} it is 2 / 4 = 0.5, which uses the population
 * standard deviation.
 */
package edu.mitetix.compbio.expression;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixDataAnalyzerTest {

	/** {2, 6}: mean 4, standard deviation 2. */
	@Test
	public void coefficientOfVariationIsStdOverMean() {
		assertEquals(0.5f, MatrixDataAnalyzer.calculateDescriptor(PatternDescriptorType.COEFFICIENT_OF_VARIATION,
				new float[] {2, 6}), 1e-6f);
	}
}

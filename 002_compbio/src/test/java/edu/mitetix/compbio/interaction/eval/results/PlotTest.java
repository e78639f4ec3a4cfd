package edu.mitetix.compbio.interaction.eval.results;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PlotTest {

	/** Negative infinity is a distinct x like any other and stays in the merged xs. */
	@Test
	public void mergedXsKeepNegativeInfinity() {
		float[] xs = Plot.mergeXs(new float[][] { { Float.NEGATIVE_INFINITY, 1 }, { 2 } });
		assertArrayEquals(new float[] { Float.NEGATIVE_INFINITY, 1, 2 }, xs, 0);
	}

	/**
	 * 1.5 rounds up to 2 and 2.5 down to 2, so there is one bin, labelled 3, and it holds both
	 * values.
	 */
	@Test
	public void binningCountsValuesThatRoundToOneStep() {
		Plot p = Plot.generateBinning(new float[] { 1.5f, 2.5f }, 1);
		assertArrayEquals(new float[] { 3 }, p.getXs(), 0);
		assertArrayEquals(new float[] { 1 }, p.getYs()[0], 0);
	}
}

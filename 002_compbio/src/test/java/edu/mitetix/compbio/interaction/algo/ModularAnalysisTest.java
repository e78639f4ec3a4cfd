package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModularAnalysisTest {

	/** Observed 1 ties the smallest of four random counts: all four are at least as high, p = 1. */
	@Test
	public void empiricPValueOfAnExactMatch() {
		float[] res = new ModularAnalysis().evaluateEmpiricPValue(4, new int[] {3, 1, 5, 2}, 1);
		assertEquals(1f, res[2], 1e-6f);
		res = new ModularAnalysis().evaluateEmpiricPValue(4, new int[] {3, 1, 5, 2}, 3);
		assertEquals(0.5f, res[2], 1e-6f);
	}
}

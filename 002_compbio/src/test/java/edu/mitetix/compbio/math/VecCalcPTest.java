package edu.mitetix.compbio.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VecCalcPTest {

	@Test
	public void rankInvariantSetOfFullySwappedRanksIsEmpty() {
		// Both entries change rank, so the first pass removes them all.
		assertEquals(0, VecCalcP.findRankInvariantSet(new float[] {1, 2}, new float[] {2, 1}).length);
	}
}

package edu.mitetix.compbio.util.mhg;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HGScoreTest {

	/**
	 * 300 ones in 3000 entries: the probability of all ones in the first prefixes is far below the
	 * smallest double, yet a score of 0.001 is still reached by chance now and then (about 0.03).
	 */
	@Test
	public void pvalueOfLargeList() {
		double p = new HGScore(0.001, 0, 0, 3000, 300).calcPvalue(3000);
		assertTrue("p = " + p, p >= 0.001 && p < 0.1);
	}
}

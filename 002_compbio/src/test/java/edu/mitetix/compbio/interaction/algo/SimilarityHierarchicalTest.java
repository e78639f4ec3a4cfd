package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import org.junit.Test;

public class SimilarityHierarchicalTest {

	/**
	 * a and b merge first, then c joins them; with average linkage the distance of {a,b,c} to d
	 * weighs {a,b} by 2/3 and c by 1/3: 2/3*10 + 1/3*4 = 8.
	 */
	@Test
	public void averageLinkageWeighsClustersBySize() {
		float[][] sims = {
				{0, -1, -2, -10},
				{-1, 0, -2, -10},
				{-2, -2, 0, -4},
				{-10, -10, -4, 0}};
		SimilarityHierarchical h = new SimilarityHierarchical(
				new SimilarityMatrix<String>(new String[] {"a", "b", "c", "d"}, sims),
				SimilarityHierarchical.AVERAGE_LINKAGE);
		assertTrue(h.operate());
		assertEquals(8f, h.getResTree().getLeftRightDis(), 1e-5f);
	}
}

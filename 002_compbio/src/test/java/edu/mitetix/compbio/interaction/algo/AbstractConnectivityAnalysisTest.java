/*
 * Checks how binDistances counts the pairwise distances of a four-element similarity matrix into
 * bins.
 */
package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.util.Arrays;

import org.junit.Test;

public class AbstractConnectivityAnalysisTest {

	/** Hop counts of 1 and 2 share the last bin with the unreachable pair. */
	@Test
	public void distancesOfOneAndAboveGoToTheLastBin() {
		SimilarityMatrix<String> sims = new SimilarityMatrix<String>(Arrays.asList("a", "b", "c", "d"));
		sims.setSimilarity(0, 1, 1);
		sims.setSimilarity(0, 2, 2);
		sims.setSimilarity(0, 3, Float.POSITIVE_INFINITY);
		sims.setSimilarity(1, 2, 0.12f);
		float[][] bins = AbstractConnectivityAnalysis.binDistances(sims);
		// In row 1 of the bins, the pair at 0.12 is counted in bin 2, and the pairs at 1, 2 and
		// infinity are all counted in the last bin, 19.
		assertEquals(1, bins[1][2], 0);
		assertEquals(3, bins[1][19], 0);
	}
}

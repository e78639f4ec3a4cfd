/*
 * Estimates a similarity cutoff from random node pairs. It draws _iters pairs of distinct nodes
 * from the interaction map and scores each pair with the similarity analysis. It then sorts the
 * scores and returns the one at the quantile that matches the given p-value.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;
import java.util.Arrays;

public class PairwiseSimilarityPValueSampler {

	private SimilarityAnalysis _sa;

	private int _iters;

	private InteractionMap _im;

	public PairwiseSimilarityPValueSampler(SimilarityAnalysis sa, int iters,
			InteractionMap im) {
		_sa = sa;
		_iters = iters;
		_im = im;
	}

	public float sample(float pvalue) {

		float vals[] = new float[_iters];

		ArrayList nodeList = new ArrayList(_im.getNodes());

		for (int iter = 0; iter < _iters; iter++) {
			int ind1 = 0, ind2 = 0;

			// Redrawing until the two indices differ keeps a node from being paired with itself,
			// which requires the map to hold at least two nodes.
			while (ind1 == ind2) {
				ind1 = (int) (Math.random() * nodeList.size());
				ind2 = (int) (Math.random() * nodeList.size());
			}

			Interactor n1 = (Interactor) nodeList.get(ind1);
			Interactor n2 = (Interactor) nodeList.get(ind2);

			vals[iter] = _sa.getSimilarity(n1.getIdentifier(), n2
					.getIdentifier());
		}

		Arrays.sort(vals);

		// Example: 1000 iterations and p-value 0.05 give index 950, a score that about 5% of
		// random pairs exceed; p-value 0 gives 1000, which is clamped to the top index 999.
		int pos = Math.min((int) ((1.0f - pvalue) * _iters), _iters - 1);

		return vals[pos];
	}

}

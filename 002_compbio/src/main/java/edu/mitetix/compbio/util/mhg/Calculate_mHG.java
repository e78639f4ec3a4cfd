package edu.mitetix.compbio.util.mhg;

import edu.mitetix.compbio.math.TailProbs;

/**
 * The minimum-hypergeometric (mHG) score of a ranked binary vector: the smallest hypergeometric
 * tail over all prefixes, each prefix of length n holding b of the B ones of the N entries.
 */
public class Calculate_mHG {

	/**
	 * Scans the prefixes of vec up to length maxLen (the whole vector if shorter) and returns the
	 * best one. vec holds 1 for a target entry and 0 otherwise, and B is the number of ones in vec.
	 * Only prefixes ending in a one are tested, since adding a zero can only raise the tail.
	 */
	public static HGScore calculate_mHGT(int[] vec, int B, int maxLen) {
		int N = vec.length;
		int last = Math.min(maxLen, N);
		double best = 1.0;
		int bestB = 0;
		int bestN = 0;
		int b = 0;
		for (int n = 1; n <= last; n++) {
			if (vec[n - 1] == 0)
				continue;
			b++;
			double hgt = TailProbs.probHyperGeometric(N, B, n, b);
			// Ties keep the shortest prefix.
			if (hgt < best) {
				best = hgt;
				bestB = b;
				bestN = n;
			}
		}
		return new HGScore(best, bestB, bestN, N, B);
	}
}

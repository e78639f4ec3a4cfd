package edu.mitetix.compbio.util.mhg;

import edu.mitetix.compbio.math.HelperFuncs;

/**
 * An mHG score with the prefix that reaches it: b of the B ones fall in the first n of N
 * entries.
 */
public class HGScore {

	/**
	 * Relative slack when comparing tails with the score, so that the observed prefix counts as
	 * reaching it.
	 */
	private static final double TOLERANCE = 1e-9;

	public double score;
	public int b;
	public int n;
	public int N;
	public int B;

	public HGScore(double score, int b, int n, int N, int B) {
		this.score = score;
		this.b = b;
		this.n = n;
		this.N = N;
		this.B = B;
	}

	/**
	 * The exact p-value of the score: the probability that a random order of the N entries has some
	 * prefix of length at most maxLen whose hypergeometric tail is at most the score. It follows the
	 * probability mass of the paths of (prefix length, ones so far) that have not yet reached the
	 * score.
	 */
	public double calcPvalue(int maxLen) {
		int last = Math.min(maxLen, N);
		double limit = score * (1 + TOLERANCE);
		double[] mass = new double[B + 1];
		mass[0] = 1.0;
		for (int len = 0; len < last; len++) {
			double[] next = new double[B + 1];
			int left = N - len;
			for (int k = 0; k <= Math.min(len, B); k++) {
				if (mass[k] == 0.0)
					continue;
				int onesLeft = B - k;
				if (onesLeft > 0)
					next[k + 1] += mass[k] * onesLeft / left;
				if (left - onesLeft > 0)
					next[k] += mass[k] * (left - onesLeft) / left;
			}
			int threshold = minReachingOnes(len + 1, limit);
			for (int k = threshold; k <= B; k++)
				next[k] = 0.0;
			mass = next;
		}
		double remaining = 0.0;
		for (double m : mass)
			remaining += m;
		return Math.max(0.0, Math.min(1.0, 1.0 - remaining));
	}

	/**
	 * The smallest number of ones in a prefix of length len whose hypergeometric tail is at most
	 * limit, or B+1 if there is none.
	 */
	private int minReachingOnes(int len, double limit) {
		int lo = Math.max(0, len + B - N);
		int hi = Math.min(B, len);
		// Walk the point probabilities down from hi, adding them to the tail.
		double logTerm = logChoose(B, hi) + logChoose(N - B, len - hi) - logChoose(N, len);
		double logTail = Double.NEGATIVE_INFINITY;
		double logLimit = Math.log(limit);
		for (int k = hi; k >= lo; k--) {
			logTail = Math.max(logTail, logTerm) + Math.log1p(Math.exp(-Math.abs(logTail - logTerm)));
			if (logTail > logLimit)
				return k + 1;
			logTerm += Math.log((double) k * (N - B - len + k) / ((double) (B - k + 1) * (len - k + 1)));
		}
		return lo;
	}

	private static double logChoose(int n, int k) {
		return HelperFuncs.gammln(n + 1.0) - HelperFuncs.gammln(k + 1.0) - HelperFuncs.gammln(n - k + 1.0);
	}
}

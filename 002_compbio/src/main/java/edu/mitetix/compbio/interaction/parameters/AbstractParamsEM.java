/*
 * Holds the shared state for EM fits of normal mixtures over pairwise similarities: a selection of
 * element indices into a SimilarityMatrix, per-element weights regPs, and the fitted
 * distributions, probabilities and likelihood. A constructor picks the indices, either all of them
 * or randCount distinct random ones, and then calls init, which counts the non-NaN pairs. That
 * count fixes the length of every per-pair vector. calcExp and calcStd walk pairs i<j over _inds
 * in the same order, so vector position k always matches the k-th non-NaN pair.
 */
package edu.mitetix.compbio.interaction.parameters;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.stat.NormalDistribution;

import java.util.Random;

public abstract class AbstractParamsEM {
	protected NormalDistribution _matesDist = null;

	protected NormalDistribution _nonDist = null;

	protected double _matesP;

	protected double _likelihood;

	protected double[] _regPs = null;

	protected SimilarityMatrix<String> _simMat = null;

	protected int _inpSize = 0;

	protected boolean _updateExp = true;

	protected boolean _updateStd = true;

	protected boolean _updateP = true;

	/**
	 * These are positions into both the similarity matrix and regPs; pairs are formed between
	 * _inds entries, not raw matrix rows.
	 */
	protected int[] _inds = null;

	/**
	 * This counts the pairs i<j over _inds whose similarity is not NaN, and it sizes every
	 * per-pair vector subclasses pass in.
	 */
	protected int _nonNaNCount = 0;

	protected double _regsSum = 0;
	
	protected boolean _selfInit = true;
	
	protected boolean _sameStd = false;

	protected final static int MIN_VALS_NUM = 5000;

	protected final double EPS_IMPROVE = 0.5;

	protected final double INIT_MATES_PROB = 0.05;

	protected int _plotIterCount = 1;

	public AbstractParamsEM(SimilarityMatrix<String> simMat, double[] regPs) {
		// Selects every matrix element, in index order.
		_inds = new int[simMat.size()];
		for (int k = 0; k < _inds.length; ++k) {
			_inds[k] = k;
		}

		init(simMat, regPs);
	}

	public AbstractParamsEM(SimilarityMatrix<String> simMat, double[] regPs, int randCount) {
		_inpSize = randCount; 

		boolean[] used = new boolean[simMat.size()];
		if (randCount > simMat.size()) {
			throw new IllegalStateException("The random count exceeds the number of elements");
		}

		// pick randCount distinct random indices
		_inds = new int[_inpSize];
		Random rand = new Random();
		for (int k = 0; k < _inds.length; ++k) {
			int ind = rand.nextInt(simMat.size());
			// Rejection sampling redraws until it gets an unused index, which ends because
			// randCount is at most the matrix size.
			while (used[ind]) {
				ind = rand.nextInt(simMat.size());
			}
			_inds[k] = ind;
			used[ind] = true;
		}
		
		init(simMat, regPs);
	}

	public void setUpdateMode(boolean updateExp, boolean updateStd, boolean updateP) {
		_updateExp = updateExp;
		_updateStd = updateStd;
		_updateP = updateP;
	}

	public void init(SimilarityMatrix<String> simMat, double[] regPs) {
		_simMat = simMat;
		_inpSize = _inds.length;
		_regPs = regPs;

		initNonNaNCount();
	}

	public NormalDistribution getMatesDistribution() {
		return _matesDist;
	}

	public NormalDistribution getNonMatesDistribution() {
		return _nonDist;
	}

	/**
	 * @return the matesP
	 */
	public double getMatesP() {
		return _matesP;
	}

	/**
	 * @return the _likelihood
	 */
	public double getLikelihood() {
		return _likelihood;
	}
	
	public void setSameStd(boolean flag) {
		_sameStd = flag;
	}

	protected void initNonNaNCount() {
		_nonNaNCount = 0;
		_regsSum = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				if (!Float.isNaN(_simMat.getSimilarity(_inds[i], _inds[j]))) {
					_nonNaNCount++;
					// _regsSum accumulates, over the same pairs, the product of the two elements'
					// regPs.
					_regsSum += _regPs[_inds[i]] * _regPs[_inds[j]];
				}
			}
		}
		System.out.println("EM will work with " + _nonNaNCount + " non-NaN elements");
	}

	/**
	 * calc expectation for specific distribution
	 */
	protected double calcExp(double[] g_i, double sumG_i) {
		double sigmaGS = 0;
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					sigmaGS += g_i[count++] * sim;
				}
			}
		}
		// A different length means g_i was not built by this same pair walk, so its positions
		// would not line up with the pairs.
		if (count != g_i.length) {
			throw new IllegalStateException("The vector size is bogus!");
		}
		// This is the weighted mean; for example, weights 1 and 1 on similarities 0.2 and 0.4 give
		// 0.6 / 2 = 0.3.
		return sigmaGS / sumG_i;
	}

	/**
	 * calc std for specific distribution
	 */
	protected double calcStd(double[] g_i, double sumG_i, double exp) {
		double sigma = 0;
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					sigma += g_i[count++] * (exp - sim) * (exp - sim);
				}
			}
		}
		if (count != g_i.length) {
			throw new IllegalStateException("The vector size is bogus!");
		}
		// This is the weighted standard deviation around exp, dividing by the total weight rather
		// than by the pair count.
		return Math.sqrt(sigma / sumG_i);
	}

}

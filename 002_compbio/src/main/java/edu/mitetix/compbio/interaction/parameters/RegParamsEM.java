/*
 * Fits a two-component normal mixture, mates and non-mates, to the non-NaN similarities of all
 * element pairs by expectation-maximization. When _selfInit is set, run first seeds both normals
 * and the mates probability with a grid search in init. It then alternates posterior shares
 * (calcGi) with updates of the means, stds and mates probability, and recomputes the per-pair
 * products each round until the log-likelihood gain falls below EPS_IMPROVE. Every per-pair array
 * holds one entry per pair i < j with a non-NaN similarity, and every method visits the pairs in
 * that same order, so index k means the same pair throughout.
 */
package edu.mitetix.compbio.interaction.parameters;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatDistribution;
import edu.mitetix.compbio.util.ProgressManager;

/**
 * Two-component mixture of normals over the pair similarities: mates and non-mates. A pair
 * (i, j) is a mate with probability matesP * regP_i * regP_j.
 */
public class RegParamsEM extends AbstractParamsEM {

	/**
	 * The range the mates probability is kept in, at the start and at the end of the run.
	 */
	private double _minPMates = 0.01;

	private double _maxPMates = 0.2;

	/**
	 * regPs is read through _inds, and the entry of each element scales the mates prior of every
	 * pair it belongs to.
	 */
	public RegParamsEM(SimilarityMatrix<String> simMat, double[] regPs) {
		super(simMat, regPs);
	}

	/**
	 * Nothing checks that min <= max; if min is larger, clampPMates always returns min.
	 */
	public void setPMatesRange(double minPMates, double maxPMates) {
		_minPMates = minPMates;
		_maxPMates = maxPMates;
	}

	/**
	 * initialize the normal distributions for mates and non-mates by a grid search that matches
	 * the fractions of pairs above mean, mean+std and mean-std to those the mixture predicts
	 */
	private void init(ProgressManager progMan) {
		progMan.setTitle("Seeking start point...");
		double simMean = _simMat.getAverageSimilarity();
		double simStd = _simMat.getSimilarityStd();

		// Only non-NaN pairs are counted. The mean threshold is strict, while the two std
		// thresholds also count ties.
		int countAbove = 0;
		int countAbovePlus = 0;
		int countAboveMinus = 0;
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					if (sim > simMean) {
						countAbove++;
					}
					if (sim >= simMean + simStd) {
						countAbovePlus++;
					}
					if (sim >= simMean - simStd) {
						countAboveMinus++;
					}
					count++;
				}
			}
		}
		double perAbove = (double) countAbove / (double) count;
		double perAbovePlus = (double) countAbovePlus / (double) count;
		double perAboveMinus = (double) countAboveMinus / (double) count;

		// These fallbacks survive only if no grid point gives a finite difference below
		// Double.MAX_VALUE.
		double bestDiff = Double.MAX_VALUE;
		double bestP = INIT_MATES_PROB;
		double bestMexp = simMean + simStd;
		double bestNexp = simMean;
		double bestStd = simStd;

		// the offset of the mates mean, in std units, is in [0.5, 2.5]
		for (double delta = 0.5; delta <= 2.5; delta += 0.1) {
			// the probability to be a mate is in [0.02, 0.25]
			for (double currP = 0.02; currP <= 0.25; currP += 0.01) {
				// The mixture variance is s^2*(1+p(1-p)delta^2)
				double currStd = Math.sqrt(simStd * simStd / (1 + currP * (1 - currP) * delta * delta));
				// Shifting the non-mates mean keeps the mixture mean at simMean
				double currExpN = simMean - currP * delta * currStd;
				// Example with simMean 0, simStd 1, p 0.1 and delta 2: currStd = sqrt(1/1.36) ≈
				// 0.857, expN ≈ -0.171 and expM ≈ 1.543. The mixture mean 0.1*1.543 + 0.9*(-0.171)
				// is then about 0.
				double currExpM = currExpN + delta * currStd;

				NormalDistribution distribM = new NormalDistribution(currExpM, currStd);
				NormalDistribution distribN = new NormalDistribution(currExpN, currStd);

				// Each predicted fraction weights each component's 1 - approxPhi at the threshold
				// by that component's prior.
				double approxPerAbove = currP * (1 - distribM.approxPhi(simMean)) + (1 - currP) * (1 - distribN.approxPhi(simMean));
				double approxPerPlus = currP * (1 - distribM.approxPhi(simMean + simStd)) + (1 - currP) * (1 - distribN.approxPhi(simMean + simStd));
				double approxPerMinus = currP * (1 - distribM.approxPhi(simMean - simStd)) + (1 - currP) * (1 - distribN.approxPhi(simMean - simStd));

				// The fit is the sum of absolute gaps over the three fractions. The strict < keeps
				// the earliest grid point on ties, that is the smaller delta and then the smaller
				// p.
				double currDiff = Math.abs(approxPerAbove - perAbove) + Math.abs(approxPerPlus - perAbovePlus) + Math.abs(approxPerMinus - perAboveMinus);
				if (currDiff < bestDiff) {
					bestDiff = currDiff;
					bestP = currP;
					bestMexp = currExpM;
					bestNexp = currExpN;
					bestStd = currStd;
				}
			}
		}

		// Both components start with the same std.
		_matesDist = new NormalDistribution(bestMexp, bestStd);
		_nonDist = new NormalDistribution(bestNexp, bestStd);
		_matesP = bestP;
	}

	/**
	 * Per pair: p * regP_i * regP_j * density of the mates.
	 */
	protected void calcPFMultMates(double[] pfMult_i, double prob_i, StatDistribution distrib_i) {
		// pfMult_i must hold at least one slot per non-NaN pair.
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					pfMult_i[count++] = prob_i * _regPs[_inds[i]] * _regPs[_inds[j]] * distrib_i.calcF(sim);
				}
			}
		}
	}

	/**
	 * Per pair: (1 - p * regP_i * regP_j) * density of the non-mates.
	 */
	protected void calcPFMultNon(double[] pfMult_i, double prob_i, StatDistribution distrib_i) {
		// The prior is the complement of the mates prior of the same pair, so the two priors of a
		// pair sum to one.
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					pfMult_i[count++] = (1 - prob_i * _regPs[_inds[i]] * _regPs[_inds[j]]) * distrib_i.calcF(sim);
				}
			}
		}
	}

	/**
	 * Posterior share of one component for each pair.
	 */
	protected double calcGi(double[] g_i, double[] pfMult_i, double[] pfMult_other) {
		// The two shares of a pair sum to one. If both products of a pair are zero, the share is
		// NaN and so is the returned sum.
		double sumGi = 0;
		for (int k = 0; k < g_i.length; ++k) {
			g_i[k] = pfMult_i[k] / (pfMult_i[k] + pfMult_other[k]);
			sumGi += g_i[k];
		}
		return sumGi;
	}

	/**
	 * One pooled std shared by both components, weighted by their posterior shares.
	 */
	protected double calcCombinedStd(double[] g1_i, double[] g2_i, double sumG1_i, double sumG2_i, double exp1, double exp2) {
		// Because the two shares of each pair sum to one, the denominator equals the number of
		// non-NaN pairs.
		double sigma = 0;
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					sigma += g1_i[count] * Math.pow(exp1 - sim, 2);
					sigma += g2_i[count] * Math.pow(exp2 - sim, 2);
					count++;
				}
			}
		}
		return Math.sqrt(sigma / (sumG1_i + sumG2_i));
	}

	/**
	 * The products already include the priors, so each term is the log of the mixture density of a
	 * pair.
	 */
	protected double calcLikelihood(double[] pfMult_mates, double[] pfMult_non) {
		double likelihood = 0;
		for (int k = 0; k < pfMult_mates.length; ++k) {
			likelihood += Math.log(pfMult_mates[k] + pfMult_non[k]);
		}
		return likelihood;
	}

	/**
	 * With the default range, 0.35 becomes 0.2 and 0.005 becomes 0.01.
	 */
	private double clampPMates(double p) {
		return Math.max(_minPMates, Math.min(_maxPMates, p));
	}

	public void run(ProgressManager progMan) {
		if (_nonNaNCount <= 10) {
			throw new IllegalStateException("CEM::Run - not enough values");
		}

		double[] pfMultMates = new double[_nonNaNCount];
		double[] pfMultNon = new double[_nonNaNCount];

		// Without self-initialization, the distributions and _matesP are used as they stand.
		if (_selfInit) {
			init(progMan);
		}
		_matesP = clampPMates(_matesP);

		System.out.println("Initial mates:" + _matesDist);
		System.out.println("Initial non-mates:" + _nonDist);
		System.out.println("Initial p-mates:" + _matesP);

		progMan.setTitle("Starts iterating...");

		// These products are computed before the loop, so the first likelihood and the first
		// E-step use the starting parameters.
		calcPFMultMates(pfMultMates, _matesP, _matesDist);
		calcPFMultNon(pfMultNon, _matesP, _nonDist);

		double[] gMates = new double[_nonNaNCount];
		double[] gNon = new double[_nonNaNCount];

		// The -1 sentinel forces at least one round.
		double oldLikelihood = -1;
		double newLikelihood = calcLikelihood(pfMultMates, pfMultNon);
		int iters = 0;
		// Keeping local copies means that when an update flag is off, the previous value is
		// reused.
		double expM = _matesDist.getExp();
		double stdM = _matesDist.getStd();
		double expN = _nonDist.getExp();
		double stdN = _nonDist.getStd();
		// Looping stops once a round gains less than EPS_IMPROVE in log-likelihood.
		while (oldLikelihood == -1 || newLikelihood - oldLikelihood >= EPS_IMPROVE) {
			oldLikelihood = newLikelihood;

			// The E-step computes posterior shares from the current products.
			double sumGMates = calcGi(gMates, pfMultMates, pfMultNon);
			if (sumGMates == 0) {
				throw new IllegalStateException("sumGMates == 0");
			}
			double sumGNon = calcGi(gNon, pfMultNon, pfMultMates);
			if (sumGNon == 0) {
				throw new IllegalStateException("sumGNon == 0");
			}

			// The M-step uses calcExp and calcStd from the base class; calcCombinedStd gives both
			// components one pooled std.
			if (_updateExp) {
				expM = calcExp(gMates, sumGMates);
				expN = calcExp(gNon, sumGNon);
			}
			if (_updateStd) {
				if (!_sameStd) {
					stdM = calcStd(gMates, sumGMates, expM);
					stdN = calcStd(gNon, sumGNon, expN);
				} else {
					stdM = calcCombinedStd(gMates, gNon, sumGMates, sumGNon, expM, expN);
					stdN = stdM;
				}
			}
			_matesDist.init(expM, stdM);
			_nonDist.init(expN, stdN);

			if (_updateP) {
				// No clamping is applied here, so _matesP can leave the range during the
				// iterations.
				_matesP = sumGMates / _regsSum;
			}

			// These refreshed products feed both the likelihood check and the next E-step.
			calcPFMultMates(pfMultMates, _matesP, _matesDist);
			calcPFMultNon(pfMultNon, _matesP, _nonDist);

			newLikelihood = calcLikelihood(pfMultMates, pfMultNon);
			if (Double.isNaN(newLikelihood)) {
				throw new IllegalStateException("The likelihood went NaN");
			}

			iters++;
			progMan.setTitle("Iteraction " + iters);
			if (iters % _plotIterCount == 0) {
				System.out.println(iters + ", likelihood=" + newLikelihood);
				System.out.println("mates:" + _matesDist);
				System.out.println("non-mates:" + _nonDist);
				System.out.println("p-mates:" + _matesP);
			}
		}

		// The final clamp does not refit the distributions, and _likelihood stays the value
		// computed with the unclamped probability.
		_matesP = clampPMates(_matesP);
		_likelihood = newLikelihood;

		System.out.println("EM finished after " + iters + " iterations");
		System.out.println("Mates Distribution:" + _matesDist);
		System.out.println("Non-Mates Distribution:" + _nonDist);
		System.out.println("Mates P:" + _matesP);
	}
}

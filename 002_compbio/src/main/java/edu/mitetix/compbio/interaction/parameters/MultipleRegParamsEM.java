/*
 * Fits a three-component normal mixture of mates, foes and non-mates to the non-NaN pairwise
 * similarities of the selected elements by expectation maximization. run seeds the components
 * either from setInitial or, by default, from the grid search in init. It then alternates E-steps
 * (calcPFMult then calcGi) and M-steps (calcExp and calcStd or calcCombinedStd, plus the
 * probabilities) until a pass gains less than EPS_IMPROVE in log-likelihood. A pair's mate or foe
 * prior is the component probability times both elements' regPs; the non-mate prior is one minus
 * the combined term.
 */
package edu.mitetix.compbio.interaction.parameters;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.stat.StatDistribution;
import edu.mitetix.compbio.util.ProgressManager;

public class MultipleRegParamsEM extends AbstractParamsEM {
	protected NormalDistribution _foesDist = null;

	protected double _foesP;

	private static final double MIN_BORDER = 0.01;

	private static final double MAX_BORDER = 0.2;

	/**
	 * When true, the non-mate mean and std are only re-estimated on the first iteration of run.
	 */
	private boolean _fixedNon = false;

	public MultipleRegParamsEM(SimilarityMatrix<String> simMat, double[] regPs) {
		super(simMat, regPs);
	}

	public NormalDistribution getFoesDistribution() {
		return _foesDist;
	}

	/**
	 * @return the foesP
	 */
	public double getFoesP() {
		return _foesP;
	}

	/**
	 * Supplying all starting parameters turns off the grid search in run; run then updates these
	 * same distribution objects through init, initExp or initStd.
	 */
	public void setInitial(NormalDistribution matesDist, NormalDistribution foesDist, NormalDistribution nonDist, double matesP, double foesP) {
		_matesDist = matesDist;
		_foesDist = foesDist;
		_nonDist = nonDist;
		_matesP = matesP;
		_foesP = foesP;
		_selfInit = false;
	}

	public MultipleRegParamsEM(SimilarityMatrix<String> simMat, double[] regPs, int randCount) {
		super(simMat, regPs, randCount);
	}

	/**
	 * initialize the normal distributions for mates, foes and non-mates
	 */
	private void init(ProgressManager progMan) {
		progMan.setTitle("Seeking start point...");
		double simMean = _simMat.getAverageSimilarity();
		double simStd = _simMat.getSimilarityStd();

		// statistics...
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

		double bestDiff = 1000000;
		double bestPM = 0;
		double bestPF = 0;
		double bestMexp = 0;
		double bestFexp = 0;
		double bestNexp = 0;
		double bestStd = 0;

		bestDiff = Double.MAX_VALUE;

		// seeking for proper initial params
		double currStd = 1;

		// offsets of the mates/foes means, in std units, are in the range [0.5, 2.5]
		for (double delta1 = 0.5; delta1 <= 2.5; delta1 += 0.1) {
			for (double delta2 = 0.5; delta2 <= 2.5; delta2 += 0.1) {
				// probabilities to be mate or foe are in [0.02, 0.25]...
				for (double currPM = 0.02; currPM <= 0.25; currPM += 0.01) {
					for (double currPF = 0.02; currPF <= 0.25; currPF += 0.01) {
						double currPN = 1 - currPF - currPM;
						// we use the assumption that expF is lower than simMean,
						// expM is greater, with appropriate gaussians
						double currExpN = simMean - currPM * delta1 * currStd + currPF * delta2 * currStd;
						double currExpM = currExpN + delta1 * currStd;
						double currExpF = currExpN - delta2 * currStd;
						// with these assumptions we get:
						double correction = 2 * currPM * currPF * (currExpN * currExpF + currExpN * currExpM - 1);
						double denom = 1 + (currPM) * (1 - currPM) * delta1 * delta1 + (currPF) * (1 - currPF) * delta2 * delta2;
						// the final current std
						double nextStd = Math.sqrt((simStd * simStd - correction) / denom);

						// A negative root argument gives NaN; such a candidate is skipped and
						// the previous std is kept for the next candidates.
						if (Double.isNaN(nextStd)) {
							continue;
						}
						currStd = nextStd;
						// A std below half the overall std rejects the candidate, but currStd
						// already holds it and carries it into the next candidate's means.
						if (currStd < simStd / 2) {
							continue;
						}

						NormalDistribution distribM = new NormalDistribution(currExpM, currStd);
						NormalDistribution distribF = new NormalDistribution(currExpF, currStd);
						NormalDistribution distribN = new NormalDistribution(currExpN, currStd);

						// Each predicted fraction is the probability-weighted sum of the three
						// components' upper tails at that threshold, compared below with the
						// observed fractions.
						double approxPerAbove = (currPM) * (1 - distribM.approxPhi(simMean)) + (currPF) * (1 - distribF.approxPhi(simMean)) + (currPN) * (1 - distribN.approxPhi(simMean));
						double approxPerPlus = (currPM) * (1 - distribM.approxPhi(simMean + simStd)) + (currPF) * (1 - distribF.approxPhi(simMean + simStd)) + (currPN) * (1 - distribN.approxPhi(simMean + simStd));
						double approxPerMinus = (currPM) * (1 - distribM.approxPhi(simMean - simStd)) + (currPF) * (1 - distribF.approxPhi(simMean - simStd)) + (currPN) * (1 - distribN.approxPhi(simMean - simStd));

						double currDiff = Math.abs(approxPerAbove - perAbove) + Math.abs(approxPerPlus - perAbovePlus) + Math.abs(approxPerMinus - perAboveMinus);
						if (currDiff < bestDiff) {
							bestDiff = currDiff;
							bestPM = currPM;
							bestPF = currPF;
							bestMexp = currExpM;
							bestFexp = currExpF;
							bestNexp = currExpN;
							bestStd = currStd;
						}
					}
				}
			}
		}

		_matesDist = new NormalDistribution(bestMexp, bestStd);
		_foesDist = new NormalDistribution(bestFexp, bestStd);
		_nonDist = new NormalDistribution(bestNexp, bestStd);
		_matesP = bestPM;
		_foesP = bestPF;
	}

	/**
	 * Fills slot k with prior times density for the k-th non-NaN pair; for example, prob 0.1,
	 * regPs 0.5 and 0.8, and density 2 give 0.1*0.5*0.8*2 = 0.08.
	 */
	protected void calcPFMultMatesFoes(double[] pfMult_i, double prob_i, StatDistribution distrib_i) {
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					pfMult_i[count++] = prob_i * _regPs[_inds[i]] * _regPs[_inds[j]] * distrib_i.calcF(sim);
				}
			}
		}
		if (count != pfMult_i.length) {
			throw new IllegalStateException("The vector size is bogus!");
		}
	}

	/**
	 * run passes the mates-plus-foes probability here, so the three priors of each pair sum to
	 * one: pM*r*r + pF*r*r + (1 - (pM+pF)*r*r).
	 */
	protected void calcPFMultNon(double[] pfMult_i, double prob_i, StatDistribution distrib_i) {
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					pfMult_i[count++] = (1 - prob_i * _regPs[_inds[i]] * _regPs[_inds[j]]) * distrib_i.calcF(sim);
				}
			}
		}
		if (count != pfMult_i.length) {
			throw new IllegalStateException("The vector size is bogus!");
		}
	}

	/**
	 * Sets each pair's responsibility to component i's share of the three prior-times-density
	 * terms, and returns their sum. For example, terms 0.08, 0.02 and 0.10 give 0.08/0.20 = 0.4.
	 */
	protected double calcGi(double[] g_i, double[] pfMult_i, double[] pfMult_other1, double[] pfMult_other2) {
		double sumGi = 0;
		for (int k = 0; k < g_i.length; ++k) {
			g_i[k] = pfMult_i[k] / (pfMult_i[k] + pfMult_other1[k] + pfMult_other2[k]);
			sumGi += g_i[k];
		}
		return sumGi;
	}

	/**
	 * For the shared-std mode, this pools all three components' weighted squared deviations over
	 * the sum of all responsibilities.
	 */
	protected double calcCombinedStd(double[] g1_i, double[] g2_i, double[] g3_i, double sumG1_i, double sumG2_i, double sumG3_i, double exp1, double exp2, double exp3) {
		double sigma = 0;
		int count = 0;
		for (int i = 0; i < _inpSize; ++i) {
			for (int j = i + 1; j < _inpSize; ++j) {
				float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
				if (!Float.isNaN(sim)) {
					sigma += g1_i[count] * Math.pow(exp1 - sim, 2);
					sigma += g2_i[count] * Math.pow(exp2 - sim, 2);
					sigma += g3_i[count] * Math.pow(exp3 - sim, 2);
					count++;
				}
			}
		}
		if (count != g1_i.length) {
			throw new IllegalStateException("The vector size is bogus!");
		}
		return Math.sqrt(sigma / (sumG1_i + sumG2_i + sumG3_i));
	}

	/**
	 * Sums over pairs the log of the mixture density, so a pair whose three terms are all zero
	 * adds negative infinity.
	 */
	protected double calcLikelihood(double[] pfMult_mates, double[] pfMult_foes, double[] pfMult_non) {
		double likelihood = 0;
		for (int k = 0; k < pfMult_mates.length; ++k) {
			likelihood += Math.log(pfMult_mates[k] + pfMult_foes[k] + pfMult_non[k]);
		}
		return likelihood;
	}

	public void run(ProgressManager progMan) {
		// These are sized by the base-class pair count, which each helper checks against its own
		// pair walk.
		double[] pfMultMates = new double[_nonNaNCount];
		double[] pfMultFoes = new double[_nonNaNCount];
		double[] pfMultNon = new double[_nonNaNCount];

		if (_selfInit) {
			init(progMan);
		}

		System.out.println("Initial mates:" + _matesDist);
		System.out.println("Initial foes:" + _foesDist);
		System.out.println("Initial non-mates:" + _nonDist);
		System.out.println("Initial p-mates:" + _matesP);
		System.out.println("Initial p-foes:" + _foesP);

		progMan.setTitle("Starts iterating...");

		double bestPM;
		double bestPF;		
		// With fewer than MIN_VALS_NUM (5000) pairs, the starting mates probability is capped at
		// 0.2; with 10 or fewer pairs the fit is refused.
		if (_nonNaNCount < MIN_VALS_NUM) {
			if (_nonNaNCount <= 10) {
				throw new IllegalStateException("CEM::Run - not enough values");
			}

			bestPM = _matesP;
			bestPF = _foesP;

			calcPFMultMatesFoes(pfMultMates, bestPM, _matesDist);
			calcPFMultMatesFoes(pfMultFoes, bestPF, _foesDist);
			calcPFMultNon(pfMultNon, bestPM + bestPF, _nonDist);

			calcLikelihood(pfMultMates, pfMultFoes, pfMultNon);
			int v_counter = 0;
			if (_matesP > 0.2) {
				_matesP = 0.2;
			}
		}

		if (_matesP <= 0.0 || _matesP > 1) {
			throw new IllegalStateException("CEM::Run - illegal value of initial mates prob");
		}

		calcPFMultMatesFoes(pfMultMates, _matesP, _matesDist);
		calcPFMultMatesFoes(pfMultFoes, _foesP, _foesDist);
		calcPFMultNon(pfMultNon, _matesP + _foesP, _nonDist);

		double[] gMates = new double[_nonNaNCount];
		double[] gFoes = new double[_nonNaNCount];
		double[] gNon = new double[_nonNaNCount];

		// The value -1 marks that no pass has run yet, which forces at least one iteration.
		double oldLikelihood = -1;
		double newLikelihood = calcLikelihood(pfMultMates, pfMultFoes, pfMultNon);
		int iters = 0;
		double expM = _matesDist.getExp();
		// The std values stay NaN unless _updateStd is set, and they are only written to the
		// distributions in that case.
		double stdM = Double.NaN;
		double expF = _foesDist.getExp();
		double stdF = Double.NaN;
		double expN = _nonDist.getExp();
		double stdN = Double.NaN;
		while (oldLikelihood == -1 || newLikelihood - oldLikelihood >= EPS_IMPROVE) {
			oldLikelihood = newLikelihood;

			// This is the E-step. A zero responsibility sum is rejected because the M-step divides
			// by it.
			double sumGMates = calcGi(gMates, pfMultMates, pfMultFoes, pfMultNon);
			if (sumGMates == 0) {
				throw new IllegalStateException("sumGMates == 0");
			}
			double sumGFoes = calcGi(gFoes, pfMultFoes, pfMultMates, pfMultNon);
			if (sumGFoes == 0) {
				throw new IllegalStateException("sumGFoes == 0");
			}
			double sumGNon = calcGi(gNon, pfMultNon, pfMultMates, pfMultFoes);
			if (sumGNon == 0) {
				throw new IllegalStateException("sumGNon == 0");
			}

			if (_updateExp) {
				expM = calcExp(gMates, sumGMates);
				expF = calcExp(gFoes, sumGFoes);
				if (iters == 0 || !_fixedNon) {
					expN = calcExp(gNon, sumGNon);
				}
			}
			if (_updateStd) {
				if (!_sameStd) {
					stdM = calcStd(gMates, sumGMates, expM);
					stdF = calcStd(gFoes, sumGFoes, expF);
					if (iters == 0 || !_fixedNon) {
						stdN = calcStd(gNon, sumGNon, expN);
					}
				} else {
					stdM = calcCombinedStd(gMates, gFoes, gNon, sumGMates, sumGFoes, sumGNon, expM, expF, expN);
					stdF = stdM;
					if (iters == 0 || !_fixedNon) {
						stdN = stdM;
					}
				}
			}

			// Only the parts enabled by setUpdateMode are written back; with both flags off, the
			// distribution objects are left unchanged.
			if (_updateExp && _updateStd) {
				_matesDist.init(expM, stdM);
			} else if (_updateExp) {
				_matesDist.initExp(expM);
			} else if (_updateStd) {
				_matesDist.initStd(stdM);
			}

			if (_updateExp && _updateStd) {
				_foesDist.init(expF, stdF);
			} else if (_updateExp) {
				_foesDist.initExp(expF);
			} else if (_updateStd) {
				_foesDist.initStd(stdF);
			}

			if (_updateExp && _updateStd) {
				_nonDist.init(expN, stdN);
			} else if (_updateExp) {
				_nonDist.initExp(expN);
			} else if (_updateStd) {
				_nonDist.initStd(stdN);
			}

			// The new probability is the responsibility sum divided by the sum of regPs products
			// over the non-NaN pairs; for example, 50 over 500 gives 0.05.
			if (_updateP) {
				double sumRegsM = 0;
				int count = 0;
				for (int i = 0; i < _inpSize; ++i) {
					for (int j = i + 1; j < _inpSize; ++j) {
						float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
						if (!Float.isNaN(sim)) {
							sumRegsM += _regPs[_inds[i]] * _regPs[_inds[j]];
							count++;
						}
					}
				}
				count = 0;
				double sumRegsF = 0;
				for (int i = 0; i < _inpSize; ++i) {
					for (int j = i + 1; j < _inpSize; ++j) {
						float sim = _simMat.getSimilarity(_inds[i], _inds[j]);
						if (!Float.isNaN(sim)) {
							sumRegsF += _regPs[_inds[i]] * _regPs[_inds[j]];
							count++;
						}
					}
				}
				_matesP = sumGMates / sumRegsM;
				_foesP = sumGFoes / sumRegsF;
			}

			// Recomputes the prior-times-density vectors with the new parameters, for both the
			// likelihood below and the next E-step.
			calcPFMultMatesFoes(pfMultMates, _matesP, _matesDist);
			calcPFMultMatesFoes(pfMultFoes, _foesP, _foesDist);
			calcPFMultNon(pfMultNon, _matesP + _foesP, _nonDist);

			newLikelihood = calcLikelihood(pfMultMates, pfMultFoes, pfMultNon);

			if (Double.isNaN(newLikelihood)) {
				throw new IllegalStateException("The likelihood went NaN");
			}
			// A drop in likelihood aborts the run, with both values printed to stderr first.
			if (newLikelihood < oldLikelihood) {
				System.out.flush();
				System.err.flush();
				System.err.println("Prev likelihood:" + oldLikelihood);
				System.err.println("New likelihood:" + newLikelihood);
				throw new IllegalStateException("The likelihood went down during EM.");
			}

			iters++;
			progMan.setTitle("Iteraction " + iters);
			if (iters % _plotIterCount == 0) {
				System.out.println(iters + ", likelihood=" + newLikelihood);
				System.out.println("mates:" + _matesDist);
				System.out.println("foes:" + _foesDist);
				System.out.println("non-mates:" + _nonDist);
				System.out.println("p-mates:" + _matesP);
				System.out.println("p-foes:" + _foesP);
			}
		}

		// The probabilities are floored at MIN_BORDER (0.01) after convergence, so getMatesP and
		// getFoesP never return less.
		if (_matesP < MIN_BORDER) {
			_matesP = MIN_BORDER;
		}
		if (_foesP < MIN_BORDER) {
			_foesP = MIN_BORDER;
		}

		_likelihood = newLikelihood;

		System.out.println("EM finished after " + iters + " iterations");
		System.out.println("Mates Distribution:" + _matesDist);
		System.out.println("Foes Distribution:" + _foesDist);
		System.out.println("Non-Mates Distribution:" + _nonDist);
		System.out.println("Mates P:" + _matesP);
		System.out.println("Foes P:" + _foesP);
	}
}

/*
 * Estimates a two-component normal mixture over the upper-triangle similarities of a
 * SimilarityMatrix: a "mates" component with weight _matesP and a "non-mates" component with
 * weight 1 - _matesP. run() calls init() to seed both components by grid search against threshold
 * counts. It then optionally raises the weight for small inputs and iterates EM until the
 * log-likelihood gain drops below 0.5. Every per-pair array shares one index order,
 * (0,1),(0,2),…,(1,2),…, filled by the same i<j double loop, so index k names the same pair in all
 * arrays.
 */
package edu.mitetix.compbio.interaction.parameters;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.stat.NormalDistribution;

public class SimpleParamsEM extends AbstractParamsEM {

	/**
	 * Lower bound applied to _matesP once EM has converged.
	 */
	private static final double MIN_BORDER = 0.1;

	/**
	 * Upper bound applied only to the small-input initial weight in run().
	 */
	private static final double MAX_BORDER = 0.9;
	
	public SimpleParamsEM( SimilarityMatrix<String> simMat ) {
		
		super( simMat, null );
	}
	
	/**
	 * Fits the mixture by matching three observed tail fractions rather than by likelihood, and
	 * stores the best fit in _matesDist, _nonDist and _matesP; run() requires these to be set
	 * before EM starts.
	 */
	private void init() {

		double simMean = _simMat.getAverageSimilarity();
		double simStd = _simMat.getSimilarityStd();
		
		int countAbove = 0, countAbovePlus = 0, countAboveMinus = 0;
		// Number of unordered pairs i<j; with fewer than two items this is 0 and the fractions
		// below are 0/0.
		int count = (_inpSize * (_inpSize-1))/ 2;
		for ( int i=0;i<_inpSize;i++ ) {
			
			for ( int j=i+1;j<_inpSize;j++ ) {
				
				float sim = _simMat.getSimilarity( i, j );
				if ( sim > simMean ) {
					
					countAbove++;
				}
				
				if ( sim >= (simMean+simStd) ) {
					
					countAbovePlus++;
				}
				
				if ( sim >= (simMean-simStd) ) {
					
					countAboveMinus++;
				}
			}
		}
		// Observed shares of pairs above the mean, at or above mean+std, and at or above mean-std;
		// these are the targets the model must reproduce.
		double perAbove = ((double)countAbove) / count;
		double perAbovePlus = ((double)countAbovePlus) / count;
		double perAboveMinus = ((double)countAboveMinus) / count;
		
		double bestDiff = 1000000;
		double bestP = 0;
		double bestTexp = 0;
		double bestFexp = 0;
		double bestStd = 0;

		//Phi( (x?-x-)/s )
		bestDiff = Double.MAX_VALUE;
		// Grid: delta is the gap between the two means in units of the shared component std (0.5
		// to 2.5), currP the mates weight (0.02 to 0.25).
		for ( double delta=0.5;delta<=2.5;delta+=0.1 ) {
			
			// The component std s = simStd/sqrt(1+p(1-p)delta²) gives the mixture the observed
			// variance, and a non-mates mean of simMean - p·delta·s gives it the observed mean;
			// e.g. simMean 0.5, simStd 0.2, p 0.1, delta 2 give s≈0.1715, means ≈0.4657 and
			// ≈0.8087, and 0.9·0.4657+0.1·0.8087 = 0.5.
			for ( double currP=0.02;currP<=0.25;currP+=0.01 ) {
				
				//[Std[X]^2-p*(1-p)*(x?-x-)^2]/(1-p)
				double currStd = Math.sqrt(Math.pow(simStd, 2.0)/(1 + currP*(1-currP)*delta*delta));
				//We don't want too small STD
				//Maybe instead of this should check validity (variance>=0)
				if ( simStd < (simStd/2.0) ) {
					
					continue;
				}
				
				//x_/x+ = (1-p)C/[(1-p)C+pD]
				double currExpF = simMean-currP*delta*currStd;
				NormalDistribution distribF = new NormalDistribution( currExpF, currStd );
				double currExpT = currExpF+delta*currStd;
				NormalDistribution distribT = new NormalDistribution( currExpT, currStd );
				
				// The model's share above each threshold, computed as the weighted upper tails 1 -
				// approxPhi of both components.
				double approxPerAbove = ((1-currP)*(1-distribF.approxPhi( simMean ))) + 
										(currP*(1-distribT.approxPhi( simMean )));
				double approxPerPlus = ((1-currP)*(1-distribF.approxPhi( simMean+simStd ))) + 
										(currP*(1-distribT.approxPhi( simMean+simStd )));
				double approxPerMinus = ((1-currP)*(1-distribF.approxPhi( simMean-simStd ))) + 
										(currP*(1-distribT.approxPhi( simMean-simStd )));
				
				// Sum of absolute errors over the three thresholds; the strict < keeps the first
				// minimum in loop order on ties.
				double currDiff = Math.abs(approxPerAbove-perAbove) + 
									Math.abs(approxPerPlus-perAbovePlus) + 
									Math.abs(approxPerMinus-perAboveMinus);
				
				if ( currDiff < bestDiff ) {
					
					bestDiff = currDiff;
					bestP = currP;
					bestTexp = currExpT;
					bestFexp = currExpF;
					bestStd = currStd;
				}
			}
		}
		// Both components get the same std from the grid search; EM may later give them different
		// ones.
		_matesDist = new NormalDistribution( bestTexp, bestStd );
		_nonDist = new NormalDistribution( bestFexp, bestStd );
		_matesP = bestP;
	}
	
	//calculate for interactions between and within a module
	protected void calcPFMult_i( double[] pfMult_i, double prob_i, edu.mitetix.compbio.stat.StatDistribution distrib_i ) {
		
		// Writes prob_i · calcF(similarity) for each pair, in the shared pair order, into the
		// caller's array, overwriting it in place.
		int count = 0;
		for ( int i=0;i<_inpSize;i++ ) {
			
			for ( int j=i+1;j<_inpSize;j++ ) {
				
				pfMult_i[count++] = prob_i * distrib_i.calcF( _simMat.getSimilarity( i, j  ) );
			}
		}
	}
	
	//TODO: test
	protected double calcGi( double[] g_i, double[] pfMult_i, double[] pfMult_other ) {
		
		// Fills g_i with each pair's posterior share for component i, p_i f_i / (p_i f_i + p_other
		// f_other), and returns their sum, the effective pair count of component i; if both
		// products are 0 the entry becomes NaN.
		double sumGi = 0;
		for ( int k=0;k<g_i.length;k++ ) {
		
			g_i[k] = pfMult_i[k] / (pfMult_i[k] + pfMult_other[k]);
			
			sumGi += g_i[k];
		}
		
		return sumGi;
	}

	@Override
	protected double calcExp( double[] g_i, double sumG_i ) {
		
		// Weighted mean of the similarities using the posteriors g_i; it relies on g_i following
		// the same pair order as the i<j loop here.
		double sigmaGS = 0;
		int count = 0;
		for ( int i=0;i<_inpSize;i++ ) {
			
			for ( int j=i+1;j<_inpSize;j++ ) {
				
				sigmaGS += g_i[count++] * _simMat.getSimilarity(i,j);
			}
		}
		
		return sigmaGS / sumG_i;
	}
	
	protected double calcLikelihood( double[] pfMult_mates, double[] pfMult_nonMates ) {
		
		// Log-likelihood of the mixture: the sum over pairs of log(p·f_mates + (1-p)·f_non); a
		// pair with both products 0 makes it -Infinity.
		double likelihood = 0;
		for ( int k=0;k<pfMult_mates.length;k++ ) {
		
			likelihood += Math.log( pfMult_mates[k] + pfMult_nonMates[k] );
		}
		
		return likelihood;
	}
	
	
	public void run() {

		// Pair count; every per-pair array is sized to it.
		int valsNum = (_inpSize * (_inpSize-1))/ 2;

		//Pre-calculate half of the Mult values
		double pfMultTrue[] = new double[valsNum];
		double pfMultFalse[] = new double[valsNum];
		
		// init() runs before the size check so that the small-input branch can use its
		// distributions and weight.
		init();
		
		if ( valsNum < MIN_VALS_NUM ) {
			
			//crude method of choosing initial probability
			// mates|d vs. nonMates|d
			if (_matesDist == null || _nonDist == null) {
				
				throw new IllegalStateException( "CEM::Run - not enough values" );
			}
			
			// For small inputs with more than 10 pairs, the initial weight may be raised based on
			// which component explains each pair better.
			if ( valsNum > 10 ) {
				
				//pMates = P(d|mates) / [P(d|mates)+P(d|nonMates)]
				
				double bestP = _matesP;
				calcPFMult_i( pfMultTrue, bestP, _matesDist );
				calcPFMult_i( pfMultFalse, 1 - bestP, _nonDist );
				
				double bestL = calcLikelihood( pfMultTrue, pfMultFalse );
				
				int v_counter = 0;
				for ( int v_i=0;v_i<valsNum;v_i++ ) {
					
					// Dividing each product by its weight leaves the bare component values, so
					// this counts pairs whose mates value exceeds the non-mates value.
					if ( pfMultTrue[v_i]/bestP > pfMultFalse[v_i]/(1 - bestP) ) {
						
						v_counter++;
					}
				}
				
				for ( double newP = _matesP + 0.01;newP <= 0.99;newP += 0.01 ) {
					
					calcPFMult_i( pfMultTrue, newP, _matesDist );
					calcPFMult_i( pfMultFalse, 1 - newP, _nonDist );
					
					double currL = calcLikelihood( pfMultTrue, pfMultFalse );
					if ( currL > bestL ) {
						
						bestL = currL;
						bestP = newP;
					}
				}
				// The final candidate is the share of pairs counted above; _matesP keeps the
				// larger of it and the init() weight, capped at MAX_BORDER.
				bestP = (double)v_counter / valsNum;

				_matesP = (_matesP > bestP) ? _matesP : bestP;
				_matesP = (_matesP > MAX_BORDER) ? MAX_BORDER : _matesP;
			}
		}
		
		// EM needs a weight in (0, 1]; a value of 0 would make every mates product 0.
		if ( _matesP <= 0 || _matesP > 1 ) {
			
			throw new IllegalStateException( "CEM::Run - illegal value of initial mates prob" );
		}
		/////////////////end initial conditions////////////////////////////////////
		
		calcPFMult_i( pfMultTrue, _matesP, _matesDist );
		// Products for the starting parameters, which the first E-step reads.
		calcPFMult_i( pfMultFalse, 1 - _matesP, _nonDist );
		
		
		//estimated pair-probability of belonging to module, 
		//normalized to include other modules
		double[] gTrue = new double[valsNum];
		double[] gFalse = new double[valsNum];
		
		
		//Finished pre-calculations, start EM
		//calculate g's based on initial conditions
		
		//todo: check convergence is ok
		double oldLikelihood = -1;
		double newLikelihood = calcLikelihood( pfMultTrue, pfMultFalse );
		
		int iters = 0;
		
		// The -1 sentinel forces at least one iteration; after that, EM continues while each step
		// gains at least 0.5 in log-likelihood.
		while ( oldLikelihood == -1 || newLikelihood-oldLikelihood >= 0.5 ) {
			
			oldLikelihood = newLikelihood;
			
			// Both posteriors are computed from the same old products before either distribution
			// is updated, so the E-step is finished before the M-step changes anything.
			double sumGTrue = calcGi( gTrue, pfMultTrue, pfMultFalse );
			if ( sumGTrue == 0 ) {
				throw new IllegalStateException( "sumGTrue == 0" );
			}
			 double sumGFalse = calcGi( gFalse, pfMultFalse, pfMultTrue );
			if ( sumGFalse == 0 ) {
				throw new IllegalStateException( "sumGFalse == 0" );
			}
			
			double exp = calcExp( gTrue, sumGTrue );
			_matesDist.init( exp, calcStd( gTrue, sumGTrue, exp ) );
			
			exp = calcExp( gFalse, sumGFalse );
			_nonDist.init( exp, calcStd( gFalse, sumGFalse, exp ));
			
			// New weight: the mates share of the total effective count; since each pair's two
			// posteriors sum to 1, the denominator is normally the pair count.
			_matesP = sumGTrue / (sumGTrue + sumGFalse);
			
			calcPFMult_i( pfMultTrue, _matesP, _matesDist );
			calcPFMult_i( pfMultFalse, 1 - _matesP, _nonDist );
			
			newLikelihood = calcLikelihood( pfMultTrue, pfMultFalse );
			
			// EM must never lower the likelihood, so a drop aborts the run.
			if ( newLikelihood < oldLikelihood ) {
				
				throw new IllegalStateException( "The likelihood went down during EM" );
			}
			iters++;
			if ( iters % 10 == 0 ) {
				
				System.out.println( iters+", likelihood="+newLikelihood );
				System.out.println( "Mates Distribution:"+_matesDist );
				System.out.println( "Non-Mates Distribution:"+_nonDist );
				System.out.println( "Mates P:"+_matesP );
			}
		}
		// Any value below MIN_BORDER (0.1) is raised to it, so the stored weight never falls
		// below 0.1.
		if ( _matesP < MIN_BORDER ) {
			_matesP = MIN_BORDER;
		}
		
		// Stores the likelihood of the last parameters, before the MIN_BORDER raise above.
		_likelihood = newLikelihood;
		
		System.out.println( "EM finished after "+iters+" iterations" );
		System.out.println( "Mates Distribution:"+_matesDist );
		System.out.println( "Non-Mates Distribution:"+_nonDist );
		System.out.println( "Mates P:"+_matesP );
	}
}

/*
 * Computes a log-ratio weight for a pair from two similarity distributions mixed under two priors,
 * beta on top and pmates below, both scaled by the pair's regulation weights. The constructor
 * samples the unscaled ratio across similarities to record its lowest and highest values and where
 * they occur. getWeight then returns one of those stored bounds past that point, depending on
 * which distribution has the smaller std.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.interaction.algo.AbstractPairwiseWeightingScheme;
import edu.mitetix.compbio.stat.StatDistribution;

public class DoubleMixtureWeightingScheme extends AbstractPairwiseWeightingScheme
{
    private double[] _regs;
    private double _pmates;
    private double _beta;
    private StatDistribution _dist1;
    private StatDistribution _dist2;

	public DoubleMixtureWeightingScheme(double[] regs, double pmates, double beta, StatDistribution dist1, StatDistribution dist2)
	{			
		_regs = regs; // Regulation weights...
		_pmates = pmates;
		_beta = beta;
		_dist1 = dist1;
		_dist2 = dist2;		
		
		// Precalculate the empirical weight bounds over the similarity range [-1, 1], used to clamp weights out of that range
		empMin = Double.MAX_VALUE;
		empMax = -Double.MAX_VALUE;
		// Samples 1000 similarities: k=0 gives -1, k=500 gives 0 and k=999 gives 0.998, so +1
		// itself is never sampled.
		for (int k = 0; k < 1000; k++)
		{
			float sim = (k/1000f)*2f - 1f;
			double f1 = _dist1.calcF(sim);
			double f2 = _dist2.calcF(sim);
			
			double nom = _beta*f1 + (1 - _beta)*f2;
			double denom = (_pmates)*f1 + (1- _pmates)*f2;
		
			double w = Math.log(nom/denom);
			// Strict comparisons keep the first sampled sim at which a tied extreme occurs.
			if (w < empMin)
			{
				empMin = w;
				empSimMin = sim;
			}
			if (w > empMax)
			{
				empMax = w;
				empSimMax = sim;
			}
		}
	}
	
	public double getWeight(int ind1, int ind2, float sim) 
	{
		// With no regulation weights the product stays 1 and both priors are used unscaled; for
		// example regs 0.5 and 0.4 give 0.2, so the numerator prior becomes 0.2*beta.
		double regProd = 1;
		if (_regs != null)
			regProd = _regs[ind1] * _regs[ind2];
		
		// Above the sampled maximum point the stored maximum is returned only when the first
		// distribution has the smaller std; the lower bound below mirrors this.
		if (sim > empSimMax && _dist1.getStd() < _dist2.getStd())
			return empMax;
		
		if (sim < empSimMin && _dist1.getStd() > _dist2.getStd())
			return empMin;
				
		double f1 = _dist1.calcF(sim);
		double f2 = _dist2.calcF(sim);
		
		// Scale the priors by the regulation weights of both nodes
		double nomPrior = regProd * _beta;
		double nom = nomPrior*f1 + (1 - nomPrior)*f2;
		
		double denomPrior = regProd * (_pmates);	
		double denom = denomPrior*f1 + (1- denomPrior)*f2;
		
		return Math.log(nom/denom);
	}


	public double getRegulationWeight(int ind) 
	{
		return _regs[ind];
	}
	
	protected boolean isSimilarityUsed()
	{
		return true;
	}

	/**
	 * Field initializers run before the constructor body, so these NaN values are replaced by the
	 * sampled bounds during construction.
	 */
	private double empMin = Double.NaN;
	private double empMax = Double.NaN;
	private double empSimMin = Double.NaN;
	private double empSimMax = Double.NaN;

}

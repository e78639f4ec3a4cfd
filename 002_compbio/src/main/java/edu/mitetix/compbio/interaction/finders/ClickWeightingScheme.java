package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.interaction.algo.AbstractPairwiseWeightingScheme;
import edu.mitetix.compbio.stat.StatDistribution;

/**
 * A weighting scheme based on the log-likelihood function
 * from probability of similarity given correlation to no-correlation.
 */
class ClickWeightingScheme extends AbstractPairwiseWeightingScheme
{
    private double _pmates;
    private StatDistribution _dist1,_dist2;
    
    /**
     * Create a new logl weighting scheme
     * @param pmates the probability of interaction
     * @param dist1 the distribution of similarity for interacting genes
     * @param dist2 the distribution of similarity for NOT interacting genes
     */
    public ClickWeightingScheme(double pmates, StatDistribution dist1, StatDistribution dist2)
    {
        _pmates = pmates;
        _dist1 = dist1;
        _dist2 = dist2;
    }
    
    @Override
	public double getWeight(int ind1, int ind2, float sim)
    {
        // Log of the prior-weighted ratio. It is positive when sim is likelier under _dist1. For
        // example, with pmates 0.5 and f1 = 2·f2 the weight is ln 2 ≈ 0.69.
        double f1 = _dist1.calcF(sim);
        double f2 = _dist2.calcF(sim);
        double nom = _pmates * f1;
        // If f2 is 0 the result is +Infinity. If f1 is 0 it is -Infinity, and if both are 0 it is
        // NaN.
        double denom = (1-_pmates) * f2;
        return (Math.log(nom/denom));     
    }

    @Override
	public double getRegulationWeight(int ind)
    {
        // Every node gets the same regulation weight.
        return (1.0);
    }
    
    @Override
	protected boolean isSimilarityUsed() {return (true);}

	 public boolean normalizeWeights()
	  {
	      return (false);
	  }
}

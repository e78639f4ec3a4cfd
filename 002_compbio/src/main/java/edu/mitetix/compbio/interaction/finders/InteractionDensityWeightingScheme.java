/*
 * Weights a pair of nodes by the log ratio between the chance of their edge state under beta and
 * under random networks. The random edge probabilities come either from a caller-supplied provider
 * or, with the four-argument constructor, from a topological estimate over the nodes named in ids.
 * getWeight looks up both identifiers in the interaction map, ignores the similarity argument, and
 * rejects NaN or infinite results.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AbstractPairwiseWeightingScheme;
import edu.mitetix.compbio.interaction.algo.DirectTopologicalConnectivityAnalysis;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.SimilarityMatrixWeightProvider;

import java.util.AbstractList;

public class InteractionDensityWeightingScheme extends AbstractPairwiseWeightingScheme
{
    public final float DEFAULT_WEIGHT = 0;
    
	/**
	 * Only this constructor estimates the random matrix; the five-argument one keeps whatever
	 * randMat is passed, possibly null.
	 */
	public InteractionDensityWeightingScheme(AbstractList<String> ids, InteractionMap im, double beta, boolean maintainDirected) {
		this(ids, im, beta, maintainDirected, null);

		// Runs after the delegated constructor has set _im, _ids and _maintainDirected, which
		// estimateRandoms reads.
		estimateRandoms();
	}
	
	public InteractionDensityWeightingScheme(AbstractList<String> ids, InteractionMap im, double beta, boolean maintainDirected, IdentifierBasedWeightsProvider randMat)
	{			
		_beta = beta;
		_im = im;
		_ids = ids;
		_maintainDirected = maintainDirected;
		_randMat  = randMat;
	}
	
	public IdentifierBasedWeightsProvider getRandomWeights() {
		return _randMat;
	}
	
	private void estimateRandoms()
	{
		System.out.println("Estimating random connectivity in a network with " + _im.getNodes(_ids).size() + " nodes");
	
		DirectTopologicalConnectivityAnalysis dtca = new DirectTopologicalConnectivityAnalysis(_im, _im.getNodes(_ids));		
		_randMat = new SimilarityMatrixWeightProvider(dtca.estimateRandom(_randomIters, _mcIters, _maintainDirected, true));	
	}
	
	public double getWeight(int ind1, int ind2, float sim) 
	{
	    // A node paired with itself, or an identifier missing from im, gets weight 0.
	    if (ind1 == ind2)
	        return DEFAULT_WEIGHT;

		String id1 = _ids.get(ind1);
		String id2 = _ids.get(ind2);

		Interactor n1 = _im.getInteractor(id1);		
		Interactor n2 = _im.getInteractor(id2);
		
		if (n1 == null || n2 == null)
			return DEFAULT_WEIGHT;
		
		int iedge = _im.edgeExists(n1, n2) ? 1 : 0;
		// With an edge nom is beta, without one it is 1-beta; beta 0.9 gives 0.9 or 0.1.
		double nom = iedge*_beta + (1-iedge)*(1-_beta);
		
		// The 1/1000 pseudo-count keeps prand above zero for pairs with a random weight of 0, so
		// an existing edge gets denom 0.001 rather than 0.
		float prand = _randMat.getWeight(n1.getIdentifier(), n2.getIdentifier()) + 1f/(float)_randomIters; // Pseudo-count correction
		// NaN survives the addition, so an unknown random weight is caught here.
		if (Float.isNaN(prand)) // Unknown, handle
			return DEFAULT_WEIGHT;
		
		double denom = iedge*prand + (1-iedge)*(1f-prand);
		
		// Example: beta 0.9, an edge present and prand 0.101 give log(0.9/0.101), about 2.19.
		double w = Math.log(nom/denom);
		if (Double.isNaN(w))
		{
            throw new IllegalStateException("Illegal NaN in connectivity weight");
		}
		if (Double.isInfinite(w))
		{
            throw new IllegalStateException("Infinite connectivity weight");
		}
		
		return w;		
	}

	public double getRegulationWeight(int ind) 
	{
		// Every node has regulation weight 1.
		return 1.0;
	}
	
	protected boolean isSimilarityUsed()
	{
		return false;
	}
	
	// Properties
	
	private double _beta;
	
	private InteractionMap _im;
	
	/**
	 * Also sets the size of the pseudo-count in getWeight.
	 */
	private int _randomIters = 1000;
	
	private int _mcIters = 10000;
	
	private IdentifierBasedWeightsProvider _randMat = null;
	
	private boolean _maintainDirected = false;
	
	private AbstractList<String> _ids = null;
}

/*
 * Clusters interactors into k groups by k-means over the expression-only HanischCoClustering
 * distances for the data's probe ids, then stores the resulting subsets as the named module list.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.HanischCoClustering;
import edu.mitetix.compbio.interaction.algo.KMeansSimilarity;

public class HanischExpressionFinder  extends AbstractModuleFinder
{
	public HanischExpressionFinder(int k)
	{
		super("Hanisch expression");
		_k = k;
	}

	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) 
	{
		HanischCoClustering hcc = new HanischCoClustering(im, simAna, data.getProbeIds());
		SimilarityMatrix sims = hcc.computeExpressionDistances(progMan);
		// Distances become similarities before k-means, as in the other two finders.
		sims.switchDirection();
		
		KMeansSimilarity kmeansAlg = new KMeansSimilarity(sims, _k);
		kmeansAlg.operate(progMan);
		
		_sa = kmeansAlg.constructSubsets(im);
		_sa.setName("Hanisch expression finder");
	}
	
	/**
	 * The initializer 10 is replaced by the constructor argument before use.
	 */
	private int _k = 10;

}

/*
 * Clusters interactors into k groups by k-means over the connectivity-only HanischCoClustering
 * distances for the data's probe ids, then stores the resulting subsets as the named module list.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.HanischCoClustering;
import edu.mitetix.compbio.interaction.algo.KMeansSimilarity;

public class HanischConnectivityFinder extends AbstractModuleFinder
{
	public HanischConnectivityFinder(int k)
	{
		super("Hanisch connectivity");
		_k = k;
	}

	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) 
	{
		HanischCoClustering hcc = new HanischCoClustering(im, simAna, data.getProbeIds());
		SimilarityMatrix sims = hcc.computeConnectivityDistances(progMan);
		// Distances are turned into similarities here, the form handed to KMeansSimilarity.
		sims.switchDirection();
		
		KMeansSimilarity kmeansAlg = new KMeansSimilarity(sims, _k);
		kmeansAlg.operate(progMan);
		
		_sa = kmeansAlg.constructSubsets(im);
		_sa.setName("Hanisch connectivity finder");
	}
	
	/**
	 * Set only from the constructor argument.
	 */
	private int _k = 0;

}

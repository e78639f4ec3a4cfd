/*
 * Clusters interactors into k groups by k-means over the combined HanischCoClustering distance
 * matrix for the data's probe ids. The distances are flipped before clustering, and the resulting
 * subsets become the finder's named module list.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.HanischCoClustering;
import edu.mitetix.compbio.interaction.algo.KMeansSimilarity;

public class HanischCombinedFinder extends AbstractModuleFinder
{
	/**
	 * The initializer is replaced by the constructor argument, so 10 is never the value used.
	 */
	private int _k = 10;
	
	public HanischCombinedFinder(int k)
	{
		super("Hanisch combined");
		_k = k;
	}

	/**
	 * Clusters the HanischCoClustering distance matrix into _k groups with k-means. As in the
	 * connectivity and expression finders, switchDirection turns the distances into similarities.
	 */
	protected void doFind(InteractionMap im, SimilarityAnalysis simAna, MatrixData data) 
	{
		progMan.setTitle("Computing distances...");
		HanischCoClustering hcc = new HanischCoClustering(im, simAna, data.getProbeIds());
		SimilarityMatrix sims = hcc.computeDistanceMatrix(progMan);
		sims.switchDirection();
		
		progMan.setTitle("Performing clustering...");
		KMeansSimilarity kmeansAlg = new KMeansSimilarity(sims, _k);
		kmeansAlg.operate(progMan);
		
		// The clusters are mapped back onto interactors of im and stored in the inherited _sa.
		_sa = kmeansAlg.constructSubsets(im);
		_sa.setName("Hanisch combined finder");
	}

}

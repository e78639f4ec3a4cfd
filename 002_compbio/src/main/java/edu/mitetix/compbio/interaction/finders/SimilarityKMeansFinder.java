/*
 * Runs k-means with _k clusters on the pairwise similarities of all probes in the data matrix and
 * returns the clusters as modules of the interaction map.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.KMeansSimilarity;

public class SimilarityKMeansFinder extends AbstractModuleFinder {
	
	protected int _k;
	
	public SimilarityKMeansFinder(int k) {
		super("k-means");
		_k = k;
	}

	@Override
	protected void doFind(InteractionMap im,
            SimilarityAnalysis simAna, MatrixData data) { 
		// Ids come from the probes in the data, not from the interaction map, so the similarity
		// matrix rows follow the data's probe order.
		String[] ids = new String[data.sizeProbes()];
		data.getProbeIds().toArray(ids);
		float[][] dists = simAna.getSimilarities(ids);
		SimilarityMatrix sims = new SimilarityMatrix(ids, dists);
		KMeansSimilarity kmeansAlg = new KMeansSimilarity(sims, _k);
		kmeansAlg.operate(progMan);
		_sa = kmeansAlg.constructSubsets(im);
	}

}

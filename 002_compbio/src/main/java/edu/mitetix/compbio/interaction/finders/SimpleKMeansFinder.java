/*
 * Runs k-means with a fixed 10 clusters over the similarities of every interactor in the map and
 * returns the clusters as modules.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.KMeansSimilarity;

public class SimpleKMeansFinder extends AbstractModuleFinder {
	
	public SimpleKMeansFinder() {
		super("k-means");
	}

	@Override
	protected void doFind(InteractionMap im,
            SimilarityAnalysis simAna, MatrixData data) { 
		// Ids are taken from the interaction map itself rather than from the data's probes.
		String[] ids = new String[im.sizeInteractors()];
		im.getIdentifiers().toArray(ids);
		float[][] dists = simAna.getSimilarities(ids);
		SimilarityMatrix sims = new SimilarityMatrix(ids, dists);
		KMeansSimilarity kmeansAlg = new KMeansSimilarity(sims, 10);
		kmeansAlg.operate(progMan);
		_sa = kmeansAlg.constructSubsets(im);
	}

}

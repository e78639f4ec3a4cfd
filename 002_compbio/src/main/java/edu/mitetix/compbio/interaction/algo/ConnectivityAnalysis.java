package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;

/**
 * Source of a pairwise distance matrix over interactors, and of its binned form.
 */
public interface ConnectivityAnalysis {

	public SimilarityMatrix getDistances();
	
	/**
	 * Bin the distance matrix by the shortest distances
	 * @return Bin array
	 */
	public float[][] binDistances();
}

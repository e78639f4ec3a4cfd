/*
 * Adapts a non-symmetric similarity matrix to identifier-pair weights, accepting the pair in
 * either order.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;

public class NonSymmetricSimilarityMatrixWeightProvider implements IdentifierBasedWeightsProvider{
	private NonSymmetricSimilarityMatrix _simMat;
	public NonSymmetricSimilarityMatrixWeightProvider(NonSymmetricSimilarityMatrix simMat){
		_simMat = simMat;
	}
	public float getWeight(String id1, String id2) {
		// Reads id1 as row and id2 as column only when both are present; otherwise queries the
		// swapped order.
		if (_simMat.containsRow(id1) && _simMat.containsColumn(id2))
			return _simMat.getSimilarity(id1,id2);
		else
			return _simMat.getSimilarity(id2,id1);
	}
}

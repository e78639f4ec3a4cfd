/*
 * Supplies pairwise weights by looking up a fixed similarity matrix by id, with a constant
 * regulation weight of 1 and no use of the similarity argument.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.algo.AbstractPairwiseWeightingScheme;

import java.util.AbstractList;

/**
 * Use similarity matrix as weighted graph.
 */
public class SimilarityMatrixWeightingScheme extends 
		AbstractPairwiseWeightingScheme {
	
	private SimilarityMatrix<String> _simMat = null;
	private AbstractList<String> _ids = null;

	/**
	 * Constructor method
	 * @param ids
	 * @param simMat
	 */
	public SimilarityMatrixWeightingScheme(
			AbstractList<String> ids, SimilarityMatrix<String> simMat) {
		super();
		_ids = ids;
		_simMat = simMat;
	}
	
	@Override
	public double getWeight(int ind1, int ind2, float sim) {
		// Self pairs always weigh 0; other indices must be valid positions in _ids and are mapped
		// to ids for the lookup.
		if (ind1 == ind2)
			return 0.0;
		String id1 = _ids.get(ind1);
		String id2 = _ids.get(ind2);
		return _simMat.getSimilarity(id1, id2);
	}

	@Override
	public double getRegulationWeight(int ind) {
		return 1.0d;
	}

	@Override
	protected boolean isSimilarityUsed() {
		return false;
	}

}

package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.AbstractSimilarityAnalysis;
import edu.mitetix.compbio.ds.AdjacencyList;
import edu.mitetix.compbio.ds.LazySimMatrix;
import edu.mitetix.compbio.ds.SimilarityMatrix;

import java.util.Collection;

/**
 * Similarity analysis backed by a precompiled adjacency list; similarity matrices
 * are returned as lazy views over that list.
 */
public class EconomicPrecompiledSimilarityAnalysis extends AbstractSimilarityAnalysis{
	
	private AdjacencyList _adjList;
	
	private String _refID = null;
	
	/**
	 * Returned whenever the adjacency list yields NaN for a pair.
	 */
	private float _defSim = 0.25f;
	
	/**
	 * Compared against the id count. Exactly 5000 ids is still allowed; 5001 gets null.
	 */
	private float _maxAllowedMatDim = 5000;
	
	public EconomicPrecompiledSimilarityAnalysis(AdjacencyList adjList) {
		super();
		_adjList = adjList;
	}

	/**
	 * Return similarity level for the two identifiers passed<br/>
	 * This method ignores the reference set by the set reference method<br/>
	 * @param id1 Identifier of first interactor 
	 * @param id2 Identifier of second interactor
	 * @return Similarity score, or the default similarity if none is known
	 */
	@Override
	public float getSimilarity(String id1, String id2) {
		float sim = _adjList.getSim(id1, id2);
		if (Float.isNaN(sim)) {
			sim = _defSim;
		}
		return sim;
	}
	
	/**
	 * Return similarity level of the passed identifier to the last reference set by the setReference method
	 * @param id2 Identifier of Interactor to consider
	 * @return Similarity score to the last reference, or the default similarity if none is known 
	 */
	@Override
	public float getSimilarity(String id2) {

		// Uses the last reference even when setReference returned false for it.
		float sim = _adjList.getSim(_refID, id2);
		if (Float.isNaN(sim)) {
			sim = _defSim;
		}
		return sim;		
	}
	
	@Override
	public boolean setReference(String id1) {
		_refID = id1;
		// The id is stored even when unknown; false only signals that the adjacency list lacks it.
		return _adjList.contains(id1);
	}



	/**
	 * Calculate similarities for a set of identifiers, where matrix rows\columns represent
	 * the order at which identifiers are passed <br/>
	 * @param ids Set of identifiers to process
	 * @return Similarities matrix, null if there are more identifiers than allowed 
	 */
	@Override
	public float[][] getSimilarities(String[] ids) {
		// Over the limit, callers get null rather than a matrix and must check for it.
		if (ids.length > _maxAllowedMatDim) {
			System.out.println("Cannot make sim matrix of " + ids.length + " elements");
			return null;
		}
		return super.getSimilarities(ids);
	}
	
	/**
	 * Set the maximal number of identifiers allowed for a similarity matrix
	 * @param max The maximum number elements to process
	 */
	public void set_maxAllowedMatDim(int max) {
		_maxAllowedMatDim = max;
	}

	public void set_defSim(float defSim) {
		_defSim = defSim;
	}

	@Override
	public SimilarityMatrix<String> getSimilarityMatrix(Collection<String> ids){

		// ids is not used. The view wraps the whole adjacency list, and _maxAllowedMatDim is not
		// checked here.
		LazySimMatrix<String> res = new LazySimMatrix<String>(_adjList);
		
		return res;
	}
}

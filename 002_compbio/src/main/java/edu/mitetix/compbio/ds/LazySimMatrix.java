package edu.mitetix.compbio.ds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A similarity matrix over all the nodes of an adjacency list that keeps no values of its own:
 * each similarity is looked up in the adjacency list when asked for, so the matrix takes no
 * room for pairs that are not connected. Unconnected pairs have similarity NaN.
 */
public class LazySimMatrix<T> extends SimilarityMatrix<T> {

	private AdjacencyList _adjList;

	/**
	 * The objects are the adjacency list's node IDs, in the order of its node set. T must be the
	 * type of those IDs.
	 */
	public LazySimMatrix(AdjacencyList adjList) {
		super();
		_adjList = adjList;
		_objs = new ArrayList<T>();
		_indMap = new HashMap<T, Integer>();
		for (String id : adjList.getAllNodeIDs()) {
			T obj = (T)id;
			_indMap.put(obj, _objs.size());
			_objs.add(obj);
		}
	}

	@Override
	public float getSimilarity(int ind1, int ind2) {
		return _adjList.getSim(_objs.get(ind1).toString(), _objs.get(ind2).toString());
	}

	/**
	 * Only pairs connected in the adjacency list can be set; others are left unconnected.
	 */
	@Override
	public void setSimilarity(int ind1, int ind2, float sim) {
		_adjList.setSim(_objs.get(ind1).toString(), _objs.get(ind2).toString(), sim);
	}

	/**
	 * A new array is built on each call.
	 */
	@Override
	public float[] getDataRow(int row) {
		float[] res = new float[size()];
		for (int k = 0; k < res.length; k++)
			res[k] = getSimilarity(row, k);
		return res;
	}
}

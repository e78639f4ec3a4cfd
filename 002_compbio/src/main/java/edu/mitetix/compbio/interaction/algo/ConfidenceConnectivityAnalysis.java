/*
 * Measures distances between interactors with all-pairs Dijkstra shortest paths over the
 * interaction map, limited to the given nodes.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Set;

public class ConfidenceConnectivityAnalysis extends AbstractConnectivityAnalysis{

	private SimilarityMatrix _dists = null;
	
	public ConfidenceConnectivityAnalysis(InteractionMap im,Set<Interactor> nodes) {
		super(im,nodes);

		_im = im;
		_nodes = nodes;
		_sp = new ShortestPaths(im,nodes,ShortestPaths.ShortestPathAlgorithm.DIJAKSTRA_ALL_PAIRS_ALGORITHM);
	}

	public float getDistance(Interactor n1, Interactor n2) {
		// The first call fills _dists through getDistances and later calls reuse it, whereas
		// getDistances recomputes every path each time it is called.
		if (_dists == null) _dists = getDistances();
		return _dists.getSimilarity(n1, n2);
	}

	@Override
	public SimilarityMatrix getDistances() {
		return _sp.computeAllShortestPaths();
	}

	public SimilarityMatrix estimateRandom(int iters, int mciters,
			boolean maintainDirected) {
		return null;
	}

	
}

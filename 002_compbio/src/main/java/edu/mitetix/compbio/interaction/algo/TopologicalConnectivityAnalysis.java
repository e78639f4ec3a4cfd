/*
 * Connectivity analysis whose distances are topological shortest-path lengths among the given
 * nodes. ShortestPaths recomputes them on every getDistances call.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Set;

public class TopologicalConnectivityAnalysis extends AbstractConnectivityAnalysis {
	
	
	public TopologicalConnectivityAnalysis(InteractionMap im, Set<Interactor> nodes) {
		super(im,nodes);
		_sp = new ShortestPaths(im,nodes, ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
	}

	@Override
	public SimilarityMatrix<Interactor> getDistances() {
		return _sp.computeAllShortestPaths();
	}

	public SimilarityMatrix estimateRandom(int iters, int mciters, boolean maintainDirected) {
		// Random estimation is unsupported, so callers always get an IllegalStateException.
		throw new IllegalStateException("Not supported!");
	}

}

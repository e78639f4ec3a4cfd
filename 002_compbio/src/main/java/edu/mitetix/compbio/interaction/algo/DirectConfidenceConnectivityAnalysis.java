/*
 * Scores each interactor pair by the confidence of their direct interaction, or 0 when none
 * exists, and collects the scores for all nodes of the map into a matrix.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;
import java.util.Set;

public class DirectConfidenceConnectivityAnalysis extends AbstractConnectivityAnalysis{

	public DirectConfidenceConnectivityAnalysis(InteractionMap im, Set<Interactor> nodes) {
		super(im,nodes);
		_im = im;
		_sp = new ShortestPaths(im,ShortestPaths.ShortestPathAlgorithm.DIJAKSTRA_ALL_PAIRS_ALGORITHM);
	}

	public float getDistance(Interactor n1, Interactor n2) {
		Interaction e = _im.getInteraction(n1,n2);
		if (e == null) {
			return 0;
		}
		return e.getConfidence();
	}

	@Override
	public SimilarityMatrix<String> getDistances() {
		SimilarityMatrix outMat = new SimilarityMatrix<Interactor>(_im.getNodes());
		int matSize = outMat.size();
		//Fill the upper triangle table
		ArrayList<Interactor> nodeList = new ArrayList<Interactor>(_im.getNodes());
		// Only cells with i < j are written, for example (0,1), (0,2) and (1,2) for 3 nodes.
		// Positions come from a list copied from the node collection the matrix was built from.
		for (int i = 0; i < matSize; i++) {
			for (int j = i + 1; j < matSize; j++) {
				float dist = getDistance(nodeList.get(i),nodeList.get(j));
				outMat.setSimilarity(i, j, dist);
			}
		}
		return outMat;
	}

	public SimilarityMatrix estimateRandom(int iters, int mciters,	boolean maintainDirected) {
		return null;
	}

}

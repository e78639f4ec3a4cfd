/*
 * Builds a binary adjacency matrix over the given nodes: a pair scores 1 if the map holds an
 * interaction between them and 0 otherwise, so confidence values play no part.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;
import java.util.Set;

public class DirectTopologicalConnectivityAnalysis extends AbstractConnectivityAnalysis {

	private InteractionMap _im = null;

	public DirectTopologicalConnectivityAnalysis(InteractionMap im, Set<Interactor> nodes) {
		super(im,nodes);

		_im = im;
		_sp = new ShortestPaths(im,nodes,ShortestPaths.ShortestPathAlgorithm.DIRECT_EDGE);
	}


	public float getDistance(Interactor n1, Interactor n2) {
		Interaction e = _im.getInteraction(n1,n2);
		if (e == null) {
			return 0;
		}
		return 1;
	}

	@Override
	public SimilarityMatrix getDistances() {
		SimilarityMatrix outMat = new SimilarityMatrix<Interactor>(_nodes);
		int matSize = outMat.size();
		//Fill the upper triangle table
		ArrayList<Interactor> nodeList = new ArrayList<Interactor>(_nodes);
		// Rows follow a list copied from _nodes, the collection the matrix was created from, and
		// only the upper triangle i < j is written.
		for (int i = 0; i < matSize; i++) {
			for (int j = i + 1; j < matSize; j++) {
				float dist = getDistance(nodeList.get(i),nodeList.get(j));
				outMat.setSimilarity(i, j, dist);
			}
		}
		return outMat;
	}

}

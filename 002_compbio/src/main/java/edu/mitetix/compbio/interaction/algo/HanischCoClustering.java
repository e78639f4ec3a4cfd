package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Co-clustering of a network and expression data in the manner of Hanisch et al.:
 * each pair of genes gets a network distance, from the length of the shortest path
 * between them passed through a logistic function, and an expression distance, from
 * the similarity of their profiles. The combined distance is small only when both are.
 * All distances lie in [0,1]; the matrices hold the identifiers of the genes that
 * are both in the network and in the given list.
 */
public class HanischCoClustering {

	/** Path length (in hops) at which the network distance is 0.5 */
	private static final float PATH_MIDPOINT = 3f;

	/** Steepness of the logistic function applied to path lengths */
	private static final float PATH_SLOPE = 1f;

	private InteractionMap _im = null;
	private SimilarityAnalysis _simAna = null;
	private AbstractList<String> _ids = new ArrayList<String>();
	private AbstractList<Interactor> _nodes = new ArrayList<Interactor>();

	/**
	 * @param im - the network
	 * @param simAna - the expression similarity (high = similar, in [-1,1])
	 * @param ids - the genes to cluster; those not in the network are left out
	 */
	public HanischCoClustering(InteractionMap im, SimilarityAnalysis simAna, Collection ids) {
		_im = im;
		_simAna = simAna;
		HashSet<String> seen = new HashSet<String>();
		for (Object o : ids) {
			String id = o.toString();
			Interactor n = im.getInteractor(id);
			if (n != null && seen.add(id)) {
				_ids.add(id);
				_nodes.add(n);
			}
		}
	}

	/**
	 * The expression distance (1-sim)/2; pairs without a similarity get the maximal distance 1.
	 */
	public SimilarityMatrix<String> computeExpressionDistances(ProgressManager progMan) {
		SimilarityMatrix<String> out = new SimilarityMatrix<String>(_ids);
		int size = _ids.size();
		for (int i = 0; i < size; i++) {
			if (progMan != null) {
				progMan.setProgress(((float) i) / size);
				if (progMan.isCancelled())
					break;
			}
			boolean res = _simAna.setReference(_ids.get(i));
			for (int j = i + 1; j < size; j++) {
				float sim = res ? _simAna.getSimilarity(_ids.get(j)) : Float.NaN;
				out.setSimilarity(i, j, expressionDistance(sim));
			}
		}
		return out;
	}

	/**
	 * The network distance 1/(1+exp(-(l-PATH_MIDPOINT)*PATH_SLOPE)) of the shortest path length l;
	 * unconnected pairs get the maximal distance 1 and each gene 0 to itself.
	 */
	public SimilarityMatrix<String> computeConnectivityDistances(ProgressManager progMan) {
		if (progMan != null)
			progMan.setProgress(0);
		ShortestPaths sp = new ShortestPaths(_im, _nodes, ShortestPaths.ShortestPathAlgorithm.TOPOLOGICAL_DISTANCE);
		SimilarityMatrix<Interactor> paths = sp.computeAllShortestPaths();

		SimilarityMatrix<String> out = new SimilarityMatrix<String>(_ids);
		int size = _ids.size();
		for (int i = 0; i < size; i++) {
			for (int j = i + 1; j < size; j++) {
				out.setSimilarity(i, j, networkDistance(paths.getSimilarity(i, j)));
			}
		}
		if (progMan != null)
			progMan.setProgress(1);
		return out;
	}

	/**
	 * The combined distance 1-(1-dN)*(1-dE) of the network distance dN and the expression
	 * distance dE.
	 */
	public SimilarityMatrix<String> computeDistanceMatrix(ProgressManager progMan) {
		SimilarityMatrix<String> netDists = computeConnectivityDistances(null);
		SimilarityMatrix<String> out = computeExpressionDistances(progMan);
		int size = _ids.size();
		for (int i = 0; i < size; i++) {
			for (int j = i + 1; j < size; j++) {
				float dN = netDists.getSimilarity(i, j);
				float dE = out.getSimilarity(i, j);
				out.setSimilarity(i, j, 1 - (1 - dN) * (1 - dE));
			}
		}
		return out;
	}

	private static float expressionDistance(float sim) {
		if (Float.isNaN(sim))
			return 1f;
		float d = (1 - sim) / 2;
		return Math.max(0f, Math.min(1f, d));
	}

	private static float networkDistance(float pathLength) {
		if (Float.isInfinite(pathLength) || Float.isNaN(pathLength))
			return 1f;
		return (float) (1.0 / (1.0 + Math.exp(-(pathLength - PATH_MIDPOINT) * PATH_SLOPE)));
	}
}

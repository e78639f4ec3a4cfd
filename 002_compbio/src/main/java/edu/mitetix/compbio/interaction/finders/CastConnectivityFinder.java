package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.GraphAdapter;
import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.cast.CastClustering;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.DirectTopologicalConnectivityAnalysis;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A mod-finder performing CAST clustering on directed edge connectivity
 * distances.
 */
public class CastConnectivityFinder extends AbstractModuleFinder {

	/**
	 * CAST threshold.
	 */
	private float _t;

	/**
	 * Minimum subset size for output.
	 */
	private int _minSize;

	/**
	 * Minimum node degree for considering a node by CAST.
	 */
	private int _minDegree;

	/**
	 * The constructor.
	 * 
	 * @param t
	 *            The CAST threshold.
	 * @param minSize
	 *            Minimum subset size for output
	 * @param minDegree
	 *            Minimum node degree for considering a node.
	 */
	public CastConnectivityFinder(float t, int minSize, int minDegree) {
		super("CAST connectivity with t=" + t);
		this._t = t;
		this._minSize = minSize;
		this._minDegree = minDegree;
	}

	/**
	 * implements the logic for identifying the clusters.
	 * 
	 * @param im
	 *            The interaction map.
	 */
	@Override
	protected void doFind(
			InteractionMap im,
			SimilarityAnalysis simAna, MatrixData data) {

		updateProgressString("Initializing adjacency matrix...");

		// Only nodes with at least _minDegree connecting edges enter the distance computation. A
		// _minDegree of 0 keeps every node.
		Set<Interactor> nodesAboveDegree = new HashSet<Interactor>();
		for (Interactor n : im.getNodes()) {
			if (n.getConnectingEdges().size() >= _minDegree) {
				nodesAboveDegree.add(n);
			}
		}
		System.out.println(nodesAboveDegree.size()
				+ " nodes passed the degree filter");

		// The distance computation based on edge connectivity
		DirectTopologicalConnectivityAnalysis dtca = new DirectTopologicalConnectivityAnalysis(
				im, nodesAboveDegree);
		SimilarityMatrix simMat = dtca.getDistances();

		// Initialize and run CAST
		CastClustering cc = new CastClustering(_t);

		updateProgressString("Performing clustering...");
		cc.setProgressManager(progMan);

		// Nodes are grouped by CAST using the threshold _t given to the constructor.
		AbstractList<Collection<Object>> clusters = cc
				.cluster(simMat);
		// Transform to acceptable format
		updateProgressString("Updating subsets...");
		AbstractList<AnnotatedInteractorSet> sets = new ArrayList<AnnotatedInteractorSet>();

		Iterator i = clusters.iterator();
		int count = 0;
		GraphInterface gi = new GraphAdapter(im);

		while (i.hasNext()) {
			// Each cluster is treated as a Set of Interactor. Any other element type would fail
			// here with a ClassCastException.
			Set<Interactor> nodes = (Set<Interactor>) i.next();
			// Clusters smaller than _minSize are dropped. count only advances for kept clusters,
			// so titles run CAST0, CAST1, … without gaps.
			if (nodes.size() < this._minSize)
				continue;
			AnnotatedInteractorSet newIS = new AnnotatedInteractorSet(im, "CAST"
					+ count, nodes);
			// Density is measured on the graph of the whole map, not only on the nodes that passed
			// the degree filter.
			float density = GraphUtilities.computeDensity(gi, nodes);
			newIS.setAttribute("Density Score", density);
			sets.add(newIS);
			++count;
		}
		// Each run replaces the previous result rather than adding to it.
		_sa = new AnnotatedInteractorSetList<AnnotatedInteractorSet>(sets, _name);
	}

}

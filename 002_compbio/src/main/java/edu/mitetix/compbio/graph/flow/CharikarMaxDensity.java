/*
 * Finds a dense subgraph by repeatedly deleting a node of minimum degree and keeping the node set
 * with the highest edges-per-node ratio seen. Nodes sit in DegreeBins indexed by their degree
 * within the remaining set, and popNodeByDegree moves each remaining neighbour down one bin.
 */
package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CharikarMaxDensity {

	private DegreeBin[] degreeBins = null;
	private Graph _graph = null;
	private int minDeg = Integer.MAX_VALUE;
	private Set curSet = null;
	private HashMap node2bin = null;
	private float _bestDensity = (float)0.0;

	public CharikarMaxDensity() {

	}

	/**
	 * ignored must be non-null, and its nodes are excluded before degrees and edges are counted.
	 * An empty remaining set gives 0/0, which is NaN, and returns an empty set.
	 */
	public Set getDensestComponent(Graph graph, HashSet ignored) {
		// initDegreeBins only ever lowers minDeg, so it must be reset on each call.
		minDeg = Integer.MAX_VALUE;
		_graph = graph;
		curSet = new HashSet(_graph.getNodes());
		if (!ignored.isEmpty()) {
			curSet.removeAll(ignored);
		}
		initDegreeBins();
		int edges = getEdgeCount();
		int nodes = curSet.size();
		_bestDensity = ((float) edges) / ((float) nodes);
		Set curBest = new HashSet(curSet);
		// Loop until the size of the subgraph is zero:
		while (nodes > 0) {

			// Choose the node with the lowest degree
			int deg = minDeg;
			popNodeByDegree(deg);
			// The popped node's degree counts its edges to the remaining nodes, so subtracting it
			// keeps edges exact. For example, 5 edges over 4 nodes is 1.25, and dropping a
			// degree-2 node gives 3/3 = 1.0, which is no improvement.
			edges -= deg;
			nodes--;
			if (nodes == 0) {
				break;
			}
			float newDens = ((float) edges) / ((float) nodes);
			if (newDens > _bestDensity) {
				_bestDensity = newDens;
				// Takes a copy, because later pops keep shrinking curSet.
				curBest = new HashSet( curSet );
			}
		}
		return curBest;
	}
	
	public float getDensity(){
		return _bestDensity;
	}

	private void initDegreeBins() {
		degreeBins = new DegreeBin[_graph.getNodes().size()];
		node2bin = new HashMap();
		Iterator i = curSet.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			int deg = getDegree(n);
			if (deg < minDeg) {
				minDeg = deg;
			}
			if (degreeBins[deg] == null) {
				degreeBins[deg] = new DegreeBin(deg);
			}
			degreeBins[deg].add(n);
			node2bin.put(n, degreeBins[deg]);
		}
	}

	private int getDegree(Node n) {
		Iterator i = _graph.getAdjacentNodes(n).iterator();
		int deg = 0;
		while (i.hasNext()) {
			if (curSet.contains(i.next())) {
				deg++;
			}
		}
		return deg;
	}

	private int getEdgeCount() {
		Iterator i = _graph.getEdges().iterator();
		int count = 0;
		while (i.hasNext()) {
			Edge e = (Edge) i.next();
			if ( ( curSet.contains( e.getFirstGraphComponent() ) ) &&
				curSet.contains( e.getSecondGraphComponent() ) ) {
				count++;
			}
		}
		return count;
	}

	private Node popNodeByDegree(int deg) {
		if (curSet.isEmpty()) {
			return null;
		}
		DegreeBin bin = degreeBins[deg];
		Node minNode = (Node) bin.get( bin.size() - 1);
		bin.remove(minNode);
		// Removing the node from curSet first makes the neighbour loop skip it; each neighbour's
		// current degree is read from its bin.
		curSet.remove(minNode);
		Iterator neiIter = _graph.getAdjacentNodes(minNode).iterator();
		while (neiIter.hasNext()) {
			Node nei = (Node) neiIter.next();
			if (!curSet.contains( nei )){
				continue;
			}
			DegreeBin neiBin = (DegreeBin)node2bin.get(nei);
			degreeBins[neiBin.getDegree()].remove(nei);
			if (neiBin.getDegree() == 0) {
				int i = 1;
			}
			int newDeg = neiBin.getDegree() - 1;
			if (degreeBins[newDeg] == null) {
				degreeBins[newDeg] = new DegreeBin(newDeg);
			}
			degreeBins[newDeg].add(nei);
			node2bin.put(nei, degreeBins[newDeg]);
			if (newDeg < minDeg) {
				minDeg = newDeg;
			}
		}
		if (!curSet.isEmpty()) {
			// Every remaining degree is at least minDeg here, so scanning upward finds the lowest
			// non-empty bin.
			while ((degreeBins[minDeg] == null) || degreeBins[minDeg].isEmpty()) {
				minDeg++;
			}
		}
		return minNode;
	}

	private class DegreeBin
		extends ArrayList {

		private int _deg = 0;
		public DegreeBin(int degree) {
			_deg = degree;
		}
		public int getDegree() {
			return _deg;
		}
		public void decDegree() {
			_deg--;
		}
	}
}

package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A constrained version of the charikar algorithm.
 * Only nodes that are not articulation points are removed, so the
 * remaining set stays a single connected component.
 */
public class ConstrainedCharikarMaxDensity implements MaxDensityAlgorithm{


	private DegreeBin[] degreeBins = null;
	private GraphInterface _graph = null;
	private int minDeg = Integer.MAX_VALUE;
	private int maxDeg = Integer.MIN_VALUE;
	private Set curSet = null;
	private HashMap node2bin = null;
	private float _bestDensity = (float)0.0;
	private Graph _constraintGraph = null;
	private ArticulationPoints _ap = null;
	private int _minSize;
	private int _maxSize;

	public ConstrainedCharikarMaxDensity(Graph constraintGraph, ArticulationPoints ap,
		int minSize, int maxSize) {
		_constraintGraph = constraintGraph;
		_ap = ap;
		_minSize = minSize;
		_maxSize = maxSize;
	}

	/**
	 * @return the densest component within the size limits.
	 */
	@Override
	public Set getDensestComponent(GraphInterface graph, Set<Interactor> used){
		// Set the active nodes for the AP algorithm:
		_ap.setActive(used);
		minDeg = Integer.MAX_VALUE;
		maxDeg = Integer.MIN_VALUE;
		_graph = graph;
		// Only nodes that are both in used and in graph take part.
		curSet = new HashSet( used );
		curSet.retainAll(graph.getNodes());
		
		initDegreeBins();
		int edges = getEdgeCount();
		int nodes = curSet.size();
		int initSize = curSet.size();
		_bestDensity = (float)0.0;
		// Sets outside the size limits never count as best. If no later set wins, the full
		// starting set is still what is returned.
		if (nodes <= _maxSize && nodes >= _minSize){
			_bestDensity = ((float) edges) / ((float) nodes);
		}
		// The initial subset is error if not connected. We check that here:
		int check = GraphUtilities.getConnectedComponents(_constraintGraph, 
			curSet, null).size();
		if (check > 1){
			throw new IllegalStateException( "The initial set is not a single component! " + 
				check );
		}
		Set curBest = new HashSet(curSet);
		// Loop until the size of the subgraph is zero:
		int prevCount = 0;
		while (nodes > 0) {
			
			// Choose the node with the lowest degree
			int deg = popNodeByDegree(minDeg);
			edges -= deg;
			nodes--;
			if (nodes == 0) {
				break;
			}
			float newDens = ((float) edges) / ((float) nodes);
			if (newDens > _bestDensity && nodes >= _minSize &&
				nodes <= _maxSize) {
				_bestDensity = newDens;
				// curSet only shrinks, so curBest always contains it and retainAll gives the same
				// result as copying curSet.
				curBest.retainAll( curSet );
			}
		}
		// The last subgraph is an empty subgraph!
		if (Math.abs(edges) > 0){
			throw new IllegalStateException( "Disowned edges found! , count:" + edges );
		}
		return curBest;
	}
	
	@Override
	public float getScore(){
		return _bestDensity;
	}

	private void initDegreeBins() {
		degreeBins = new DegreeBin[_graph.sizeNodes()];
		node2bin = new HashMap();
		Iterator i = curSet.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			int deg = getDegree(n);
			if (deg < minDeg) {
				minDeg = deg;
			}
			if (deg > maxDeg){
				maxDeg = deg;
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
		Iterator i = curSet.iterator();
		Object node = null;
		Object neighbour = null;
		int count = 0;
		while (i.hasNext()) {
			node = i.next();
			Iterator j = _graph.getAdjacentNodes(node).iterator();
			while ( j.hasNext() ){
				neighbour = j.next();
				if ( curSet.contains( neighbour ) ){
					count++;
				}
			}
		}
		// It is the sum of the degree of all the nodes in the graph:
		return count / 2;
	}

	/**
	 * Pops a single non-blocker of the lowest degree, starting at the given degree.
	 * @param deg
	 * @return the degree of the popped node
	 */
	private int popNodeByDegree(int deg) {
		if (curSet.isEmpty()) {
			return -1;
		}
		// Get the articulation points:
		Collection aps = _ap.calculate();
		DegreeBin bin = null;
		Node minNode = null;
		Iterator i = curSet.iterator();
		int ind = 0;
		bin = degreeBins[deg];
		// Scans bins upward from deg for the first node that is not an articulation point. A
		// connected set always has one, so reaching the throw means the state is inconsistent.
		while (minNode == null){
			Node testNode = (Node)bin.get(ind);
			if (!aps.contains( testNode ) ){
				minNode = testNode;
				break;
			}
			ind++;
			if (ind >= bin.size()){
				deg++;
				while ( ( degreeBins[deg] == null) || ( degreeBins[deg].isEmpty() ) ){
					deg++;
					// Degrees only decrease after initialisation, so no bin above maxDeg is ever
					// filled.
					if ( deg > this.maxDeg ){
						throw new IllegalStateException( "Unable to find non-blocker" );
					}
				}
				bin = degreeBins[deg];
				ind = 0;
			}
		}
		
		// We found a working node.
		// Manage its removal:
		curSet.remove(minNode);
		// Deactivated so the next articulation point calculation ignores it.
		_ap.deactivateNode( (Interactor)(minNode) );
		bin.remove(minNode);
		Collection neis = new HashSet( _graph.getAdjacentNodes(minNode) );
		neis.retainAll( curSet );
		// deg is the bin the node was actually taken from, which may be above minDeg. The caller
		// subtracts it from the edge count, so it must equal the node's neighbour count in curSet.
		if ( neis.size() != deg ){
			throw new IllegalStateException( "Something wrong with the popped degree" );
		}
		Iterator neiIter = neis.iterator();
		Node nei = null;
		while (neiIter.hasNext()) {
			nei = (Node) neiIter.next();
			DegreeBin neiBin = (DegreeBin)node2bin.get(nei);
			degreeBins[neiBin.getDegree()].remove(nei);
			// Every remaining neighbour was adjacent to the removed node, so its degree is at
			// least 1.
			if (neiBin.getDegree() == 0) {
				throw new IllegalStateException("Shouldn't be here!");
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
			while ((degreeBins[minDeg] == null)||(degreeBins[minDeg].isEmpty())) {
				minDeg++;
			}
			
		}
		return deg;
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

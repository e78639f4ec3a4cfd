package edu.mitetix.compbio.graph;

import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * maintains distances between all nodes in a graph
 * and allows retrieval and manipulation of those distances
 */
public class NodeDistanceMatrix {
	/**
	 * Row and column k both belong to the k-th node of the constructor's collection. _nodeMap maps
	 * each node to that k, and _nodes lists the nodes in the same order.
	 */
	private int [][] _dists = null;
	private HashMap _nodeMap = null;
	private ArrayList _nodes = new ArrayList();
	
	public NodeDistanceMatrix(Graph graph, Collection nodes) {
		initMatrix(graph, nodes);
	}

	/**
	 * initMatrix: build a new node distance matrix based on the given 
	 * graph and set of nodes. It should be noted the size of this matrix
	 * is the **square of the number of nodes** and so should be watched
	 * @param graph
	 * @param nodes
	 */
	private void initMatrix(Graph graph, Collection nodes) {
		System.out.println("Initialized distance matrix...");
		Node n1 = null, n2 = null;
		Iterator i = nodes.iterator();
		int size = nodes.size();
		_nodeMap = new HashMap(size);
		// The matrix holds size*size ints. For example, 10,000 nodes take 100,000,000 ints, about
		// 400 MB.
		_dists = new int[size][];

		int count = 0;
		while (i.hasNext()) {
			n1 = (Node) i.next();
			_nodes.add(n1);
			_nodeMap.put(n1, new Integer(count++));
		}
		
		Iterator j = null;
		int countI = 0;
		// This second pass relies on the collection iterating in the same order as the first, so
		// that rows line up with _nodeMap.
		i = nodes.iterator();
		int countJ = 0;
		int dist = 0;
		HashMap map = null;
		while (i.hasNext()) {
			if (countI%100 == 0)
				System.out.println(countI);
			
			_dists[countI] = new int[size];
			
			n1 = (Node) i.next();
			map = new HashMap(size);

			countJ = 0;
			j = nodes.iterator();
			while (j.hasNext()) {
				n2 = (Node) j.next();
				// Only three values are ever stored here: 0 on the diagonal, 1 for connected pairs
				// and Integer.MAX_VALUE otherwise. Adding to an entry can therefore overflow.
				dist = Integer.MAX_VALUE;
				if (n1.equals(n2))
					dist = 0;
				else if (GraphUtilities.areConnected(graph, n1,n2,true))
					dist = 1;
				_dists[countI][countJ] = dist;
				countJ++;
			}
			
			countI++;
		}
		
	}

	/**
	 * return the nodes in this map
	 */
	public AbstractList getNodes() {
		// This returns the internal list itself, so changes made to it are seen by this matrix.
		return _nodes;
	}
	
	/**
	 * copy c'tor
	 * @param otherMap a map to clone
	 */
	public NodeDistanceMatrix(NodeDistanceMatrix otherMap) {
		System.out.println("Copying the distance matrix");
		
		// copy the ordered nodes
		_nodes.addAll(otherMap._nodes);
		
		_nodeMap = new HashMap(otherMap._nodeMap.size());
		_nodeMap.putAll(otherMap._nodeMap);
		
		int graphSize = otherMap._dists.length;
		
		_dists = new int[graphSize][];
		
		for (int i=0; i< graphSize; i++) {
			if (i%200 == 0)
				System.out.println(i);
			// Each row is a fresh array, so setDistance on the copy leaves the source unchanged.
			// The node objects themselves are shared.
			_dists[i] = new int[graphSize];
			for (int j=0; j< graphSize; j++) {
				_dists[i][j] = otherMap._dists[i][j];
			}
		}
		
	}
	

	
	/**
	 * sets a distance in the matrix between two nodes
	 */
	public void setDistance(Node n1, Node n2, int distance) {
		// Both nodes must be in the constructor's collection. For an unknown node the map gives
		// null, and calling intValue on it throws NullPointerException.
		int indI = ((Integer)_nodeMap.get(n1)).intValue();
		int indJ = ((Integer)_nodeMap.get(n2)).intValue();
		_dists[indI][indJ] = distance;
		// Both cells are written so the matrix stays symmetric.
		_dists[indJ][indI] = distance;
	}
	
	/**
	 *  getDistance: get the distance between nodes n1 and n2 in the matrix
	 */
	public int getDistance(Node n1, Node n2) {
		int indI = ((Integer) _nodeMap.get(n1)).intValue();
		int indJ = ((Integer) _nodeMap.get(n2)).intValue();
		
		return _dists[indI][indJ];
	}
	
	
	
}

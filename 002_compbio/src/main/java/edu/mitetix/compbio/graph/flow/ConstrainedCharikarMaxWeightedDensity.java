/*
 * Greedily peels a weighted graph, Charikar-style, to find a dense node subset whose size stays
 * between a minimum and a maximum bound. getDensestComponent limits the candidates to the given
 * nodes. initOrder then records each node's weighted degree inside that set in a TreeMap ordered
 * by degree. popMinNode repeatedly removes the lowest-degree node that the ArticulationPoints
 * helper does not report, and lowers its neighbours' keys. After each removal the score (edge
 * weight per node, or total edge weight) is compared with the best in-bounds score, and initOrder
 * must run before any popMinNode call because it builds the arrays and maps they share.
 */
package edu.mitetix.compbio.graph.flow;

import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.ArticulationPoints;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConstrainedCharikarMaxWeightedDensity implements MaxDensityAlgorithm{

	private String _criterion = "Density Criterion";
	
	private WeightedGraph _graph = null;
	private Set<Interactor> curSet = null; 
	
	private float _bestScore = 0;
	
	
	private ArticulationPoints _ap = null;
	
	/**
	 * _used[k] stays true while the node with index k is still in curSet, so popMinNode only
	 * lowers the keys of neighbours not yet removed.
	 */
	private boolean[] _used;
	
	/**
	 * _neis[k] lists the in-set neighbours of the node with index k; slots past the counted ones
	 * stay null because each row is sized to all graph neighbours.
	 */
	private TreeNode[][] _neis;
	
	private int _minSize;
	private int _maxSize;
	
	/**
	 * Orders the remaining nodes by their current weighted degree; _reverseMap gives each node's
	 * key so it can be taken out, lowered and put back.
	 */
	private TreeMap<TreeKey, TreeNode> _sortTree;
	private HashMap<TreeNode, TreeKey> _reverseMap;
	
	
	public ConstrainedCharikarMaxWeightedDensity(String criterion, ArticulationPoints ap, int minSize, int maxSize) {
		_criterion = criterion;
		_ap = ap;
		_minSize = minSize;
		_maxSize = maxSize;
		
	}
	
	
	
	public Set<Interactor> getDensestComponent(GraphInterface graph, Set<Interactor> used) {

		_ap.setActive(used);
	
		_graph = (WeightedGraph)graph;
		curSet = new HashSet<Interactor>(used);
		curSet.retainAll(graph.getNodes());
		
		// Weighted degrees inside curSet are summed and halved: one edge of weight 3 gives degrees
		// 3 and 3, a total of 6, and edges 3.
		double edges = initOrder();
		int nodes = curSet.size();
		// Negative infinity lets the first in-bounds score win; if no size ever falls within the
		// bounds, curBest stays the full set.
		_bestScore = Float.NEGATIVE_INFINITY;
		//The full set is scored only if its size is within the bounds
		if ((nodes <= _maxSize) && (nodes >= _minSize))
			if (_criterion.equals(MaxDensityAlgorithm.DENSITY_CRITERION)) {
				// For example, 4 nodes carrying edge weight 6 give a density of 1.5.
				_bestScore = (float)edges/(float)nodes;
			} else if (_criterion.equals(MaxDensityAlgorithm.SUM_CRITERION)) {
				_bestScore = (float)edges;
			}
			
		Set<Interactor> curBest = new HashSet<Interactor>(curSet);
		
		
		while(nodes > 0) {
			if (nodes%1000 == 0)
				System.out.println(nodes);
			// The returned value is the removed node's current in-set weighted degree, which is
			// exactly the weight its removal takes out of the set.
			double lost = popMinNode();
			edges -= lost;
			nodes --;
			if (nodes == 0) 
				break;
			float newScore = 0;
			
			if (_criterion.equals(MaxDensityAlgorithm.DENSITY_CRITERION)) {
				newScore = (float)edges/(float)nodes;
			} else if (_criterion.equals(MaxDensityAlgorithm.SUM_CRITERION)) {
				newScore = (float)edges;
			}
			
			
			// The strict comparison keeps the larger, earlier subset when scores tie.
			if ((newScore > _bestScore) && (nodes >= _minSize) && (nodes <= _maxSize)) {
				_bestScore = newScore;
				
				// curSet only shrinks and curBest is only ever cut down to it, so curSet is a
				// subset of curBest and retainAll makes the two equal.
				curBest.retainAll(curSet);
				
				
			}
		}
		
		// After the last removal the running total should be near zero, so a residue above 5
		// reports drift between the summed degrees and the weights subtracted during peeling.
		if (Math.abs(edges) > 5) {
			System.err.println(new StringBuilder("Disowned edges found! , count:").append(edges).toString());
		}
		
		
		return curBest;
	}
	
	
	
	
	
	
	
	private double getEdgeCount() {
		double count = 0;
		
		for (Object n1 : curSet) {
			count += getDegree(n1);
		}
		
		return count/2;
	}
	
	private double initOrder() {
		_neis = new TreeNode[curSet.size()][];
		_used = new boolean[curSet.size()];
		int k = 0;
		
		double total = 0;
		
		_sortTree = new TreeMap<TreeKey, TreeNode>();
		_reverseMap = new HashMap<TreeNode, TreeKey>();
		
		Map<Interactor, TreeNode> nodeMap = new HashMap<Interactor, TreeNode>();
		
		// Index k follows curSet's iteration order and ties each TreeNode to its slots in _neis
		// and _used.
		for (Interactor node : curSet) {
			_used[k] = true;
			double value = getDegree(node);
			TreeKey key = new TreeKey(k, value);
			
			TreeNode myNode = new TreeNode(k, node);
			
			_sortTree.put(key, myNode);
			_reverseMap.put(myNode, key);
			nodeMap.put(node, myNode);
			
			total += value;
			
			k++;
		}
		
		
		
		for (TreeKey key : _sortTree.keySet()) {
			TreeNode myNode = _sortTree.get(key);
			
			k = myNode.index;
			Collection myNeis = _graph.getAdjacentNodes(myNode.node);
			_neis[k] = new TreeNode[myNeis.size()];
			
			int count = 0;
			// Neighbours outside curSet are skipped, so they never get key updates.
			for (Object nei : myNeis) {
				if (!curSet.contains(nei)) 
					continue;
				
				TreeNode n = nodeMap.get(nei);
				if (n == null)
					throw new IllegalStateException("Something wrong with the nodeMap");
				_neis[k][count++] = n;
				
			}
			
		}
		
		return total/2;
		
	}
	
	
	
	public float getScore() {
		return _bestScore;
	}
	

	
	
	private double getDegree(Object n) {
		Map<Object, Float> wMap = _graph.getNeighborWeights(n);
		
		if (wMap == null)
			return 0;
		
		double deg = 0;
		
		for (Object nei : wMap.keySet()) {
			if (!curSet.contains(nei))
				 continue;
			
			float w = (float)wMap.get(nei);
			
			deg += w;
		}
		
		return deg;
	}
	
	private double  popMinNode() {
		if (curSet.isEmpty())
			return -1;
		
		Collection aps = null;
		
		
		Iterator<TreeKey> i = _sortTree.keySet().iterator();
		
		Interactor minNode = null;
		
		TreeNode node = null;
		TreeKey key = null;
		
		aps = _ap.calculate();
		
		int retries = 0;
		
		//Take the lowest-degree node that is not an articulation point
		while (minNode == null) {
			// Keys come out from the lowest degree upward, with ties going to the lower index.
			key = i.next();
			node = _sortTree.get(key);
			
			
			Interactor testNode = node.node;
			if (aps.contains(testNode)) {
				retries++;
			} else {
				minNode = testNode;
				break;
			}
			
		}
		
		
		
		
		//Remove it from the current set
		curSet.remove(minNode);
		// Keeps _ap's active set in step with curSet before its next calculate call.
		_ap.deactivateNode(minNode);
		_sortTree.remove(key);
		
		//Adjust the weights
		
		
		
		int orgInd = node.index;
		
		_used[orgInd] = false;
		
		// key.value already reflects earlier removals, so it equals the weight still linking this
		// node to the set.
		double lost = key.value;
		if (_neis[orgInd] != null) {
			for (int k = 0; k < _neis[orgInd].length; k++) {
				TreeNode nei = _neis[orgInd][k];
				
				if ((nei != null) && _used[nei.index]) {
					TreeKey oldKey = _reverseMap.get(nei);
					
					// The key must leave the tree before its value changes, because the TreeMap
					// places keys by value.
					if (_sortTree.remove(oldKey) == null)
					throw new IllegalStateException("Something wrong with the sort tree");
					float edgeWeight = _graph.getWeight(minNode, nei.node);
					if (Float.isNaN(edgeWeight))
						throw new IllegalStateException("Something wrong with the weighted graph");
						
						
					// For example, a neighbour at 5.0 joined by weight 2.0 drops to 3.0 and is
					// reinserted at its new position.
					oldKey.value -= edgeWeight;
				
					_sortTree.put(oldKey, nei);
					
				}
			}
		}
		

		
		
	
		
		return lost;
		
		
	}
	
	
	private class TreeKey implements Comparable{
		int index;
		double value;
		
		public  TreeKey(int index, double value) {
			this.index = index;
			
			this.value = value;
		}
		
		/**
		 * Orders by value, then by index, and the same index always compares as equal; for example
		 * [3,2.0] against [1,2.0] gives 1.
		 */
		public int compareTo(Object other) {
			TreeKey key = (TreeKey)other;
			if (key.index == this.index) return 0;
			
			if (this.value != key.value) return (this.value > key.value?1:-1);
			
			if (this.index != key.index) return (this.index > key.index?1:-1);
			
			return 0;
			
		}
		
		public boolean equals(Object other) {
			TreeKey key = (TreeKey)other;
			if (key.index == this.index) return true;
			return false;
		}
		
		public String toString() {
			return new StringBuilder("[").append(this.index).append(",").append(this.value).append("]").toString();
		}
		
	}
	
	/**
	 * No equals or hashCode override exists, so _reverseMap finds TreeNodes by identity and must
	 * be given the instances created in initOrder.
	 */
	private class TreeNode {
		int index;
		Interactor node;
		
		TreeNode(int i, Interactor n) {
			this.index = i;
			this.node = n;
		}
		
		public String toString() {
			return new StringBuilder("[").append(this.index).append(",").append(this.node).append("]").toString();
		}
		
		
		
	}
	
	
}

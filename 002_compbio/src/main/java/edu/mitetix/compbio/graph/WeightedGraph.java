package edu.mitetix.compbio.graph;

import java.util.Map;

/**
 * interface for a simple weighted graph where edges have floats on them.
 * Notice the weight is **symmetric** in the sense that 
 * the weight between U and V is the same as the weight between V and U
 */
public interface WeightedGraph extends GraphInterface {
	/**
	 * get the weight on an edge between two nodes
	 * @param node1
	 * @param node2
	 * @return
	 */
	public float getWeight(Object node1, Object node2);
	
	/**
	 * get all the neighbors of a node and their respective weights 
	 * @param node
	 * @return a map to the weights 
	 */
	public Map<Object, Float> getNeighborWeights(Object node);
	
	/**
	 * get the weighted degree of a node (which is the sum of all weights participating the node)
	 * @param node
	 * @return
	 */
	public float getWeightedDegree(Object node);
	
	/**
	 * get the accumulated weight (divided by 2 of each node, so that every edge is counted only once) 
	 */
	public float getTotalEdgeWeight();
	
}

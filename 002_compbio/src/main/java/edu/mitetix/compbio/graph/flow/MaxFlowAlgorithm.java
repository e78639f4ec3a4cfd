package edu.mitetix.compbio.graph.flow;

import java.util.Set;

/**
 * An interface to max flow algorithms such as the push-relabel (Goldberg's algorithm) 
 */
public interface MaxFlowAlgorithm {
	
	/**
	 * Assigns a new graph to the algorithm
	 */
	public void setGraph (FlowGraph fg);
	
	
	/**
	 * Updates the edge values to maximize the flow according to the algorithm
	 */
	public void calculateFlows();
	
	
	/**
	 * @return the max flow value
	 */
	public float getMaxFlowValue();
	
	
	/**
	 * @return A set of nodes that indicates the source side or 
	 * the source component of the disconnection 
	 */
	public Set getSourceCut();

	
	/**
	 * @return A set of nodes that indicates the sink side or 
	 * the sink component of the disconnection 
	 */
	public Set getSinkCut();

	
	
	/**
	 * 
	 * @return A set of edges that represent the cut 
	 */
	public Set getCut();
	
}

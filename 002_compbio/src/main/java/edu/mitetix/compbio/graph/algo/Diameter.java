package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.TopologicalConnectivityAnalysis;
import edu.mitetix.compbio.med.graph.Graph;

import java.util.Collection;
import java.util.HashSet;

/**
 * gets the diameter of a complex. 
 */
public class Diameter implements SubgraphCoefficient {
	protected Graph _graph = null;
	
	/**
	 * c'tor 
	 */
	public Diameter() {
	}
	
	/**
	 * c'tor with a graph
	 */
	public Diameter(Graph graph) {
		_graph = graph;
	}

	/**
	 * set the graph to work on
	 * @param graph the graph to work on
	 */
	public void setGraph(Graph graph) {
		_graph = graph;
	}
	
	/**
	 * computes the diameter of the whole graph
	 */
	public double computeCoefficient() {
		return computeCoefficient(_graph.getNodes());
	}
	
	/**
	 * computes the largest distance between nodes of the given subset
	 */
	public double computeCoefficient(Collection nodes) {
		// size 0 complexes have a diameter of zero
		if (nodes.isEmpty()) {
			return 0.0;
		}
		
		// Subsets of 0 or 1 nodes return before the type check, so they work on any graph.
		if (nodes.size() < 2) {
			return 0.0;
		}
		
		if (!(_graph instanceof InteractionMap)) {
			throw new IllegalStateException("This coefficient is only supported for InteractionMap");
		}
		// get the distances within the complex
		TopologicalConnectivityAnalysis tca = new TopologicalConnectivityAnalysis((InteractionMap)_graph, new HashSet(nodes));
		// Distances are computed only over the subset passed in. The diameter is the largest
		// absolute entry of that matrix.
		SimilarityMatrix simMat = tca.getDistances();
		return simMat.getMaximumAbsoluteValue();
	}

	public String getCoefName() {
		return "Diameter";
	}
	
	

}

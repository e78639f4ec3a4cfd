package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;

/**
 * The algorithm assumes the graph is undirected
 */
public class ComponentCountCoefficient implements SubgraphCoefficient {
    private Graph _graph = null;
    
    /**
     * set the graph that the coefficient works on
     * @param graph the graph
     */
    public void setGraph(Graph graph) {
        _graph = graph;
    }
    
    
    /**
     * Calculate the coefficient - in this case, the component count
     * @param nodes nodes to consider
     */
    public double computeCoefficient(Collection nodes) {
        // Returns how many components GraphUtilities finds among nodes. setGraph must have been
        // called first.
        return GraphUtilities.getConnectedComponents(_graph,nodes, null).size();
    }
    
    /**
     * Calculate the coefficient for this node given that we do things
     * among the subset nodes2handle
     */
    public double computeCoefficient(Node n, Collection nodes2handle) {
        // This is always 1, whatever n and the subset are. Only the collection form gives a
        // component count.
        return 1;
    }

    /**
     * get the name of this coefficient
     */
    public String getCoefName() {
        return "Number of connected components";
    }
    
    
}

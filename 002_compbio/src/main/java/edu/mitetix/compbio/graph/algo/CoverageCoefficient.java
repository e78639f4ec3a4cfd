package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;
import java.util.Iterator;

/**
 * Coverage coefficient in essence represents the ratio of edges inside
 * the subset we are given, compared to all of the nodes' edges. 
 * The `best` score is one, when all of the nodes' edges remain within the
 * given subset.
 */
public class CoverageCoefficient implements SubgraphCoefficient {
    private Graph _graph = null;
    
    public CoverageCoefficient(Graph graph){
        _graph = graph;
    }
    
    /**
     * set the graph that the coefficient works on
     * @param graph the graph
     */
    public void setGraph(Graph graph) {
        _graph = graph;
    }
    
    
    /**
     * Calculate the coefficient - in this case, the average coverage of the nodes
     * @param nodes nodes to consider
     */
    public double computeCoefficient(Collection nodes) {
        if (nodes.isEmpty())
            return 0.0;
        
        Iterator i = nodes.iterator();
        double sum = 0;
        while (i.hasNext())
            sum += computeCoefficient((Node)i.next(), nodes);
        
        return sum / nodes.size();
    }
    
    /**
     * Calculate the coefficient for this node given that we do things
     * among the subset nodes2handle
     */
    public double computeCoefficient(Node n, Collection nodes2handle) {
        int relevant = 0;
        // This uses the node's own edges rather than _graph, so the result does not depend on
        // setGraph.
        Iterator i = n.getConnectingEdges().iterator();
        while (i.hasNext()) {
            Node nei = (Node)((Edge)i.next()).getOtherGraphComponent(n);
            if (nei != n && nodes2handle.contains(nei))
                relevant++;
        }
        // A node with no edges gives 0.0, matching the value for an empty collection.
        // Self loops count in the denominator but never in the numerator. A node
        // with 4 edges, 3 of them into the subset, gives 0.75.
        int total = n.getConnectingEdges().size();
        if (total == 0)
            return 0.0;
        return (double)relevant / total;
    }

    /**
     * get the name of this coefficient
     */
    public String getCoefName() {
        return "Coverage Coefficient";
    }
    
    
}

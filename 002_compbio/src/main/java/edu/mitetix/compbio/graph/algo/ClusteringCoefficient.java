package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * This class computes the clustering coefficient of a given set of nodes
 * which belong to a given graph.
 * The graph must be set via setGraph 
 */
public class ClusteringCoefficient 
    implements SubgraphCoefficient {
    
    private Graph _graph = null;
    
    /**
     * Sets the graph on which this algorithm runs
     */
    public void setGraph(Graph graph) {
		_graph = graph;
    }
    
    
    /**
     * Calculate the coefficient over all nodes in the graph given 
     * by setGraph 
     */
    public double computeCoefficient() {
        // setGraph must have been called before this.
        return computeCoefficient(_graph.getNodes());
    }
    
    /**
     * Calculate the clustering coefficient of the given subset 
     */
    public double computeCoefficient(Collection nodes) {
        double sum = 0.0;
        if (nodes.isEmpty())
            return sum;
        
        for (Iterator i=nodes.iterator();i.hasNext();) {
            sum += computeCoefficient((Node)i.next(), nodes);
        }
        // Nodes with fewer than two relevant neighbours add 0, which lowers the average rather
        // than being skipped.
        return sum / nodes.size();
    }

    /**
     * Calculate the coefficient for this node given that we do things
     * among the nodes2handle
     */
    public double computeCoefficient(Node n, Collection nodes2handle) {
        ArrayList<Node> relevant = new ArrayList<Node>();
        for (Node nei : (Set<Node>) _graph.getAdjacentNodes(n)) {
            // Self loops and neighbours outside nodes2handle are ignored, so the value is local to
            // the subset.
            if (nei != n && nodes2handle.contains(nei)) 
                relevant.add(nei);
        }
        int neiCount = relevant.size();
		
        // if no neighbors found, or just one - there can be no edges between them
        if (neiCount < 2)
            return 0.0;
		
        int k = 0, j = 0, count = 0;
        
		
        for (k=0;k<neiCount;k++) {
            for (j=k+1;j<neiCount;j++) {
                if (GraphUtilities.areConnected(
                		_graph,relevant.get(k), relevant.get(j), true))
                    count++;
            }
        }
        
        // This divides the edges found by the neiCount*(neiCount-1)/2 possible pairs. For example,
        // 3 neighbours with 2 edges among them give 4/6, about 0.67.
        return 2.0*count / (neiCount * (neiCount-1));
    }
    
    /**
     * return the name of this coefficient
     */
    public String getCoefName() {
        return "Clustering coefficient";
    }
    
    
}

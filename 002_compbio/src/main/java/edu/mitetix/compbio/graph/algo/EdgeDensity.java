package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * this class computes the edge density of node subsets of a graph
 */
public class EdgeDensity implements SubgraphCoefficient {
    protected Graph _graph = null;
    
    public void setGraph(Graph graph) {
        _graph = graph;
    }

    /**
     * return the edge density of the whole graph
     */
    public double computeCoefficient() {
        return computeCoefficient(_graph.getNodes());
    }

    
    /**
     * count the edges between two sets of nodes
     * @param group1 the first group
     * @param group2 the second group
     * @return the number of edges between the two groups
     */
    public int countEdgesBetween(Collection group1, Collection group2) {
        return getEdgesBetween(group1, group2).size();
    }
    
    /**
     * get the edges between group1 and group2
     * @param group1 the first group
     * @param group2 the second group
     * @return a set of edges between the two groups
     */
    public Set<Edge> getEdgesBetween(Collection group1, Collection group2) {
        // Every call scans all edges of the graph, so cost grows with graph size rather than group
        // size. Because the result is a set, an edge with both ends in both groups (when the
        // groups overlap) is counted once.
        Set<Edge> outSet = new HashSet<Edge>();
        Iterator i = _graph.getEdges().iterator();
        while (i.hasNext()) {
            Edge e = (Edge)i.next();
            Node n1 = (Node)e.getFirstGraphComponent();
            Node n2 = (Node)e.getSecondGraphComponent();
            // Both orientations are tested, so the order of the two groups does not matter.
            if ( (group1.contains(n1) && group2.contains(n2)) ||
                    (group2.contains(n1) && group1.contains(n2))) {
                outSet.add(e);
            }
        }
        
        return outSet;
    }

    /**
     * get the edges between the nodes of the collection containing just
     * those nodes
     * 
     * @param nodes nodes of interest
     * @return a set of edges between them, where each edge has two end-points
     * which belong to our nodes
     */
    public Set<Edge> getEdgesWithin(Collection nodes) {
        HashSet<Edge> outSet = new HashSet<Edge>();
        Iterator i = _graph.getEdges().iterator();
        while (i.hasNext()) {
            Edge e = (Edge)i.next();
            Node n1 = (Node)e.getFirstGraphComponent();
            Node n2 = (Node)e.getSecondGraphComponent();
            // A self loop on a member node also passes this test and counts toward the density.
            if (nodes.contains(n1) && nodes.contains(n2)) {
                outSet.add(e);
            }
        }
        return outSet;
        
    }
    
    /** 
     * return the edge density of the subset nodes
     * @param nodes a subcomponent of the graph
     * @return the fraction of possible edges within nodes that exist in the graph
     */
    public double computeCoefficient(Collection nodes) {
        // size 0 complexes have a density of zero
        if (nodes.isEmpty()) {
            return 0.0;
        }
        
        // Fewer than two nodes leave no possible pairs, and returning here also avoids dividing by
        // zero.
        if (nodes.size() < 2) {
            return 0.0;
        }
     
        float sum = getEdgesWithin(nodes).size();
        
        // This is the edges present over the n*(n-1)/2 possible pairs. For example, 4 nodes with 3
        // internal edges give 6/12 = 0.5. nodes.size() counts duplicates, which lowers the result.
        return 2*sum/(nodes.size() * (nodes.size() - 1));
    }
    
    /**
     * get the name of this coefficient...
     * @return
     */
    public String getCoefName() {
        return "Edge density";
    }
    
    
}

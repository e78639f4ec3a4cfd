package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.algo.SubgraphCoefficient;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Collection;

/**
 * A coefficient based on average shortest path distance among a set of
 * nodes in the graph. 
 * Unconnected nodes are considered by using a default value instead of infinite.
 *
 */
public class AverageShortestPathCoefficient implements SubgraphCoefficient {

    private InteractionMap _im =null;
    public void setGraph(Graph graph) {
        // The graph must be an InteractionMap, otherwise the cast throws ClassCastException.
        _im=(InteractionMap)graph;
    }

    /**
     * Computing all-shortes-paths by the Dijakstra sbortest path algorithm.
     * @param nodes The input nodes to compute for.
     */
    public double computeCoefficient(Collection nodes) {
        // Unreachable pairs count as size+1, for example 6 for five nodes. With unit edge lengths
        // this exceeds any finite distance among them, since such a path has at most size-1 edges.
        return computeCoefficient(nodes, nodes.size()+1);
        
    }
    
     
    /**
     * Computing all-shortest-paths by the-Dijakstra algorithm and replacing
     * infinites by a default value.
     * @param nodes The input nodes.
     * @param infiniteValues The value of infinity. 
     * @return 
     */
    public double computeCoefficient(Collection nodes, float infiniteValues) {
       ShortestPaths sp = new ShortestPaths(_im, nodes, ShortestPaths.ShortestPathAlgorithm.DIJAKSTRA_ALL_PAIRS_ALGORITHM);
       SimilarityMatrix simMat = sp.computeAllShortestPaths();                
       // Infinities are replaced before averaging, so a single unconnected pair does not make the
       // average infinite.
       simMat.replaceInfinites(infiniteValues);
       return simMat.getAverageSimilarity();
    }

    public double computeCoefficient(Node n, Collection nodes2handle) {
        return 1;
    }

    public String getCoefName() {
        return "Average shortest path length";
    }

}

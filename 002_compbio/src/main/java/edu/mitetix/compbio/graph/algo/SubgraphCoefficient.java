package edu.mitetix.compbio.graph.algo;

import edu.mitetix.compbio.med.graph.Graph;

import java.util.Collection;

/**
 * An interface for computing coefficient on subgraphs of given graph.
 */
public interface SubgraphCoefficient {
    
    /**
     * Sets current graph (used on multiple coeff. calculations on same graph).
     */
    public void setGraph(Graph graph);
    
    /** 
     * Compute graph coefficient value for the given subset of the graph.
     */
    public double computeCoefficient(Collection nodeSubset);
    
    /**
     * Name of the coefficient this implementation computes.
     */
    public String getCoefName();
}

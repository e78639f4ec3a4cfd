/*
 * Scores a group of interactors by the average pairwise similarity that a
 * SimpleCorrelationAnalysis computes over the given data matrix and correlation type.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;

public class OnlineCorrelationEvalutator implements SubgraphEvaluator
{
    private CorrelationAnalysis _ca = null;
    /**
     * Identifier list reused by every evaluate call on this instance and cleared at its start.
     */
    private ArrayList tempIds = new ArrayList();
    
    public OnlineCorrelationEvalutator(MatrixData data,CorrelationType corrType)
    {
        _ca = new SimpleCorrelationAnalysis(data,corrType);
    }
    
    /**
     * Only the first size entries of nodes are scored, so the array may be longer than the group.
     */
    public float evaluate(Interactor[] nodes,int size)
    {
        tempIds.clear();
        for(int k = 0;k < size;k++)
            tempIds.add(nodes[k].getIdentifier());
        return _ca.getAverageSimilarity(tempIds);
    }
    
    public void init()
    {        
    }
}

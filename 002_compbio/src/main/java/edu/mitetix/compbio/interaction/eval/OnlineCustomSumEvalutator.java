package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Evaluates a subgraph by the total similarity of its nodes
 */
public class OnlineCustomSumEvalutator implements SubgraphEvaluator
{
    private SimilarityMatrix _sims = null;
    
    public OnlineCustomSumEvalutator(SimilarityMatrix simMat)
    {
        _sims = simMat;
    }
    
    /**
     * Evaluate the nodes by their total similarity
     */
    public float evaluate(Interactor[] nodes,int size)
    {
        float sum = 0;
        AbstractList names = new ArrayList();
        for(int k = 0;k < nodes.length;k++)
            names.add(nodes[k].getIdentifier());
        sum  = (float)_sims.getTotalSimilarity(names);
        return sum;
    }

    /**
     * Returns the similarity of one pair, looked up by identifier.
     */
    public float evaluate(Interactor n1,Interactor n2)
    {
        return _sims.getSimilarity(n1.getIdentifier(),n2.getIdentifier());
    }
    
    /**
     * Initialize the evaluator for another run
     */
    public void init()
    {        
    }
}

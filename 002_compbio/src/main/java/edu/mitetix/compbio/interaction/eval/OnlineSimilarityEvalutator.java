/*
 * Scores interactors with a supplied SimilarityAnalysis, either as a group average or for one
 * pair.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.ArrayList;

public class OnlineSimilarityEvalutator implements SubgraphEvaluator
{
    private SimilarityAnalysis _sa = null;
    private ArrayList tempIds = new ArrayList();
    
    public OnlineSimilarityEvalutator(SimilarityAnalysis sa)
    {
        _sa = sa;
    }
    
    /**
     * Only the first size entries of nodes are scored; the identifier list is reused and cleared
     * on each call.
     */
    public float evaluate(Interactor[] nodes,int size)
    {
        tempIds.clear();
        for(int k = 0;k < size;k++)
            tempIds.add(nodes[k].getIdentifier());
        return _sa.getAverageSimilarity(tempIds);
    }

    /**
     * Similarity of the two interactors, looked up by their identifiers.
     */
    public float evaluate(Interactor n1,Interactor n2)
    {
        return _sa.getSimilarity(n1.getIdentifier(),n2.getIdentifier());
    }

    public void init()
    {        
    }
}

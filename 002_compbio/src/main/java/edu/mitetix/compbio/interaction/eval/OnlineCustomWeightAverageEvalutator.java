/*
 * Scores interactors by weights taken from an array indexed by each interactor's getIndex().
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.Interactor;

public class OnlineCustomWeightAverageEvalutator implements SubgraphEvaluator
{
    private double[] _weights = null;
    
    public OnlineCustomWeightAverageEvalutator(double[] weights)
    {
        _weights = weights;
    }
    
    /**
     * Sums the weights of every entry in nodes and divides by size; example: weights 0.2 and 0.4
     * with size 2 give 0.3.
     */
    public float evaluate(Interactor[] nodes,int size)
    {
        float sum = 0;        
        for(int i = 0;i < nodes.length;i++)
            sum += (float)_weights[nodes[i].getIndex()];
        return sum / size;
    }

    public float evaluate(Interactor n1,Interactor n2)
    {
        return (float)((float)_weights[n1.getIndex()] + _weights[n2.getIndex()]) / 2;
    }
    
    public void init()
    {        
    }
}

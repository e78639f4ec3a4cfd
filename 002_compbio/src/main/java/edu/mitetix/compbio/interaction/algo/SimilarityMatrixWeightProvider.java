/*
 * Answers weight queries for a pair of identifiers by returning the similarity the wrapped matrix
 * holds for that pair, keeping no state beyond the matrix.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.ds.SimilarityMatrix;

/**
 * Provides similarities from a similarity matrix
 *
 */
public class SimilarityMatrixWeightProvider implements IdentifierBasedWeightsProvider
{
    private SimilarityMatrix _simMat;
    
    public SimilarityMatrixWeightProvider(SimilarityMatrix simMat)
    {
        this._simMat = simMat;
    }
    
    @Override
    public float getWeight(String id1, String id2)
    {
        return _simMat.getSimilarity(id1, id2);
    }
}

package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.AbstractList;

/**
 * Implementations of this interface provide a way to weight pairwise interactions
 * (using the getWeight method) and set the weight of the regulation of a protein (getRegulationWeight)
 */
public interface PairwiseWeightingSceme
{
    /**
     * Request to store the weights of the pairwise interactions in the order given by the sim
     * between each pair should be calculated using the similarity and the function should be
     * updated accordingly. The similarity should be compared to (high = similar, low = not similar)
     * @param objects the objects should support (get(),size() and equals())
     * @param sim the similarity analysis
     * @return the weight matrix according to the objects
     */
    public float [][] getWeightMatrix(AbstractList objects, SimilarityAnalysis sim, ProgressManager progress);

    /**
     * Calculates a pairwise weight
     * @param index1 index of first neighbor
     * @param index2 index of secend neighbors
     * @param sim pairwise similarity (has to be > thershold)
     * @return a non-negative weight for this connection density
     */
    public double getWeight(int index1, int index2, float sim);

    /**
     * @param degree the regulation degree
     * @return a non-negative weight for this regulation degree
     */
    public double getRegulationWeight(int degree);
}

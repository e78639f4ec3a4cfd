/*
 * Turns a collection of genes into one float score.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.Collection;

public interface GeneGroupEvaluator {
    public float evaluate (Collection<?> genes);
}

/*
 * Holds the per-gene score map that subclass evaluators look genes up in.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.Map;

public abstract class AbstractScoreEvaluator implements GeneGroupEvaluator {
    protected Map<?, Float>  _scores = null;

    public AbstractScoreEvaluator ( Map<?, Float> scores ) {
	_scores = scores;
    }
}

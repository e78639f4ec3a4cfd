/*
 * Scores a gene collection by summing its mapped scores, with genes that have no score adding
 * nothing; computeSum totals a plain list.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.Collection;
import java.util.Map;

public class SumEvaluator extends AbstractScoreEvaluator {

    public SumEvaluator ( Map<?, Float> scores ) {
	super (scores);
    }

    public float evaluate(Collection<?> sample) {
	float sum = 0;
	for (Object o: sample) {
	    Float val = _scores.get(o);
	    if (val!=null) {
		sum+=  (float)val;
				
	    }
	}
	// An empty or fully unscored sample gives 0, not NaN.
	return (sum);
    }

    public static float computeSum(Collection<Float> vals) {
	float sum = 0;
	for (Float val: vals) 
	    sum += val.floatValue();
	return (sum);
    }

}

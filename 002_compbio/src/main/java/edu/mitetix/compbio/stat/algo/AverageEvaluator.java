/*
 * Scores a gene collection by the mean of its mapped scores, skipping genes that have no score;
 * computeAverage averages a plain list of values.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.Collection;
import java.util.Map;

public class AverageEvaluator extends AbstractScoreEvaluator {

    public AverageEvaluator ( Map<?, Float> scores ) {
	super (scores);
    }

    public float evaluate(Collection<?> sample) {
	float sum = 0;
	int   count = 0;
	for (Object o: sample) {
	    Float val = _scores.get(o);
	    if (val!=null) {
		sum+=  ((float)val);
		count++;
	    }
	}
	// With no scored genes, count is 0 and 0/0 gives NaN; for example, scores 2 and 4 give 6/2 =
	// 3.
	return (sum/((float)count));
    }

    public static float computeAverage(Collection<Float> vals) {
	float sum = 0;
	for (Float val: vals) 
	    sum += val.floatValue();
	return (sum/((float)vals.size()));
    }
}

/*
 * Scores a gene collection by the population standard deviation of its mapped scores, skipping
 * genes that have no score.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.Collection;
import java.util.Map;

public class StdEvaluator extends AbstractScoreEvaluator {

    public StdEvaluator ( Map<?, Float> scores ) {
	super (scores);
    }

    public float evaluate(Collection<?> sample) {
	float sum = 0;
	float sum2 = 0;
	int   count = 0;
	for (Object o: sample) {
	    Float val = _scores.get(o);
	    if (val!=null) {
		sum+=  ((float)val);
		sum2+=  ((float)val*(float)val);
		count++;
	    }
	}
	float mean = sum/count;
	float mean2 = sum2/count;

	// Takes the mean of squares minus the squared mean; for example, 1 and 3 give 5 - 4 = 1, so
	// the result is 1, and no scored genes gives NaN.
	return (float)Math.sqrt (mean2-mean*mean);
    }     
}

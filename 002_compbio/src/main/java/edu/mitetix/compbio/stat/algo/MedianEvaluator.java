/*
 * Scores a gene collection by the median of its mapped scores, ignoring genes without a score; the
 * values are gathered in a reused list and passed to computeMedian.
 */
package edu.mitetix.compbio.stat.algo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class MedianEvaluator extends AbstractScoreEvaluator {


    //temporary structure
    public AbstractList<Float> tempList = new ArrayList<Float>();

    public MedianEvaluator ( Map<?, Float> scores ) {
	super (scores);
    }

    public float evaluate(Collection<?> sample) {

	tempList.clear();

	for (Object o: sample) {
	    Float val = _scores.get(o);
	    if (val!=null) {
		tempList.add ((float)val);
		
	    }
	}

	return (computeMedian (tempList));
    }

    public static float  computeMedian (AbstractList<Float> vals) {
	// Sorts the caller's list in place, and empty input gives NaN. For example, [3,1,2] sorts to
	// [1,2,3] and gives slot 1, which is 2, while [4,1,3,2] averages slots 1 and 2 to give 2.5.
	Collections.sort(vals);
	if (vals.isEmpty())
	    return (Float.NaN);
	int middle = vals.size()/2;
	
	if (vals.size()%2==1)
	    return (vals.get(middle));
	else {
	    //even
	    return (((float)vals.get(middle-1)+(float)vals.get(middle))/2);
	}
    }

}

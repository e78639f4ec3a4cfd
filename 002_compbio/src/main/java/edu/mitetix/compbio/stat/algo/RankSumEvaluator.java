/*
 * Replaces each gene's score with its rank among all scored genes, then scores a sample by the sum
 * of its members' ranks, skipping genes that have no rank.
 */
package edu.mitetix.compbio.stat.algo;

import edu.mitetix.compbio.math.VecCalc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RankSumEvaluator extends AbstractScoreEvaluator {

     protected Map<Object, Float>  _id2rank = null;
    public RankSumEvaluator (Map<?, Float> scores) {
	super (scores);
	
	//first tabulate a list  for ranking
	float[] attribsToRank = new float[_scores.size()]; //keep the attributes
	Map<Integer, Object>  rank2id = new HashMap<Integer, Object>();
	ArrayList<Object> scoreIds = new ArrayList<Object>();
	// scoreIds and attribsToRank are filled in the same key order, so ranks[k] belongs to
	// scoreIds.get(k).
	int count = 0;
	for (Object id :scores.keySet()) {
		attribsToRank[count] = (float)_scores.get(id);
		scoreIds.add(id);
		count++;
	    }

	float[] ranks = VecCalc.calcRanks(attribsToRank);
	_id2rank = new HashMap <Object,Float> ();

	for (int k=0;k<ranks.length;k++) {
	    _id2rank.put (scoreIds.get(k),ranks[k]);
	}
    }

    public float getRank (Object gene) {
	// A gene with no rank unboxes null and throws NullPointerException.
	return ((float)_id2rank.get(gene));
    }


    public float evaluate (Collection<?> sample) {
	float rankSum = 0;
	// Each occurrence in the sample adds its rank, so a list with duplicates counts them again.
	for (Object id: sample) {
	    if (!_id2rank.containsKey(id))
		continue;
	    rankSum = rankSum   + ((float)_id2rank.get(id));
	}
	return (rankSum);
    }
}

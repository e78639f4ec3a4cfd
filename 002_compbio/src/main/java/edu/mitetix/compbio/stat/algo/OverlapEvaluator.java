/*
 * Scores a sample by how many distinct genes it shares with a fixed special set.
 */
package edu.mitetix.compbio.stat.algo;

import edu.mitetix.compbio.util.CollectionUtil;

import java.util.Collection;
import java.util.Set;

/**
 *  Counts the overlap with a special gene set.
 */

public class OverlapEvaluator implements GeneGroupEvaluator {

    private Set<?>  _special = null;

    public OverlapEvaluator (Set special) {
	_special = special;
    }

    /**
     * Duplicates in the sample count once, because the overlap is taken through a HashSet.
     */
    public float evaluate (Collection sample) {
	return ((float)CollectionUtil.sizeOverlap (sample,  _special));
    }
}

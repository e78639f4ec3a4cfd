/*
 * Declares one call that scores a list of subsets as a float.
 */
package edu.mitetix.compbio.interaction.eval;

import java.util.AbstractList;

public interface SubsetCollectionEvaluator {
	public float evaluate( AbstractList subsets ) ;
}

package edu.mitetix.compbio.interaction.finders.significance;

import edu.mitetix.compbio.interaction.Interactor;

import java.util.Set;

/**
 * Scores how significantly two interactor sets are linked through pairwise weights.
 */
public interface PairwiseWeightSignificanceEvalator {
	/**
	 * Compute p-value of interaction between the two sets of nodes/interactors
	 */
	public double computePValue(Set<Interactor> ids1, Set<Interactor> ids2);

}

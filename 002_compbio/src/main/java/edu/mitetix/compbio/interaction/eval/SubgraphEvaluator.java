package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.Interactor;

/**
 * Scores a group of interactors given as the first size entries of an array.
 */
public interface SubgraphEvaluator {

	public void init();

	// Evaluate a subset of the given graph..
	public float evaluate(Interactor[] nodes, int size);

}

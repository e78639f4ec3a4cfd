/*
 * Contract for per-interactor ranks, looked up by interactor index.
 */
package edu.mitetix.compbio.interaction.ranking;

import edu.mitetix.compbio.interaction.Interactor;

public interface GeneRanking {
	int getRank(Interactor n);
	int[] getRanking();
}

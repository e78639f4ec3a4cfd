package edu.mitetix.compbio.interaction.eval;

/**
 * A subgraph evaluator that can also produce one averaged profile.
 */
public interface SimilarityEvaluator extends SubgraphEvaluator {
		
	// Avg over all initial conditions, for all genes and times..
	public float[] generateAverageProfile();
	
}

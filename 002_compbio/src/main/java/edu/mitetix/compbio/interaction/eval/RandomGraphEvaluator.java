/*
 * Estimates how often each node pair is linked in randomly rewired versions of an interaction map.
 * It rewires a masked graph built from the map again and again, adds up the edges seen after each
 * round, and averages them over the rounds.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.RandomRewirer;

public class RandomGraphEvaluator {
	
	private InteractionMap _im;

	public RandomGraphEvaluator(InteractionMap im) {
		_im = im;
	}
	
	// Obtain the probabilities of different edges...
	public SimilarityMatrix estimateRandomEdgeProbabilities(int iters, int mcsteps, boolean maintainDirected) {
		SimilarityMatrix outMat = new SimilarityMatrix(_im.getNodes());
		
		// Create a graph
		FastMaskedGraph fmg = new FastMaskedGraph(_im);
		
		RandomRewirer rewirer = new RandomRewirer(fmg, maintainDirected);
		
		// The same rewirer and graph carry over between iterations, so each round of mcsteps
		// continues from the previous random graph rather than starting again from the original.
		for (int iter = 0; iter < iters; iter++) {
			// First rewire..
			rewirer.rewire(mcsteps);
			for (int i = 0; i < fmg.sizeNodes(); i++ ) {
				Object n = fmg.getNode(i);
				int[] neis = fmg.getNeis(i);
				
				for (int j = 0; j < neis.length; j++) {
					Object nei = fmg.getNode(neis[j]);					
					
					// Each listed neighbour adds 0.5; after the scaling by 1/iters below, an entry
					// raised in 6 of 10 iterations ends at 0.3.
					outMat.incSimilarity(n,nei,0.5f);
				}
			}
		}
		
		// Scale...
		for (int i = 0; i < outMat.size(); i++) {
			for (int j = 0; j < outMat.size(); j++)
				outMat.scaleSimilarity(i, j, 1f/iters);
		}
		
		System.out.println("Finished MCMC");
		
		return outMat;
	}
	
	
}

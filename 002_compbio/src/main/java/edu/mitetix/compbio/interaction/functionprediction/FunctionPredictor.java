package edu.mitetix.compbio.interaction.functionprediction;

/**
 *
 * analyzes enrichment of predicted gene sets against provided
 * annotations
 *
 */
public interface FunctionPredictor {

	}

/*
 * Declares a result that pairs a category name with a value of any type.
 */
package edu.mitetix.compbio.interaction.eval.results;

public interface EvaluationResult {
	public abstract Object getValue() ;
	public abstract String getCategory() ;
}

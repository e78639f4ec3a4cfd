/*
 * Base for results that only holds the category string given at construction; subclasses supply
 * getValue.
 */
package edu.mitetix.compbio.interaction.eval.results;

public abstract class AbstractEvaluationResult implements EvaluationResult {

	private String category;

	public AbstractEvaluationResult(String category) {
		super();
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
}

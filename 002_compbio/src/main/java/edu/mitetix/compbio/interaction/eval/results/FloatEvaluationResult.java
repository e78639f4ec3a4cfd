/*
 * Result carrying one float; getValue returns it boxed as a Float.
 */
package edu.mitetix.compbio.interaction.eval.results;

public class FloatEvaluationResult extends AbstractEvaluationResult {

	private float value;

	public FloatEvaluationResult(String category, float value) {
		super(category);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}

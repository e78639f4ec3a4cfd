package edu.mitetix.compbio.interaction.eval.results;

/**
 * Result whose value is the given Plot reference.
 */
public class PlotEvaluationResult extends AbstractEvaluationResult {

	private Plot plot;

	public PlotEvaluationResult(String category, Plot plot) {
		super(category);
		this.plot = plot;
	}

	@Override
	public Object getValue() {
		return plot;
	}
}

package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Set;

/**
 * Evaluates the prediction of the annotations (properties) of all the nodes of a module set
 * with a given evaluator, as recall and precision per function and per protein.
 */
public class SubsetManagerPropertyPredictionEvaluator {

	protected SubsetFunctionPredictionEvaluator _evaluator = null;

	public SubsetManagerPropertyPredictionEvaluator(SubsetFunctionPredictionEvaluator evaluator) {
		_evaluator = evaluator;
	}

	public void setProteinFractionCorrectPrediction(float thres) {
		_evaluator.setProteinFractionCorrectPrediction(thres);
	}

	/**
	 * @return {function recall, function precision, protein recall, protein precision}; a ratio
	 * with nothing to count is 0.
	 */
	public float[] evaluate(ModuleSet sm, Set<AnnotationSet> validAnnots) {
		_evaluator.evalute(sm.getAllInteractors(), validAnnots);

		int correctF = _evaluator.getCorrectFunctions();
		int correctP = _evaluator.getCorrectProteins();
		return new float[] {
				fraction(correctF, correctF + _evaluator.getMissedFunctions()),
				fraction(correctF, correctF + _evaluator.getMistakenFunctions()),
				fraction(correctP, correctP + _evaluator.getMistakenProteins() + _evaluator.getMissedProteins()),
				fraction(correctP, correctP + _evaluator.getMistakenProteins()) };
	}

	private float fraction(int count, int total) {
		if (total == 0)
			return 0f;
		return ((float) count) / total;
	}
}

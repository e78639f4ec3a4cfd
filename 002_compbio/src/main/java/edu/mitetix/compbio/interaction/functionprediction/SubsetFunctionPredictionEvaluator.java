package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Collection;

/**
 * Evaluates the functions predicted for nodes against their known annotations, counting the
 * correct, mistaken and missed predictions per function and per protein.
 */
public interface SubsetFunctionPredictionEvaluator {

	/**
	 * Predicts functions for the nodes and compares them with the valid annotations they have;
	 * the counts are reset first.
	 */
	public void evalute(Collection<Interactor> nodes, Collection<AnnotationSet> validAnnots);

	/**
	 * @return the predictor whose predictions are evaluated
	 */
	public FunctionPredictor getPredictor();

	/**
	 * A protein counts as correctly predicted when at least this fraction of its predictions
	 * is correct; NaN means when any is.
	 */
	public void setProteinFractionCorrectPrediction(float thres);

	public int getCorrectFunctions();

	public int getMistakenFunctions();

	public int getMissedFunctions();

	public int getCorrectProteins();

	public int getMistakenProteins();

	public int getMissedProteins();
}

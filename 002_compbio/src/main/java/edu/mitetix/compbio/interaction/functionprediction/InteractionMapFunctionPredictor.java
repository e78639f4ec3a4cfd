package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Set;

/**
 * Predicts functions for a node from its place in an interaction map.
 */
public interface InteractionMapFunctionPredictor {
	
	/**
	 * which of the sets is predicted for this node, in a given interaction map.
	 */
	public Set<AnnotationSet> predictFunctions(Interactor n);

}

/*
 * Base for predictors that hold an interaction map and a set of annotation sets, both kept by
 * reference from the constructor for subclasses to read.
 */
package edu.mitetix.compbio.interaction.functionprediction;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.util.Set;

public abstract class AbstractInteractionMapFunctionPredictor implements
		InteractionMapFunctionPredictor 
	{

	protected InteractionMap _im=null;
	protected Set<AnnotationSet> _sets=null;
	
	public AbstractInteractionMapFunctionPredictor(InteractionMap im, Set<AnnotationSet> sets){
		_im=im;
		_sets=sets;
	}
}

/*
 * Declares an evaluator turning a ModuleSet into EvaluationResult values, with float category
 * names and a short name.
 */
package edu.mitetix.compbio.interaction.eval;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;

public interface SubsetManagerEvaluator {
	public EvaluationResult[] evaluate( ModuleSet w ) ;
    public String[] getFloatCategories();
    
	public String getShortName();
}

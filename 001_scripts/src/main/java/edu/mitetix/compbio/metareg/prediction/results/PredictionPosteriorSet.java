package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.model.Variable;

import java.util.HashMap;

/**
 * This class represents the posterior probabilities prediction results for a condition levels.
 * 
 */

public class PredictionPosteriorSet {
	
	/** The predicted posteriors */
	private HashMap _posteriors=new HashMap();
	
	/**
	 * Maps each variable to its posterior. A second posterior for the same variable replaces the
	 * first, and an unknown variable yields null.
	 */
	public PredictionPosteriorSet(){
	}
	
	public void addPosterior(Variable var,PredictionPosterior ip) {
		_posteriors.put(var,ip);
	}
	
	public PredictionPosterior getPosterior(Variable var) {
		return (PredictionPosterior) _posteriors.get(var);
	}
	
	public void removeVariable(Variable var) {
		_posteriors.remove(var);
	}
}

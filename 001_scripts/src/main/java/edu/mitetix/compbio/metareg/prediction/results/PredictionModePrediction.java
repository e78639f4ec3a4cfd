package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.model.Variable;

/**
 * The class represents an inference prediction for a single variable in a resutls set
 *
 */
public class PredictionModePrediction {
	/** The variable to which this inference output refers to */
	private Variable _var;
	/** The predicted value */
	private Number _predicted;
	
	/** The observed value, if available */
	private Number _observed;
	
	/**
	 * The observed value stays null, meaning no observation, until setObserved is called.
	 */
	public PredictionModePrediction(Variable var, Number predicted) {
		_var=var;
		_predicted=predicted;
	}
	
	public Variable getVariable() {
		return _var;
	}
	
	public void setVariable(Variable var){
		_var=var;
	}
	
	public Number getPredicted() {
		return _predicted;
	}
	
	public void setPredicted(Number predicted) {
		_predicted=predicted;
	}
	
	public Number getObserved() {
		return _observed;
	}
	
	public void setObserved(Number observed) {
		_observed=observed;
	}
}

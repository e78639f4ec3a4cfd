/*
 * Holds one mode of a prediction results set: its id, condition, likelihood, count and one
 * prediction per variable. Modes sort by likelihood, highest first, with ties broken by id.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.HashMap;
import java.util.Set;

public class PredictionMode implements Comparable{
	private float _likelihood;
	private int _count;
	private Condition _cond;
	private Integer _id;
	/**
	 * Keyed by the prediction's variable, so adding a second prediction for the same variable
	 * replaces the first.
	 */
	private HashMap<Variable,PredictionModePrediction> _predictions=new HashMap<Variable,PredictionModePrediction>();
	
	public PredictionMode(int id, Condition cond) {
		setId(id);
		setCondition(cond);
	}
	public PredictionMode(int id, Condition cond, float likelihood, int count) {
		setId(id);
		setCondition(cond);
		setLikelihood(likelihood);
		setCount(count);
	}
	
	public void setId(int id) {
		_id=new Integer(id);
	}
	public Integer getId() {
		return _id;
	}

	
	public void setCondition(Condition cond) {
		_cond=cond;
	}
	public Condition getCondition() {
		return _cond;
	}

	
	
	public void setLikelihood(float likelihood) {
		_likelihood=likelihood;
	}
	public float getLikelihood() {
		return _likelihood;
	}
	
	public void setCount(int count) {
		_count=count;
	}
	public int getCount() {
		return _count;
	}
	
	/**
	 * Adds a prediction of a specific variable for that mode
	 */
	public void addPrediction(PredictionModePrediction pred) {
		_predictions.put(pred.getVariable(),pred);
	}
	/**
	 * Retrieves a prediction of a variable for this mode
	 */
	public PredictionModePrediction getPrediction(Variable var) {
		return _predictions.get(var);
	}
	/**
	 * Gets the set of predicted variables by this mode
	 * @return the set of variables.
	 */
	public Set getPredictedVariables() {
		// This is the map's live key view, so removing a key here or calling removeVariable
		// changes what callers see.
		return _predictions.keySet();
	}
	
	public void removeVariable(Variable var) {
		_predictions.remove(var);
	}
	
	public String toString() {
		return _id+" (Likelihood: "+_likelihood+")";
	}

	public int compareTo(Object o) {
		// A non-PredictionMode argument throws ClassCastException.
		PredictionMode other = (PredictionMode)o;
		if (this == other) return 0;
		Float f1 = new Float(_likelihood);
		Float f2= new Float(other.getLikelihood());
		// Negating the Float comparison orders descending, so likelihood 0.8 sorts before 0.5;
		// equal likelihoods compare ids ascending, e.g. id 3 before id 7.
		if (f1.equals(f2)) {
			return _id.compareTo(other.getId());
		}
		return -new Float(_likelihood).compareTo(new Float(other.getLikelihood()));
	}
}

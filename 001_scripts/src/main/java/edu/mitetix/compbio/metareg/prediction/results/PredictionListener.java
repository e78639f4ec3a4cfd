/*
 * Callbacks for results sets and their modes being added, removed or selected, as fired by
 * PredictionEventHandler.
 */
package edu.mitetix.compbio.metareg.prediction.results;

public interface PredictionListener {
	public void setAdded(PredictionEvent ce);

	public void setRemoved(PredictionEvent ce);

	public void setSelected(PredictionEvent ce);
	
	public void modeAdded(PredictionEvent ce);

	public void modeRemoved(PredictionEvent ce);

	public void modeSelected(PredictionEvent ce);
}

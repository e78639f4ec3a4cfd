/*
 * Carries a results-set change to prediction listeners: the source, the set, and for mode events
 * the mode and extra data.
 */
package edu.mitetix.compbio.metareg.prediction.results;

public class PredictionEvent {

	private Object _source;
	private PredictionResultsSet _set = null;
	private PredictionMode _mode;
	private Object _data;
	
	/**
	 * Used for set events, so mode and data stay null.
	 */
	public PredictionEvent(Object src,PredictionResultsSet set) {
		_source=src;
		_set=set;
	}
	public PredictionEvent(Object src,PredictionResultsSet set,PredictionMode mode,Object data) {
		_source=src;
		_set=set;
		_mode=mode;
		_data=data;
	}
	
	public Object getSource() {
		return _source;
	}
	public PredictionResultsSet getSet() {
		return _set;
	}
	public PredictionMode getMode() {
		return _mode;
	}
	public Object getData() {
		return _data;
	}
}

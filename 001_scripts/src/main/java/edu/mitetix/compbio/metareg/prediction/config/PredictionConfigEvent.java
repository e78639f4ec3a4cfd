/*
 * Event given to PredictionConfigListener callbacks; it names the PredictionConfig that raised it.
 */
package edu.mitetix.compbio.metareg.prediction.config;

public class PredictionConfigEvent {
	private PredictionConfig _source;
	private Object _obj;
	
	public PredictionConfigEvent(PredictionConfig src)
	{
		_source=src;		
	}	
	
	public PredictionConfig getSource()
	{
		return _source;
	}
}

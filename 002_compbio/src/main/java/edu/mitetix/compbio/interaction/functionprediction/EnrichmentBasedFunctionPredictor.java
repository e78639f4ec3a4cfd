package edu.mitetix.compbio.interaction.functionprediction;

/**
 * Implementations take a raw p-value cutoff, applied before any multiple-testing correction.
 */
public interface EnrichmentBasedFunctionPredictor {

	/**
	 * a p-value threshold to be used before applying multiple hypothesis corrections.
	 * @param pValue
	 */
	public void setPValue(float pValue);
	
}

package edu.mitetix.compbio.metareg.prediction.config;

/**
 * Implemented by each method's settings panel. applySettings pushes edited values into its
 * parameters object.
 */
public interface ParametersPanel 
{
	/**
	 * Apply relevant settings to the parameters this ParametersPanel represents,
	 * if they have been changed by the user.
	 */
	void applySettings();
}

package edu.mitetix.compbio.metareg.prediction.results;

/**
 * This class contains various constants for the inference output results set files
 *
 */
public class PredictionConstants {
	
	/**
	 * The following variables contain string constants for the inference output results files format
	 */
	public static final String CONFIG_PARAMETERS_HEADER="INFERENCE_PARAMETERS";
	/**
	 * Section headers of the results file; reading and writing that format depend on these exact
	 * strings.
	 */
	public static final String CONFIG_CONDITIONS_HEADER="INFERENCE_CONDITIONS";
	public static final String CONFIG_OBSERVED_HEADER="INFERENCE_OBSERVED";
	public static final String CONFIG_PREDICTED_HEADER="INFERENCE_INFERED";
	public static final String MODES_HEADER="INFERENCE_MODES";
	public static final String MODE_VALUES_HEADER="INFERENCE_MODE_VALUES";
	public static final String POSTERIOR_HEADER="INFERENCE_POSTERIOR";
	
	/**
	 * Inference method names as written in results files.
	 */
	public static final String GIBBS_METHOD="GIBBS";
	public static final String MI_METHOD="MI";
	public static final String LBP_METHOD="LBP";
	public static final String EXACT_METHOD="EXACT";
	

}

/*
 * Groups shared integer codes: 0–2 tell how an experiment is related, and 0–3 name the
 * preprocessing chosen in DataPreprocessPanel.
 */
package edu.mitetix.compbio.metareg.data;

public class ExpConstants {

	public static final int RELATIVE_TO_CONSTANT = 0;
	public static final int RELATIVE_TO_EXPERIMENT = 1;
	public static final int IGNORE_EXPERIMENT = 2;

	/**
	 * DataPreprocessPanel.getPreprocess returns these, one per radio button.
	 */
	public static final int NO_PREPROCESSING = 0;
	public static final int LOG2_PREPROCESSING = 1;
	public static final int LOG10_TO_LOG2_PREPROCESSING = 2;
	public static final int LN_TO_LOG2_PREPROCESSING = 3;

}

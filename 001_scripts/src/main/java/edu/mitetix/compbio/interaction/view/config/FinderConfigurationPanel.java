package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;

/**
 * This interface defines configuration panels for module finders.
 */
public interface FinderConfigurationPanel {

	/**
	 * Creates and returns configured module finder 
	 * @return Current method configuration
	 */
	public ModuleFinder getFinder();
	
	/**
	 * Creates and returns similarity analysis based on current settings
	 * @return Similarity analysis based on current settings
	 */
	public SimilarityAnalysis getSimilarityAnalysis();
	
	/**
	 * Returns matrix data reference as configured
	 * @return Matrix data reference as configured
	 */
	public MatrixData getMatrixData();
	
	/**
	 * Returns error message if method cannot be configured or NULL.
	 * @return Error message if method cannot be configured or NULL
	 */
	public String getFeasibilityError();
	
	/**
	 * This method checks that configuration parameters (if exist) for the particular finder are properly set.
	 * In case values are not properly set, an error message is shown to user.
	 * @return True if values are set properly; False otherwise
	 */
	public boolean checkParametersProperlySet();
}

package edu.mitetix.compbio.interaction.functionprediction;

/**
 * Implementations are configured by one fraction threshold between 0 and 1.
 */
public interface FractionBasedFunctionPredictor  {

	/**
	 * sets the fraction out of X such that anyone in the same set predicts the annotation
	 * @param fraction the (0-1) fraction threshold
	 */
	public void setFraction(float fraction);
	
}

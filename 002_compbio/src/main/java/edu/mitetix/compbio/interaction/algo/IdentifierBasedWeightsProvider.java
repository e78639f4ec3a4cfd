package edu.mitetix.compbio.interaction.algo;

/**
 * Provides a weight for each pair of entries given by their identifiers.
 */
public interface IdentifierBasedWeightsProvider {

	/**
	 * @return the weight of the pair (id1, id2)
	 */
	public float getWeight(String id1, String id2);
}

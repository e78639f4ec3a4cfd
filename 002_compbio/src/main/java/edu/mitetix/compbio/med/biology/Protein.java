package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a protein in a signaling pathway.
 */
public interface Protein extends PathwayNode {
	/**
	 * Name of the species property, whose value getSpecies returns.
	 */
	public static final String PROPERTY_SPECIES = "Species";

	/**
	 * Get the species of this protein.
	 * 
	 * @return the species of this protein.
	 */
	public Species getSpecies();
}

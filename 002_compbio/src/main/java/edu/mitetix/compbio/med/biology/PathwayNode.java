package edu.mitetix.compbio.med.biology;

/**
 * Abstraction of a signaling pathway node. A pathway node is a signaling
 * molecule that may interact with other signaling molecules.
 * 
 * @see SignalingMolecule
 * @see Protein
 */
public interface PathwayNode extends PathwayComponent {
	/**
	 * Names of the node's properties, one each for the values returned by getSymbol, getFullName
	 * and getDescription.
	 */
	public static final String PROPERTY_SYMBOL = "Symbol";

	public static final String PROPERTY_FULL_NAME = "Full name";

	public static final String PROPERTY_DESC = "Description";

	/**
	 * Get the symbol of the pathway node.
	 * 
	 * @return the pathway node's symbol.
	 */
	public String getSymbol();

	/**
	 * Get the full (official) name of this pathway node.
	 * 
	 * @return the full name of this pathway node.
	 */
	public String getFullName();

	/**
	 * Get the description of this pathway node.
	 * 
	 * @return the description of this pathway node.
	 */
	public String getDescription();
}

package edu.mitetix.compbio.med.biology;

import java.util.Set;

/**
 * Abstraction of a set of proteins in a signaling pathway.
 */
public interface ProteinsCollection extends PathwayNode {
	/**
	 * Names of the collection's size and members properties, matching getSize and getMembers.
	 */
	public static final String PROPERTY_SIZE = "Size";

	public static final String PROPERTY_MEMBERS = "Members";

	/**
	 * Get the number of proteins in this collection.
	 * 
	 * @return the number of proteins in this collection.
	 */
	public int getSize();

	/**
	 * Get the individual members of this collection.
	 * 
	 * @return the members of this collection, as a set.
	 */
	public Set getMembers();
}

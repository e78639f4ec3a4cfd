/*
 * Holds a gene's identifier, name and description, returning each stored field unchanged, so unset
 * fields read back as null.
 */
package edu.mitetix.compbio.genedb;

import java.util.Vector;

public class SimpleGeneEntry implements GeneDBEntry {

	Vector<String> aliases = null;
	String description = null;
	String id = null;
	String name = null;
	
	public SimpleGeneEntry() {}
	
	public  SimpleGeneEntry(String id, String name, String desc) {
		this.id = id;
		this.name = name;
		this.description = desc;
	}
	
	/** Get aliases. */
	public Vector<String> getAliases() {
		// Neither constructor sets aliases, so this is null unless the field is assigned
		// elsewhere.
		return aliases;
	}
	
	/** Get description */
	public String getDescription() {
		return description;
	}
	
	/** Get main identifier */
	public String getIdentifier() {
		return id;
	}
	
	/** Get name */
	public String getName() {
		return name;
	}

}

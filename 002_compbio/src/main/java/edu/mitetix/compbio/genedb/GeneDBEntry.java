/*
 * Read-only view of one gene: its name, description, identifier and aliases.
 */
package edu.mitetix.compbio.genedb;

import java.util.Vector;

public interface GeneDBEntry
{
    public String getName();
    public String getDescription();
	public String getIdentifier();
    public Vector getAliases();

}

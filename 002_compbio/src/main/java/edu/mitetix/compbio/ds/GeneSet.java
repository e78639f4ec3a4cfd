package edu.mitetix.compbio.ds;

import java.util.AbstractList;

/**
 * A named set of genes, known by their IDs and symbols.
 */
public interface GeneSet {

	public String getName();

	/** @return the IDs of the genes in this set. */
	public AbstractList getGeneIds();

	/** @return the symbol of the gene with the given ID, null if it is not known. */
	public String getGeneSymbol(String inID);

	public int size();
}

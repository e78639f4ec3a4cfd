package edu.mitetix.compbio.ds;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A simple gene set of gene IDs and their symbols.
 * Genes not found in the data may also be added, with an unknown symbol.
 */
public class SimpleGeneSet implements GeneSet {
	private String name;
	
	/**
	 * IDs and symbols are parallel lists; a gene's symbol sits at the same index as its ID.
	 */
	private AbstractList<String> geneIDs = new ArrayList<String>();
	private AbstractList<String> geneSymbols = new ArrayList<String>();

	public SimpleGeneSet(String inName) {
		name = inName;
	}
	
	public AbstractList getGeneIds() {
		return geneIDs;
	}

	public String getGeneSymbol(String inID) {
		int ind = geneIDs.indexOf(inID);
		if (ind < 0 || geneSymbols == null) return null;
		
		// May be null for genes added with an unknown symbol.
		return geneSymbols.get(ind);
	}

	public AbstractList getGeneSymbols() {
		return geneSymbols;
	}

	public String getName() {
		return name;
	}

	public void setName(String inName) {
		name = inName;
	}

	public int size() {
		if (geneIDs == null) return 0;
		
		return geneIDs.size();
	}

	/** Adds a gene, using it's ID and Symbol (if known). 
	 * @param inID
	 * @param inSymbol
	 * @return The index of the gene which was added, -1 if the gene already exists.
	 */
	public int addGene(String inID, String inSymbol) {
		// Duplicates are detected by ID only, with a linear search. A null symbol is stored as
		// given.
		if (geneIDs.contains(inID)) return -1;
		
		geneIDs.add(inID);
		geneSymbols.add(inSymbol);
		
		return geneIDs.size()-1;
	}
	
	
}

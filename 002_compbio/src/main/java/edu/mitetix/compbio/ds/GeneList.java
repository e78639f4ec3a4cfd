package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Set;

/**
 * A labelled list of GeneData elements, which is also a gene set named by its label.
 */
public class GeneList extends VarList implements GeneSet {

	private String label;

	public GeneList(String inLabel) {
		label = inLabel;
	}

	public String getName() {
		return label;
	}

	public void setName(String inLabel) {
		label = inLabel;
	}

	@Override
	public void add(VarData inVar, int inIndex)
			throws IncompatibleElementException, IndexOutOfRangeException {
		// Only GeneData is accepted, as in CondList.
		try {
			GeneData geneData = (GeneData)inVar;
			super.add(geneData, inIndex);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }
	}

	@Override
	public int add(VarData inVar) throws IncompatibleElementException
	{
		try {
			GeneData geneData = (GeneData)inVar;
			return super.add(geneData);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }
	}

	/**
	 * A new list is built on each call, so changes to it do not reach this list.
	 */
	public AbstractList getGeneIds() {
		ArrayList<String> res = new ArrayList<String>();
		String[] ids = getIdStrings();
		for (int i = 0; i < ids.length; i++)
			res.add(ids[i]);
		return res;
	}

	public String getGeneSymbol(String inID) {
		GeneData gene = (GeneData)get(inID);
		if (gene == null) return null;
		return gene.getSymbol();
	}

	/** Checks whether at least one of the genes in this list has one of the specified IDs.
	 * @param inAllIDs
	 * @return
	 */
	public boolean geneIDsMatch(Set inAllIDs) {
		int size = size();
		for (int i = 0; i < size; i++) {
			if (inAllIDs.contains(get(i).getID()))
				return true;
		}
		return false;
	}
}

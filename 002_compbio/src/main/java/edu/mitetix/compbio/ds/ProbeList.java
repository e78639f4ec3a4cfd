package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.exceptions.IncompatibleElementException;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;

import java.util.HashSet;

/**
 * A list of ProbeData elements.
 */
public class ProbeList extends VarList {
	@Override
	public void add(VarData inVar, int inIndex)
			throws IncompatibleElementException, IndexOutOfRangeException {
		// Only ProbeData is accepted, as in CondList.
		try {
			ProbeData probeData = (ProbeData)inVar;
			super.add(probeData, inIndex);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }
	}

	@Override
	public int add(VarData inVar) throws IncompatibleElementException
	{
		try {
			ProbeData probeData = (ProbeData)inVar;
			return super.add(probeData);
		}
		catch (ClassCastException cce) { 
			cce.printStackTrace();
			throw new IncompatibleElementException (); }
	}

	/**
	 * Builds the list of the genes linked to the probes, each gene once, in the order of its first
	 * probe. Probes with no gene are skipped. The genes are shared, not copied, and their
	 * reference counts are left as they were, since the new list is only a view.
	 */
	public GeneList getGeneSet() {
		GeneList res = new GeneList("Genes");
		HashSet<GeneData> seen = new HashSet<GeneData>();
		int size = size();
		for (int i = 0; i < size; i++) {
			GeneData gene = ((ProbeData)get(i)).getGeneInfo();
			if (gene == null || !seen.add(gene)) continue;
			try {
				res.add(gene);
				gene.decreaseRefCount();
			} catch (IncompatibleElementException iee) {
				//Should not happen
				iee.printStackTrace();
			}
		}
		return res;
	}
}

package edu.mitetix.compbio.ds;

/**
 * A named, ordered collection of gene sets.
 */
public interface GeneSetsContainer {

	public String getName();

	public void addSet(GeneSet inSet);

	public GeneSet getSet(int inInd);

	/** @return the set with the given name, null if there is none. */
	public GeneSet getSet(String inName);

	public int countSets();
}

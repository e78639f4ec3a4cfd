// Stand-in for outside code that no registry serves: Dataset of the Caryoscope genome viewer
// (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

/**
 * Values for features of a genome, e.g. expression values.
 */
public interface Dataset {
	String getName();

	/**
	 * @return the value of the feature, or null if this dataset holds none for it.
	 */
	Double getValue(Feature feature);
}

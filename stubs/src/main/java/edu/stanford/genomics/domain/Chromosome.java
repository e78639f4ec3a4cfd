// Stand-in for outside code that no registry serves: Chromosome of the Caryoscope genome viewer
// (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

import java.util.List;

/**
 * A chromosome of an annotated genome, with its features.
 */
public interface Chromosome {
	String getName();

	/** Length in bases. */
	long getLength();

	List<Feature> getFeatures();
}

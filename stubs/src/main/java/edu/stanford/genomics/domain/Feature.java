// Stand-in for outside code that no registry serves: Feature of the Caryoscope genome viewer
// (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

import java.util.Map;

/**
 * A named stretch of a chromosome.
 */
public interface Feature {
	String getName();

	FeatureType getFeatureType();

	long getStartPosition();

	long getEndPosition();

	/**
	 * Annotation name to value, e.g. "Symbol" to the gene symbol. The feature tooltip expression of
	 * the Caryoscope refers to these names.
	 */
	Map getAnnotations();
}

// Stand-in for outside code that no registry serves: GenomeAssay of the Caryoscope genome viewer
// (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

import java.util.List;

/**
 * A genome together with the datasets measured on it: the model of a Caryoscope.
 */
public interface GenomeAssay {
	AnnotatedGenome getGenome();

	/** The live list of datasets; changes to it change the assay. */
	List<Dataset> getDatasets();
}

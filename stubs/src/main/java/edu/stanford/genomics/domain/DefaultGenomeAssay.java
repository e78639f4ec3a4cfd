// Stand-in for outside code that no registry serves: DefaultGenomeAssay of the Caryoscope genome
// viewer (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A genome assay that holds the genome and datasets it is given.
 */
public class DefaultGenomeAssay implements GenomeAssay {
	private AnnotatedGenome _genome;
	private List<Dataset> _datasets = new ArrayList<Dataset>();

	public void setGenome(AnnotatedGenome genome) {
		_genome = genome;
	}

	public AnnotatedGenome getGenome() {
		return _genome;
	}

	public List<Dataset> getDatasets() {
		return _datasets;
	}
}

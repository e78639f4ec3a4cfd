// Stand-in for outside code that no registry serves: AnnotatedGenome of the Caryoscope genome
// viewer (Stanford, edu.stanford.genomics.domain). Only what the project uses.
package edu.stanford.genomics.domain;

import java.util.List;

/**
 * A genome as a list of chromosomes carrying features.
 */
public interface AnnotatedGenome {
	String getName();

	List<? extends Chromosome> getChromosomes();
}

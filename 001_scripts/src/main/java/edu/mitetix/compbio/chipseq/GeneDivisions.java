package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets of gene ids grouped by where their peaks fall. The public fields are filled from outside,
 * and nothing here keeps a gene out of more than one set.
 */
public class GeneDivisions {

	// genes with at least one peak in the search region, but no peaks in the promoter or 3pr
	public Set<String> intron  = new HashSet<String>();
	
	// genes with at least one peak (anywhere), but no peaks in the gene
	public Set<String> close  = new HashSet<String>();
	
	// genes with at least one peak in the gene only
	public Set<String> core  = new HashSet<String>();
	
	// genes with peak in the gene and in the search region
	public Set<String> extended  = new HashSet<String>();

	// genes with peaks in exons
	public Set<String> exons = new HashSet<String>();

	public GeneDivisions() {
	}
	
	/**
	 * Writes one file per set, named from basis plus a suffix: basis "out" gives out.core.txt
	 * through out.exon.txt, the exons set using the singular suffix.
	 */
	public void writeIds(String basis) throws IOException {
		OutputUtilities.writeIds(core, basis+".core.txt");
		OutputUtilities.writeIds(extended, basis+".extended.txt");
		OutputUtilities.writeIds(intron, basis+".intron.txt");
		OutputUtilities.writeIds(close, basis+".close.txt");
		OutputUtilities.writeIds(exons, basis+".exon.txt");
	}
}

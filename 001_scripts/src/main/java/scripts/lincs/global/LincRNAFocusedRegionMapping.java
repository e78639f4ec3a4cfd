/*
 * Classifies a genomic element against lincRNA models and provides a command-line entry point.
 * compareElementToLincs scans the lincRNAs on one chromosome and returns flags for exonic and
 * intronic overlap.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;

import java.io.IOException;

/**
 * Maps focused regions of interest between genomes.
 */
public class LincRNAFocusedRegionMapping {

	/**
	 * Detects whether an element lies in a lincRNA exon, in a lincRNA intron, or outside lincRNAs.
	 */
	protected Object[] compareElementToLincs(LocatedGeneDb lincs, String chr, GenePositionInfo elem) {
		// An exon overlap ends the scan, while a body overlap only sets the intronic flag, so both
		// flags can be true when an earlier lincRNA covered the element without an exon hit.
		boolean isLincExonic = false;
		boolean isLincIntronic = false;
		for (LocatedGene hgLinc : lincs.getGenesByChr(chr)) {
			if (hgLinc.getExonOverlap(elem)>0) {
				isLincExonic = true;
				break;
			}
			else if (hgLinc.getOverlap(elem)>0) {
				isLincIntronic = true;
			}
		}
		// The flags are autoboxed Booleans; index 0 holds the exonic flag and index 1 the intronic
		// one.
		return new Object[] {isLincExonic, isLincIntronic};
	}
	
	public void operate() throws IOException {
		analyzeRegion("lincs/sox4.elements.txt.gz", "lincs/sox4.hg19.region.maf.gz");
	}
	
	public void analyzeRegion(String elementsFile, String mafFile) throws IOException{
		throw new Error("Unresolved compilation problems: \n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n");
	}
	
	public void projectRegionsOfInterest(String[] regionFiles, String outDir) throws IOException{
		throw new Error("Unresolved compilation problems: \n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n" +
				"	LiftOver cannot be resolved to a type\n");
	}
	
	public static final void main(String[] args) throws IOException{
		LincRNAFocusedRegionMapping script = new LincRNAFocusedRegionMapping();
		
		// Only "project" is handled, with comma-separated region files and an output directory;
		// any other command does nothing.
		if (args[0].equals("project")){
			script.projectRegionsOfInterest(args[1].split(","), args[2]);
		}
	}
	
}

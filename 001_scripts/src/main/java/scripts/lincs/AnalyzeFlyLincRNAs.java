/*
 * Loads Drosophila gene and lncRNA annotation and writes tables from it. loadFlyGenes builds a
 * gene database from a fixed annotation file. analyzeFlySizes writes one size row per lincRNA,
 * chromosome by chromosome. loadMDv3 parses two GTF files that share one transcript map and writes
 * the lncRNA set as BED; main runs only loadMDv3.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeFlyLincRNAs {

	public static LocatedGeneDb loadFlyLincs(boolean filter) throws IOException {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method parsePontingGTF(String, Map<String,Set<LocatedGene>>, boolean, boolean) in the type AnalyzeChromatinMarks is not applicable for the arguments (String, Map<String,Set<LocatedGene>>, boolean)\n" +
				"");	
	}

	public static LocatedGeneDb loadFlyGenes() throws IOException {
		return LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "fly/dm3.fbGenes.041713.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
	}

	/**
	 * Each row holds the identifier, position string, exon count, genomic length and exonic length
	 * of one lincRNA.
	 */
	public void analyzeFlySizes() throws IOException {
		LocatedGeneDb fbLincs = loadFlyLincs(true);
		
		BufferedWriter bw = OutputUtilities.openOutput("fly/temp.txt");
		for (String chr: fbLincs.getChrNames()) {
			for (LocatedGene linc: fbLincs.getGenesByChr(chr)) {
				bw.write(linc.getIdentifier() + "\t" + linc.getPositionString() + "\t" + linc.sizeExons() + "\t" + linc.getLength() + "\t" + linc.getExonicLength() + "\n");
			}
		}
		bw.close();
	}
	
	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method computeAverageConservation(String, LocatedGeneDb[], LocatedGeneDb, String, String[], int[], BBFileReader[]) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], LocatedGeneDb, String, String[], int[], BBFileReader[], String[], Map<String,String[]>)\n" +
				"");
	}
	
	public void loadMDv3() throws IOException {
		Map<String, Set<LocatedGene>> gene2trans = new HashMap<String, Set<LocatedGene>>();
		// The database this first call returns is discarded, so its only effect is through
		// gene2trans. That map, already filled from the full annotation, is then passed into the
		// lncRNA parse.
		AnalyzeChromatinMarks.parsePontingGTF("MDv3.gtf", gene2trans, true, true);
		LocatedGeneDb gtfLincs = AnalyzeChromatinMarks.parsePontingGTF("MDv3.lncRNAs.gtf", gene2trans, true, true);
		// Writes the database returned by the second parse, with an empty string as the third
		// argument.
		LincUtils.writeBEDFile(gtfLincs, "MDv3.lncRNAs.bed", "");

	}
		
	public static final void main(String[] args) throws IOException {
		AnalyzeFlyLincRNAs script = new AnalyzeFlyLincRNAs();
		script.loadMDv3();
	}
}

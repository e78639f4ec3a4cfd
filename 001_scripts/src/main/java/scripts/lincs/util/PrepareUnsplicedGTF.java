/*
 * Selects transcripts from two gzipped BED files and writes, from a GTF exon table, a filtered
 * copy plus an "unspliced" copy with one exon row per transcript spanning its lowest start to
 * highest end. The table is held in memory and scanned twice: first to build each wanted
 * transcript's span, then to write both outputs, so every span is complete before any writing
 * starts.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrepareUnsplicedGTF {

	public static final void main(String[] args) throws IOException {
		PrepareUnsplicedGTF w = new PrepareUnsplicedGTF();
		// Any first argument other than "gene_linc" does nothing.
		if (args[0].equals("gene_linc")) 
			w.prepareLincsGenes(args[1], args[2], args[3], args[4], args[5]);
	}
	
	

public void prepareLincsGenes(String tableFile, String outFile, String outGTFFile, String lincFile, String geneFile) throws IOException {
	Species human = TaxonomyUniverse.getHuman();
	LocatedGeneDb lincsDb = LocatedGeneDb.generateDbFromBEDFile(human, lincFile, true, OutputUtilities.CompressionType.GZIP, "\t");
	// Linc entries whose identifier contains "EnsAS" drop out of both identifier selection and the
	// containment scan below.
	lincsDb.removeWithIdContaining("EnsAS");
	
	
	LocatedGeneDb geneDb = LocatedGeneDb.generateDbFromBEDFile(human, geneFile, true, OutputUtilities.CompressionType.GZIP, "\t");
	
	LocatedGeneDb allGenes = geneDb.getShallowCopy();
	allGenes.addGenes(lincsDb.getAllGenes());
	
	Set<String> transWanted = new HashSet<String>();
	transWanted.addAll(lincsDb.getIdentifiers());
	transWanted.addAll(geneDb.getIdentifiers());

	// Also keep isoforms that contain no other same-strand transcript lying entirely within their introns
	for (String chr : allGenes.getChrNames()) {
		for (LocatedGene gene : allGenes.getGenesByChr(chr)) {
			boolean ok = true;
			for (LocatedGene gene2 : allGenes.getGenesByChr(chr)) {
				if (gene2.getOrientation() == gene.getOrientation() && !gene2.getIdentifier().equals(gene.getIdentifier())) {
					// gene2 counts as nested when its whole span lies inside gene with no exon
					// overlap, e.g. gene exons 100-200 and 900-1000 around gene2 at 400-500; one
					// such gene2 is enough to stop.
					if (gene.getOverlap(gene2.getPosition()) == gene2.getLength() && gene.getExonOverlap(gene2) == 0) {
						ok = false;
						break;
					}	
				}
			}
			if (ok) {
				// Keeps the fourth '|'-separated field of the identifier's part before ':';
				// identifiers with fewer fields throw here.
				transWanted.add(gene.getIdentifier().split(":")[0].split("\\|")[3]);
			}
		}
	}
	
	
	
	Map<String,long[]> coords = new HashMap<String, long[]>();
	String[][] table = OutputUtilities.readStringTable(tableFile, false);
	BufferedWriter bw = OutputUtilities.openOutput(outFile);
	BufferedWriter bwFilteredGTF = OutputUtilities.openOutput(outGTFFile);
	for (String[] tok : table) {
		if (tok[2].equals("exon")) {
			//Gene1KB-MIR149_ENST00000539808 linc51654   1 MIR149_ENST00000539808: offset -1039
			//GL000213.1   lincs San Diego transcript 90004   91650         1 gene_id "XLOC_015754"; transcript_id "TCONS_00003884"; t_name "XLOC_015754"; 
			HashMap<String,String> tokens = new HashMap<String,String>();
			// The last attribute keeps its trailing ';' in its value, since only "; " separators
			// are split.
			for (String s : tok[8].split("; ")) {
				tokens.put(s.split(" ")[0], s.split(" ")[1].replace("\"",""));
			}
			long start = Long.parseLong(tok[3]);
			long end = Long.parseLong(tok[4]);
			String id = tokens.get("transcript_id");
			if (transWanted.contains(id)) {
				if (!coords.containsKey(id)) {
					long[] c = new long[2];
					c[0] = start; c[1] = end;
					coords.put(id, c);
				} else {
					long[] c = coords.get(id);
					// The span takes the smallest start and largest end seen, e.g. exons 100-200
					// and 500-600 give 100-600 in any row order.
					coords.put(id, new long[] {Math.min(start, c[0]), Math.max(end, c[1])});
				}
			}
		}
	}
	Set<String> processed = new HashSet<String>();
	
	for (String[] tok : table) {
		if (tok[2].equals("exon")) {
			//Gene1KB-MIR149_ENST00000539808 linc51654   1 MIR149_ENST00000539808: offset -1039
			//GL000213.1   lincs San Diego transcript 90004   91650         1 gene_id "XLOC_015754"; transcript_id "TCONS_00003884"; t_name "XLOC_015754"; 
			HashMap<String,String> tokens = new HashMap<String,String>();
			for (String s : tok[8].split("; ")) {
				tokens.put(s.split(" ")[0], s.split(" ")[1].replace("\"",""));
			}
			
			String id = tokens.get("transcript_id");
			if (transWanted.contains(id)) {
				
				// Written before the duplicate check, so the filtered GTF keeps every wanted exon
				// while the unspliced file gets one row per transcript.
				bwFilteredGTF.write(tok[0]+"\t"+tok[1]+"\t"+tok[2]+"\t"+tok[3]+"\t"+tok[4]+"\t"+tok[5]+"\t"+tok[6]+"\t"+tok[7]+"\t"+tok[8]+"\n");
				if (processed.contains(id)) 
					continue;
				
				processed.add(id);
				long[] c = coords.get(id);
				// Copies the transcript's first exon row, feature type and attributes included,
				// replacing only start and end with the span.
				bw.write(tok[0]+"\t"+tok[1]+"\t"+tok[2]+"\t"+c[0]+"\t"+c[1]+"\t"+tok[5]+"\t"+tok[6]+"\t"+tok[7]+"\t"+tok[8]+"\n");
			}
		}
	}
	bw.close();
	bwFilteredGTF.close();
}

}

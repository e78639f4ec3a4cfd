/*
 * Maps microarray probes to lincs by genomic overlap, with one reader for vendor probe tables and
 * one for a re-annotation format that has named columns and quality labels. Both readers load the
 * linc database, turn each probe location into a position on the '+' strand, and test it against
 * every linc on the same chromosome. A pair is written as linc ID, probe ID and one more probe
 * column when the overlap covers more than 90% of the probe's span. Distinct probe and linc IDs
 * are collected only for the printed summary; main runs the re-annotation reader on three files
 * and the vendor reader on two.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PrepareIlluminaMapping {

	
	public void operateIllumina(String filename, String outName) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outName);
		
		// The linc database is loaded again on every call, so each output file is built
		// independently.
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\jdoe\\annotations\\hg18.Lee_lincs_erefseq.txt");
		
		String[][] table = OutputUtilities.readStringTable(filename, true);
		OutputUtilities.getLatestTableHeader().split("\t");
		
		Set<String> allProbes = new TreeSet<String>();
		Set<String> allLincs = new TreeSet<String>();
		for (String[] row: table) {
			// column 20 holds the probe coordinates
			if (row.length<21 || row[18].equals("")) {
				// Rows too short to hold column 20, or with no chromosome in column 18, are
				// skipped.
				continue;
			}
			// Column 20 may hold several locations separated by colons; each one is prefixed with
			// "chr" plus column 18 to form a position string.
			for (String loc : row[20].split(":")) {
				GenePositionInfo pos = new GenePositionInfo("chr"+row[18]+":"+loc,'+');
				for (LocatedGene linc: lincDB.getGenesByChr(pos.getChromosome())) {
					if (linc.isOverlapping(pos.getStart(), pos.getEnd())) {
						// Overlap length is the smaller end minus the larger start; for example
						// probe 100-150 and linc 110-500 give 40.
						long o =Math.min(pos.getEnd(), linc.getEnd()) - Math.max(pos.getStart(), linc.getStart()); 
						// The fraction is taken over the probe's span, not the linc's, so 40 over
						// 50 gives 0.8 and is rejected by the strict 0.9 test.
						float fracOverlap = (float) o/(pos.getEnd()-pos.getStart());
						if (fracOverlap>0.9F) {
							// One line is written per matching location and linc, so a probe can
							// repeat; the sets below only deduplicate the counts.
							bw.write(linc.getIdentifier()+"\t"+row[13]+"\t"+row[2]+"\n");
							allProbes.add(row[13]);
							allLincs.add(linc.getIdentifier());
						}
					}
				}
			}
			
		}
		System.out.println(allProbes.size()+" mapped to "+allLincs.size()+" lincs");
		bw.close();
	}

	public void operateReMOAT(String filename, String outName) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outName);
		
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\jdoe\\annotations\\hg18.Lee_lincs_erefseq.txt");
		
		String[][] table = OutputUtilities.readStringTable(filename, true);
		// Columns are found by header name, and a missing "Quality_score" or "Genomic_location"
		// header makes the unboxing below throw NullPointerException.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		Map<String, Integer> header2col = new HashMap<String, Integer>();
		for (int i=0; i<headerToks.length; i++) {
			header2col.put(headerToks[i], i);
		}
		int qualityCol = header2col.get("Quality_score");
		int locCol =(header2col.get("Genomic_location"));
		Set<String> allProbes = new TreeSet<String>();
		Set<String> allLincs = new TreeSet<String>();
		for (String[] row: table) {
			// Rows with no location, or whose quality label is anything other than exactly
			// "Perfect" or "Good", are skipped.
			if (row[locCol].equals("") || (!row[qualityCol].equals("Perfect") && !row[qualityCol].equals("Good")) ) {
				continue;
			}
			// Several locations in one cell are separated by commas.
			for (String posStr : row[locCol].split(",")) {
				// drop the trailing strand field and turn "chr:start:end" into "chr:start-end"
				StringBuffer colStr = new StringBuffer(posStr.substring(0, posStr.lastIndexOf(":")));
				// For example "chr1:100:150:+" becomes "chr1:100:150" and then "chr1:100-150".
				colStr.setCharAt(colStr.lastIndexOf(":"),'-');
				GenePositionInfo pos = new GenePositionInfo(colStr.toString(),'+');
				for (LocatedGene linc: lincDB.getGenesByChr(pos.getChromosome())) {
					if (linc.isOverlapping(pos.getStart(), pos.getEnd())) {
						long o =Math.min(pos.getEnd(), linc.getEnd()) - Math.max(pos.getStart(), linc.getStart()); 
						float fracOverlap = (float) o/(pos.getEnd()-pos.getStart());
						if (fracOverlap>0.9F) {
							// In this format column 0 is the probe ID that is written and counted.
							bw.write(linc.getIdentifier()+"\t"+row[0]+"\t"+row[1]+"\n");
							allProbes.add(row[0]);
							allLincs.add(linc.getIdentifier());
						}
					}
				}
			}
			
		}
		System.out.println(allProbes.size()+" mapped to "+allLincs.size()+" lincs");
		bw.close();
		
	}
	
	public static final void main(String[] args) throws IOException {
		PrepareIlluminaMapping script = new PrepareIlluminaMapping();
		script.operateReMOAT("C:\\data\\Arrays\\ReMOAT\\Annotation_Illumina_Human-WG-V1_hg18_V1.0.0_Aug09.txt",
				"C:\\data\\Arrays\\linc2ilmnWG6V1.txt");
		script.operateReMOAT("C:\\data\\Arrays\\ReMOAT\\Annotation_Illumina_Human-WG-V2_hg18_V1.0.0_Aug09.txt",
				"C:\\data\\Arrays\\linc2ilmnWG6V2.txt");
		script.operateReMOAT("C:\\data\\Arrays\\ReMOAT\\Annotation_Illumina_Human-WG-V3_hg18_V1.0.0_Aug09.txt",
				"C:\\data\\Arrays\\linc2ilmnWG6V3.txt");
		
		script.operateIllumina("C:\\data\\Arrays\\ReMOAT\\HumanHT-12_V3_0_R2_11283641_A.txt", 
				"C:\\data\\Arrays\\linc2ilmnWG12V3.txt");
		script.operateIllumina("C:\\data\\Arrays\\ReMOAT\\HumanRef-8_V2_0_R4_11223162_A.txt", 
				"C:\\data\\Arrays\\linc2ilmnWG8V2.txt");

	}

	
	
	
}

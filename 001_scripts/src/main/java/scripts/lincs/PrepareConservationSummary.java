/*
 * Writes a tab-separated conservation summary for transcripts listed in an exon annotation table,
 * using multiple alignments keyed by the same transcript ID. Rows are kept when their source
 * column names one of three annotation sources and their length column is non-zero. A row with an
 * alignment gets its ungapped aligned length, that length as a fraction of the annotated length,
 * the taxon IDs it shares with a fixed set of five, and mouse and zebrafish aligned and identical
 * fractions. A row without an alignment gets a single 0, and only rows with alignments are counted
 * in the final printout.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class PrepareConservationSummary extends ScriptBase {
	
	
	public void operate() throws IOException {
		String[][] table = OutputUtilities.readStringTable("W:\\jdoe\\reports\\lincserefseq.exonAnnot.txt", false);
		BufferedWriter bw = OutputUtilities.openOutput("lincs/cons.summary.txt");
		// The five taxon IDs checked against each alignment's informants; the overlap size and
		// list are written per row.
		Set<String> species = new TreeSet<String>(Arrays.asList(new String[] {"9606", "10090","9615", 
				"10116", "7955"}));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments(
				"W:\\jdoe\\TS\\hg18.17way.lincsERefSeq.exons.txt", OutputUtilities.CompressionType.UNCOMPRESSED, "9606",
				false, null);
		int goodSeq=0;
		for (String[] row: table) {
			// Only rows whose column 6 reads exactly RefSeq, GenCode or UCSC are considered.
			if (row[6].equals("RefSeq") || row[6].equals("GenCode") || row[6].equals("UCSC")) {
				MultipleAlignment msa = msas.get(row[0]);
				// The last column is the annotated length, and a non-numeric value throws
				// NumberFormatException and ends the run.
				int len = Integer.parseInt(row[row.length-1]);
				// Zero-length rows write nothing at all, which also keeps the division below from
				// dividing by zero.
				if (len != 0) {
					bw.write(row[0]+"\t"+row[1]+"\t");
					if (msa!=null) {
						// Gap characters are removed so only reference bases count; for example
						// "AC-GT" gives length 4.
						String seq = msa.getSeq().replace("-","");
						bw.write(String.valueOf(seq.length()));
						// For example, 4 aligned reference bases against an annotated length of 8
						// gives 0.5.
						float fracAligned = (float) seq.length()/len; 
						bw.write("\t"+String.valueOf(fracAligned));
						Set<String> ospecies = CollectionUtil.getOverlap(species, msa.getInformants().keySet());
						bw.write("\t"+ospecies.size()+"\t"+ospecies.toString());
						int alignedMouse=0, identMouse=0;
						int alignedZebrafish=0, identZebrafish=0;
						String mouseSeq = msa.getInformant("10090");
						String zebrafishSeq = msa.getInformant("7955");
						// Informant rows are indexed by the same column as the gapped reference,
						// so they must be at least as long; only columns where the reference has a
						// base are counted, and identity is an exact character match.
						for (int j=0; j<msa.getSeq().length(); j++) {
							if (msa.getSeq().charAt(j)!='-') {
								if (mouseSeq!=null && mouseSeq.charAt(j)!='-') {
									alignedMouse++;
									if (mouseSeq.charAt(j)==msa.getSeq().charAt(j))
										identMouse++;
								}
								if (zebrafishSeq!=null && zebrafishSeq.charAt(j)!='-') {
									alignedZebrafish++;
									if (zebrafishSeq.charAt(j)==msa.getSeq().charAt(j))
										identZebrafish++;
								}
							}
						}
						// Denominators are the ungapped reference length; for example reference
						// "AC-G" against mouse "AT-G" gives 3 aligned and 2 identical, so 1.0 and
						// about 0.667.
						float fracAlignedMouse = (float) alignedMouse/seq.length();
						float fracIdentMouse = (float) identMouse/seq.length();
						float fracAlignedZebrafish = (float) alignedZebrafish/seq.length();
						float fracIdentZebrafish = (float) identZebrafish/seq.length();
						bw.write("\t"+fracAlignedMouse+"\t"+fracIdentMouse);
						bw.write("\t"+fracAlignedZebrafish+"\t"+fracIdentZebrafish);
						bw.write("\n");
						goodSeq++;
					} else {
						// A row with no alignment ends after its two ID columns and this 0, so it
						// has fewer columns than aligned rows.
						bw.write("0\n");
					}
					
				}
			}
		}
		bw.close();
		
		System.out.println(goodSeq+ " properly alignable lincs");
		bw.close();
	}
	
	
	
	
	
	public static final void main(String[] args) throws IOException {
		PrepareConservationSummary script = new PrepareConservationSummary();
		script.operate();
	}

}

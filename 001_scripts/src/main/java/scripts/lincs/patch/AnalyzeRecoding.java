/*
 * Recodes each coding sequence in a FASTA file with synonymous codons to reduce "CCC" runs. recode
 * translates each sequence and then goes codon by codon. At each slot it picks, among codons for
 * the same amino acid, the one that gives the fewest CCC matches in the recoded prefix so far. It
 * prints one tab-separated row per sequence comparing CCC counts, GC content, peptides and
 * sequences before and after.
 */
package scripts.lincs.patch;

import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import scripts.lincs.LincUtils;
import scripts.lincs.RPFAnalysis;

public class AnalyzeRecoding {
	public void recode(String faFile) throws IOException {
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String, String> geneCode = TranslationUtilities.loadMapping("/home/labs/labgroup/shared/data/genetic_code.txt");
		Map<String, Double> codonUsage = new HashMap<String, Double>();
		for (String[] row : OutputUtilities.readStringTable("/home/labs/labgroup/shared/data/human/humanCodonUsage.txt", false))
		{
			codonUsage.put(row[0], Double.parseDouble(row[1]));
		}		
		Map<String, Set<String>> aaToCodon = TranslationUtilities.loadMultiMapping("/home/labs/labgroup/shared/data/genetic_code.txt", "\t", 2, 1);		
		
		for (String name : seqs.getAllHeaders())
		{
			String seq = seqs.getSequence(name).iterator().next().getSeq();
						
			StringBuffer newStr = new StringBuffer();
			
			// Translated once in frame 0; the peptide supplies the amino acid for each codon slot.
			String peptide = RPFAnalysis.translatePeptide(seq, 0, seq.length(), geneCode);
			
			int origCCC = LincUtils.countInstances(seq, Pattern.compile("CCC"), true);
			int totalCCC = 0;
			int changedCodons = 0;
			// Integer division ignores a trailing partial codon.
			for (int codonInd = 0; codonInd < seq.length() / 3; codonInd++) {
				
				char aa = peptide.toCharArray()[codonInd];
				String origCodon = seq.substring(codonInd * 3, codonInd * 3 + 3);
				System.out.println("Testing " + origCodon);
				int minCCC = Integer.MAX_VALUE;
				String bestCodon = null;
				// Prefer synonymous codons giving fewer CCC; on ties, prefer the original codon or the closest usage
				for (String codon : aaToCodon.get(String.valueOf(aa))) {
					// Scores the whole recoded prefix plus the candidate; since the prefix is
					// shared, only CCCs the candidate adds make a difference, e.g. after a prefix
					// ending "GCA", CCC scores higher than CCA, CCG or CCT.
					int myCCC = LincUtils.countInstances(newStr.toString() + codon, Pattern.compile("CCC"), true);
					// The first candidate is always taken. A later one replaces it when it scores
					// lower, or on a tie only if it does not end in C and is either the original
					// codon or closer in usage to the original. A trailing C could join a
					// following C-starting codon into a new CCC, which this greedy step cannot
					// see.
					if ((bestCodon == null) || (myCCC < minCCC) || 
							((myCCC == minCCC) && !(codon.endsWith("C")) && (codon.equals(origCodon))) ||
							((myCCC == minCCC) && !(codon.endsWith("C")) && 
									(Math.abs(codonUsage.get(origCodon) - codonUsage.get(codon)) < Math.abs(codonUsage.get(origCodon) - codonUsage.get(bestCodon))))) {
						if (!codon.equals(origCodon))
							System.out.println(codon + " better " + minCCC);
						bestCodon = codon;
						minCCC = myCCC;
					}					
				}
				
				System.out.println(bestCodon + " wins");
				newStr.append(bestCodon);
				if (!bestCodon.equals(origCodon)) {
					changedCodons++;
				}
			}
			
			int newCCC = LincUtils.countInstances(newStr.toString(), Pattern.compile("CCC"), true);
			// Translating the recoded sequence again lets the printed row compare both peptides.
			String newPeptide = RPFAnalysis.translatePeptide(newStr.toString(), 0, newStr.length(), geneCode);
			
			System.out.println(name + "\t" + origCCC + "\t" + newCCC + "\t" + seq.length() + "\t" + newStr.toString().length() + 
					"\t" + changedCodons + "\t" + String.format("%3.2f", AnalyzeConservedPatches.computeGCContent(seq)) +
					"\t" + String.format("%3.2f", AnalyzeConservedPatches.computeGCContent(newStr.toString())) +
					"\t" + peptide +
					"\t" + newPeptide +
					"\t" + seq +
					"\t" + newStr.toString());
		}
	}

	public static final void main(String[] args) throws IOException {
		AnalyzeRecoding script = new AnalyzeRecoding();
		script.recode(args[0]);
	}
}

/*
 * Scans each cDNA for ORFs whose peptide matches a pattern within a given number of mismatches,
 * and writes one tab-separated line per sequence. RPFAnalysis.extractORFs fills per-frame stop
 * lists and stop-to-start maps. Each stop with a start is then filtered by ORF length in codons,
 * translated using a genetic code loaded from the classpath resource, and tested with findMatch.
 */
package scripts.lincs.ribo;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import scripts.lincs.RPFAnalysis;

/**
 * This class scans cDNA sequences for a specific peptide
 */
public class ScanForSpecificPeptide {

	/**
	 * Checks for matches to pattern in sequence with N mismatches. Returns true if found, false otherwise
	 * @param text
	 * @param pat
	 * @param maxMM
	 * @return
	 */
	protected boolean findMatch(String text, String pat, int maxMM) {
		// Tries the pattern at every offset, where '.' matches any character. For example, text
		// "MKLV" with pattern "K.V" and maxMM 0 matches at offset 1. A pattern longer than the
		// text never enters the loop and returns false.
		for (int i=0; i<text.length()-pat.length()+1; i++) {
			int mms=0;
			for (int k=0; k<pat.length(); k++) {
				if (pat.charAt(k)=='.' || pat.charAt(k)==text.charAt(k+i)) continue;
				mms++;
				// Stops comparing at this offset once the limit is exceeded, since the offset can
				// no longer match.
				if (mms>maxMM) break;
			}
			if (mms<=maxMM) return true;
		}
		return false;
		
	}
	
	/**
	 * Scans a set of sequences for peptide with at most N mismatches of given length (not counting the stop)
	 * @param seqs
	 * @param patStr
	 * @param mms
	 * @param minORF
	 * @param maxORF
	 * @param outFile
	 * @throws IOException 
	 */
	public void scanForPeptide(BasicSequenceContainer seqs, String patStr, int mms, int minORF, int maxORF, String outFile) throws IOException {
		//load gene code
		Map<String, String> geneCode = TranslationUtilities.loadMapping(new BufferedReader(
				new InputStreamReader(this.getClass().getResourceAsStream("/genetic_code.txt"))), "\t", 1, 2, null, null, OutputUtilities.CompressionType.UNCOMPRESSED, false);

		BufferedWriter bw=OutputUtilities.openOutput(outFile);
		int count=0, allMatches=0;
		for (String header : seqs.getAllHeaders()) {
			// Prints progress before each block of 1000 sequences; count is already incremented,
			// so it prints 1, 1001, and so on.
			if (count++%1000==0) System.out.println(count+" / "+seqs.size()+" / "+allMatches);
			// Only the first sequence stored under each header is scanned.
			BasicSequence bs = seqs.getSequence(header).iterator().next();
			String sequence = bs.getSeq();

			sequence = sequence.toUpperCase();

			AbstractList[] stops = {new ArrayList(), new ArrayList(), new ArrayList()};
			AbstractList[] atgs = {new ArrayList(), new ArrayList(), new ArrayList()};
			AbstractList[] ctgs = {new ArrayList(), new ArrayList(), new ArrayList()};
			AbstractList[] gtgs = {new ArrayList(), new ArrayList(), new ArrayList()};
			Map[] stop2atg = {new HashMap(), new HashMap(), new HashMap()};
			Map[] stop2ctg = {new HashMap(), new HashMap(), new HashMap()};
			Map[] stop2gtg = {new HashMap(), new HashMap(), new HashMap()};
			// Identity map from index to position, so the positions extractORFs reports are
			// indexes into this sequence.
			Map<Integer,Long> pos2pos = new HashMap();
			for (int i=0; i<sequence.length(); i++) pos2pos.put(i, (long)i);
			RPFAnalysis.extractORFs(sequence, stops, atgs, ctgs, gtgs, pos2pos, stop2atg, stop2ctg, stop2gtg);

			AbstractList<String> cDNAMatches = new ArrayList<String>();
			AbstractList<String> ORFMatches = new ArrayList<String>();
			for (int frame = 0; frame < stops.length; frame++) {
				for (int i=0; i<stops[frame].size(); i++) {
					long stop = (Long)stops[frame].get(i);
					long atg = (Long)stop2atg[frame].get(stop);
					// A start of -1 marks a stop with no start codon paired to it, and that stop
					// is skipped.
					if (atg==-1) continue;
					// Length in codons from the start up to, but not counting, the stop: a start
					// at 10 and a stop at 40 give 10.
					long len = (stop-atg)/3;
					if (len<minORF || len>maxORF) continue;
					// stop+3 includes the stop codon in both the translated region and the cDNA
					// substring below.
					String peptide = RPFAnalysis.translatePeptide(sequence, (int)atg, (int)stop+3, geneCode);
					if (findMatch(peptide, patStr, mms)) {
						String cdna = sequence.substring((int)atg, (int)stop+3);
						ORFMatches.add(peptide);
						allMatches++;
						cDNAMatches.add(cdna);
					}
				}
			}
			// Every sequence gets a line, even with 0 matches. The two lists are written in
			// ArrayList's "[a, b]" form, with peptides and their cDNAs in the same order.
			bw.write(header+"\t"+sequence.length()+"\t"+ORFMatches.size()+"\t"+ORFMatches+"\t"+cDNAMatches+"\n");
		}
		bw.close();
	}
	
	

	/**
	 * Main method
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		ScanForSpecificPeptide script = new ScanForSpecificPeptide();
		if (args[0].equals("scan")) {
			// GZIP is chosen only when the FASTA path ends with ".gz". The remaining arguments are
			// pattern, mismatches, min and max ORF length, and the output file.
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[1], args[1].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
			script.scanForPeptide(seqs, args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), args[6]);
		}
	}

}

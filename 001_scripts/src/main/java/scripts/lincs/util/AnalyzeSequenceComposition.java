/*
 * Measures base composition of genomic regions read from a 2bit file, using the mode named by the
 * first argument. specific_region prints single-base and TT/TG/GT/GG statistics plus the T+G
 * percentage for one region, optionally with equally long flanking control regions. scan slides a
 * fixed-length window across a region and writes, for each window center, the log2 enrichment of
 * chosen bases over a uniform expectation. Flags may appear anywhere, and the remaining arguments
 * are read by position.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeSequenceComposition {

	public void specificRegion() {
		
	}
	
	public static final void main(String[] args) throws Exception {
		// The printed labels in analyzeSequence map indexes 0–3 to A, T, G, C, and characters with
		// a negative index are ignored.
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		AbstractList<String> argList = new ArrayList<String>();
		boolean reverse = false;
		boolean upControl = false;
		boolean downControl = false;
		GenePositionInfo window = null;
		int windowLen = 50;
		char[] chars = null;
		// Flags are kept out of argList, so positional indexes skip them; -windowLen also consumes
		// the next argument.
		for (int argInd = 0 ; argInd < args.length ; argInd++) {
			if (args[argInd].equals("-rev"))
				reverse = true;
			else if (args[argInd].equals("-downstream"))
				downControl = true;
			else if (args[argInd].equals("-upstream"))
				upControl = true;
			else if (args[argInd].equals("-windowLen")) {
				argInd++;
				windowLen = Integer.parseInt(args[argInd]);
			}
			else argList.add(args[argInd]);
		}
		if (args[0].equals("specific_region")) { 
			TwoBitParser tbp = new TwoBitParser(new File(argList.get(1)));
			GenePositionInfo pos = 
				GenePositionInfo.parse(argList.get(2).replace(",",""));
			// Control regions reuse this length, so each flank matches the region in size.
			int len = (int) (pos.getEnd() - pos.getStart());
			AnalyzeSequenceComposition script = 
				new AnalyzeSequenceComposition();
				System.out.println("---- " + pos.toString() +" ----");
				System.out.println(String.format("%3.2f%% U/G",
					script.analyzeSequence(tbp, pos.getChromosome(), 
						(int) pos.getStart(), (int) pos.getEnd(),
						reverse,c2ind)[0]));
				// With reverse set, upstream lies after the end and downstream before the start;
				// without it they swap. Example: for region 1000–1100 read forward, upstream is
				// 900–1000.
				if (upControl) {
					System.out.println("---- Upstream ----");
					if (reverse)
						System.out.println(String.format("%3.2f%% U/G",
								script.analyzeSequence(tbp, pos.getChromosome(), 
									(int) pos.getEnd(), 
									(int) pos.getEnd() + len,
									reverse,c2ind)[0]));
					else
						System.out.println(String.format("%3.2f%% U/G",
								script.analyzeSequence(tbp, pos.getChromosome(), 
									(int) pos.getStart()-len, 
									(int) pos.getStart(),
									reverse,c2ind)[0]));
				}
				if (downControl) {
					System.out.println("---- Downstream ----");
					if (reverse)
						System.out.println(String.format("%3.2f%% U/G",
								script.analyzeSequence(tbp, pos.getChromosome(), 
									(int) pos.getStart()-len, 
									(int) pos.getStart(),
									reverse,c2ind)[0]));
					else
						System.out.println(String.format("%3.2f%% U/G",
								script.analyzeSequence(tbp, pos.getChromosome(), 
									(int) pos.getEnd(), 
									(int) pos.getEnd() + len,
									reverse,c2ind)[0]));
				}
				tbp.close();
		}
		else if (args[0].equals("scan")) {
			TwoBitParser tbp = new TwoBitParser(new File(argList.get(1)));
			GenePositionInfo pos = 
				GenePositionInfo.parse(argList.get(2).replace(",",""));
			// Only the first character of each token is used. Tokens are compared with upper-cased
			// sequence, so lowercase tokens never match.
			String[] charArr = argList.get(3).split(",");
			chars = new char[charArr.length];
			for (int i = 0 ; i < chars.length ; i++)
				chars[i] = charArr[i].charAt(0);
			BufferedWriter bw =OutputUtilities.openOutput(argList.get(4));
			tbp.setCurrentSequence(pos.getChromosome());
			// The last window starts at end-windowLen, so no window runs past the region's end.
			for (long i = pos.getStart() ; 
				i < pos.getEnd()-windowLen + 1 ; i++) {
				String seq = tbp.loadFragment(i, windowLen).toUpperCase();
				int count = 0;
				int sum = 0;
				for (int j = 0 ; j < seq.length() ; j++) {
					// N bases are left out of both the match count and the denominator.
					if (seq.charAt(j) != 'N') {
						sum++;
						for (char c : chars)
							if (c == seq.charAt(j)) {
								count++;
								break;
							}
					}
				}
				// Windows with fewer than half their bases known are skipped; with integer
				// division, windowLen 51 needs at least 25.
				if (sum < windowLen/2) continue;
				// Example: windowLen 50 with chars T,G, and 30 matches among 50 known bases. That
				// gives (30.5/51)/0.5 ≈ 1.196, which is written as about 0.26. The pseudocounts
				// keep the log finite when count is 0.
				bw.write(pos.getChromosome()+"\t"+(i+windowLen/2)+"\t" + 
						(i+1+windowLen/2) +"\t" +
					String.format("%3.2g",
							Math.log((float)(count+0.5)/(sum+1) / 
									(chars.length/4.0f)) / Math.log(2)
									)+"\n");
			}
			bw.close();
			tbp.close();
		}
	}

	/**
	 * Loads end-start bases from start, prints base and dinucleotide statistics, and returns a
	 * one-element array holding the T+G percentage of recognized bases.
	 */
	protected float[] analyzeSequence(TwoBitParser tbp, String chr,
			int start, int end, boolean reverse, int[] c2ind) throws Exception {
		tbp.setCurrentSequence(chr);
		String seq = tbp.loadFragment(start, end-start).toUpperCase();
		if (reverse) 
			seq = AnalyzeTissueConservation.getDNAComplement(seq);
		int[] counts = new int[4];
		Map<String,Integer> diNucCounts = new HashMap<String,Integer>();
		for (int k = 0 ; k <seq.length(); k++) {
			// total counts only recognized bases, while dinucleotides are counted for any
			// character pair, including N.
			int c = c2ind[seq.charAt(k)];
			if (c >= 0)
				counts[c]++;
			if (k < seq.length()-1) {
				String di = seq.substring(k,k+2);
				CollectionUtil.incCountMap(diNucCounts, di);
			}
		}
		int total = VecCalc.sum(counts);
		System.out.println("A:" + counts[0]+
				"; " + String.format("%3.2f%%",
				100f*counts[0]/(float)total));
		System.out.println("T:" + counts[1]+ 
				"; " + String.format("%3.2f%%",
				100f*counts[1]/(float)total));
		System.out.println("G:" + counts[2]+ 
				"; " + String.format("%3.2f%%",
				100f*counts[2]/(float)total));
		System.out.println("C:" + counts[3]+ 
				"; " + String.format("%3.2f%%",
				100f*counts[3]/(float)total));
		System.out.println("-");
		// The observed share divides by total-1, which is the pair count when every base is
		// recognized. The expected share multiplies the two base frequencies: T 30% and G 20% give
		// 6% for TG. An absent pair prints its count as null.
		for (String miD : new String[] {"TT","TG","GT","GG"} ) {
			double exp = (counts[c2ind[miD.charAt(0)]]/(double) total) *
				(counts[c2ind[miD.charAt(1)]]/(double) total);
			System.out.println(miD + ":" + diNucCounts.get(miD) +
					"; " + String.format("%3.2f%%",
					100f*(diNucCounts.containsKey(miD) ? diNucCounts.get(miD) : 0)/(float)(total-1))
					+ " vs " + String.format("%3.2f%%",100*exp));
		}
		return new float[] {100f*(counts[1]+counts[2])/(float) total};
	}

}

/*
 * Builds, for each miRNA family's seed, a set of control sequences of the same length. Each
 * control matches the seed's GC count and its count of UGUA/UGUG motifs, and the set is chosen by
 * how close each control's expected conservation is to the seed's. computeConsRate first tallies
 * per-base and per-dinucleotide conservation over the loaded alignments into shared count arrays.
 * calcExpCons turns those tallies into a chained probability for any sequence, and the per-seed
 * generateCohort enumerates every candidate and ranks it by its distance from the seed's value.
 * operate loads the data and calls the file-writing generateCohort once per seed variant; the
 * counts must be filled before any candidate is scored.
 */
package scripts.lincs;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Generate cohorts of control for each miRNA seed
 */
public class GenerateControlCohorts {
	/**
	 * Counts the positions where UGUA or UGUG starts, with overlapping matches counted separately,
	 * so "UGUGUA" gives 2 (UGUG at 0, UGUA at 2).
	 */
	public int countPAFMatches(String seq) {
		int res = 0;
		for (int pos = 0; pos <= seq.length() - 4; pos++) {
			if (seq.startsWith("UGUA", pos) || seq.startsWith("UGUG", pos)) {
				res++;
			}
		}
		return res;
	}
	
	/**
	 * Adds into the five count arrays in place, on top of whatever they already hold. Only
	 * alignments that carry every used species are read. A base counts as conserved when every
	 * used informant has the same character in that column.
	 */
	public void computeConsRate(Map<String, MultipleAlignment> msas, Set<String> usedSpecies, int [] c2ind, Map<String, Integer> di2ind, int[] singTotals, int[] singCons, int[] diTotals, int[] diCons, int[] diConsToNonCons) {
		for (String id : msas.keySet()) {
			MultipleAlignment msa = msas.get(id);
			
			boolean useful = true;
			for (String species : usedSpecies) {
				if (!msa.getInformants().containsKey(species)) {
					useful = false;
					break;
				}
			}
			if (useful) {
				String seq = msa.getSeq();
				char prevC = 'N';
				boolean prevCons = false;
				for (int i = 0; i < seq.length(); i++) {
					char c = seq.charAt(i);
						// Gaps in the reference are skipped without touching prevC, so the bases
						// on either side of a gap still form a dinucleotide.
						if (c == '-') {
							continue;
						}
						// An N sets prevC to N, which breaks the chain, so the next base starts no
						// pair.
						if (c == 'N') {
							prevC = c;
							continue;
						}
						singTotals[c2ind[c]]++;
						boolean cons = true;
						for (String species : usedSpecies) {
							if (msa.getInformant(species).charAt(i) != c) {
								cons = false;
								break;
							}
						}
						if (cons) {
							singCons[c2ind[c]]++;
						}
						
						if (prevC != 'N') {
							String di = "" + prevC + c;
							int diInd = di2ind.get(di);
							diTotals[diInd]++;
							
							// diCons counts pairs conserved at both positions, and diConsToNonCons
							// counts pairs whose first position was conserved but whose second was
							// not; together they give the carry-on rate used by calcExpCons.
							if (cons && prevCons) {
								diCons[diInd]++;
							} else if (prevCons) {
								diConsToNonCons[diInd]++;
							}
						}
						prevC = c;
						prevCons = cons;
					} 					
				}
			}
		}
	
	/**
	 * Estimates the chance that a whole sequence is conserved as a chain: the first base's
	 * conserved fraction times, for each following pair, diCons / (diCons + diConsToNonCons). For
	 * example, a first-base rate of 0.5 and pair rates of 0.8 and 0.6 give 0.5 × 0.8 × 0.6 = 0.24.
	 */
	public double calcExpCons(String cand, int[] c2ind, Map<String, Integer> di2ind, int[] singTotals, int[] singCons, int[] diTotals, int[] diCons, int[] diConsToNonCons) {
		char firstC = cand.charAt(0);
	   double score =  (double) singCons[c2ind[firstC]] / singTotals[c2ind[firstC]];
	   for (int j = 1; j < cand.length(); j++) {
		   String di = "" + cand.charAt(j - 1) + cand.charAt(j);
		   int diInd = di2ind.get(di);
		   score *=  (double) diCons[diInd] / (diCons[diInd] + diConsToNonCons[diInd]);
	   }
	   return (score);
	}
	
	/**
	 * Returns up to size candidates of the seed's length, in the TreeSet's alphabetical order. A
	 * candidate must share the seed's GC count and UGUA/UGUG count and must not be a known seed;
	 * otherSeeds, as passed from operate, includes this seed itself. With maintainA, a candidate
	 * must also end in A.
	 */
	public Set<String> generateCohort(int size, String seed, Set<String> otherSeeds, boolean maintainA, int [] c2ind, Map<String, Integer> di2ind, int[] singTotals, int[] singCons, int[] diTotals, int[] diCons, int[] diConsToNonCons) throws IOException {
		int seedGCCount = 0;
		int seedPUFMatches = countPAFMatches(seed);
		for (int i = 0; i < seed.length(); i++) {
			if ((seed.charAt(i) == 'G') || (seed.charAt(i) == 'C')) {
				seedGCCount++;
			}
		}
		
		
		AbstractList<String> cands = new ArrayList<String>();
		AbstractList<Float> scores = new ArrayList<Float>();
		
		int len = seed.length();
		char[] lets = new char[] {'A', 'U', 'G', 'C'};
		
		double myExpCons = calcExpCons(seed, c2ind, di2ind, singTotals, singCons, diTotals, diCons, diConsToNonCons);
		
		// Go over all 4^len options
		for (int i = 0; i < Math.pow(4.0, len); i++) {
			String cand = "";
			int code = i;
			
			int gcCount = 0;
			// Writes i in base 4, lowest digit first, mapping digits to A, U, G, C: for len 2, i =
			// 6 gives 6 % 4 = 2 → G, then 1 → U, so "GU".
			for (int j = 0; j < len; j++) {
				char c = lets[code % 4];
				cand += c;
				if ((c == 'G') || (c == 'C')) {
					gcCount++;
				}
				code /= 4;
			}
			if (maintainA && cand.charAt(len - 1) != 'A') {
				continue;
			}
			int candPUFMatches = countPAFMatches(cand);
			
			if (otherSeeds.contains(cand) || (seedGCCount != gcCount) || (candPUFMatches != seedPUFMatches)) {
				continue;
			}
			
			cands.add(cand);
			double score = calcExpCons(cand, c2ind, di2ind, singTotals, singCons, diTotals, diCons, diConsToNonCons);
			
			// A lower value means expected conservation nearer the seed's; cands and scores grow
			// together, so their indexes stay aligned for the ranking.
			scores.add((float) Math.abs(score - myExpCons));
		}
		
		float[] scoreArr = ListCalc.getFloatArr(scores);
		int[] ranks = VecCalc.sortWithRanks(scoreArr);
		
		Set<String> outSet = new TreeSet<String>();
		// The first size entries of ranks are used as indexes into cands; when fewer candidates
		// pass the filters, a warning is printed and all of them are returned.
		if (ranks.length < size) {
			System.err.println("Too few controls for " + seed);
		}
		for (int k = 0; k < Math.min(size, ranks.length); k++) {
			outSet.add(cands.get(ranks[k]));
		}
		return (outSet);
	}
	
	/**
	 * Counts conservation once and reuses the same tallies for every family. It then writes one
	 * tab-separated line per family: the family, its seed, then the cohort members.
	 */
	public void generateCohort(int size, String filename, Map<String, String> fam2seed, Map<String, String> seed2fam, boolean maintainA, Map<String, MultipleAlignment> msas, Set<String> usedSpecies) throws IOException {
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		
		// Initialize the dinucleotides
		Map<String, Integer> di2ind = new HashMap<String, Integer>();
		int count = 0;
		for (char firstChar : AnalyzeTargetingSynergy.rnaChars) {
			for (char secondChar: AnalyzeTargetingSynergy.rnaChars) {
				// Each ordered pair of rnaChars gets the next index in nesting order, and these
				// indexes address the dinucleotide arrays below.
				di2ind.put("" + firstChar + secondChar, count++); 
			}
		}

		// Initialize storage
		int [] singTotals = new int[4];
		int [] singCons = new int[4];
		int [] diTotals = new int[16];
		int [] diCons = new int[16];
		int [] diConsToNonCons = new int[16];

		// Go over all constant regions and count, in every dinucleotide, how many times the first position was found in all used species and characterize the trasition between the two
		computeConsRate(msas, usedSpecies, c2ind, di2ind, singTotals, singCons, diTotals, diCons, diConsToNonCons);
		
		BufferedWriter bw8m = OutputUtilities.openOutput(filename);

		for (String fam : fam2seed.keySet()) {
			Set<String> cohort = generateCohort(size, fam2seed.get(fam), seed2fam.keySet(), maintainA, c2ind, di2ind, singTotals, singCons, diTotals, diCons, diConsToNonCons);
			bw8m.write(fam + "\t" + fam2seed.get(fam));
			for (String cand : cohort) {
				bw8m.write("\t" + cand);
			}
			bw8m.write("\n");
		}
		bw8m.close();
		
	}
	
	public void operate() throws IOException {
		// Load all constant regions
		Set<String> usedSpecies = new HashSet<String>(Arrays.asList("10090", "9615", "10116"));
		Map<String, MultipleAlignment> msas = MultipleAlignment.loadTargetScanAlignments("gagadata/interactions/hsa/miRNA/TargetScan5/UTR_Sequences.txt.gz", OutputUtilities.CompressionType.GZIP, "9606", true, usedSpecies);
		
		// Load all families
		Map<String, String> fam26m = new HashMap<String, String>();
		Map<String, String> fam27m = new HashMap<String, String>();
		Map<String, String> fam27a = new HashMap<String, String>();
		Map<String, String> fam28m = new HashMap<String, String>();
		Map<String, String> seed6m2fam = new HashMap<String, String>();
		Map<String, String> seed7m2fam = new HashMap<String, String>();
		Map<String, String> seed7a2fam = new HashMap<String, String>();
		Map<String, String> seed8m2fam = new HashMap<String, String>();
		// Column 1 is reverse-complemented to give the seed. Four variants are then keyed by
		// family and back: the seed itself, the seed plus A, the seed minus its first character
		// plus A, and the seed minus its first character.
		for (String[] row : OutputUtilities.readStringTable("W:\\labuser\\TS\\human\\miR_Family_Info.txt", false))  {
			String fam = row[0];
			String seed = AnalyzeTissueConservation.getRNAReverseComplement(row[1]);
						
			fam27m.put(fam, seed);
			fam28m.put(fam, seed + "A");
			fam27a.put(fam, seed.substring(1) + "A");
			fam26m.put(fam, seed.substring(1));
			
			seed7m2fam.put(seed, fam);
			seed8m2fam.put(seed + "A", fam);
			seed7a2fam.put(seed.substring(1) + "A", fam);
			seed6m2fam.put(seed.substring(1), fam);
		}
		
		// Generate a control cohort for every seed type
		generateCohort(50, "W:\\labuser\\TS\\cohort.8m.txt", fam28m, seed8m2fam, true, msas, usedSpecies);
		generateCohort(50, "W:\\labuser\\TS\\cohort.7ma1.txt", fam27a, seed7a2fam, true, msas, usedSpecies);
		generateCohort(50, "W:\\labuser\\TS\\cohort.7mm8.txt", fam27m, seed7m2fam, false, msas, usedSpecies);
		generateCohort(50, "W:\\labuser\\TS\\cohort.6m.txt", fam26m, seed6m2fam, false, msas, usedSpecies);
		
	}
	
	public static final void main(String[] args) throws IOException {
		GenerateControlCohorts script = new GenerateControlCohorts();
		
		script.operate();		
	}
}

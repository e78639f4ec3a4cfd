/*
 * Summarizes CRISPR editing outcomes from tab-separated tables, using the mode given as the first
 * argument. For fragment tables, it turns each row's peak masses into fractions and prints the
 * share that falls in a fixed size window. For read tables, it groups read counts by key and
 * derives per-group percentages. It also sorts deletions and insertions into frame-shifting or
 * in-frame by their longest run, then writes an annotation file, a summary file and overall
 * totals.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import htsjdk.samtools.util.CigarUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnalyzeCRISPRSeq {
	
	/**
	 * Each row holds two identifiers followed by (position, second value, mass) triples. Masses
	 * are summed first because a peak's share is its mass over that total. Example: masses 90 and
	 * 10, with the first peak at 400.0, give fracWT 0.9.
	 */
	public void analyzeIDAA(String file) throws IOException {
		String[][] idaaTable = OutputUtilities.readStringTable(file,false);
		for (String[] row : idaaTable) {
			AbstractList<float[]> peaks = new ArrayList<float[]>();
			float sumMass = 0;
			for (int k = 2 ; k < row.length ; k += 3) {
				sumMass += Float.parseFloat(row[k+2]);
				peaks.add(new float[] {
						Float.parseFloat(row[k]),Float.parseFloat(row[k+1]),
						Float.parseFloat(row[k+2])});
			}
			// If every mass is zero, each fraction is NaN, every comparison fails and fracWT stays
			// 0.
			float fracWT = 0;
			for (float[] peak : peaks) {
				float fracMass = peak[2]/sumMass;
				if (fracMass >= 0.01 && peak[0] >= 399.25 && peak[0] <= 400.75) 
					fracWT += fracMass;
			}
			System.out.print(row[0] + "\t" + row[1] + "\t" + fracWT +
					"\t" + peaks.size());
			for (float[] peak : peaks) {
				System.out.print("\t" + String.format("%3.1f",peak[0]) +
						"\t" + String.format("%3.1f",peak[1]) +
						"\t" + String.format("%3.1f",peak[2]));
			}
			System.out.println();
		}
	}
	
	/**
	 * Rows need a count, a group key, a CIGAR string and a sequence, and shorter rows are skipped.
	 * The first pass builds per-group totals that the second pass divides by.
	 */
	public void annotateReadFile(String filename) throws IOException {
		String[][] table = OutputUtilities.readStringTable(filename,false);
		Map<String,AbstractList<String[]>> map = new HashMap<String,AbstractList<String[]>>();
		Map<String,Integer> sumMap = new HashMap<String,Integer>();
		Map<String,Integer> sumWTMap = new HashMap<String,Integer>();
		Map<String,Integer> sumMappedMap = new HashMap<String,Integer>();
		for (String[] row : table) {
			if (row.length < 4) continue;
			if (!map.containsKey(row[1]))
				map.put(row[1], new ArrayList<String[]>());
			map.get(row[1]).add(row);
			int count = Integer.parseInt(row[0]);
			// Only these two exact CIGARs count toward sumWT, so any other full-match length is
			// left out.
			if (row[2].equals("78M") ||
					row[2].equals("120M")) {
				CollectionUtil.incCountMap(sumWTMap, row[1], count);
			}
			if (!row[2].equals("*")) {
				CollectionUtil.incCountMap(sumMappedMap, row[1], count);
			}
			CollectionUtil.incCountMap(sumMap, row[1], count);
		}
		BufferedWriter bw = OutputUtilities.openOutput(filename+".annot.txt");
		BufferedWriter bwSum = OutputUtilities.openOutput(filename+".sum.txt");
		int sumFSDels = 0;
		int sumNonFSDels = 0;
		int sumFSIns = 0;
		int sumNonFSIns = 0;
		for (String mouse : map.keySet()) {
			// A group with no full-match or mapped reads has no entry, so it defaults to 0. sum
			// always exists because every kept row adds to it.
			int sumWT = sumWTMap.containsKey(mouse) ? sumWTMap.get(mouse) : 0;
			int sum = sumMap.get(mouse);
			float fracWT = 100f*sumWT/(float)sum;
			int sumMapped = sumMappedMap.containsKey(mouse) ? sumMappedMap.get(mouse) : 0;
			float fracMapped = 100f*sumMapped/(float)sum;
			int mySumFSDels = 0;
			int mySumNonFSDels = 0;
			int mySumFSIns = 0;
			int mySumNonFSIns = 0;
			int sumNonNeg = 0;
			int sumDel = 0;
			int sumInsert = 0;
			int alleles = 0;
			for (String[] row : map.get(mouse)) {
				int count = Integer.parseInt(row[0]);
				float frac = count / (float) sum;
				// Rows under 1% of the group are dropped from the allele count, the per-row sums
				// and the annotation file, but they still count in sum, fracWT and fracMapped.
				if (frac < 0.01) continue;
				alleles++;
				if (!row[2].equals("*") && !row[2].equals("78M"))
					sumNonNeg += count;
				if (row[2].indexOf("D") > 0) {
					sumDel += count;
					// cigarArrayFromString expands the CIGAR to one character per operation. For
					// example, 40M3D38M yields three D characters in a row, so maxDRun is 3 and
					// the count goes to in-frame; 40M2D38M would be frame-shifting.
					char[] cs = CigarUtil.cigarArrayFromString(row[2]);
					int dRun = 0;
					int maxDRun = 0;
					for (char c : cs) {
						if (c != 'D') {
							if (dRun > maxDRun) maxDRun = dRun;
							dRun = 0;
						}
						else dRun++;
					}
					if (maxDRun > 0) {
						if (maxDRun % 3 == 0) mySumNonFSDels  += count;
						else mySumFSDels += count;
					}
				}
				if (row[2].indexOf("I") > 0) {
					sumInsert += count;
					int iRun = 0;
					int maxIRun = 0;
					for (char c : CigarUtil.cigarArrayFromString(row[2])) {
						if (c != 'I') {
							if (iRun > maxIRun) maxIRun = iRun;
							iRun = 0;
						}
						else iRun++;
					}
					// This records an insertion run that ends the CIGAR, because the loop only
					// records a run when a later operation interrupts it.
					if (iRun > maxIRun) maxIRun = iRun;
					if (maxIRun > 0) {
						if (maxIRun % 3 == 0) mySumNonFSIns  += count;
						else mySumFSIns += count;
					}
				}
				bw.write(mouse+"\t"+row[2]+"\t"+count+"\t"+
						frac+"\t>"+count+":" + row[3] + "\n");
			}
			float fracNonNeg = 100f*sumNonNeg/ (float) sum;
			float fracDel = 100f*sumDel/ (float) sum;
			// Columns are key, alleles, sumWT, sum, then the mapped, full-match, non-78M/unmapped
			// and deletion percentages, then the four frame-shift read counts.
			bwSum.write(mouse+"\t"+alleles+"\t"+sumWT+"\t"+
					sum+"\t"+fracMapped +"\t"+fracWT+"\t"+fracNonNeg+"\t"+fracDel+
					"\t"+mySumFSDels + "\t" + mySumNonFSDels + 
					"\t"+mySumFSIns + "\t" + mySumNonFSIns+"\n");
			sumFSIns += mySumFSIns;
			sumNonFSIns += mySumNonFSIns;
			sumFSDels += mySumFSDels;
			sumNonFSDels += mySumNonFSDels;
		}
		bw.close();
		bwSum.close();
		System.out.println(String.format("%,d",sumFSDels) + "/" +
			String.format("%,d",sumFSDels+sumNonFSDels) +
			" deletions are frame-shifting");
		System.out.println(String.format("%,d",sumFSIns) + "/" +
				String.format("%,d",sumFSIns+sumNonFSIns) +
				" insertions are frame-shifting");
	}
	
	/**
	 * args[0] selects analyze_reads or analyze_idaa, and args[1] is the input path; any other mode
	 * does nothing.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeCRISPRSeq script = new AnalyzeCRISPRSeq();
		if (args[0].equals("analyze_reads"))
			script.annotateReadFile(args[1]);
		else if (args[0].equals("analyze_idaa"))
			script.analyzeIDAA(args[1]);
	}

}

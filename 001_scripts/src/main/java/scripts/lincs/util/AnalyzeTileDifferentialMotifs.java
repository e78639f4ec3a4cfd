/*
 * Finds pairs of table sequences where the tail of one equals the head of the other, and credits
 * each pair's value difference to the two unshared end pieces. operate indexes every sequence by
 * its shareLen-long substrings and compares only sequences that share one. It then splits each end
 * piece into motifLen windows and writes per-window statistics sorted by motif, optionally also
 * writing the end pieces as FASTA.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AnalyzeTileDifferentialMotifs {

	protected void operate(String tableFile, int idCol, int seqCol, int diffCol,
			int shareLen, int motifLen, String outFile, String diffSeqFile, double diffThres, int minDiffLength)
			throws IOException {
		String[][] table = OutputUtilities.readStringTable(tableFile, true);
		System.out.println("Will test " + table.length + " sequences");
		AbstractList<String> ids = new ArrayList<String>();
		AbstractList<String> seqs = new ArrayList<String>();
		AbstractList<Double> diffs = new ArrayList<Double>();
		Map<String, AbstractList<Integer>> seqHash = new HashMap<String, AbstractList<Integer>>();
		int count = 0;
		for (int i = 0; i < table.length; i++) {
			String[] row = table[i];
			if (diffCol > row.length || idCol > row.length
					|| seqCol > row.length || row[diffCol - 1].equals(""))
				continue;
			ids.add(row[idCol - 1]);
			String seq = row[seqCol - 1];
			seqs.add(seq);
			diffs.add(Double.parseDouble(row[diffCol - 1]));
			// Seed starts run from 0 to seq.length() - shareLen - 1, so the last window is not
			// indexed; a 10-long sequence with shareLen 4 gives starts 0 to 5. A seed repeated in
			// one sequence adds its index twice, which is why the seqInd2 == seqInd1 check exists.
			for (int j = 0; j < seq.length() - shareLen; j++) {
				String seed = seq.substring(j, j + shareLen);
				if (!seqHash.containsKey(seed))
					seqHash.put(seed, new ArrayList<Integer>());
				seqHash.get(seed).add(count);
			}
			count++;
		}

		BufferedWriter bwDiffSeqsPos = diffSeqFile != null ? OutputUtilities
				.openOutput(diffSeqFile + ".high.fa") : null;
		BufferedWriter bwDiffSeqsNeg = diffSeqFile != null ? OutputUtilities
				.openOutput(diffSeqFile + ".low.fa") : null;
		BufferedWriter bwDiffSeqsNeutral = diffSeqFile != null ? OutputUtilities
				.openOutput(diffSeqFile + ".neutral.fa") : null;
		System.out.println("Hashed "
				+ String.format("%,d", seqHash.size()) + " sequences");
		Set<String> sequencesWithOverlaps = new HashSet<String>();
		Map<String, AbstractList<Double>> diffSeqs = new HashMap<String, AbstractList<Double>>();
		Map<String, AbstractList<String[]>> diffSeqPairs = new HashMap<String, AbstractList<String[]>>();
		Set<String> screenedPairs = new HashSet<String>();
		for (String seed : seqHash.keySet()) {
			if (seqHash.get(seed).size() < 2)
				continue;
			for (int ind1 = 0; ind1 < seqHash.get(seed).size(); ind1++) {
				int seqInd1 = seqHash.get(seed).get(ind1);
				sequencesWithOverlaps.add(ids.get(seqInd1));
				String id1 = ids.get(seqInd1);
				String seq1 = seqs.get(seqInd1);
				Double val1 = diffs.get(seqInd1);
				if (Double.isNaN(val1))
					continue;
				for (int ind2 = ind1 + 1; ind2 < seqHash.get(seed).size(); ind2++) {
					int seqInd2 = seqHash.get(seed).get(ind2);
					if (seqInd2 == seqInd1)
						continue;
					String id2 = ids.get(seqInd2);
					// Each pair of ids is compared once, whichever seed brings them together,
					// because the key is checked in both orders; a NaN value on either side drops
					// the pair.
					if (screenedPairs.contains(id1 + "|" + id2)
							| screenedPairs.contains(id2 + "|" + id1))
						continue;
					screenedPairs.add(id1 + "|" + id2);
					String seq2 = seqs.get(seqInd2);
					Double val2 = diffs.get(seqInd2);
					if (Double.isNaN(val2))
						continue;

					// Find longest overlap
					for (int shift = motifLen; shift < seq1.length() - shareLen; shift++) {
						if (seq1.substring(shift).equals(
								seq2.substring(0, seq2.length() - shift))) {
							String diffSeq1 = seq1.substring(0, shift);
							String diffSeq2 = seq2.substring(seq2.length()
									- shift);
							
							if (!diffSeqs.containsKey(diffSeq1)){
								diffSeqs.put(diffSeq1, new ArrayList<Double>());
								diffSeqPairs.put(diffSeq1, new ArrayList<String[]>());
							}
							if (!diffSeqs.containsKey(diffSeq2)){
								diffSeqs.put(diffSeq2, new ArrayList<Double>());
								diffSeqPairs.put(diffSeq2, new ArrayList<String[]>());
							}

							// Each piece gets its own side's value minus the other's, and the id
							// pair is added in the same order, so the lists in diffSeqs and
							// diffSeqPairs stay index-aligned.
							diffSeqs.get(diffSeq1).add(val1 - val2);
							diffSeqPairs.get(diffSeq1).add(new String[]{id1, id2});
							// Pieces at least minDiffLength long go to the high file when the
							// difference is at least diffThres, to the low file when it is below
							// -diffThres, and otherwise to neutral. Without -diffSeqs, main passes
							// a null file and Integer.MAX_VALUE, so the null writers are not
							// reached.
							if (diffSeq1.length() >= minDiffLength){
								if (val1 - val2 >= diffThres)
									bwDiffSeqsPos.write(">" + id1 + "-" + id2 + "\n" + diffSeq1 + "\n");
								else if (val1 - val2 < (-1 * diffThres))
									bwDiffSeqsNeg.write(">" + id1 + "-" + id2 + "\n" + diffSeq1 + "\n");
								else 
									bwDiffSeqsNeutral.write(">" + id1 + "-" + id2 + "\n" + diffSeq1 + "\n");
							}
							diffSeqs.get(diffSeq2).add(val2 - val1);
							diffSeqPairs.get(diffSeq2).add(new String[]{id2, id1});
							if (diffSeq2.length() >= minDiffLength){
								if (val2 - val1 >= diffThres)
									bwDiffSeqsPos.write(">" + id2 + "-" + id1 + "\n" + diffSeq2 + "\n");
								else if (val2 - val1 < (-1 * diffThres))
									bwDiffSeqsNeg.write(">" + id2 + "-" + id1 + "\n" + diffSeq2 + "\n");
								else 
									bwDiffSeqsNeutral.write(">" + id2 + "-" + id1 + "\n" + diffSeq2 + "\n");
							}
							break;
						}
					}
				}
			}
		}
		System.out.println("Differentials recorded for "
				+ String.format("%,d", diffSeqs.size()));
		if (bwDiffSeqsPos != null) {
			bwDiffSeqsPos.close();
			bwDiffSeqsNeg.close();
			bwDiffSeqsNeutral.close();
		}
		Map<String, AbstractList<Double>> motif2diffs = new TreeMap<String, AbstractList<Double>>();
		Map<String, AbstractList<String>> motif2pairs = new TreeMap<String, AbstractList<String>>();
		for (String diffSeq : diffSeqs.keySet()) {
			// Here k runs up to and including diffSeq.length() - motifLen, so every window counts
			// and a piece shorter than motifLen adds nothing; a window repeated inside one piece
			// adds that piece's values again.
			for (int k = 0; k <= diffSeq.length() - motifLen; k++) {
				String motif = diffSeq.substring(k, k + motifLen);
				if (!motif2diffs.containsKey(motif)){
					motif2diffs.put(motif, new ArrayList<Double>());
					motif2pairs.put(motif, new ArrayList<String>());
				}
				motif2diffs.get(motif).addAll(diffSeqs.get(diffSeq));
				for (String[] pair: diffSeqPairs.get(diffSeq)){
					motif2pairs.get(motif).add(pair[0] + "-" + pair[1]);
				}
			}
		}
		System.out.println("Data collected "
				+ String.format("%,d", motif2diffs.size()) + " motifs");
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String motif : motif2diffs.keySet()) {
			// The columns are motif, count, and the average and median of its differences, then
			// the differences to three decimals and the id pairs, with each list ending in
			// semicolons.
			bw.write(motif + "\t" + motif2diffs.get(motif).size()); 

			// Write average
			bw.write("\t" + ListCalc.average(motif2diffs.get(motif)));

			// Write median
			float[] arr = ListCalc.getFloatArr(motif2diffs.get(motif));
			bw.write("\t" + VecCalc.getPercentile(50, arr));

			bw.write("\t");
			for (double val: motif2diffs.get(motif))
				bw.write(String.format("%3.3f", val) + ";");
			
			bw.write("\t");
			for (String pairStr: motif2pairs.get(motif))
				bw.write(pairStr + ";");

			bw.write("\n");
		}
		bw.close();
	}

	public final static void main(String[] args) throws IOException {
		AnalyzeTileDifferentialMotifs script = new AnalyzeTileDifferentialMotifs();
		if (args[0].equals("analyze")) {
			AbstractList<String> argList = new ArrayList<String>();
			String diffSeqsFile = null;
			double diffSeqsThres = Double.NaN;
			int diffSeqsMinLen = Integer.MAX_VALUE;
			// -diffSeqs takes the next three arguments as FASTA prefix, threshold and minimum
			// length. The others, in order, are table file, id, sequence and value columns, seed
			// length, motif length and output file.
			for (int argInd = 1; argInd < args.length; argInd++) {
				if (args[argInd].equals("-diffSeqs")) {
					argInd++;
					diffSeqsFile = args[argInd];
					argInd++;
					diffSeqsThres = Double.parseDouble(args[argInd]);
					argInd++;
					diffSeqsMinLen = Integer.parseInt(args[argInd]);
				} else
					argList.add(args[argInd]);
			}
			script.operate(argList.get(0), Integer.parseInt(argList.get(1)),
					Integer.parseInt(argList.get(2)), Integer
							.parseInt(argList.get(3)), Integer.parseInt(argList
							.get(4)), Integer.parseInt(argList.get(5)), argList
							.get(6), diffSeqsFile, diffSeqsThres,
					diffSeqsMinLen);
		}
	}
}

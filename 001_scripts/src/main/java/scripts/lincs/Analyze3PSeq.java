package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import scripts.ScriptBase;

/**
 * Utilities for 3P-seq (poly(A) site sequencing) data: loading reads from BED files, clustering
 * read 3' ends into poly(A) sites, writing summary tracks and counting polyadenylation signals.
 * 
 * Reads are kept per chromosome and per 1000 bp bin of their 3' end, the same layout that the
 * callers scan with bins bin-1..bin+1. Strand index 0 is '+' and 1 is '-'.
 */
public class Analyze3PSeq extends ScriptBase {

	/** Width of the bins that reads are stored in, keyed by 3' end / BIN_SIZE. */
	public static final long BIN_SIZE = 1000;

	/** Clustering used for the summary tracks: ends up to 30 bp apart share a site, and every site is kept. */
	static final int SUMMARY_MAX_DIST = 30;

	/**
	 * Reads a 3P-seq BED file into the map; files ending with ".gz" are read as GZIP.
	 */
	public static int loadPolyAFromBed(String filename, Map<String, Map<Long, AbstractList<PolyARead>>> reads) throws IOException {
		return loadPolyAFromBed(filename, reads, filename.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
	}

	/**
	 * Adds the reads of a 3P-seq BED file to the map (chromosome to bin to reads). Columns are
	 * chromosome, 0-based start, end, name, read count and strand; the 3' end is the end on '+'
	 * and the start on '-'. A line without a score column counts as one read, and one without a
	 * strand is taken as '+'. Track, browser and comment lines are skipped. Returns the number of
	 * reads added.
	 */
	public static int loadPolyAFromBed(String filename, Map<String, Map<Long, AbstractList<PolyARead>>> reads, CompressionType compType) throws IOException {
		System.out.print("Reading " + filename + "...");
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		int total = 0;
		try {
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			if (line.isEmpty() || line.startsWith("track") || line.startsWith("browser") || line.charAt(0) == '#')
				continue;
			String[] toks = line.split("\t");
			int count = toks.length > 4 ? (int) Double.parseDouble(toks[4]) : 1;
			char strand = toks.length > 5 ? toks[5].charAt(0) : '+';
			PolyARead read = new PolyARead(count, new GenePositionInfo(toks[0], Long.parseLong(toks[1]), Long.parseLong(toks[2]), strand));
			long bin = read.get3End() / BIN_SIZE;
			if (!reads.containsKey(toks[0]))
				reads.put(toks[0], new HashMap<Long, AbstractList<PolyARead>>());
			if (!reads.get(toks[0]).containsKey(bin))
				reads.get(toks[0]).put(bin, new ArrayList<PolyARead>());
			reads.get(toks[0]).get(bin).add(read);
			total += count;
		}
		} finally {
			br.close();
		}
		System.out.println(String.format("%,d", total) + " reads");
		return total;
	}

	/**
	 * Clusters the read 3' ends of each chromosome and strand: ends sorted by position are joined
	 * while the gap to the previous end is at most maxDist. A cluster is kept when it holds at
	 * least minReads reads in total and at least minEntries read records. For each kept cluster,
	 * clusters gets the set of its reads and clusterPeaks, at the same index, the 3' end with the
	 * most reads (PolyARead.getMaxPeak). Both maps get two lists per chromosome, '+' then '-'.
	 * Returns the number of clusters kept.
	 */
	@SuppressWarnings("unchecked")
	public static int cluster3Ends(Map<String, Map<Long, AbstractList<PolyARead>>> reads, Map<String, AbstractList<Set<PolyARead>>[]> clusters,
			Map<String, AbstractList<Long>[]> clusterPeaks, int minReads, int maxDist, int minEntries) {
		int total = 0;
		for (String chr : reads.keySet()) {
			AbstractList<PolyARead>[] byStrand = new AbstractList[] {new ArrayList<PolyARead>(), new ArrayList<PolyARead>()};
			for (AbstractList<PolyARead> binReads : reads.get(chr).values()) {
				for (PolyARead read : binReads)
					byStrand[read.pos.getOrientation() == '-' ? 1 : 0].add(read);
			}
			AbstractList<Set<PolyARead>>[] chrClusters = new AbstractList[] {new ArrayList<Set<PolyARead>>(), new ArrayList<Set<PolyARead>>()};
			AbstractList<Long>[] chrPeaks = new AbstractList[] {new ArrayList<Long>(), new ArrayList<Long>()};
			for (int strandInd = 0; strandInd < 2; strandInd++) {
				AbstractList<PolyARead> sorted = byStrand[strandInd];
				Collections.sort(sorted, new Comparator<PolyARead>() {
					public int compare(PolyARead r1, PolyARead r2) {
						return Long.compare(r1.get3End(), r2.get3End());
					}
				});
				Set<PolyARead> cur = new HashSet<PolyARead>();
				long last = Long.MIN_VALUE;
				for (PolyARead read : sorted) {
					if (!cur.isEmpty() && read.get3End() - last > maxDist) {
						total += keepCluster(cur, minReads, minEntries, chrClusters[strandInd], chrPeaks[strandInd]);
						cur = new HashSet<PolyARead>();
					}
					cur.add(read);
					last = read.get3End();
				}
				if (!cur.isEmpty())
					total += keepCluster(cur, minReads, minEntries, chrClusters[strandInd], chrPeaks[strandInd]);
			}
			clusters.put(chr, chrClusters);
			clusterPeaks.put(chr, chrPeaks);
		}
		return total;
	}

	private static int keepCluster(Set<PolyARead> cluster, int minReads, int minEntries, AbstractList<Set<PolyARead>> clusters, AbstractList<Long> peaks) {
		if (cluster.size() < minEntries || PolyARead.getTotalReads(cluster) < minReads)
			return 0;
		clusters.add(cluster);
		peaks.add(PolyARead.getMaxPeak(cluster));
		return 1;
	}

	/**
	 * Writes a BED summary track of the poly(A) sites in one 3P-seq BED file.
	 */
	public static void prepareSummaryTrack(String inFile, String outFile, CompressionType compType) throws IOException {
		prepareSummaryTrack(new String[] {inFile}, outFile, compType);
	}

	/**
	 * Pools the reads of the 3P-seq BED files (all read with compType), clusters their 3' ends
	 * (ends up to 30 bp apart share a site, every site is kept) and writes one BED line per site:
	 * chromosome, span of the cluster's 3' ends, name "PA_&lt;reads&gt;", score (reads, capped at
	 * 1000) and strand, with the peak position as the thick part.
	 */
	public static void prepareSummaryTrack(String[] inFiles, String outFile, CompressionType compType) throws IOException {
		Map<String, Map<Long, AbstractList<PolyARead>>> reads = new HashMap<String, Map<Long, AbstractList<PolyARead>>>();
		for (String inFile : inFiles)
			loadPolyAFromBed(inFile, reads, compType);
		Map<String, AbstractList<Set<PolyARead>>[]> clusters = new HashMap<String, AbstractList<Set<PolyARead>>[]>();
		Map<String, AbstractList<Long>[]> clusterPeaks = new HashMap<String, AbstractList<Long>[]>();
		int total = cluster3Ends(reads, clusters, clusterPeaks, 1, SUMMARY_MAX_DIST, 1);

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String chr : new TreeSet<String>(clusters.keySet())) {
			for (int strandInd = 0; strandInd < 2; strandInd++) {
				AbstractList<Set<PolyARead>> chrClusters = clusters.get(chr)[strandInd];
				for (int ind = 0; ind < chrClusters.size(); ind++) {
					long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
					for (PolyARead read : chrClusters.get(ind)) {
						start = Math.min(start, read.get3End());
						end = Math.max(end, read.get3End());
					}
					// A 3' end coordinate e becomes the base [e-1,e) on '+' and [e,e+1) on '-'.
					long shift = strandInd == 0 ? -1 : 0;
					long peak = clusterPeaks.get(chr)[strandInd].get(ind);
					int nReads = PolyARead.getTotalReads(chrClusters.get(ind));
					bw.write(chr + "\t" + (start + shift) + "\t" + (end + shift + 1) + "\tPA_" + nReads + "\t" + Math.min(nReads, 1000) + "\t" +
							(strandInd == 0 ? '+' : '-') + "\t" + (peak + shift) + "\t" + (peak + shift + 1) + "\n");
				}
			}
		}
		bw.close();
		System.out.println(String.format("%,d", total) + " poly(A) sites written to " + outFile);
	}

	/**
	 * Counts polyadenylation signals in seq (typically the last 50 bases of a transcript): the
	 * hits of pasMatch1 (the canonical hexamer) are added to counts[0] and those of pasMatch2 (the
	 * variants) to counts[1]; each variant hit also increments its hexamer in otherCounts.
	 * Overlapping hits are all counted.
	 */
	public static void updatePASCounts(String seq, Pattern pasMatch1, Pattern pasMatch2, int[] counts, Map<String, Integer> otherCounts) {
		String upper = seq.toUpperCase().replace('U', 'T');
		counts[0] += LincUtils.countInstances(upper, pasMatch1, true);
		for (String hexamer : LincUtils.listInstanceMatches(upper, pasMatch2, true)) {
			counts[1]++;
			otherCounts.put(hexamer, otherCounts.containsKey(hexamer) ? otherCounts.get(hexamer) + 1 : 1);
		}
	}

	/**
	 * Translates seq from offset start codon by codon to its end (stop codons included, as the
	 * genetic code names them) and appends the peptide to sb. Codons are looked up in upper case;
	 * a codon missing from the code (e.g. one with an N) appends unknownAA instead.
	 */
	public static void translatePeptide(String seq, int start, Map<String, String> geneCode, String unknownAA, StringBuffer sb) {
		String upper = seq.toUpperCase().replace('U', 'T');
		for (int pos = start; pos + 3 <= upper.length(); pos += 3) {
			String aa = geneCode.get(upper.substring(pos, pos + 3));
			sb.append(aa == null ? unknownAA : aa);
		}
	}

	/**
	 * Summarizes the detailed output of polya_svm on the 201-base windows written by
	 * NanoStringSelector.extractPolyASites, whose annotated 3' end is base 101. The file lists
	 * each window as a "&gt;name" line followed by one line per predicted site, with the 1-based
	 * position first and the SVM score last. Writes base + ".summary.txt" (name, number of
	 * predictions, best score, its position and its offset from base 101) and prints how many
	 * windows have a prediction and how many have their best one within 20 bases of the
	 * annotated end.
	 */
	public static void analyzePolyASVMDetailedResults(String base) throws IOException {
		final int annotatedEnd = 101;
		final int maxOffset = 20;
		BufferedReader br = OutputUtilities.openInput(base);
		BufferedWriter bw = null;
		int windows = 0, withPrediction = 0, nearEnd = 0;
		try {
		bw = OutputUtilities.openOutput(base + ".summary.txt");
		bw.write("Name\tPredictions\tBestScore\tBestPosition\tOffset\n");
		String name = null;
		int nPred = 0, bestPos = -1;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (String line = br.readLine(); ; line = br.readLine()) {
			if (line == null || line.startsWith(">")) {
				if (name != null) {
					windows++;
					bw.write(name + "\t" + nPred);
					if (nPred > 0) {
						withPrediction++;
						if (Math.abs(bestPos - annotatedEnd) <= maxOffset)
							nearEnd++;
						bw.write("\t" + bestScore + "\t" + bestPos + "\t" + (bestPos - annotatedEnd));
					} else
						bw.write("\t\t\t");
					bw.write("\n");
				}
				if (line == null)
					break;
				name = line.substring(1).trim();
				nPred = 0;
				bestPos = -1;
				bestScore = Double.NEGATIVE_INFINITY;
				continue;
			}
			String[] toks = line.trim().split("\\s+");
			if (name == null || toks[0].isEmpty())
				continue;
			nPred++;
			double score = Double.parseDouble(toks[toks.length - 1]);
			if (score > bestScore) {
				bestScore = score;
				bestPos = Integer.parseInt(toks[0]);
			}
		}
		} finally {
			try {
				if (bw != null)
					bw.close();
			} finally {
				br.close();
			}
		}
		System.out.println(windows + "\twindows");
		System.out.println(withPrediction + "\twith a predicted poly(A) site");
		System.out.println(nearEnd + "\twith the best site within " + maxOffset + " bases of the annotated end");
	}
}

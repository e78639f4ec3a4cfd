/*
 * Bisulfite-sequencing helpers that read gzipped tab-separated coverage files with chromosome,
 * start, end and value columns. main runs only operate, which loads BED intervals and hands them
 * to the repeat-overlap analysis. The other public methods are separate checks. One loads
 * per-position coverage through loadReadMass and checks its overlap with repeats. Others build a
 * capped-depth histogram, report densely covered 1 kb bins far from targets, or count recurring
 * 50-character substrings in unmapped reads.
 */
package scripts.methyl;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.lincs.global.LincRNARepeatAnalysis;

/**
 * Methylation analysis pipeline based on Bisulfite sequencing
 * Requires 'bismark' aligner for the actual raw data reading
 *
 */
public class BismarkAnalysis {

	public BismarkAnalysis() {
		
	}
	
	/**
	 * Check the fraction of reads mass in repeats
	 * @param minCoverage minimum per-position coverage required for consideration
	 * @param maxCoverage maximum per-position coverage required for consideration
	 * @throws IOException
	 */
	public void analyzeReadMassAndRepeats(int minCoverage, int maxCoverage) throws IOException {
		String[] filenames = new String[] {
				"Z:\\gatk\\illumina\\LabOne\\2532.wig.gz",
				"Z:\\gatk\\illumina\\Bisulfite\\2606.wig.gz", "Z:\\gatk\\illumina\\Bisulfite\\2606.unique.wig.gz", 
				"Z:\\gatk\\illumina\\Bisulfite\\2603.orig.wig.gz", "Z:\\gatk\\illumina\\Bisulfite\\2603.retrim.wig.gz",
				/* GM12878 */ "Z:\\gatk\\illumina\\Bisulfite\\2601.wig.gz",
		};
		for (String filename: filenames) {
			System.out.println("*&*&*&*&*& "+filename);
			// The result maps chromosome to position to coverage, with only positions whose value
			// is within [minCoverage, maxCoverage].
			Map<String, Map<Long, Integer>> readMass = loadReadMass(filename, minCoverage, maxCoverage);
			/* Get repeats */
			LincRNARepeatAnalysis repAnal = new LincRNARepeatAnalysis();
			repAnal.analyzeOverlapWithReadMass(readMass, "lincs/hg19.repeats.txt");
		}
	}
	
	/**
	 * Each kept line [start, end) is expanded into one map entry per position, all with the line's
	 * value. A later line covering the same position overwrites it. totalMass adds the value once
	 * per line, not per position: chr1 100 103 5 stores positions 100, 101 and 102 as 5 and adds
	 * 5.
	 */
	protected Map<String, Map<Long, Integer>> loadReadMass(String wigFile, int minCoverage, int maxCoverage) throws IOException {
		long totalMass = 0;
		Map<String, Map<Long, Integer>> outMap = new HashMap<String, Map<Long,Integer>>();
		BufferedReader br = OutputUtilities.openInput(wigFile,OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		// A reused buffer of four slots, so every line must supply at least four tab-separated
		// fields.
		String[] toks = new String[4];
		while (line!=null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			// The chromosome entry is created before the coverage check, so a chromosome whose
			// lines are all out of range ends up with an empty map.
			if (!outMap.containsKey(toks[0])) outMap.put(toks[0], new HashMap<Long, Integer>());
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			int val = Integer.parseInt(toks[3]);
			// Both bounds are inclusive.
			if (val < minCoverage || val > maxCoverage) {
				line = br.readLine(); continue;
			}
			totalMass += val;
			for (long pos = start; pos < end; pos++) {
				outMap.get(toks[0]).put(pos, val);
			}
			line = br.readLine();
		}
		br.close();
		System.out.println(String.format("%,d",totalMass)+" total reads mass loaded");
		return outMap;
	}
	
	public void operate() throws IOException {
		/* Load methyl probes */
		LocatedGeneDb intervals = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"C:\\eclipse\\workspace\\Acmegen\\data\\illumina\\Methylation.1.1.bed");
		/* Get repeats */
		LincRNARepeatAnalysis repAnal = new LincRNARepeatAnalysis();
		repAnal.analyzeOverlapWithIntervals(intervals, "lincs/hg19.repeats.txt");
	}
	
	/**
	 * Check the distribution of the read coverage
	 * @throws IOException
	 */
	public void prepareWigHistogram() throws IOException {
		prepareWigHistogram(new String[] {
				"Z:\\gatk\\illumina\\2176.wig.gz", "Z:\\gatk\\illumina\\2177.wig.gz", "Z:\\gatk\\illumina\\2178.wig.gz",
				"Z:\\gatk\\illumina\\LabOne\\2532.wig.gz",
				"Z:\\gatk\\illumina\\Bisulfite\\2606.wig.gz", "Z:\\gatk\\illumina\\Bisulfite\\2606.unique.wig.gz", 
				"Z:\\gatk\\illumina\\Bisulfite\\2603.orig.wig.gz", "Z:\\gatk\\illumina\\Bisulfite\\2603.retrim.wig.gz",
				"Z:\\gatk\\illumina\\Bisulfite\\2601.wig.gz",
		});
	}	
	
	/**
	 * Scan for regions with unnatural levels of read depth that are not methyl regions (and thus
	 * not expected to have many reads).
	 * @throws IOException
	 */
	public void scanUntargetedRegions() throws IOException {
		scanUntargetedRegions("Z:\\gatk\\illumina\\Bisulfite\\2603.retrim.wig.gz", 
				"C:\\eclipse\\workspace\\Acmegen\\data\\illumina\\Methylation.1.1.bed");
	}
	
	/**
	 * Sums coverage mass (value × length) into 1000-base bins keyed by start/1000; a whole line is
	 * credited to its start bin even if it crosses a boundary. For example, start 12345, end
	 * 12350, value 3 adds 15 to bin 12. Bins of at least minCov that touch no interval are
	 * printed.
	 */
	public void scanUntargetedRegions(String filename, String intervalFile) throws IOException {
		/* Load intervals */
		int minCov = 10000;
		LocatedGeneDb intervals = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				intervalFile);

		

		String line;
		BufferedReader br;
		String[] toks = new String[4];
		
		br = OutputUtilities.openInput(filename,OutputUtilities.CompressionType.GZIP);
		line = br.readLine();
		Map<String, SortedMap<Long, Integer>> countMap = new HashMap<String, SortedMap<Long,Integer>>();
		while (line!=null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			long start = Long.parseLong(toks[1]), end = Long.parseLong(toks[2]);
			int count = Integer.parseInt(toks[3]);
			if (!countMap.containsKey(toks[0])) countMap.put(toks[0], new TreeMap<Long, Integer>());
			CollectionUtil.incCountMap(countMap.get(chr), start/1000, count*((int)(end-start)));
			line = br.readLine();
		}
		br.close();
		for (String chr: countMap.keySet()) {
			for (long bin: countMap.get(chr).keySet()) {
				if (countMap.get(chr).get(bin) < minCov) continue;
				/* Check if binds overlap a target */
				boolean targeted = false;
				if (intervals.getChrNames().contains(chr)) {
					for (LocatedGene interval: intervals.getGenesByChr(chr)) {
						// The test window runs from one bin before to the bin's own start: bin 12
						// checks 11000–13000. Any positive overlap marks the bin as targeted.
						if (interval.getOverlap(bin*1000-1*1000, bin*1000+1*1000) > 0) {
							targeted = true;break;
						}
					}
				}
				if (targeted) continue;
				// The printed range is the bin itself, bin*1000 to (bin+1)*1000, narrower than the
				// window used for the target test.
				System.out.println(chr+"\t"+bin*1000+"\t"+(bin+1)*1000+"\t"+countMap.get(chr).get(bin));
			}
		}
	}

	/**
	 * Check the read coverage histogram for given wig files
	 * @throws IOException
	 */
	public void prepareWigHistogram(String[] filenames) throws IOException {
		int maxCount = 100;
		String[] toks = new String[4];
		SortedMap<Integer, int[]> counts = new TreeMap<Integer, int[]>(); //key is the capped depth, value is the summed depth per file
		for (int ind = 0; ind < filenames.length; ind++) {
			String filename = filenames[ind];
			BufferedReader br = OutputUtilities.openInput(filename,OutputUtilities.CompressionType.GZIP);
			String line = br.readLine();
			while (line!=null) {
				Strings.splitIntoBuffer(line, "\t", toks);
				int count = Integer.parseInt(toks[3]);
				count = Math.min(count, maxCount);
				// A new row starts as a zeroed int array with one slot per file, so files without
				// that depth print 0.
				if (!counts.containsKey(count)) counts.put(count, new int[filenames.length]);
				counts.get(count)[ind] += count;
				line = br.readLine();
			}
			br.close();
		}
		System.out.print("Count");
		for (int k = 0; k < filenames.length; k++) System.out.print("\t"+filenames[k]);
		System.out.println();
		// The TreeMap keys make the rows come out in ascending depth order.
		for (int k: counts.keySet()) {
			System.out.print(k);
			for (int i = 0; i < filenames.length; i++) System.out.print("\t"+counts.get(k)[i]);
			System.out.println();
		}
	}
	
	/**
	 * Check the distribution of unmapped reads.
	 * @throws IOException
	 */
	public void analyzeRecurrentSubstrs() throws IOException {
		int k = 50;
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("C:\\eclipse\\workspace\\Acmegen\\data\\illumina\\unmapped.collapsed.txt.gz", OutputUtilities.CompressionType.GZIP);
		System.out.println("Finished reading "+seqs.size()+" sequences");
		for (String header: seqs.getAllHeaders()) {
			int count = Integer.parseInt(header.split("-")[1]);
			String str = seqs.getSequence(header).iterator().next().getSeq();
			
			for (int i = 0; i < str.length()-k+1; i++) {
				String substr = str.substring(i, i+k);
				CollectionUtil.incCountMap(countMap, substr, count);
			}
		}
		
		List<String> substrList = new ArrayList<String>();
		List<Integer> countList = new ArrayList<Integer>();
		for (String substr: countMap.keySet()) {
			int count = countMap.get(substr);
			// Only substrings with a total weight of at least 50 are ranked.
			if (count < 50) continue;
			substrList.add(substr);
			countList.add(count);
		}
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));
		// Walks the rank array from its end, printing at most 50 entries; Math.max stops at index
		// 0 when fewer survive the threshold.
		for (int j = ranks.length-1; j >= Math.max(0, ranks.length-50); j--) System.out.println(substrList.get(ranks[j])+"\t"+countList.get(ranks[j]));
	}
	
	public final static void main(String[] args) throws IOException {
		BismarkAnalysis script = new BismarkAnalysis();
		script.operate();
	}

}

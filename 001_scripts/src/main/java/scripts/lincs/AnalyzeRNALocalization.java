/*
 * Runs one of several separate sequence and expression analyses, chosen by the first command-line
 * word in main. Each analysis reads FASTA, tab-separated tables, 2bit genomes or bigWig tracks and
 * writes tab-separated result files. The class declares no fields, so every analysis keeps its
 * state in local maps and takes its inputs only from the arguments main passes. The largest path,
 * analyzeAluOverlap, joins transcript models, repeat positions, isoform expression and
 * fixed-sequence or regex matches into one row per transcript and serializes match results with
 * matchesToString. Other methods count k-mers, motifs, codons and third-codon-position bases, or
 * merge per-sample quantification tables into one matrix with log2 ratios.
 */
package scripts.lincs;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneEntry;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.util.UShuffle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.lincs.global.LincRNARepeatAnalysis;
import scripts.lincs.global.RepeatCollection;
import scripts.lincs.global.RepeatInfo;
import scripts.lincs.patch.AnalyzeConservedPatches;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * getRoot and loadHSADomain, used by combineMatrices, are not declared here and come from
 * ScriptBase; no fields are declared in this class.
 */
public class AnalyzeRNALocalization extends ScriptBase {

	
	/**
	 * Counts how many hits a fixed sequence gets across every transcript of a FASTA file, and does
	 * the same for rands shuffled copies of it, so the real count can be set against the mean
	 * count of a shuffle; maxMM is the mismatch cap handed to findBestMatch.
	 */
	public void countShuffled(int rands, int maxMM) throws IOException{
		String sirloin = "CGCCTCCCGGGTTCAAGCGATTCTCCTGCCTCAGCCTCCCGA";
		UShuffle shuff = new UShuffle();		
		AbstractList<String> shuffled = new ArrayList<String>();
		// The shuffled copies are built once, before the scan, so every transcript is tested
		// against the same rands sequences; each copy is made by UShuffle from the fixed
		// sequence's characters and has its length.
		for (int rand = 0; rand < rands; rand ++){
			char newArr[] = new char[sirloin.length()];
			shuff.shuffle(sirloin.toCharArray(), newArr, sirloin.length(),2);
			shuffled.add(String.valueOf(newArr));
		}

		System.out.println("Loading sequences");
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("/home/labs/pilab/shared/data/human/hg19.refseq_genes.30062016.rsem.transcripts.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		int nSirloin = 0;
		int nRand = 0;
		int count = 0;
		System.out.println("Counting");
		for (String header: seqs.getAllHeaders()){
			count ++;
			if (count%1000 == 0)
				System.out.println (count + "/" + seqs.size());
			// Only the first record stored under a header is scanned; any further record sharing
			// that header is ignored.
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			Object[]matchStats = AnalyzeConservedPatches.findBestMatch(seq, new String[]{sirloin}, 20, maxMM);			
			// Slot 4 of the returned array is read as a sorted map of hits, so its size is the
			// number of hit positions in this transcript; the sum over transcripts is the real
			// count.
			nSirloin += ((SortedMap<Integer, int[]>)matchStats[4]).size();
			// Each transcript costs rands extra findBestMatch scans, so run time grows linearly
			// with rands.
			for (int rand = 0; rand < rands; rand ++){				
				matchStats = AnalyzeConservedPatches.findBestMatch(seq, new String[]{shuffled.get(rand)}, 20, maxMM);
				nRand += ((SortedMap<Integer, int[]>)matchStats[4]).size();
			}
		}
		
		
		// Prints one line: mismatch cap, number of shuffles, real hit total and mean hits per
		// shuffle. For example, rands 10 with 37 shuffled hits in total prints 3.70; with rands 0
		// the float division yields NaN.
		System.out.println (maxMM + "\t" + rands + "\t" + nSirloin + "\t" + String.format("%3.2f", 1.0f*nRand/rands));
		
	}
	
	/**
	 * Reads a tab-separated edit file (read ID, read sequence, semicolon list of edits) and, for
	 * the fixed sequence and its reverse complement, builds a histogram of how many A->G edits the
	 * matching reads carry. A non-null filter keeps only lines whose first field equals it.
	 */
	public void countReadsWithEdits(String errorFile, String filter) throws IOException{
		Map<String, String> seqs2check = new HashMap<String, String>();
		seqs2check.put("SIRLOIN", "CGCCTCCCGGGTTCAAGCGATTCTCCTGCCTCAGCCTCCCGA".toUpperCase());
		
		// The antisense entry lets reads from the other strand be counted; each name keeps its own
		// histogram, and a read matching both names is counted under both.
		seqs2check.put("SIRLOIN_antisense", AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("SIRLOIN")));

		BufferedReader br = OutputUtilities.openInput(errorFile, errorFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		String line = null;
		// The three-slot buffer is reused for every line, and only its first three fields are
		// read.
		String toks[] = new String[3];
		Map <String, Map<Integer, Integer>> countMap = new HashMap<String, Map<Integer,Integer>>();
		
		for (String name: seqs2check.keySet()){
			countMap.put(name, new TreeMap<Integer, Integer>());
		}
		
		// A read error ends the loop in the same way as end of file: the counts gathered so far
		// are still printed and the error is not passed to the caller.
		while (true){
			try{
				line = br.readLine();
			} catch (IOException exp){
				break;
			}
			if (line == null)
				break;
			
			Strings.splitIntoBuffer(line, "\t", toks);			
			if (toks[0].indexOf(':') > -1) // Skipping IDs that contain a colon
				continue;
			if (filter != null && !toks[0].equals(filter))
				continue;

			// An edit counts only when its second colon-separated field is exactly A->G; for
			// example "12:A->G;30:C->T;41:A->G" gives 2, and a token without a colon is ignored.
			int nEdits = 0;
			for (String subTok: toks[2].split(";"))
			{
				if (subTok.split(":").length >= 2 && subTok.split(":")[1].equals("A->G")){
					nEdits ++;
				}
			}

			for (String name: seqs2check.keySet()){		
				// A read is tallied for a name when its best match has at most 8 mismatches, the
				// same cap that is passed in; the histogram key is the read's A->G count.
				Object[] matchStats = AnalyzeConservedPatches.findBestMatch(toks[1], new String[]{seqs2check.get(name)}, 20, 8);
				if ((Integer)matchStats[0] <= 8)
					CollectionUtil.incCountMap(countMap.get(name), nEdits);
			}
		}
		br.close();

		// Prints, per name, the number of matched reads and then, in ascending edit count because
		// the inner map is a TreeMap, each edit count with its reads and their share in percent;
		// 50 of 200 reads prints 25.00.
		for (String name: countMap.keySet()){
			int sum = 0;
			for (int value: countMap.get(name).values())
				sum += value;

			System.out.println ("---- " + name + " " + String.format("%,d", sum));
			for (int value: countMap.get(name).keySet())
			{
				int myCount = countMap.get(name).get(value);
				System.out.println (value + " " + String.format("%,d", myCount) + " " + String.format("%3.2f",100f*myCount/sum));
			}
		}		
	}

	/**
	 * Links k-mers to differential abundance: for each sequence it computes one log2 ratio per
	 * comparison between two count files, then records that ratio vector and a repeat flag under
	 * every k-mer found in the sequence. Per-k-mer averages and a summary go to outFile, and each
	 * contributing sequence with its mean ratio goes to outFile.detail.txt.
	 */
	public void analyzeMotifs(String faFile, String comparisonFile, String repeatFile, int k, int minSum, String outFile) throws IOException{
		// A sequence name with any entry in this mapping is flagged as repeat-derived; the mapped
		// values themselves are not used.
		Map<String,Set<String>> seq2repeat = TranslationUtilities.loadMultiMapping(repeatFile);
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, CompressionType.UNCOMPRESSED);
		Map<String, AbstractList<double[]>> motif2ratios = new TreeMap<String, AbstractList<double[]>>();
		Map<String, AbstractList<String>> motif2SeqNames = new TreeMap<String, AbstractList<String>>();
		Map<String, AbstractList<Boolean>> motif2repeats = new TreeMap<String, AbstractList<Boolean>>();
		
		Map<String,Map<String,Double>> counts = new HashMap<String, Map<String,Double>>();
		// Each comparison row names two count files, side 0 as numerator and side 1 as
		// denominator; each count file holds a name and a count in its first two columns.
		String[][] comparisons = OutputUtilities.readStringTable(comparisonFile, false);
		Map<String, Double> normFactors = new HashMap<String, Double>();
		
		// Normalizing the counts per file
		for (String[] comparison: comparisons){
			// A count file that appears in several comparisons is read only once, because later
			// rows find it already in counts.
			for (int side = 0; side < 2; side++){
				if (!counts.containsKey(comparison[side])){
					Map<String,Double> myMap = new HashMap<String, Double>();
					double mySum = 0;
					for (String[] row: OutputUtilities.readStringTable(comparison[side], false)){
						double val = Double.parseDouble(row[1]);
						myMap.put(row[0], val);
						mySum += val;
					}
					// The norm factor is the file's total count in millions, so dividing a count
					// by it gives counts per million; a file totalling 2,000,000 has factor 2.
					normFactors.put(comparison[side], mySum/1e6);
					counts.put(comparison[side], myMap);
				}
			}
		}
		
		for (String seqName: new TreeSet<String>(seqs.getAllHeaders()))
		{
			String seq = seqs.getSequence(seqName).iterator().next().getSeq();
			double[] ratios = new double[comparisons.length];
			Arrays.fill(ratios, Double.NaN);
			for (int ind = 0; ind < comparisons.length; ind++){
				String[] comparison = comparisons[ind];
				// A ratio stays NaN when either file lacks the sequence or when the two raw counts
				// sum to less than minSum, and NaN entries are skipped in every later average.
				if (!counts.get(comparison[0]).containsKey(seqName) || !counts.get(comparison[1]).containsKey(seqName))
					continue;
				if (counts.get(comparison[0]).get(seqName) + counts.get(comparison[1]).get(seqName) < minSum)
					continue;
				double adj1 = counts.get(comparison[0]).get(seqName)/normFactors.get(comparison[0]);
				double adj2 = counts.get(comparison[1]).get(seqName)/normFactors.get(comparison[1]);				
				// Log2 of the normalized ratio, with a 0.1 pseudo-count that keeps zero counts
				// finite. Example: count 50 in a file totalling 2,000,000 gives 25, count 10 in a
				// file totalling 1,000,000 gives 10, and the ratio is log2(25.1/10.1), about 1.31.
				double ratio = Math.log((0.1+adj1)/(0.1+adj2))/Math.log(2);
				ratios[ind] = ratio;
			}
			
			// Recording all the k-mers of this sequence
			for (int j = 0; j < seq.length()-k+1; j++)
			{
				// Every overlapping window of length k is taken, so a sequence shorter than k adds
				// no k-mers; k-mers keep the letter case of the input.
				String kmer = seq.substring(j,j+k);
				if (!motif2ratios.containsKey(kmer)){
					motif2ratios.put(kmer, new ArrayList<double[]>());
					motif2repeats.put(kmer, new ArrayList<Boolean>());
					motif2SeqNames.put(kmer, new ArrayList<String>());
				}
				// A sequence is recorded once per k-mer however often the k-mer occurs in it; the
				// contains check is a linear scan of the name list, and the three lists of a k-mer
				// stay index-aligned.
				if (!motif2SeqNames.get(kmer).contains(seqName)){
					motif2ratios.get(kmer).add(ratios);
					motif2SeqNames.get(kmer).add(seqName);
					motif2repeats.get(kmer).add(seq2repeat.containsKey(seqName));
				}
			}
		}
		
		// Reports the number of distinct k-mers seen against the 4^k possible DNA words.
		System.out.println ("Got counts for " + motif2ratios.size() + " motifs / " + Math.pow(4,k) + " possible");

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BufferedWriter bwDetail = OutputUtilities.openOutput(outFile + ".detail.txt");
		
		bw.write("Motif\tOccurances");
		for (String[] comparison: comparisons)
			bw.write("\t" + comparison[0] + "_"  + comparison[1] );
		bw.write("\n");
		
		// Motifs come out sorted because motif2ratios is a TreeMap; the occurrence column is the
		// number of distinct sequences that contain the motif.
		for (String motif: motif2ratios.keySet()){
			bw.write(motif + "\t" + motif2ratios.get(motif).size());	
			
			AbstractList<Double> avs = new ArrayList<Double>();
			AbstractList<Double> medians = new ArrayList<Double>();

			AbstractList<Integer> countRepeats = new ArrayList<Integer>();
			AbstractList<Double> avRepeats = new ArrayList<Double>();

			AbstractList<Integer> countUniques = new ArrayList<Integer>();
			AbstractList<Double> avUniques = new ArrayList<Double>();

			for (int i = 0; i < comparisons.length; i ++){
				AbstractList<Double> vals = new ArrayList<Double>();
				AbstractList<Double> absVals = new ArrayList<Double>();

				double sum = 0;
				double sumRepeat = 0;
				double sumNonRepeat = 0;
				
				int count = 0;
				int countRepeat = 0;
				int countUnique = 0;
				
				// For comparison i, walks the sequences holding this motif and splits their
				// non-NaN ratios into overall, repeat-flagged and unflagged sums and counts.
				for (int j = 0; j < motif2ratios.get(motif).size(); j++){
					double[] ratios = motif2ratios.get(motif).get(j);
					boolean inRepeat = motif2repeats.get(motif).get(j);
					if (!Double.isNaN(ratios[i])){
						sum += ratios[i];
						vals.add(ratios[i]);
						count ++;
						if (inRepeat){
							sumRepeat += ratios[i];
							countRepeat ++;
						}
						else{
							sumNonRepeat += ratios[i];
							countUnique ++;
						}
					}
				}
				
				countRepeats.add(countRepeat);
				countUniques.add(countUnique);

				// Average
				if (count >= 3){
					// Average and median are reported only when at least three sequences have a
					// ratio for this comparison; otherwise the cell is left blank and nothing is
					// added to avs or medians.
					double av = sum/count;
					double median = VecCalc.getPercentile(50, ListCalc.getFloatArr(vals)); 
					avs.add(av);
					medians.add(median);
					bw.write("\t" + String.format("%3.3f", av));
				}
				else
					bw.write("\t");
				
				// Unflagged and repeat-flagged averages follow the same minimum of three values,
				// each tested on its own.
				if (countUnique >= 3)
					avUniques.add(sumNonRepeat/countUnique);

				if (countRepeat >= 3)
					avRepeats.add(sumRepeat/countRepeat);
			}

			// Print out the real numbers
			bwDetail.write(motif);
			// Tallies the prefix before the first underscore of every contributing sequence name;
			// the summary prints these as name:count pairs in sorted order.
			SortedMap<String, Integer> myNames = new TreeMap<String, Integer>();
			for (int ind = 0; ind < motif2SeqNames.get(motif).size(); ind ++){
				CollectionUtil.incCountMap(myNames, motif2SeqNames.get(motif).get(ind).split("_")[0]);
				// Each detail entry is the sequence name, T or F for the repeat flag, and the mean
				// of that sequence's ratio vector across all comparisons.
				bwDetail.write("\t" + motif2SeqNames.get(motif).get(ind) + ":" + (motif2repeats.get(motif).get(ind) ? "T" : "F") + ":" + String.format("%3.2f", VecCalc.average(motif2ratios.get(motif).get(ind))));
			}
			
			bwDetail.write("\n");

			
			// The summary columns are written only when at least half of the comparisons, using
			// integer division, produced an average; with 5 comparisons, 2 are enough.
			if (avs.size() >= comparisons.length/2){
				bw.write("\t" + ListCalc.average(countUniques)); // Number of observations in unique RNAs
				bw.write("\t" + ListCalc.average(countRepeats)); // Number of observations in repeat RNAs
				bw.write("\t" + ListCalc.average(avs));
				bw.write("\t" + ListCalc.average(avUniques)); // Average ratio in unique RNAs
				bw.write("\t" + ListCalc.average(avRepeats)); // Average ratio in repeat RNAs
				bw.write("\t" + ListCalc.average(medians)); // Average of the median ratios
				bw.write("\t");
				for (String name: myNames.keySet())
					bw.write(name + ":" +  myNames.get(name) + ";");
				bw.write("\n");
			}
			else
				bw.write("\n");
		}
		
		bw.close();
		bwDetail.close();

	}
	
	
	/**
	 * Builds a per-position base profile from every row of regionFile whose first field equals
	 * regionName. The main table gives, per position, the most common base and the percentage of
	 * each base; the .perPos.txt file then lists, per row, each position where the row differs
	 * from that most common base.
	 */
	public void analyzeBaseWiseNucleotides (String regionFile, String regionName, String outFile) throws IOException{
		
		// c2ind maps a character to a column 0 to 3; the switch below reads these columns in the
		// order A, T, G, C.
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();

		int[][] counts = null;
		// Row layout used here: field 9 is the exon count n, and the sequence sits at field 11+n,
		// after the n exon fields and a length field; n = 2 puts the sequence at field 13.
		for (String[] row: OutputUtilities.readStringTable(regionFile, true)){
			if (row[0].equals(regionName)){
				int exonCount = Integer.parseInt(row[9]);
				String seqStr = row[11+exonCount];
				// The profile length is set by the first matching row; each later matching row
				// must be at least that long, and bases beyond it are ignored. At least one row
				// must match, or counts is still null when the table is written.
				if (counts == null){
					counts = new int[seqStr.length()][4];
				}
				for (int k = 0; k < counts.length; k++){					
					counts[k][c2ind[seqStr.charAt(k)]]++;
				}
			}			
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Ind\tRef\tA\tT\tG\tC\n");
		char[] maxC = new char[counts.length];
		for (int k = 0; k < counts.length; k++){
			int maxCount = 0;
			int sumCount = 0;
			for (int i = 0; i < 4; i++){
				sumCount += counts[k][i];
				// Strict greater-than means a tie keeps the earlier base in A, T, G, C order; a
				// position with no counts keeps the char value 0 as its top base, and its
				// percentages come out as NaN.
				if (counts[k][i] > maxCount){
					maxCount = counts[k][i];
					switch (i){
						case 0: maxC[k] = 'A'; break;
						case 1: maxC[k] = 'T'; break;
						case 2: maxC[k] = 'G'; break;
						case 3: maxC[k] = 'C'; break;
					}
				}				
			}
			// Percentage of rows carrying the top base; 9 A among 12 rows gives 75.0000.
			float maxFrac = 100f*maxCount/sumCount;
			bw.write((k+1) + "\t" + maxC[k] + "\t" + String.format("%3.4f", maxFrac));
		
			for (int i = 0; i < 4; i++){
				float frac = 100f*counts[k][i]/sumCount;
				bw.write("\t" + String.format("%3.4f", frac));			
			}
			bw.write("\n");
		}

		bw.close();
		
		BufferedWriter bwPerPos = OutputUtilities.openOutput(outFile + ".perPos.txt");
		
		// The second pass re-reads the table and compares each row with the consensus from the
		// first pass; positions here are 0-based, unlike the 1-based Ind column of the main table.
		for (String[] row: OutputUtilities.readStringTable(regionFile, true)){
			if (row[0].equals(regionName)){
				bwPerPos.write(row[1]);
				int exonCount = Integer.parseInt(row[9]);
				String seqStr = row[11+exonCount];
				if (counts == null){
					counts = new int[seqStr.length()][4];
				}
				for (int k = 0; k < counts.length; k++){					
					// The row base is upper-cased before the comparison because maxC holds
					// upper-case letters; each difference is written as position:consensus->base.
					char c = String.valueOf(seqStr.charAt(k)).toUpperCase().charAt(0);
					if (c != maxC[k])
						bwPerPos.write("\t" + k + ":" + maxC[k] + "->" + c);
					counts[k][c2ind[seqStr.charAt(k)]]++;
				}
				bwPerPos.write("\n");

			}			
		}

		bwPerPos.close();

	}
	
	/**
	 * Writes per-base phyloP scores for the exons of each row named regionName, with position,
	 * repeat overlap and coverage columns, to regionFile.regionName.phyloP.txt. specName chooses
	 * the repeat table and must be hg19 or mm9, because the repeat lookup below reads reps for
	 * every matching row.
	 */
	public void analyzeBaseWiseConservation (String regionFile, String regionName, String specName, String phylopFile) throws IOException{
		// len, taken from field 5 of the first matching row, only sets how many PhyloP_ header
		// columns appear; each data row writes as many score cells as its own length field. It
		// stays -1 when no row matches, which gives no score header columns.
		int len = -1;
		for (String[] row: OutputUtilities.readStringTable(regionFile, true)){
			if (row[0].equals(regionName)){
				len = Integer.parseInt(row[5]);
				break;
			}
		}
		
		// One bigWig reader serves every row; it is queried once per exon with the exon's
		// chromosome, start and end.
		BBFileReader phyloPReader = new BBFileReader(phylopFile);
		BufferedWriter bw = OutputUtilities.openOutput(regionFile + "." + regionName + ".phyloP.txt");
				
		RepeatCollection reps = null;
		if (specName.equals("hg19"))
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/hg19.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
		else if (specName.equals("mm9"))
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/mm9.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
		
		
		bw.write("ID\tPosition\tStrand\tPositionInGene\tLength\tScore\tOverlapsRepeat\tRepeats\tWithInfo\tAverageCons");
		for (int k = 0; k < len; k++)
			bw.write("\tPhyloP_" + (k+1));
		bw.write("\n");		
		
		// Row fields: 1 ID, 2 chromosome, 3 strand, 9 exon count n, 10 to 9+n exons as start-end,
		// and 10+n the exonic length.
		for (String[] row: OutputUtilities.readStringTable(regionFile, true)){
			if (row[0].equals(regionName)){
				int exonCount = Integer.parseInt(row[9]);
				AbstractList<long[]> exons = new ArrayList<long[]>();
				String chr = row[2];
				char strand = row[3].charAt(0);
				int length = Integer.parseInt(row[10+exonCount]);
				// scores has one slot per exonic base and starts as NaN, so bases the track does
				// not cover stay distinct from a score of 0.
				double[] scores = new double[length];
				Arrays.fill(scores, Double.NaN);
				int acc = 0;
				int withInfo = 0;

				for (int exonInd = 0; exonInd < exonCount; exonInd++){
					long[] exon = new long[]{Long.parseLong(row[10+exonInd].split("-")[0]), Long.parseLong(row[10+exonInd].split("-")[1])};
					exons.add(exon);
					BigWigIterator bwi = phyloPReader.getBigWigIterator(chr, (int)exon[0], chr, (int)exon[1], false);
					while (bwi.hasNext()){
						WigItem wi = bwi.next();
						if (wi != null){
							for (int base = wi.getStartBase(); base < wi.getEndBase(); base++){
								// A track base goes to slot acc + (base − exon start), where acc
								// is the exonic length of the earlier exons. With exons 100-150
								// and 300-320, base 305 lands in slot 50 + 5 = 55.
								int pos = (int) (base - exon[0]);
								scores[acc+pos] = wi.getWigValue();
								withInfo ++;
							}
						}
					}
					acc += exon[1]-exon[0]; // This is the position in the exonic sequences, not of the chromosome
				}

				bw.write(row[1]);
				// A temporary LocatedGene spanning the first to the last exon lets the repeat
				// check measure exon overlap rather than overlap with the whole span.
				LocatedGene regionGene = new LocatedGene("" , new GenePositionInfo(chr, exons.get(0)[0], exons.get(exons.size()-1)[1], strand), "", "", 0, 0, exons, null);	
				AbstractList<RepeatInfo> myRepeats = new ArrayList<RepeatInfo>();
				// Repeats are fetched from three 1 Mb bins: the bin holding the region start and
				// its two neighbours; a start of 2,500,000 gives bins 1, 2 and 3.
				for (int bin = (int) (regionGene.getStart()/1_000_000) -1; bin <= (int) (regionGene.getStart()/1_000_000)+1; bin++)
				{
					for (RepeatInfo repeat: reps.getReps(chr, bin))
						if (regionGene.getExonOverlap(repeat.getPosition()) > 0){
							myRepeats.add(repeat);
						}
				}				
				bw.write("\t" + chr + ":" + exons.get(0)[0] + "-" + exons.get(exons.size()-1)[1]);
				// Copies fields 3 to 6 under the Strand, PositionInGene, Length and Score headers.
				for (int k = 3; k < 7; k++)
					bw.write("\t" + row[k]);
				bw.write("\t" + !myRepeats.isEmpty());
				bw.write("\t" + myRepeats.toString().replace(" ", "").replace("[", "").replace("]", ""));
				bw.write("\t" + withInfo);
				bw.write("\t" + VecCalc.average(scores));
				
				for (int k = 0; k < scores.length; k++){
					// On the minus strand the scores are written from the last slot back, so the
					// columns run from the transcript's 5' end; empty cells mark bases without a
					// score.
					double score = strand == '+' ?  scores[k] :  scores[scores.length-k-1];
					if (!Double.isNaN(score))
						bw.write("\t" + score);
					else
						bw.write("\t");
				}
				bw.write("\n");
			}			
		}
		bw.close();
	}
	
	
	/**
	 * For the genes of one chromosome and one code bucket, writes three files prefixed
	 * specName.chr.code: a summary row per transcript with isoform share, gencode overlap, sense
	 * and antisense repeat overlap and per-motif match columns; a regions file with one line per
	 * motif hit and its genomic exons; and a FASTA-style file with each sequence and its
	 * serialized match stats. specName chooses the annotation set, and code lets ten runs share
	 * one chromosome.
	 */
	public void analyzeAluOverlap(String specName, String chr, int code, boolean writeHeader) throws IOException{
		System.out.println("Loading expression data...");
		Map<String, String[]> expTable = null;
		String[] header = null;
		RepeatCollection reps = null;
		LocatedGeneDb geneDB = null;
		Map<String, String> id2name = null;
		Map<String, String> id2gene = null;
		Map<String, String> id2desc = null;
		
		// gencode starts empty, so a specName with no matching branch below leaves the gencode
		// columns empty.
		LocatedGeneDb gencode = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<>();
		// For mm9 the transcript models come from an mm9 BED file, while properties such as
		// transcript_type and gene_name are copied from the mm10 GTF by identifier; an mm9
		// identifier missing from the GTF stops the run with IllegalStateException.
		if (specName.equals("mm9")){
			LocatedGeneDb gencodeMm10 = LincUtils.parseCuffMergeGTF("/home/labs/pilab/shared/data/mouse/gencode.vM10.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans, false, chr);
			gencode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/home/labs/pilab/shared/data/mouse/mm9.gencode.vM10.annotation.bed");	
			// We only want the mm9 postions, but with the gencode annotation
			for (LocatedGene gene: gencode.getAllGenes()){
				if (gencodeMm10.getGeneByID(gene.getIdentifier())==null)
					throw new IllegalStateException("Unable to find " + gene.getIdentifier());
				gene.setProps(gencodeMm10.getGeneByID(gene.getIdentifier()).getProps());
			}		
		}
		else if (specName.equals("mm10") || specName.equals("mm10_gencode"))
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/pilab/shared/data/mouse/gencode.vM10.annotation.gtf", CompressionType.UNCOMPRESSED, geneToTrans, false, chr);
		else if (specName.equals("hg19") || specName.equals("hg19_gencode"))
			gencode = LincUtils.parseCuffMergeGTF("/home/labs/pilab/jdoe/data/human/gencode.v25lift37.annotation.gtf.gz", CompressionType.GZIP, geneToTrans, false, chr);
		
		// seqs2check maps a motif name to one or more query sequences for findBestMatch,
		// pats2check maps a name to a regex searched without mismatches, and seqs2mms sets each
		// query name's mismatch cap.
		Map<String, String[]> seqs2check = new TreeMap<String, String[]>();
		Map<String, Pattern> pats2check = new TreeMap<String, Pattern>();
		Map<String, Integer> seqs2mms = new TreeMap<String, Integer>();

		BasicSequenceContainer seqs = new BasicSequenceContainer ();
		// Only repeats whose family name starts with repName count as overlapping: Alu for the
		// human sets and B1 for the mouse sets.
		String repName = null; // Here the family of the repeat to analyze is set
		
		// Only the four specName values with a branch here set geneDB, id2gene, id2name, header
		// and expTable, which later steps read, so specName must be one of these four.
		if (specName.equals("hg19_gencode")){
			repName = "Alu";
			seqs = BasicSequenceContainer.fromFASTA("/home/labs/pilab/shared/data/human/hg19.gencode.v26.rsem.transcripts.fa", CompressionType.UNCOMPRESSED);
			System.out.println("Loading repeat data...");
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/hg19.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
			System.out.println("Loading RefSeq genes...");
			geneDB = LincUtils.parseCuffMergeGTF("/home/labs/pilab/jdoe/data/human/gencode.v25lift37.annotation.gtf.gz", CompressionType.GZIP, new HashMap<String, Set<LocatedGene>>(), false, chr);
			id2name = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/gencode.v26lift37.enst2name.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			id2gene = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/gencode.v26lift37.enst2ensg.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			id2desc = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/gencode.v26lift37.enst2ensg.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			
			expTable = OutputUtilities.loadTableMap("/home/labs/pilab/shared/data/human/ENCODE/Combined.gencodeV26.isoform.fpkm.txt", 1);
			// getLatestTableHeader returns the header of the table loaded just before, so it has
			// to follow loadTableMap; header entries from index 1 on become the expression
			// columns.
			header = OutputUtilities.getLatestTableHeader().split("\t");
			seqs2check.put("SIRLOIN", new String[]{"CGCCTCCCGGGTTCAAGCGATTCTCCTGCCTCAGCCTCCCGA".toUpperCase()});
			// Each antisense entry is the reverse complement of its sense query, so a hit on the
			// other strand of the transcript is reported under the _antisense name.
			seqs2check.put("SIRLOIN_antisense", new String[]{AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("SIRLOIN")[0])});
			seqs2check.put("Pos", new String[]{"GGGAGTTCGAGACCAGCCTGACCAACATGGAG".toUpperCase()});
			seqs2check.put("Pos_antisense", new String[]{AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("Pos")[0])});
			// This checks for the requirement of a nearby motif
			pats2check.put("RCCTCCC", Pattern.compile("[AG]CCTCCC"));
			// The antisense regex is the reverse complement of the sense regex: [AG]CCTCCC read
			// backwards and complemented gives GGGAGG[TC].
			pats2check.put("RCCTCCC_antisense", Pattern.compile("GGGAGG[TC]"));					
		}
		else if (specName.equals("hg19")){
			repName = "Alu";
			seqs = BasicSequenceContainer.fromFASTA("/home/labs/pilab/shared/data/human/hg19.refseq_genes.30062016.rsem.transcripts.fa", CompressionType.UNCOMPRESSED);
			System.out.println("Loading repeat data...");
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/hg19.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
			System.out.println("Loading RefSeq genes...");
			geneDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/pilab/jdoe/data/human/hg19.refseq_genes.30062016.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
			id2name = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/hg19.refseq_genes.30062016.refseq2name.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			id2gene = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/hg19.refseq_genes.30062016.refseq2gene.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			id2desc = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/human/hg19.refseq_genes.30062016.refseq2desc.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			
			expTable = OutputUtilities.loadTableMap("/home/labs/pilab/shared/data/human/ENCODE/Combined.refseq.isoforms", 1);
			header = OutputUtilities.getLatestTableHeader().split("\t");
			seqs2check.put("SIRLOIN", new String[]{"CGCCTCCCGGGTTCAAGCGATTCTCCTGCCTCAGCCTCCCGA".toUpperCase()});
			seqs2check.put("SIRLOIN_antisense", new String[]{AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("SIRLOIN")[0])});
			seqs2check.put("Pos", new String[]{"GGGAGTTCGAGACCAGCCTGACCAACATGGAG".toUpperCase()});
			seqs2check.put("Pos_antisense", new String[]{AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("Pos")[0])});
			// This checks for the requirement of a nearby motif
			pats2check.put("RCCTCCC", Pattern.compile("[AG]CCTCCC"));
			pats2check.put("RCCTCCC_antisense", Pattern.compile("GGGAGG[TC]"));						
		}
		else if (specName.equals("mm9")){
			repName = "B1";
			seqs = BasicSequenceContainer.fromFASTA("/home/labs/pilab/shared/data/mouse/mm9.refseq_genes.11072015.rsem.transcripts.fa", CompressionType.UNCOMPRESSED);
			System.out.println("Loading repeat data...");
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/mm9.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
			System.out.println("Loading RefSeq genes...");
			geneDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/pilab/jdoe/data/mouse/mm9.refseq_genes.11072015.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
			id2name = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/mm9.refseq2name.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			id2gene = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/mm9.refseq_genes.30062016.refseq2gene.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			id2desc = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/mm9.refseq2desc.txt.gz", "\t", 1, 2,null,null, CompressionType.GZIP);
			
			// The mouse set searches five consensus variants under one name; findBestMatch gets
			// all of them, and the antisense entry holds their reverse complements in the same
			// order.
			seqs2check.put("consensus", new String[]{
					"GCTGGCCTCGAACTCAGAAATCCGCCTGCCTCTGCCTCCCAA".toUpperCase(),
					"GCTGGCTTCAAACTCACAGCAGATCCTCCTGCCTCAGCCTCCTAA".toUpperCase(),
					"GCTGGCCTCGAACTCACGGCGATCCTCCTGCCTCAGCCTCCCGA".toUpperCase(),
					"gctggcctcgaactcacggagatcctcctgcctctgcctcccga".toUpperCase(),
					"gctggccttgaacttgtgatcctcctgcctcagcctcccaa".toUpperCase(),
					});
			String[] mouseConsensusRC = new String[seqs2check.get("consensus").length];
			for (int i = 0; i < mouseConsensusRC.length; i++)
				mouseConsensusRC[i] = AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("consensus")[i]);
			seqs2check.put("consensus_antisense",mouseConsensusRC);
			seqs2check.put("Mlxipl", new String[]{"GCTGGCCTCCAACTCAGAGATCCACCCACCCCTGCCTCTGGA".toUpperCase()});
			seqs2check.put("Mlxipl_antisense",new String[]{AnalyzeTissueConservation.getDNAReverseComplement(seqs2check.get("Mlxipl")[0])});
			
			// This checks for the requirement of a nearby motif
			pats2check.put("RCCTCCC", Pattern.compile("[AG]CCTCCC"));
			pats2check.put("RCCTCCC_antisense", Pattern.compile("GGGAGG[TC]"));			
			
			expTable = OutputUtilities.loadTableMap("/home/labs/pilab/shared/data/mouse/CytoNuc/Combined.refseq.isoforms", 1);
			header = OutputUtilities.getLatestTableHeader().split("\t");
		}		
		else if (specName.equals("mm10_gencode")){
			// mm10_gencode adds only the regex motifs, so seqs2check stays empty for it.
			repName = "B1";
			seqs = BasicSequenceContainer.fromFASTA("/home/labs/pilab/shared/data/mouse/mm10.gencode.vM13.rsem.transcripts.fa", CompressionType.UNCOMPRESSED);
			System.out.println("Loading repeat data...");
			reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/pilab/shared/data/repeats/mm10.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
			System.out.println("Loading RefSeq genes...");
			geneDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/pilab/jdoe/data/mouse/gencode.vM13.annotation.bed", true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			id2name = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/gencode.vM13.enst2name.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			id2gene = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/gencode.vM13.enst2ensg.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			id2desc = TranslationUtilities.loadMapping("/home/labs/pilab/shared/data/mouse/gencode.vM13.enst2name.txt", "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED);
			
			// This checks for the requirement of a nearby motif
			pats2check.put("RCCTCCC", Pattern.compile("[AG]CCTCCC"));
			pats2check.put("RCCTCCC_antisense", Pattern.compile("GGGAGG[TC]"));			
			
			expTable = OutputUtilities.loadTableMap("/home/labs/pilab/shared/data/mouse/projectB/Combined.gencode.genes.fpkm.txt", 1);
			header = OutputUtilities.getLatestTableHeader().split("\t");
		}		
		

		
		// A cap is looked up for every seqs2check key when findBestMatch is called, so a new query
		// name needs an entry here.
		seqs2mms.put("SIRLOIN", 8);
		seqs2mms.put("SIRLOIN_antisense", 8);
		seqs2mms.put("GCCTCCC", 0);
		seqs2mms.put("GCCTCCC_antisense", 0);
		seqs2mms.put("Pos", 8);
		seqs2mms.put("Pos_antisense", 8);
		seqs2mms.put("consensus", 8);
		seqs2mms.put("consensus_antisense", 8);
		seqs2mms.put("Mlxipl", 8);
		seqs2mms.put("Mlxipl_antisense", 8);
		
		System.out.println();
				
		// gene2isoforms maps a gene ID to those of its transcripts present in geneDB; each starts
		// at {0, 0} and is later set to {number of conditions counted, mean percentage share}.
		Map<String,Map<String,float[]>> gene2isoforms = new HashMap<String,Map<String,float[]>>();
		for (String refseq: id2gene.keySet()){
			// We need to verify that we have this RefSeq ID
			if (!geneDB.getIdentifiers().contains(refseq))
				continue;

			String gene = id2gene.get(refseq);
			if (!gene2isoforms.containsKey(gene)){
				gene2isoforms.put(gene, new HashMap<String, float[]>());
			}

			gene2isoforms.get(gene).put(refseq, new float[]{0,0});
		}
		
		// Calculating the fraction for each isoform
		for (String gene: gene2isoforms.keySet()){
			// First sums, per expression condition, the values of all the gene's transcripts found
			// in expTable; column 0 of a row is the ID, and columns 1 onward line up with header
			// columns 1 onward.
			double[] sum = new double[header.length-1];			
			for (String refseq: gene2isoforms.get(gene).keySet()){
				if (!expTable.containsKey(refseq))
					continue;
				String[] row = expTable.get(refseq);
				for (int k = 1; k < row.length; k++)
					sum[k-1] += Double.parseDouble(row[k]);
			}
			
			
			for (String refseq: gene2isoforms.get(gene).keySet()){
				if (!expTable.containsKey(refseq))
					continue;
				AbstractList<Double> fracs = new ArrayList<Double>();
				String[] row = expTable.get(refseq);
				// A condition counts only when the gene total there is at least 1. Isoforms at 3
				// and 1 give shares of 75 and 25; a condition where the gene totals 0.5 is left
				// out of both the count and the average.
				for (int k = 1; k < row.length; k++)
					if (sum[k-1] >= 1)
						fracs.add(100.0 * Double.parseDouble(row[k])/sum[k-1]);
				
				// Transcripts missing from expTable keep {0, 0}, which the summary prints as a
				// zero count and a blank average.
				gene2isoforms.get(gene).put(refseq, new float[]{(float)fracs.size(), ListCalc.average(fracs)});
			}
			
		}		
		
		System.out.println("Loaded isoform information for " + gene2isoforms.size() + " genes");
		
		// motifNames is sorted, and match is a TreeMap holding exactly these keys, so the
		// per-motif header columns and the per-motif data columns come out in the same order.
		Set<String> motifNames = new TreeSet<String>(CollectionUtil.getUnion(seqs2check.keySet(),pats2check.keySet()));
		
		// The file names include chr and code, so parallel runs over different buckets write to
		// separate files.
		BufferedWriter bw = OutputUtilities.openOutput(specName + "." + chr + "." + code + ".aluOverlap.txt");
		BufferedWriter bwRegions = OutputUtilities.openOutput(specName + "." + chr + "." + code + ".aluOverlap.regions.txt");
		BufferedWriter bwSeqs = OutputUtilities.openOutput(specName + "." + chr + "." + code + ".aluOverlap.seqs.txt");
		
		// The header is written only when asked for; main asks for it in one bucket only, so only
		// one of the parallel outputs starts with a header line.
		if (writeHeader){
			bw.write("ID\tType\tEntrezGene\tTotalIsoforms\tExpressedConditions\tAverageFraction\tExonicLength\t3'UTRLength\tSymbol\tDescription\tNoncoding\tOverlaps coding\tLength");
			// Gencode annotations
			bw.write("\tExons");
			bw.write("\tGencodeIDs\tGencodeTypes\tGencodeSymbols\tGencodeENSGs");
			// Overlapping Alus
			bw.write("\tN sense Alus\tSense Alus\tN antisense Alus\tAntisense Alus");
			bw.write("\tRegionsSense\tRegionsAntisense");
			
			for (String key: motifNames){
				bw.write("\tMatch "+ key + "\tPlace "+ key+ "\tFromEnd "+ key + "\tHit "+ key+ "\tHits "+ key);
				bw.write("\tMismatches " + key );
				bw.write("\tExonsFromStart " + key + "\tExonsFromEnd " + key );
			}
			for (int k = 1; k < header.length; k++)
				bw.write("\t" + header[k]);
			bw.write("\n");
		}
		
		System.out.println(chr);

		// Skip random chromosomes
		if (chr.contains("random") || chr.contains("hap")){
			// Chromosome names containing random or hap give files with no gene rows, holding only
			// the header if one was asked for.
			bw.close();
			bwSeqs.close();
			bwRegions.close();
			return;
		}
		
		int tooShort = 0;
		int processed = 0;
		for (LocatedGene gene: geneDB.getGenesByChr(chr)){
			// Transcripts under 200 exonic bases are skipped before the bucket test and counted in
			// tooShort.
			if (gene.getExonicLength() < 200){
				tooShort ++;
				continue;
			}
			
			// The bucket is the sum of the digit characters in the identifier, modulo 10; an
			// identifier with the digits 1, 2 and 5 sums to 8 and is handled only by the run with
			// code 8.
			int myCode = 0;
			for (byte c: gene.getIdentifier().getBytes()){
				if (c >= '0' && c < '9')
					myCode += c-'0';
			}
			if (myCode%10 != code)
				continue;
			
			System.out.println(gene.getIdentifier());
			
			SortedSet<String> gencodeIDs = new TreeSet<>();
			SortedSet<String> gencodeTypes = new TreeSet<>();
			SortedSet<String> gencodeSymbols = new TreeSet<>();
			SortedSet<String> gencodeENSGs = new TreeSet<>();
			
			if (gencode.getChrNames().contains(chr))			
				for (LocatedGene gencodeGene: gencode.getGenesByChr(chr)){
					// Requiring at least 50 bases of exonic overlap on the same strand
					if (gencodeGene.getExonOverlap(gene)>=50 && (gencodeGene.getOrientation() == gene.getOrientation())){
						gencodeIDs.add(gencodeGene.getIdentifier());
						if (gencodeGene.getProp("transcript_type")!= null)
							gencodeTypes.add(gencodeGene.getProp("transcript_type"));
						if (gencodeGene.getProp("gene_name")!= null)
							gencodeSymbols.add(gencodeGene.getProp("gene_name"));
						if (gencodeGene.getProp("gene_id")!= null)
							gencodeENSGs.add(gencodeGene.getProp("gene_id"));
					}
				}
			
			// A transcript counts as noncoding when its CDS start equals its CDS end, the same
			// test that is used below for the coding scan and the repeat labels.
			boolean noncoding = (gene.getCdsStart()==gene.getCdsEnd());
			
			// overlapsCoding becomes true when any coding model in geneDB on this chromosome
			// shares exonic bases with this transcript.
			boolean overlapsCoding = false;
			for (LocatedGene otherGene: geneDB.getGenesByChr(chr))
				if (otherGene.getCdsStart()!=otherGene.getCdsEnd() && gene.getExonOverlap(otherGene) > 0)
				{
					overlapsCoding = true;
					break;
				}
			
			// Overlap with Alu repeats
			Map<RepeatInfo,String> senseAlus = new HashMap<>();
			Map<RepeatInfo,String> antiSenseAlus = new HashMap<>();
			
			Set<String> senseOverlapRegions = new TreeSet<String>();
			Set<String> antiSenseOverlapRegions = new TreeSet<String>();

			
			// Repeats come from the three 1 Mb bins around the transcript start, as in
			// analyzeBaseWiseConservation.
			for (int bin = (int) (gene.getStart()/1_000_000) -1; bin <= (int) (gene.getStart()/1_000_000)+1; bin++)
			{
				for (RepeatInfo repeat: reps.getReps(chr, bin)){
					if (!repeat.getRepFamily().startsWith(repName))
						continue;
					// A repeat must share at least 10 exonic bases with the transcript; the same
					// orientation makes it sense, and the opposite orientation makes it antisense.
					if (gene.getExonOverlap(repeat.getPosition()) < 10)
						continue;
					if (gene.getOrientation() == repeat.getOrientation()){
						
						// In coding transcripts a repeat is labelled by the parts it touches;
						// because put replaces the value, a repeat touching both 5'UTR and CDS
						// keeps CDS in the map while both labels go into the region set. A repeat
						// touching none of the three parts stays out of the map, and in noncoding
						// transcripts each qualifying repeat is labelled ncRNA.
						if (gene.getCdsStart()!=gene.getCdsEnd()){
							if (gene.getExon5UTROverlap(repeat.getStart(),repeat.getEnd()) > 0){
								senseOverlapRegions.add("5'UTR");
								senseAlus.put(repeat,"5'UTR");
							}
							if (gene.getExon3UTROverlap(repeat.getStart(),repeat.getEnd()) > 0){
								senseOverlapRegions.add("3'UTR");
								senseAlus.put(repeat,"3'UTR");
							}
							if (gene.getExonCDSOverlap(repeat.getStart(),repeat.getEnd()) > 0){
								senseOverlapRegions.add("CDS");
								senseAlus.put(repeat,"CDS");
							}
						}
						else{
							senseAlus.put(repeat,"ncRNA");
						}
					}
					else{
						if (gene.getCdsStart()!=gene.getCdsEnd()){
							if (gene.getExon5UTROverlap(repeat.getStart(),repeat.getEnd()) > 0){
								antiSenseOverlapRegions.add("5'UTR");
								antiSenseAlus.put(repeat,"5'UTR");
							}
							if (gene.getExon3UTROverlap(repeat.getStart(),repeat.getEnd()) > 0){
								antiSenseOverlapRegions.add("3'UTR");
								antiSenseAlus.put(repeat,"3'UTR");
							}
							if (gene.getExonCDSOverlap(repeat.getStart(),repeat.getEnd())>0){
								antiSenseOverlapRegions.add("CDS");
								antiSenseAlus.put(repeat,"CDS");
							}
						}
						else{
							antiSenseAlus.put(repeat,"ncRNA");
						}
					}
					
				}
			}
			
			
	
			Map<String, Object[]> match = new TreeMap<String, Object[]>();		
			Map<String, List<Integer>[]> exonStats = new TreeMap<String, List<Integer>[]>();	
			
			for (String key: motifNames){
				// Placeholder stats for a motif without hits: score 100, positions -1, empty text,
				// and empty maps in slot 4 (hit start to {score, end}) and slot 5 (per-hit
				// mismatches).
				match.put(key, new Object[]{100, -1, -1, "", new TreeMap<Integer, int[]>(), new TreeMap<Integer, Map<Integer, Character>>()});
				// Empty immutable lists stand in for the exon indices until hits are mapped below;
				// they are replaced, not filled.
				exonStats.put(key, new List[]{Collections.EMPTY_LIST, Collections.EMPTY_LIST});
			}
			
			
			// Create a translation from exonic sequence to the position in the chromosome
			long pos2pos[] = new long[(int) gene.getExonicLength()];
			// pos2pos maps a transcript position, counted from the 5' end, to a genomic
			// coordinate. On the minus strand, exons [100,103) and [200,202) give length 5 and
			// fill pos2pos[4], [3] and [2] with 100, 101 and 102, and pos2pos[1] and [0] with 200
			// and 201, so position 0 is 201.
			long exonicLength = gene.getExonicLength();

			long accLength = 0;
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd ++){
				long[] exon = gene.getExon(exonInd);
				for (int i = 0; i < (int)(exon[1]-exon[0]); i++)
					// Transcript positions are counted from the 5' end of the transcript
					if (gene.getOrientation() == '+'){
						pos2pos[(int)(accLength+i)] = exon[0]+i;
					}
					else{
						pos2pos[(int)(exonicLength-accLength-i-1)] = exon[0]+i;
					}
					
				accLength += exon[1]-exon[0];
			}
			
			// A transcript without a sequence gets an error line, no rows in any of the three
			// files, and is not counted as processed.
			if (!seqs.getAllHeaders().contains(gene.getIdentifier()))
			{
				System.err.println("Missing sequence for " + gene.getIdentifier());
			}
			else{
				String seq = seqs.getSequence(gene.getIdentifier()).iterator().next().getSeq();	
				// 1. Matching to consensus sequences
				for (String key: seqs2check.keySet()){
					// Each query name runs findBestMatch over all its sequences, with the fixed
					// argument 20 and its own cap; the returned stats replace the placeholder even
					// when nothing matched.
					Object[]matchStats = AnalyzeConservedPatches.findBestMatch(seq, seqs2check.get(key), 20, seqs2mms.get(key));
					match.put(key,matchStats);
				}
				// 2. Requiring a motif in the vicinity		
				for (String key: pats2check.keySet()){
					// Regex hit starts come from listInstances, and listInstanceMatches gives the
					// matched text at the same index; a name without hits keeps its placeholder.
					AbstractList<Integer> hits = LincUtils.listInstances(seq, pats2check.get(key), false);
					if (!hits.isEmpty()){
						AbstractList<String> matches = LincUtils.listInstanceMatches(seq, pats2check.get(key), false);
						SortedMap<Integer,int[]>hitMap = new TreeMap<Integer, int[]>();					
						for (int hitInd = 0; hitInd < hits.size(); hitInd ++){						
							hitMap.put(hits.get(hitInd), new int[]{0,hits.get(hitInd) + matches.get(hitInd).length()});
						}
						// Regex stats follow the same layout: score 0, first and last hit start,
						// first matched text, hit start to {0, end}, and an empty mismatch map.
						Object[] matchStats = new Object[]{0,hits.get(0),hits.get(hits.size()-1),matches.get(0),hitMap, new TreeMap<Integer, Map<Integer, Character>>()};
						match.put(key, matchStats);
					}				
				}
				
				// Print out the matched regions, map them to chromosome positions and count the exons
				for (String key: match.keySet()){
					Object[] matchStats = match.get(key);
					SortedMap<Integer, int[]> hitMap = (SortedMap<Integer, int[]>) matchStats[4];
					SortedMap<Integer, Map<Integer, Character>> mismatchMap = (SortedMap<Integer, Map<Integer, Character>>) matchStats[5];
					
					List<Integer> hitsExonFromStart = new ArrayList<Integer>();
					List<Integer> hitsExonFromEnd = new ArrayList<Integer>();
						
					// Each hit becomes one regions line: motif, transcript, chromosome, strand,
					// sequence length, start and end in transcript coordinates, matched text, its
					// length and its score, followed by genomic coordinates, exon count and exon
					// ranges.
					for (int hit: hitMap.keySet()){
						int mmScore = hitMap.get(hit)[0];
						int hitEnd = hitMap.get(hit)[1];
						
						bwRegions.write(key + "\t" + gene.getIdentifier() + "\t" + gene.getChrName() + "\t" + gene.getOrientation() + "\t" + seq.length() + "\t" + hit + "\t" + hitEnd + "\t" + seq.substring(hit,hitEnd  ) + "\t" + (hitEnd-hit) + "\t" + mmScore);				
						if (gene.getOrientation() == '+'){
							// On the plus strand the start and the exclusive end map straight
							// through pos2pos; an end equal to the sequence length is clamped to
							// the last index, since pos2pos has no slot past the end.
							bwRegions.write("\t" + pos2pos[Math.min(hit,pos2pos.length-1)] + "\t" + pos2pos[Math.min(hitEnd,pos2pos.length-1)]);
							AbstractList<long[]> exons = gene.getExons(pos2pos[Math.min(hit,pos2pos.length-1)], pos2pos[Math.min(hitEnd,pos2pos.length-1)]); // Genomic coordinates of the hit
							bwRegions.write("\t" + exons.size());
							if (!exons.isEmpty()){
								int totalLen = 0;
								// The first genomic piece of the hit decides the exon: every gene
								// exon overlapping it is added, with its index counted from the
								// transcript start and from its end.
								for (int realExonInd = 0; realExonInd < gene.sizeExons(); realExonInd++){									
									if (LincUtils.getOverlap(exons.get(0), gene.getExon(realExonInd)) > 0){
										hitsExonFromStart.add(realExonInd);
										hitsExonFromEnd.add(gene.sizeExons()-realExonInd-1);
									}
								}
								for (int exonInd = 0; exonInd < exons.size(); exonInd++){
									long[] exon = exons.get(exonInd);
									bwRegions.write("\t" + exon[0] +"-" + exon[1]); // Here we print the exon ranges
									totalLen += exon[1]-exon[0];
								}
								bwRegions.write("\t" + totalLen);
							}
						}
						else{
							// On the minus strand the transcript indices hit−1 and hitEnd−1,
							// floored at 0, are mapped, and the two coordinates are swapped for
							// getExons because genomic coordinates fall along the transcript. In
							// the example above, hit 1 and end 4 map to 201 and 101, and getExons
							// receives 101 and then 201.
							bwRegions.write("\t" + pos2pos[Math.max(0,hit-1)] + "\t" + pos2pos[Math.max(0,hitEnd-1)]);
							AbstractList<long[]> exons = gene.getExons(pos2pos[Math.max(0,hitEnd-1)], pos2pos[Math.max(0,hit-1)]); // Genomic coordinates of the hit, inverted on the - strand
							bwRegions.write("\t" + exons.size());
							if (!exons.isEmpty()){
								int totalLen = 0;
								for (int realExonInd = 0; realExonInd < gene.sizeExons(); realExonInd++){									
									// Here the last genomic piece lies nearest the transcript's 5'
									// end, and a genomic exon index counts from the transcript's
									// 3' end, so the two index lists swap roles compared with the
									// plus strand.
									if (LincUtils.getOverlap(exons.get(exons.size()-1), gene.getExon(realExonInd)) > 0){
										hitsExonFromEnd.add(realExonInd);
										hitsExonFromStart.add(gene.sizeExons()-realExonInd-1);
									}
								}
								for (int exonInd = 0; exonInd < exons.size(); exonInd++){
									long[] exon = exons.get(exonInd);
									bwRegions.write("\t" + exon[0] +"-" + exon[1]); // Here we print the exon ranges
									totalLen += exon[1]-exon[0];
								}
								bwRegions.write("\t" + totalLen);
							}
						}
						
						bwRegions.write("\n");
					}
					
					// Every motif gets fresh lists here; they are empty when the motif had no hit
					// or none of its hits fell in an exon.
					exonStats.put(key, new List[]{hitsExonFromStart,hitsExonFromEnd});
				}
							
				// Print out the sequence
				bwSeqs.write(">" + gene.getIdentifier() + ":" + matchesToString(match) + "\n" + seq + "\n"); 
				
				// Print out the summary
				String geneID = id2gene.get(gene.getIdentifier());
				// The type column reads transcript_type from the transcript's properties, and the
				// gene column prints null when id2gene has no entry for the transcript.
				bw.write(gene.getIdentifier() + "\t" + gene.getProp("transcript_type") + "\t" + geneID);
		
				// TotalIsoforms counts the gene's transcripts that are present in geneDB; a gene
				// missing from gene2isoforms prints 0 and two blanks, so the columns stay aligned.
				if (gene2isoforms.containsKey(geneID)){
					bw.write("\t" + gene2isoforms.get(geneID).size());
					if (gene2isoforms.get(geneID).containsKey(gene.getIdentifier())){
						bw.write("\t" + gene2isoforms.get(geneID).get(gene.getIdentifier())[0]);
						if (gene2isoforms.get(geneID).get(gene.getIdentifier())[0] > 0)
							bw.write("\t" + gene2isoforms.get(geneID).get(gene.getIdentifier())[1]);
						else
							bw.write("\t");
					}				
					else
						bw.write("\t\t");
				}
				else{
					bw.write("\t0");
					bw.write("\t\t");
				}
					
				// The exonic length is printed twice, here and again under Length below, to match
				// the two header names.
				bw.write("\t" + gene.getExonicLength() + "\t" + gene.get3UTRExonicLength());
		
				bw.write("\t" + id2name.get(gene.getIdentifier()) + "\t" + id2desc.get(gene.getIdentifier()) + "\t" + noncoding + "\t" + overlapsCoding + "\t" + gene.getExonicLength());
				
				// Gencode annotations
				bw.write("\t" + gene.sizeExons());
				bw.write("\t" + gencodeIDs + "\t" + gencodeTypes + "\t" + gencodeSymbols + "\t" + gencodeENSGs);
				
				bw.write("\t" + senseAlus.size() + "\t" + senseAlus.keySet() + "\t" + antiSenseAlus.size() + "\t" +  antiSenseAlus.keySet());
				bw.write("\t" +  senseOverlapRegions + "\t" + antiSenseOverlapRegions);
	
				
				// Per motif: score, first start, last start, matched text, hit count, mismatches,
				// then exon indices from start and from end. Mismatches print as
				// position:queryBase>recorded character, with the query base taken from the
				// motif's first sequence; regex motifs always carry an empty mismatch map, so they
				// never reach that lookup.
				for (String key: match.keySet()){
					bw.write("\t" + match.get(key)[0] + "\t"+ match.get(key)[1] + "\t"+ match.get(key)[2] + "\t" + match.get(key)[3] + "\t" + ((SortedMap<Integer, int[]>)match.get(key)[4]).size());
					bw.write("\t");
					SortedMap<Integer, Map<Integer, Character>> misMatchMap = (SortedMap<Integer, Map<Integer, Character>>) match.get(key)[5];
					for (Map<Integer, Character> mismatch: misMatchMap.values()){
						for (int mmPos: mismatch.keySet())
						{
							bw.write(mmPos + ":" + seqs2check.get(key)[0].charAt(mmPos) + ">" + mismatch.get(mmPos) + ";");
						}
					}
					
					bw.write("\t" + exonStats.get(key)[0].toString() + "\t" + exonStats.get(key)[1].toString());
				}
				
	
				// Expression values are copied per condition, or written as blanks when the
				// transcript has no row, so each line stays as wide as the header.
				if (expTable.containsKey(gene.getIdentifier())){
					String[] expRow = expTable.get(gene.getIdentifier());
					for (int k = 1; k < header.length; k++)
						bw.write("\t" + expRow[k]);
				}
				else{
					for (int k = 1; k < header.length; k++)
						bw.write("\t");
				}
				bw.write("\n");	
				processed ++;
			}
		}
		
		// processed counts only transcripts that got a summary row; transcripts outside the bucket
		// or without a sequence are in neither figure.
		System.out.println("Processed " + processed + "; " + tooShort + " were too short");
		
		bw.close();
		bwSeqs.close();
		bwRegions.close();
	}
		
	/**
	 * Serializes a motif-to-stats map onto one line, for example {Pos=[0, 5, 5, ACG, {5=[0, 8]},
	 * {}]}. Map slots are expanded entry by entry so that int[] values print through
	 * Arrays.toString instead of as an array identity string; other slots are appended as they
	 * are.
	 */
	private static String matchesToString(Map<String, Object[]> match){
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object[]> entry: match.entrySet()){
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(entry.getKey()).append("=[");
			Object[] stats = entry.getValue();
			for (int i = 0; i < stats.length; i++){
				if (i > 0)
					sb.append(", ");
				if (stats[i] instanceof Map){
					sb.append("{");
					boolean first = true;
					for (Map.Entry<?, ?> sub: ((Map<?, ?>) stats[i]).entrySet()){
						if (!first)
							sb.append(", ");
						first = false;
						Object val = sub.getValue();
						// A value that is itself a map, such as a per-hit mismatch map, prints
						// through its own toString.
						sb.append(sub.getKey()).append("=").append(val instanceof int[] ? Arrays.toString((int[]) val) : String.valueOf(val));
					}
					sb.append("}");
				}
				else
					sb.append(stats[i]);
			}
			sb.append("]");
		}
		return sb.append("}").toString();
	}

	/**
	 * Adds val to column ind of the gene's row, first creating an all-zero row of width total when
	 * the gene's ID is not yet a probe; total only sizes new rows, so it should equal the width of
	 * the rows already present, and ind must lie within it.
	 */
	protected void incCount(ExtendedDataMatrix map, LocatedGene gene, float val, int ind, int total)
	{
		if (!map.getProbeIdsSet().contains(gene.getIdentifier()))
			map.addRow(gene.getIdentifier(), gene.getIdentifier(), new float[total]);
		map.getDataRow(map.getProbeIndex(gene.getIdentifier()))[ind] += val;
	}
	
	public long analyzePETClusters (Species species, String label, LocatedGeneDb db, LocatedGeneDb otherDb, ExtendedDataMatrix matrix, ExtendedDataMatrix otherMatrix, int firstInt, int secondInt) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method generateDbFromBEDFile(Species, String, boolean, OutputUtilities.CompressionType, String) in the type LocatedGeneDb is not applicable for the arguments (Species, String, boolean, OutputUtilities.CompressionType)\n");
	}
	
	public void operatePET() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tspecies cannot be resolved to a variable\n\tspecies cannot be resolved to a variable\n\tspecies cannot be resolved to a variable\n\tspecies cannot be resolved to a variable\n");
	}
	
	/**
	 * Writes one line per probe whose values sum to at least minSum, with its gene position,
	 * strand, exonic length, every condition value and a cytosol-to-nucleus ratio. Column 0 is
	 * read as cytosol and column 1 as nucleus, and every probe ID must exist in db.
	 */
	protected void writeTable(String filename, ExtendedDataMatrix data, LocatedGeneDb db, float minSum, long totalCytosol, long totalNucleus) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("ID\tSymbol\tPosition\tStrand\tLength");
		for (String cond: data.getConditionTitles())
			bw.write("\t" + cond);
		bw.write("\tCytosolEnrichment");
		bw.write("\n");
		// Pseudo-counts scaled by the library sizes
		float pseudoCytosol = 5e6f/totalCytosol;
		// Each pseudo-count is 5,000,000 divided by its library size, so a 10,000,000-read cytosol
		// library adds 0.5 and a 5,000,000-read nucleus library adds 1; values of 9.5 and 4 then
		// give (0.5+9.5)/(1+4) = 2.
		float pseudoNucleus = 5e6f/totalNucleus;
		for (int i = 0; i < data.sizeProbes(); i++){
			String id = data.getProbeId(i);
			float[] prof = data.getDataRow(i);
			if (VecCalc.sum(prof) < minSum)
				continue;
			LocatedGene gene = db.getGeneByID(id);
			bw.write(id + "\t" + data.getSymbol(i) + "\t" + gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + gene.getExonicLength());
			for (int j = 0; j < prof.length; j++)
				bw.write("\t" + prof[j]);
			bw.write("\t" + (pseudoCytosol+prof[0])/(pseudoNucleus+prof[1]));
			bw.write("\n");
		}
		bw.close();
	}
	
	protected Map<String, String[]> loadAndMapTable(String filename) throws IOException{
		Map<String, String[]> outMap = new HashMap<String, String[]>();
		// Rows are keyed by their first field; a later row with the same first field replaces the
		// earlier one.
		for (String[] row: OutputUtilities.readStringTable(filename, true))
			outMap.put(row[0], row);
		return outMap;
	}
	
	/**
	 * Combines the per-cell-type gene and lincRNA tables into single tables
	 * @throws IOException
	 */
	public void combineMatrices() throws IOException{
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa" + "/refseq2gene.txt");

		// The order of this array sets the order of the per-cell-type columns in both combined
		// tables.
		String[] cellTypes = new String[]{"Gm12878", "Helas3", "Hepg2", "Huvec", "K562", "Nhek"};
				
		// Gene and lincRNA tables
		combineMatrices(cellTypes, "gene", domain, refseq2gene);
		combineMatrices(cellTypes, "linc", domain, refseq2gene);
	}
	
	/**
	 * Merges the per-cell-type tables rnaloc/<cell>.<type>All.txt into rnaloc/<type>.combined.txt:
	 * one line per ID found in any of them, with descriptive fields, gene type, symbol and
	 * description from the NCBI gene entry when there is one, then column 7 of each cell type's
	 * row.
	 */
	public void combineMatrices(String[] cellTypes, String type, NCBIGeneDB domain, Map<String, String> refseq2gene) throws IOException{
		@SuppressWarnings("unchecked")
		Map<String, String[]>[] maps = new Map[cellTypes.length];
		Map<String, String[]> allIds = new HashMap<String, String[]>();

		BufferedWriter bw = OutputUtilities.openOutput("rnaloc/" + type + ".combined.txt");
		bw.write("ID\tName\tLocation\tStrand\tLength\tType\tSymbol\tDescription");
		for (int i = 0; i <cellTypes.length; i++){
			maps[i] = loadAndMapTable("rnaloc/" + cellTypes[i] + "." + type + "All.txt");
			// Because of putAll, the last cell type that has an ID supplies the row used for
			// descriptive columns 1 to 4.
			allIds.putAll(maps[i]);
			bw.write("\t" + cellTypes[i]);
		}
		bw.write("\n");

		for (String id: allIds.keySet()){		
			bw.write(id);
			for (int k = 1; k < 5; k++)
				bw.write("\t" + allIds.get(id)[k]);
			
			// Gene type and description stay "-" and the symbol stays column 1 of the row unless
			// the ID maps to a gene that domain holds.
			String geneid = refseq2gene.get(id);
			String geneType = "-";
			String symbol = allIds.get(id)[1];
			String desc = "-";	
			if (geneid != null){
				NCBIGeneEntry entry = (NCBIGeneEntry) domain.getEntry(geneid);
				if (entry != null){
					geneType = entry.getType();
					symbol = entry.getName();
					desc = entry.getDescription();
				}
			}
			bw.write("\t" + geneType + "\t" + symbol + "\t" + desc);
					
			int maxReads = -1;
			int maxReadInd = -1;
			float maxFold = -1;
			
			// A cell type without the ID gets an empty cell, so every line keeps one column per
			// cell type.
			for (int i = 0; i <cellTypes.length; i++){				
				if (!maps[i].containsKey(id)){
					bw.write("\t");
					continue;
				}
				
				String[] row = maps[i].get(id);
				int totalReads = (int) (Float.parseFloat(row[5]) + Float.parseFloat(row[6]));
				float fold = Float.parseFloat(row[7]);
				if (totalReads > maxReads){
					maxReads = totalReads;
					maxReadInd = i;
				}

				bw.write("\t" + fold);
			}
			bw.write("\n");			
		}

		bw.close();
	}
	
	public void combineHTSeqResults() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method combineHTSeqResults(LocatedGeneDb, String[][], String) in the type AnalyzeRNALocalization is not applicable for the arguments (LocatedGeneDb, String[], String)\n");
	}
	
	/**
	 * Combines cufflinks quantifications of the K562 nuclear counts into a single table
	 * @throws IOException
	 */
	public void combineCufflinksResults() throws IOException{
		// Loads the binary gene database and the transcript-to-gene mapping, then fills the
		// biotype map from the models of every chromosome.
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB.bin");
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping("rnaloc/hg19.combinedDB.id2gene.txt", "\t", 1, 2);
		Map<String, String> ensg2geneBiotype = new HashMap<String, String>();
		for (String chr: genes.getChrNames()){
			for (LocatedGene gene: genes.getGenesByChr(chr)){
				// The biotype is the second field of the gene name
				ensg2geneBiotype.put(gene.getIdentifier(), gene.getName().split("\\|")[1]);
			}
		}
		// In the merge, the biotype map is looked up with the values of enst2ensg, so its keys
		// need to be in the same ID space as those values.
		combineCufflinksResults(genes, new String[]{"W:\\pilab\\loc\\K562.Nucleus.counts.txt","W:\\pilab\\loc\\K562.Nucleus.counts.txt"}, "rnaloc/K562.combinedCounts.txt", enst2ensg, ensg2geneBiotype);
	}
	
	/**
	 * Combines results of cufflinks quantification of half-life (and other samples) into a single table
	 * @throws IOException
	 */
	public void combineHalfLifeResults() throws IOException{
		// Builds the database for the half-life merge from the gene models plus the lincRNA
		// models, with a copy reduced by removeNonCoding that supplies the Coding labels.
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), "W:\\pilab\\annotations\\mm9.refseq_genes.txt");
		LocatedGeneDb coding = db.getShallowCopy();
		coding.removeNonCoding(0);
		LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), "W:\\pilab\\annotations\\mm9.allLincs.txt");
		db.join(finalLincs);
		Map<String,String> idMap = new HashMap<String, String>();
		Map<String,String> typeMap = new HashMap<String, String>();
		// Each ID maps to itself, so the merge treats each transcript as its own group; an ID
		// present in both sets ends up labelled lincRNA because that loop runs second.
		for (String id: coding.getIdentifiers()){
			idMap.put(id, id);
			typeMap.put(id, "Coding");
		}
		for (String id: finalLincs.getIdentifiers()){
			idMap.put(id, id);
			typeMap.put(id, "lincRNA");
		}
		
		// The first file, the bulk table, is the reference for the log2 ratio columns.
		combineCufflinksResults(db, 
				new String[]{"W:\\pilab\\loc\\Stable.bulk.genes.fpkm_tracking","rnaloc/Stable.preexisting.genes.fpkm_tracking","rnaloc/Stable.newly.genes.fpkm_tracking"
				},
				"rnaloc/Stable.combined.txt", idMap, typeMap);

	}
	
	/**
	 * Combines the results of various surveys by concating and joinging them into a table suitable for joint analysis
	 * @param filenames
	 * @param outFile
	 * @throws IOException
	 */
	public void combineCombinedFiles(String[] filenames, String outFile) throws IOException{
		
		// Merges the Ratio column of several tables into one row per ID, preceded by an example
		// label and by columns 1 to 7 copied from the first table that holds the ID; IDs with an
		// example label are also echoed to standard output. No header line is written, and row
		// order follows the HashSet.
		Map<String,String> examples = TranslationUtilities.loadMapping("rnaloc/examples.txt");	
		Map<String, String[]>[] rowMaps = new Map[filenames.length];
		Set<String> allIds = new HashSet<String>();
		int[] ratioCols = new int[filenames.length];
		for (int i = 0; i < rowMaps.length; i++){
			rowMaps[i] = new HashMap<String, String[]>();
			String[][] table = OutputUtilities.readStringTable(filenames[i], true);
			// The column index comes from the header of the table just read, so this call must
			// follow readStringTable; each table needs a column named Ratio, found separately per
			// file.
			ratioCols[i] = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t")).indexOf("Ratio");
			for (String[] row: table){				
				allIds.add(row[0]);
				rowMaps[i].put(row[0], row);
			}
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String id: allIds){
			boolean missing = false;
			bw.write(id);
			String example = examples.containsKey(id) ? examples.get(id) : "";
			bw.write("\t" + example);
			if (!example.equals(""))
				System.out.print(example);
			
			// The descriptive columns come from the first table, in filenames order, that contains
			// the ID.
			String[] someRow = null;
			for (int i = 0; i < rowMaps.length; i++)
				if (rowMaps[i].containsKey(id)){
					someRow = rowMaps[i].get(id);
					break;
				}
				
			for (int k = 1; k < 8; k++)
				bw.write("\t" + someRow[k]);
			
			// One ratio cell per table, left blank where that table lacks the ID.
			for (int i = 0; i < rowMaps.length; i++){
				int ratioCol = ratioCols[i];
				if (rowMaps[i].containsKey(id))
					bw.write("\t" + rowMaps[i].get(id)[ratioCol]);				
				else
					bw.write("\t");
				if (!example.equals("")){
					if (rowMaps[i].containsKey(id))
						System.out.print("\t" + rowMaps[i].get(id)[ratioCol]);				
					else
						System.out.print("\t");
				}
			}
			if (!example.equals(""))
				System.out.println();
			bw.write("\n");
		}
		bw.close();
	}
	
	
	/**
	 * Combines cufflinks FPKM tables into a single matrix per gene, with log2 ratios to the first table
	 * @throws IOException
	 */
	public void combineCufflinksResults(LocatedGeneDb db, String[] filenames, String outFile, Map<String, String> enst2ensg, Map<String, String> enst2geneBioType) throws IOException
	{
		// Rows are read with field 0 as transcript ID, 6 as position, 8 as coverage, 9 as FPKM and
		// 12 as status; values are summed per gene.
		double minFPKM = 0.5d;
		final long minLen = 200;
		
		Map<String, Double>[] fpkmMap = new Map[filenames.length];
		Set<String> allIds = new HashSet<String>();
		Map<String,LocatedGene> ensg2gene = new HashMap<String, LocatedGene>(); // Map of ENSGs to a representative gene, we take the gene with the longest corresponding transcript
		Map<String,Long> ensg2maxLen = new HashMap<String, Long>(); // Map of gene to their length to make sure we keep the correct representative
		
		for (int i = 0; i < filenames.length; i++)
		{
			String[][] table = OutputUtilities.readStringTable(filenames[i], true);
			fpkmMap[i] = new HashMap<String, Double>();
			for (String[] row: table)
			{
				String id = row[0];	

				// A row is dropped before anything is recorded when its ID has no gene mapping, no
				// model in db, or an exonic length under 200.
				String ensg = enst2ensg.get(id);				
				if (ensg == null)
					continue;
				
				// Getting the gene length
				LocatedGene gene = db.getGeneByID(id);
				if (gene== null)
				{
					System.err.println("Missing gene for " + id);
					continue;
				}
				else {
					if (gene.getExonicLength()<minLen)
						continue;
				}
				
				String posStr = row[6];
				double coverage = row[8].equals("-") ?  Double.NaN :  Double.parseDouble(row[8]);
				String status = row[12];
				double fpkm = Double.parseDouble(row[9]);
				// Only rows with status OK add their FPKM, and several transcripts of one gene add
				// up; the gene still enters allIds otherwise, and a file where it never had an OK
				// row makes it count as missing below.
				if (status.equals("OK"))
					CollectionUtil.incCountMapD(fpkmMap[i], ensg, fpkm);
				allIds.add(ensg);
				// The representative is the longest transcript seen across all files; a later
				// transcript of equal length does not replace it.
				if (!ensg2maxLen.containsKey(ensg) || ensg2maxLen.get(ensg) < gene.getExonicLength())
				{
					ensg2maxLen.put(ensg, gene.getExonicLength());
					ensg2gene.put(ensg, gene);					
				}					

			}
			System.out.println(fpkmMap[i].size() + " have data in " + filenames[i]);
		}
			
		int outputLines = 0;
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tBioType\tRepresentative\tPosition\tName\tDescription\tLength\tExons");
		for (int i = 0; i < fpkmMap.length; i++)
			bw.write("\t" + filenames[i]);
		// The first ratio column is headed Ratio and each further one by its file name, so there
		// is one ratio header per file after the first.
		if (fpkmMap.length > 1)
			bw.write("\tRatio");
		if (fpkmMap.length > 2)
		{
			for (int i = 2; i < filenames.length; i++)
				bw.write("\t" + filenames[i] + " Ratio");				
		}
		bw.write("\n");
		

		
		// A gene is written only when every file has a value for it and at least one value is
		// above 0.5.
		for (String id: allIds){
			boolean missing = false;
			boolean overMin = false;
			for (int i = 0; i < fpkmMap.length; i++)
			{
				if (!fpkmMap[i].containsKey(id))
				{
					missing = true;
				}	
				else if (fpkmMap[i].get(id)>minFPKM)
				{
					overMin = true;
				}
			}
			
			if (!missing && overMin){
				
				LocatedGene gene = ensg2gene.get(id);
				bw.write(id + "\t" + enst2geneBioType.get(id) + "\t" + gene.getIdentifier() + "\t" + gene.getPositionString() + "\t" + gene.getName() + "\t" + gene.getDescription() + "\t" + gene.getExonicLength() + "\t" + gene.sizeExons());
				for (int m = 0; m < fpkmMap.length; m++)
					bw.write("\t" + String.format("%3.4f",fpkmMap[m].get(id)));				
				// Ratios compare each later file with file 0 using a pseudo-count of 0.5; 1.5 in
				// file 0 and 7.5 in file 1 give log2(8/2) = 2.
				for (int m = 1; m < fpkmMap.length; m++)
					bw.write("\t" + String.format("%3.4f",Math.log((minFPKM+fpkmMap[m].get(id))/(minFPKM+fpkmMap[0].get(id)))/Math.log(2)));
				
				outputLines ++;
				
				bw.write("\n");
			}
		}
		
		System.out.println("Finished writing " + outputLines);
		bw.close();
	}
	
	/**
	 * Combines HTSeq read counts into a single matrix, summing the files within each group
	 * @throws IOException
	 */
	public static void combineHTSeqResults(LocatedGeneDb db, String[][] filenames, String outFile) throws IOException
	{
		// Read counts are tested against this threshold of 10, which is also the pseudo-count in
		// the ratios.
		double minFPKM = 10d;
		final long minLen = 200;
		
		@SuppressWarnings("unchecked")
		Map<String, Double>[] fpkmMap = new Map[filenames.length];
		Set<String> allIds = new HashSet<String>();
		
		for (int i = 0; i < filenames.length; i++)
		{
			fpkmMap[i] = new HashMap<String, Double>();
			// All files of group i add into one map, so replicate count tables within a group are
			// summed per ID.
			for (int j = 0; j < filenames[i].length; j++){
				String[][] table = OutputUtilities.readStringTable(filenames[i][j], true);
				for (String[] row: table)
				{
					// The ID is kept as written, possibly several transcript IDs joined with |;
					// the length test uses the longest of them that db knows, and an entry whose
					// IDs are all unknown has length 0 and is dropped.
					String ids = row[0];								
					
					// Figuring out the length of the longest transcript
					long maxLen = 0;
					
					for (String id: ids.split("\\|"))
					{
						LocatedGene gene = db.getGeneByID(id);
						if (gene!= null)
							maxLen = Math.max(maxLen, gene.getExonicLength());
					}
					
					if (maxLen < minLen)
						continue;				
					
					int readCount = Integer.parseInt(row[1]);
					
					CollectionUtil.incCountMapD(fpkmMap[i], ids, readCount);
					allIds.add(ids);
				}
			}
			System.out.println(fpkmMap[i].size() + " have data in " + filenames[i]);
		}
			
		int outputLines = 0;
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tBioType\tPosition\tName\tDescription\tLength\tExons");
		for (int i = 0; i < fpkmMap.length; i++)
			bw.write("\t" + Arrays.toString(filenames[i]));
		if (fpkmMap.length > 1)
			bw.write("\tRatio");
		if (fpkmMap.length > 2)
		{
			for (int i = 2; i < filenames.length; i++)
				bw.write("\t" + Arrays.toString(filenames[i]) + " Ratio");				
		}
		bw.write("\n");
		

		// An ID is written when at least one group has more than 10 reads; its descriptive columns
		// come from the model of the first ID in the joined string.
		for (String id: allIds){
			boolean overMin = false;
			for (int i = 0; i <fpkmMap.length; i++){
				if (fpkmMap[i].get(id)>minFPKM){
					overMin = true;
					break;
				}
			}
			
			if (overMin){

				LocatedGene gene = db.getGeneByID(id.split("\\|")[0]);
				bw.write(id + "\t" + gene.getIdentifier() + "\t" + gene.getPositionString() + "\t" + gene.getName() + "\t" + gene.getDescription() + "\t" + gene.getExonicLength() + "\t" + gene.sizeExons());
				for (int m = 0; m < fpkmMap.length; m++)
					bw.write("\t" + String.format("%3.4f",fpkmMap[m].get(id)));				
				// Ratios use 10 as pseudo-count: 30 reads in group 0 and 70 in group 1 give
				// log2(80/40) = 1.
				for (int m = 1; m < fpkmMap.length; m++)
					bw.write("\t" + String.format("%3.4f",Math.log((minFPKM+fpkmMap[m].get(id))/(minFPKM+fpkmMap[0].get(id)))/Math.log(2)));
				
				outputLines ++;
				
				bw.write("\n");
			}
		}
		
		System.out.println("Finished writing " + outputLines);
		bw.close();
	}

	/** 
	 * Reads in a FASTA file of exon sequences and writes out a table of k-mer usage within the exons of each transcript
	 * @throws IOException
	 */
	public void countKMers(String faFile, String refseq2gene, boolean ignoreLowerase, int minLen, int klen, String outFile) throws IOException{
		// Counts every k-mer of length klen in transcripts assembled from per-exon FASTA records,
		// separately for the whole transcript, the internal exons, the internal exons of at least
		// 200 bases and the two terminal exons, and writes one row per transcript of at least
		// minLen bases.
		System.out.println("Loading refseq2geneName mapping");
		Map<String,String> refseq2geneMap = new HashMap<String, String>();			
		if (refseq2geneMap != null)
			refseq2geneMap = TranslationUtilities.loadMapping(refseq2gene, refseq2gene.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);

		System.out.println("Loading sequences");
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		System.out.println("Finding max exon");
		Map<String, Integer> refseq2maxExon = new HashMap<String, Integer>();
		// A record header's first word is split on underscores: tokens from index 2 to the
		// second-to-last form the transcript ID, and the last token is the exon index. For
		// a_b_NM_7_3 the ID is NM_7 and the exon is 3, matching the names main writes for
		// count_kmers_bed.
		for (String header: seqs.getAllHeaders()){
			String subHead = header.split(" ")[0];
			String refseq = subHead.split("_")[2]; 
			String[] subToks = subHead.split("_");
			for (int tok = 3; tok < subToks.length-1; tok++)
				refseq += "_" + subHead.split("_")[tok];
			int exonInd = Integer.parseInt(subToks[subToks.length-1]);
			if (!refseq2maxExon.containsKey(refseq) || refseq2maxExon.get(refseq)< exonInd)
				refseq2maxExon.put(refseq,exonInd);
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile, outFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		bw.write("RefSeq\tExons\tGene\tPosition\tLength\tInternalLength\tLongInternalLength\tTerminalLength");
		AbstractList<String> motifs = new ArrayList<String>();
		// Enumerates all 4^klen words by reading the counter in base 4, lowest digit first, with
		// digits 0 to 3 as A, T, G, C; with klen 2, counter 6 gives G and then T, so "GT". This
		// enumeration fixes the column order.
		for (int count= 0; count < Math.pow(4, klen); count++){
			int num = count;
			StringBuffer sb = new StringBuffer();
			for (int k = 0; k < klen; k++){
				switch (num % 4){
					case 0: sb.append('A'); break;
					case 1: sb.append('T'); break;
					case 2: sb.append('G'); break;
					case 3: sb.append('C'); break;
				}
				num /= 4;
			}
			motifs.add(sb.toString());		
		}
		// Four columns per word: full, internal, long internal and terminal counts.
		for (int patInd = 0; patInd < motifs.size(); patInd++){
			bw.write("\t" + motifs.get(patInd) + " full");
			bw.write("\t" + motifs.get(patInd) + " internal");
			bw.write("\t" + motifs.get(patInd) + " long internal");
			bw.write("\t" + motifs.get(patInd) + " terminal");
		}		
		bw.write("\n");

		new TreeMap<String, String[]>();
		Map<String, String[]> exonMap = new HashMap<String, String[]>();
		
		System.out.println("Combinding sequences");
		for (String header: seqs.getAllHeaders()){
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			String str = seq.getSeq();
			// With ignoreLowerase set, lower-case a, c, g and t are removed before assembly, so
			// the assembled transcript is shorter and its k-mers can join bases that were not
			// adjacent.
			if (ignoreLowerase)
				str = str.replaceAll("[acgt]","");
			String refseq = header.split(" ")[0].split("_")[2]; 
			String[] subToks = header.split(" ")[0].split("_");
			for (int tok = 3; tok < subToks.length-1; tok++)
				refseq += "_" + header.split(" ")[0].split("_")[tok];
			int exon = Integer.parseInt(subToks[subToks.length-1]);
			int maxExon = refseq2maxExon.containsKey(refseq) ? refseq2maxExon.get(refseq) : 0;			
			// Each transcript gets one slot per exon index up to its largest index, filled by the
			// record that carries that index.
			if (!exonMap.containsKey(refseq))
				exonMap.put(refseq, new String[maxExon+1]);
			exonMap.get(refseq)[exon] = str;
		}
		
		System.out.println("Counting kmers");
		int counter = 0;
		Map<String, Integer> fullCounts = new HashMap<String, Integer>();
		Map<String, Integer> internalCounts = new HashMap<String, Integer>();
		Map<String, Integer> longInternalCounts = new HashMap<String, Integer>();
		Map<String, Integer> terminalCounts = new HashMap<String, Integer>();
		for (String id: exonMap.keySet()){
			// The four count maps are reused for every transcript and cleared first.
			fullCounts.clear();
			internalCounts.clear();
			longInternalCounts.clear();
			terminalCounts.clear();
			counter++;
			if (counter%1000 == 0)
				System.out.println(counter + " / " + exonMap.size());
			String fullStr = "";
			String internalStr = "";
			String longInternalStr = "";
			String terminalStr = "";			
			// Exons are concatenated in index order; each slot from 0 to the largest index must be
			// filled, since each one is upper-cased.
			for (int k = 0; k <= (refseq2maxExon.containsKey(id) ? refseq2maxExon.get(id) : 0); k++){
				if (exonMap.get(id)[k] == null){
					System.err.println("Missing exon " + k + " for " + id);
				}
				String exonStr = exonMap.get(id)[k].toUpperCase();
				fullStr = fullStr + exonStr;
				// Exons other than the first and the last are internal and go into internalStr,
				// each followed by an X; a single-exon transcript puts its only exon into
				// terminalStr.
				if (k > 0 && k < refseq2maxExon.get(id)){
					internalStr = internalStr + exonStr + "X";
					if (exonStr.length() >= 200)
						longInternalStr = longInternalStr + exonStr + "X";
				}
				else{ // terminal exons
					terminalStr = terminalStr + exonStr + "X";
				}
			}
			
			// The X separators keep internal, long-internal and terminal k-mers inside one exon,
			// while fullStr has no separators and so also counts k-mers that span exon junctions;
			// the long-internal length is tested without the separators.
			boolean longInternalKept = longInternalStr.replace("X","").length() >= minLen;
			if (fullStr.length() >= minLen){
				// Nothing is written for a transcript whose full length is under minLen.
				for (int i = 0; i < fullStr.length()-klen+1; i++)
					CollectionUtil.incCountMap(fullCounts, fullStr.substring(i,i+klen));
				if (internalStr.length() >= minLen){
					for (int i = 0; i < internalStr.length()-klen+1; i++){
						String subStr = internalStr.substring(i,i+klen);
						if (subStr.indexOf('X') > -1)
							continue;
						CollectionUtil.incCountMap(internalCounts, subStr);
					}
					if (longInternalKept){
						for (int i = 0; i < longInternalStr.length()-klen+1; i++){
							String subStr = longInternalStr.substring(i,i+klen);
							if (subStr.indexOf('X') > -1)
								continue;
							CollectionUtil.incCountMap(longInternalCounts, subStr);
						}						
					}
				}
				// Two is subtracted for the two separators of a multi-exon terminal string. With
				// minLen 200 and exons of 100, 50 and 80 bases, full length 230 passes, internal
				// 50+1 = 51 fails, and terminal 100+1+80+1−2 = 180 fails, so those columns stay
				// blank.
				if (terminalStr.length()-2 >= minLen){
					for (int i = 0; i < terminalStr.length()-klen+1; i++){
						String subStr = terminalStr.substring(i,i+klen);
						if (subStr.indexOf('X') > -1)
							continue;
						CollectionUtil.incCountMap(terminalCounts, subStr);
					}										
				}

				// The Exons column is the largest exon index plus one, and the Position column is
				// left empty.
				bw.write(id + "\t" + (refseq2maxExon.containsKey(id) ? (refseq2maxExon.get(id)+1) : 0) + "\t" + (refseq2geneMap != null ? refseq2geneMap.get(id) : "") + "\t" + "" + "\t" + fullStr.length());
				bw.write("\t" + internalStr.length() + "\t" + longInternalStr.length() + "\t" + terminalStr.length());
				// Internal, long-internal and terminal cells are left blank rather than 0 when
				// that part failed its length test, so a short part can be told apart from a part
				// that lacks the word.
				for (String motif: motifs){
					bw.write("\t" + (fullCounts.containsKey(motif) ? fullCounts.get(motif) : 0));
					if (internalStr.length() >= minLen)
						bw.write("\t" + (internalCounts.containsKey(motif) ? internalCounts.get(motif) : 0));
					else
						bw.write("\t");
					if (longInternalKept)
						bw.write("\t" + (longInternalCounts.containsKey(motif) ? longInternalCounts.get(motif) : 0));
					else
						bw.write("\t");
					if (terminalStr.length()-2 >= minLen)						
						bw.write("\t" + (terminalCounts.containsKey(motif) ? terminalCounts.get(motif) : 0));
					else
						bw.write("\t");
				}
				bw.write("\n");
			}
		}
		bw.close();
	}	

	/**
	 * Counts hnRNP K motifs in each exon sequence and compares the counts to those in shuffled sequences
	 * @throws IOException
	 */		
	public void countHNRNPKMotifs(String faFile, String refseq2gene, boolean ignoreLowerase, int minLen, int randomIters, String outFile) throws IOException{
		// For each exon record, counts three C-rich patterns, compares each count with the counts
		// in shuffled copies of the exon, and writes the counts, enrichment and an empirical
		// p-value; a second file tallies how many exons and shuffles reached each count.
		Map<String,String> refseq2geneMap = TranslationUtilities.loadMapping(refseq2gene, refseq2gene.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		// Patterns two and three are the same regex; the third differs only through its minimum of
		// 4 Cs in minCs.
		Pattern[] pats = new Pattern[]{Pattern.compile("[AG]CC[CT]CCC"), Pattern.compile("[AG][CT][CT][CT][CT][CT][CT]"), Pattern.compile("[AG][CT][CT][CT][CT][CT][CT]")};
		int[] minCs = new int[]{0,0,4};
		int[] pathLengths = {7, 7, 7}; // Length of each pattern match, scanned for the minimal number of Cs
		
		UShuffle shuff = new UShuffle();
		
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, faFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		Map<String, Integer> refseq2maxExon = new HashMap<String, Integer>();
		for (String header: seqs.getAllHeaders()){
			// Here the ID is tokens 2 and 3 of the header's first word joined by an underscore,
			// and token 4, when present, is the exon index, otherwise 0; this layout differs from
			// countKMers, which joins all the middle tokens.
			String refseq = header.split(" ")[0].split("_")[2] + "_" + header.split(" ")[0].split("_")[3]; 
			int exonInd = header.split(" ")[0].split("_").length >= 5 ? Integer.parseInt(header.split(" ")[0].split("_")[4]) : 0;
			if (!refseq2maxExon.containsKey(refseq) || refseq2maxExon.get(refseq)< exonInd)
				refseq2maxExon.put(refseq,exonInd);	
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("RefSeq\tExonInd\tExonIndFromEnd\tGene\tPosition\tLength");
		bw.write("\tC percent\tPy percent");
		for (int patInd = 0; patInd < pats.length; patInd++){
			Pattern pat = pats[patInd];
			bw.write("\t" + pat + "." + minCs[patInd] + " counts");
			bw.write("\t" + pat + " norm. counts");
			bw.write("\t" + pat + " exp");
			bw.write("\t" + pat + " enrich");
			bw.write("\t" + pat + " p");
		}		
		bw.write("\n");

		// nCountMap tallies real per-exon counts and rCountMap tallies shuffled counts, both
		// pooled across the three patterns; the TreeMap puts the totals file in count order.
		Map<Integer, Integer> nCountMap = new TreeMap<Integer, Integer>(); 
		Map<Integer, Integer> rCountMap = new HashMap<Integer, Integer>();
		
		int counter = 0;
		int countExonsWithData = 0;
		for (String header: seqs.getAllHeaders()){
			// The progress line prints at the first record and after every further 10,000.
			if (counter++%10000 == 0)
				System.out.println(String.format("%,d", counter) + "/"  + String.format("%d,", seqs.size()) + " " + countExonsWithData + " exons with data");
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			String str = seq.getSeq();
			// Records shorter than minLen after the optional lower-case removal are skipped
			// completely.
			if (ignoreLowerase)
				str = str.replaceAll("[acgt]","");
			if (str.length() < minLen)
				continue;
			String refseq = header.split(" ")[0].split("_")[2] + "_" + header.split(" ")[0].split("_")[3]; 
			String name = refseq2geneMap.get(refseq);
			int exon = header.split(" ")[0].split("_").length >= 5 ? Integer.parseInt(header.split(" ")[0].split("_")[4]) : 0;
			int maxExon = refseq2maxExon.get(refseq);
			int exonFromEnd = maxExon-exon;
			
			// The position is taken from the header's second word, after its first '=', so every
			// header needs such a second word.
			String pos = header.split(" ")[1].split("=")[1];
			bw.write(refseq + "\t" + (exon+1) + "\t" + (exonFromEnd+1) + "\t" + name + "\t" + pos + "\t" + str.length());
			
			int cCount = 0;
			int pyCount = 0;
			// C and pyrimidine percentages count only upper-case C and T bytes; pyrimidine here
			// means C plus T.
			for (byte b: str.getBytes()){
				if (b == 'C'){
					cCount++;
					pyCount++;
				}
				if (b == 'T')
					pyCount++;
					
			}
			bw.write("\t" + String.format("%3.2f", 100d*cCount/str.length()));
			bw.write("\t" + String.format("%3.2f", 100d*pyCount/str.length()));
			
			for (int patInd = 0; patInd < pats.length; patInd++){					
				int count = countWithMinCs(str, pats[patInd], pathLengths[patInd], minCs[patInd]);
				CollectionUtil.incCountMap(nCountMap, count);
				
				// The random source is reseeded from the clock for each pattern, so reruns give
				// different shuffles and p-values.
				long seed = new Date().getTime();
				shuff.set_randfunc(new Random (seed));				
				char[] srcChars = str.toCharArray();
				char[] shuffChars = new char[srcChars.length];
				float[] rcount = new float[randomIters];
				// Each iteration shuffles the original exon again into the same output buffer, so
				// the copies are independent draws rather than a chain.
				for (int k = 0; k <randomIters; k++){
			        shuff.shuffle(srcChars, shuffChars, srcChars.length,2); 
			        String newStr = new String(shuffChars);
			        rcount[k] = countWithMinCs(newStr, pats[patInd], pathLengths[patInd], minCs[patInd]);
			        CollectionUtil.incCountMap(rCountMap, (int)rcount[k]);
				}
				
				countExonsWithData ++;
				double avRand = VecCalc.average(rcount);
				double p = StatUtils.calculateEmpiricPval(count, rcount, randomIters, 1);
				// The normalized count divides by the number of 7-base windows, length − 6;
				// enrichment is (0.5 + count)/(0.5 + shuffled mean), so 6 hits against a mean of 2
				// gives 2.6.
				bw.write("\t" + count + "\t" + String.format("%3.3g", 1d*count/(str.length()-6+1)) + "\t" + String.format("%3.3g", avRand) + "\t" + String.format("%3.3g", (0.5+count)/(0.5+avRand)) + "\t" + String.format("%3.3g",p));
			}			
			bw.write("\n");
		}
		
		
		BufferedWriter bwTotal = OutputUtilities.openOutput(outFile + ".totalCounts.txt");
		// Each line of the totals file gives a count, the number of real exon-pattern pairs with
		// that count, and the shuffled tally divided by randomIters; 250 shuffled hits at count 3
		// over 100 iterations print 2.50. Counts seen only in shuffles are not listed.
		for (int count: nCountMap.keySet())
			bwTotal.write(count + "\t" + String.format("%,d", nCountMap.get(count)) + "\t" + String.format("%,3.2f",rCountMap.containsKey(count) ? (float)rCountMap.get(count)/randomIters : 0f) + "\n");
		bwTotal.close();
		bw.close();
	}
	
	/**
	 * Counts the non-overlapping matches of pat in s. With minC above 0, only matches holding at
	 * least minC Cs within their first len bases count.
	 */
	private static int countWithMinCs(String s, Pattern pat, int len, int minC){
		int count = 0;
		// Each instance is a start index; with minC above 0, the len characters from that start
		// are scanned. The three patterns above all match 7 characters, equal to len, so the scan
		// stays within s; GCCCTCC has 5 Cs and passes a minimum of 4.
		for (int inst: LincUtils.listInstances(s, pat, false)){
			if (minC > 0){
				int myCCount = 0;
				for (int l = inst; l < inst+len; l++)
					if (s.charAt(l) == 'C')
						myCCount++;
				if (myCCount < minC)
					continue;
			}
			count++;
		}
		return count;
	}
	
	/**
	 * Writes out a BED file with the positions of exonic k-mers containing at least min copies of the given character
	 * @throws IOException
	 */
	public void  generateKmerBED(LocatedGeneDb db, TwoBitParser tbp, String outName, int klen, char c, int min, String chr) throws Exception{
		// A chromosome missing from the 2bit file returns at once, without creating an output
		// file.
		Set<String> chrNames = new HashSet<String>(Arrays.asList(tbp.getSequenceNames()));
		if (!chrNames.contains(chr))
			return;

		BufferedWriter bw = OutputUtilities.openOutput(outName + "." + chr + ".kmers.bed");
		
		int count = 0;
		for (LocatedGene gene: db.getGenesByChr(chr)){
			System.out.println(count++ + "/" + db.size());
			// setCurrentSequence is called again for each gene because the parser is closed after
			// each gene.
			tbp.setCurrentSequence(chr);
			for (long[] exon: gene.getExons()){
				String str = tbp.loadFragment((int)exon[0], (int)(exon[1]-exon[0]));
				// The BED interval is one base placed klen/2 from the k-mer's start toward its 3'
				// end; for klen 6 that is +3 on the plus strand and −3 on the minus strand.
				int shift = klen/2;
				// On the minus strand the fragment is reverse-complemented so k-mers read 5' to
				// 3'; k-mer i of the reversed string starts at genomic exon start + length − i −
				// 1.
				if (gene.getOrientation() == '-'){
					shift = -klen/2;
					str = AnalyzeTissueConservation.getDNAReverseComplement(str);
				}
				for (int i = 0; i < str.length()-klen+1; i++){
					String kmer = str.substring(i,i+klen);
					int myCount = 0;
					for (int j = 0; j < kmer.length(); j++)
						if(kmer.charAt(j) == c)
							myCount++;
					// The score scales the excess of c from 0 to 1000: with klen 6 and min 4, four
					// Cs give 333 and six give 1000.
					if (myCount >= min){
						if (gene.getOrientation() == '+')
							bw.write(chr + "\t" + (exon[0]+i+shift) + "\t" + (exon[0]+i+shift+1) + "\t" + kmer +  "\t" + (int)(1000d*(myCount-min+1)/(klen-min+1))   + "\t" + gene.getOrientation() + "\n");
						else
							bw.write(chr + "\t" + (exon[0]+(str.length()-i-1)+shift) + "\t" + (exon[0]+(str.length()-i-1)+shift+1) + "\t" + kmer +  "\t" + (int)(1000d*(myCount-min+1)/(klen-min+1))   + "\t" + gene.getOrientation() + "\n");
					}
				}
			}
			tbp.close();
		}
		bw.close();
	}
	
	/**
	 * Counts the codon usage over the coding sequences of the genes
	 * @throws IOException
	 */
	public void analyzeCodonUsage(LocatedGeneDb db, TwoBitParser tbp, String outFile) throws Exception{
		// Tallies codons across the coding sequences of every coding model in db whose chromosome
		// is in the 2bit file, and writes codon and count in sorted codon order.
		Set<String> chrNames = new HashSet<String>(Arrays.asList(tbp.getSequenceNames()));

		Map<String,Integer> counts = new TreeMap<String, Integer>();
		for (String chr: db.getChrNames()){
			if (!chrNames.contains(chr))
				continue;
			tbp.setCurrentSequence(chr);
			for (LocatedGene gene: db.getGenesByChr(chr)){
				if (gene.getCdsStart() != gene.getCdsEnd()){
					String cds = LincUtils.loadSequence(tbp, chr, gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), gene.getOrientation(), null, null).toUpperCase();
					// A CDS whose length is not a multiple of 3 is skipped whole, so triplets are
					// read only from complete frames.
					if (cds.length()%3 != 0)
						continue;
					for (int i = 0; i < cds.length(); i+=3){
						String codon = cds.substring(i,i+3);
						CollectionUtil.incCountMap(counts, codon);
					}					
				}
			}
			// The parser is closed after each chromosome and set again at the start of the next.
			tbp.close();
		}		
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String codon: counts.keySet()){
			bw.write(codon + "\t" + counts.get(codon) + "\n");
		}
		bw.close();
	}

	
	/**
	 * Compares the occupancy of each base at the third codon position of the coding sequences to the expectation from the codon usage
	 * @throws IOException
	 */
	public void analyze3rdPositionBias(LocatedGeneDb db, TwoBitParser tbp, String outBase, String chr, Map<String,String> codonUsage) throws Exception{
		// Measures, for each coding model of one chromosome, how often the third codon base is A,
		// T, G, C or G/C against an expectation from codon usage, also restricted to codons that
		// carry the base in an earlier position and, for G/C, to fourfold-degenerate codons.
		Map<String, String> geneCode = new HashMap<String, String>();
		// The genetic code is read from the classpath; when the resource is absent,
		// getResourceAsStream returns null, the reader constructor throws NullPointerException,
		// and the fixed file path is used instead.
		try{
			geneCode = TranslationUtilities.loadMapping(new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/genetic_code.txt"))), "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED, false);
		} catch (NullPointerException exp)
		{
			geneCode = TranslationUtilities.loadMapping(OutputUtilities.openInput("/home/labs/pilab/shared/data/genetic_code.txt"), "\t", 1, 2,null,null, CompressionType.UNCOMPRESSED, false);
		}
		// invCode inverts the code, mapping each amino acid to the set of its codons.
		Map<String, Set<String>> invCode = new HashMap<String, Set<String>>();
		for (String codon: geneCode.keySet()){
			CollectionUtil.addToMultiMap(geneCode.get(codon), codon, invCode);
		}

		// codonToExp gives each codon its share of usage among its synonymous codons, so counts of
		// 30 and 10 give 0.75 and 0.25; codonUsage must hold a count for every codon in the code.
		Map<String,Double> codonToExp = new HashMap<String, Double>();
		for (String aa: invCode.keySet()){
			int sum = 0;
			for (String codon: invCode.get(aa))
				sum += Integer.parseInt(codonUsage.get(codon));
			for (String codon: invCode.get(aa)){
				codonToExp.put(codon, 1d*Integer.parseInt(codonUsage.get(codon))/sum);
			}
		}
		
		// A codon is fourfold when its amino acid has at least 4 codons and all four third-base
		// variants of its first two bases encode that amino acid.
		Map<String, Boolean> fourFold = new HashMap<String, Boolean>();
		for (String codon: geneCode.keySet()){
			String aa = geneCode.get(codon);
			fourFold.put(codon, 
					invCode.get(aa).size() >= 4 && geneCode.get(codon.substring(0, 2) + "A").equals(aa) && 
					geneCode.get(codon.substring(0, 2) + "T").equals(aa) &&
					geneCode.get(codon.substring(0, 2) + "G").equals(aa) &&
					geneCode.get(codon.substring(0, 2) + "C").equals(aa));
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outBase + "." + chr + ".3rdOcc.txt");
		char[] bases = new char[]{'A','T','G','C'};
		// The header is written only for chr10, so among per-chromosome runs one output starts
		// with it.
		if (chr.equals("chr10")){
			bw.write("ID");
			for (char base: bases){
				bw.write("\tPossible" + base);
				bw.write("\tOccupied" + base);
				bw.write("\tOccupied" + base + "ratio");
				bw.write("\tExpected" + base);
				bw.write("\t" + base + "logRatio");

				bw.write("\tPossible" + base+"another" + base);
				bw.write("\tOccupied" + base+"another" + base);
				bw.write("\tOccupied" + base+"another" + base + "ratio");
				bw.write("\tExpected" + base+"another" + base);
				bw.write("\t" + base+"another" + base + "ratio");
			}
			bw.write("\tPossibleGC");
			bw.write("\tOccupiedGC");
			bw.write("\tOccupiedGC");
			bw.write("\tExpectedGC");
			bw.write("\tGClogRatio");

			bw.write("\tPossibleGC4");
			bw.write("\tOccupiedGC4");
			bw.write("\tOccupiedGC4");
			bw.write("\tExpectedGC4");
			bw.write("\tGC4logRatio");
			bw.write("\n");
		}
		
		tbp.setCurrentSequence(chr);
		int allCoding = 0;
		int wrongCDS = 0;
		// Noncoding models are skipped; a CDS whose length is not divisible by 3 is printed and
		// counted in wrongCDS.
		LOOP: for (LocatedGene gene: db.getGenesByChr(chr)){
			if (gene.getCdsStart() == gene.getCdsEnd())
				continue;
			String cds = LincUtils.loadSequence(tbp, chr, gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), gene.getOrientation(), null, null).toUpperCase();
			if (cds.length()%3 != 0){
				System.out.println("CDS length is wrong " + gene.getIdentifier());
				System.out.println(cds);
				wrongCDS ++;
				continue;
			}
			allCoding ++;
			bw.write(gene.getIdentifier());
			for (char base: bases){
				String strBase = String.valueOf(base);
				
				int nPossible = 0;
				double expPossible = 0;
				double expPossibleXanotherX = 0;
				int nOccupied = 0;
				int nPossibleXanotherX = 0;
				int nOccupiedXanotherX = 0;
				// Codons with an unknown amino acid, or with an amino acid that has a single
				// codon, offer no choice at the third base and are skipped.
				for (int i = 0; i < cds.length(); i+=3){
					String codon = cds.substring(i,i+3);
					String aa = geneCode.get(codon);
					// Skip unknown codons and amino acids encoded by a single codon
					if (aa == null || invCode.get(aa).size() == 1)
						continue;
					// A codon is a possible site for the base when any synonymous codon ends with
					// it; the expectation sums the usage share of the codon actually present at
					// each possible site.
					boolean possible = false;
					for (String altCodon: invCode.get(aa)){
						if (altCodon.endsWith(strBase)){
							possible = true;
							break;
						}
					}					

					if (possible){
						nPossible++;
						expPossible += codonToExp.get(codon);
					}
						// Occupancy is counted whether or not the site is possible; an occupied
						// site is possible anyway, since the codon itself is one of its synonyms.
						if (codon.endsWith(strBase)){
							nOccupied++;
						}

						// The XanotherX columns repeat the count for codons whose first or second
						// base already equals the base.
						if (codon.charAt(0) == base || codon.charAt(1) == base){
							if (possible){
								nPossibleXanotherX++;
								expPossibleXanotherX += codonToExp.get(codon);
							}
							if (codon.endsWith(strBase)){
								nOccupiedXanotherX++;
							}
						}
				}
				
				if (nPossible > 0){
					bw.write ("\t" + nPossible + "\t" + nOccupied + "\t" + String.format("%3.3f", 100f*nOccupied/nPossible));
					// The log ratio is log2 of observed over expected, so 12 occupied against 6.0
					// expected gives 1; nOccupied is divided as a double here.
					bw.write("\t" + String.format("%3.3f", expPossible) + "\t" + String.format("%3.3f",Math.log(nOccupied/expPossible)/Math.log(2)));

					if (nPossibleXanotherX > 0){
						bw.write("\t" + nPossibleXanotherX + "\t" + nOccupiedXanotherX + "\t" + String.format("%3.3f", 100f*nOccupiedXanotherX/nPossibleXanotherX));
						bw.write("\t" + String.format("%3.3f", expPossibleXanotherX) + "\t" + String.format("%3.3f",Math.log(nOccupiedXanotherX/expPossibleXanotherX)/Math.log(2)));
					}
					else{
						// Blank cells stand in for each skipped group of five, keeping ten columns
						// per base.
						bw.write("\t\t\t\t\t");
					}
				}
				else
					bw.write("\t\t\t\t\t\t\t\t\t\t");
			}
		
			int nPossible = 0;
			int nPossible4 = 0;
			double expPossible = 0;
			double expPossible4 = 0;

			int nOccupied = 0;
			int nOccupied4 = 0;			

			// The G/C pass uses the same skip rule; a site is possible when any synonymous codon
			// ends in G or C, and the fourfold subset adds only codons marked fourfold.
			for (int i = 0; i < cds.length(); i+=3){
				String codon = cds.substring(i,i+3);
				String aa = geneCode.get(codon);
				// Skip unknown codons and amino acids encoded by a single codon
				if (aa == null || invCode.get(aa).size() == 1)
					continue;
				boolean isThis4  = fourFold.get(codon);
				boolean possible = false;
				for (String altCodon: invCode.get(aa)){
					if (altCodon.endsWith("G") || altCodon.endsWith("C")){
						possible = true;
						break;
					}				
				}					

				if (possible){
					nPossible++;
					expPossible += codonToExp.get(codon);
					if (isThis4){
						nPossible4++;
						expPossible4 += codonToExp.get(codon);
					}
				}
				if (codon.endsWith("G") || codon.endsWith("C")){
					nOccupied++;

					if (isThis4){
						nOccupied4++;					
					}				
				}
			}

			if (nPossible > 0){
				bw.write ("\t" + nPossible + "\t" + nOccupied + "\t" + String.format("%3.3f", 100f*nOccupied/nPossible));
				bw.write("\t" + String.format("%3.3f", expPossible) + "\t" + String.format("%3.3f",Math.log(nOccupied/expPossible)/Math.log(2)));
			}
			else
				bw.write("\t\t\t\t\t");
			
			if (nPossible4 > 0){
				bw.write ("\t" + nPossible4 + "\t" + nOccupied4 + "\t" + String.format("%3.3f", 100f*nOccupied4/nPossible4));
				bw.write("\t" + String.format("%3.3f", expPossible4) + "\t" + String.format("%3.3f",Math.log(nOccupied4/expPossible4)/Math.log(2)));
			}
			else
				bw.write("\t\t\t\t\t");

			bw.write("\n");
		}
		// db.size() counts all models, while allCoding counts only those on this chromosome with a
		// whole-codon CDS.
		System.out.println("Analyzed " + allCoding + "/" + db.size() + " coding genes");
		System.out.println("Wrong CDS in " + wrongCDS + " cases");
		
		// The single setCurrentSequence call before the loop serves every gene, so the parser is
		// closed only here.
		tbp.close();
		bw.close();
	}
	
	/**
	 * Dispatches on args[0]; each command reads its own positional arguments, and an unknown
	 * command throws IllegalStateException.
	 */
	public static final void main(String[] args) throws Exception {
		
		AnalyzeRNALocalization script = new AnalyzeRNALocalization();
		
 		if (args[0].equals("analyze_alu")){
 			// Arguments are specName, chromosome and bucket code; the header flag is set only for
 			// chr10 with code 0.
 			script.analyzeAluOverlap(args[1], args[2], Integer.parseInt(args[3]), args[2].equals("chr10") && args[3].equals("0")); // This is for parallelzation
 		}
		else if (args[0].equals("generate_crich_bed"))
		{
			// Arguments are a GTF file, a 2bit file, an ID list, an output prefix and a
			// chromosome; models are cut down to the listed IDs, and 6-mers with at least 4 Cs are
			// written.
			String chr = args[5];
			Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb gencode = LincUtils.parseCuffMergeGTF(args[1], CompressionType.UNCOMPRESSED, geneToTrans, false, chr);
			TwoBitParser tbp = new TwoBitParser(new File(args[2]));
			HashSet<String> selectedIDs = new HashSet<String>(OutputUtilities.readIds(args[3], 2));
			gencode.retainAll(selectedIDs);
			script.generateKmerBED(gencode, tbp, args[4], 6, 'C', 4, chr);
		}
		else if (args[0].equals("analyze_base_cons")){
			script.analyzeBaseWiseConservation(args[1], args[2], args[3], args[4]);
		}
		else if (args[0].equals("analyze_bases")){
			script.analyzeBaseWiseNucleotides(args[1], args[2], args[3]);
		}
		else if (args[0].equals("analyze_tiling_motifs")){
			script.analyzeMotifs(args[1], args[2], args[3], Integer.parseInt(args[4]), Integer.parseInt(args[5]), args[6]);
		}
 		else if (args[0].equals("count_hnrnpk_motifs")){
 			script.countHNRNPKMotifs(args[1], args[2], false, 50, Integer.parseInt(args[3]), args[4]);
 		}
 		else if (args[0].equals("count_kmers")){
 			script.countKMers(args[1], args[2], true, 200, Integer.parseInt(args[3]), args[4]);
 		}
		else if (args[0].equals("count_kmers_bed")){
			System.out.println("HERE");
			// args[1] is a BED file, args[2] a 2bit file or NONE, args[3] the ID-to-gene mapping,
			// args[4] klen and args[5] the output; with NONE, an existing args[1].exons.fa.gz is
			// read instead of being written.
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[1], true, args[1].endsWith(".gz")? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
			if (!args[2].equals("NONE")){
				TwoBitParser tbp = new TwoBitParser(new File(args[2]));		
				BufferedWriter bw = OutputUtilities.openGZipOutput(args[1] + ".exons.fa.gz");
				for (String chr: db.getChrNames()){
					System.out.println(chr);
					tbp.setCurrentSequence(chr);
					AbstractList<Long> starts = new ArrayList<Long>();
					AbstractList<long[]> exons = new ArrayList<long[]>();
					AbstractList<String> names = new ArrayList<String>();
					AbstractList<Character> strands = new ArrayList<Character>();
					for (LocatedGene gene: db.getGenesByChr(chr)){
						for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++){
							long[] exon = gene.getExon(exonInd);
							exons.add(exon);
							starts.add(exon[0]);
							strands.add(gene.getOrientation());
							// Record names 1_2_<ID>_<exon index> follow the layout countKMers
							// parses, where tokens 2 to the second-to-last give the ID.
							names.add("1_2_" + gene.getIdentifier() + "_" + exonInd);
						}
					}

					// Exons of a chromosome are written in the order sortWithRanks gives for their
					// starts, with minus-strand exons reverse-complemented so each record reads 5'
					// to 3'.
					int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(starts));
					for (int i = 0; i < ranks.length; i++){
						long[] exon = exons.get(ranks[i]);
						String exonStr = tbp.loadFragment(exon[0], (int)(exon[1]-exon[0]));
						if (strands.get(ranks[i]) == '-')
							exonStr = AnalyzeTissueConservation.getDNAReverseComplement(exonStr);
						bw.write(">" + names.get(ranks[i]) + "\n");
						bw.write(exonStr + "\n");
					}
					tbp.close();
				}
				bw.close();
			}
 			script.countKMers(args[1] + ".exons.fa.gz", args[3], true, 200, Integer.parseInt(args[4]), args[5]);
 		}		
		else if (args[0].equals("counted_edited")){
			// An args[2] of All means no ID filter.
			script.countReadsWithEdits(args[1], args[2].equals("All") ? null : args[2]);
		}
		else if (args[0].equals("analyze_codon_usage")){
			Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb gencode = LincUtils.parseCuffMergeGTF(args[1], CompressionType.UNCOMPRESSED, geneToTrans, false, null);
			TwoBitParser tbp = new TwoBitParser(new File(args[2]));
			script.analyzeCodonUsage(gencode, tbp, args[3]);
		}
		else if (args[0].equals("analyze3rd_occC")){
			// args[5] is the codon usage table and args[6] the chromosome; only the IDs listed in
			// args[3] are analyzed.
			Map<String, String> codonUsage = TranslationUtilities.loadMapping(args[5]);
			String chr = args[6];
			Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb gencode = LincUtils.parseCuffMergeGTF(args[1], CompressionType.UNCOMPRESSED, geneToTrans, false, chr);
			TwoBitParser tbp = new TwoBitParser(new File(args[2]));
			HashSet<String> selectedIDs = new HashSet<String>(OutputUtilities.readIds(args[3], 2));
			gencode.retainAll(selectedIDs);
			script.analyze3rdPositionBias(gencode, tbp, args[4], chr,codonUsage);
		}
		else if (args[0].equals("count_shuffled_sirloin")){
			script.countShuffled (Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		} else {
			throw new IllegalStateException("Unknown command " + args[0]);
		}
		
	}

}

/*
 * Counts k-mers in a set of sequences and tests which ones are over-represented, both against
 * shuffled copies of the same sequences and against their own reverse complements. Each k-mer is
 * stored as a base-4 integer that maps to one list per sequence of (match weight, relative
 * position) pairs. The real sequences are counted first, and their key set then limits which
 * k-mers the shuffled passes record, so the real pass must come first. Per-k-mer statistics go to
 * a tab-separated table. A combine stage merges such tables across species by median rank, and a
 * last stage tests the overlap of widely significant k-mers with annotated label sets; main picks
 * the stage.
 */
package scripts.lincs;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class OverRepresentationAnalysis {
	/**
	 * Alphabet used to build single-substitution variants of each counted k-mer.
	 */
	char [] allChars = new char[]{'A','T','G','C'};
	/**
	 * Lookup indexed by character, giving the base-4 digit that encodeKMer adds for each letter.
	 */
	int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
	
	/**
	 * Totals a per-sequence count vector: removedMax 0 returns the plain sum, and 1 drops the
	 * single largest entry, so {3,1,2} gives 6-3=3. Any other value throws.
	 */
	protected float getCorrectedSum ( float[] countVec , int removedMax ){
		if ( removedMax == 0 ){
			return VecCalc.sum(countVec);
		} else if ( removedMax == 1 ){
			return VecCalc.sum(countVec)-VecCalc.getMax(countVec);
		}
		throw new IllegalStateException();		
	}
	/**
	 * Returns one total per sequence by adding element 0 (the match weight) of every pair recorded
	 * for that sequence; a sequence with no hits gives 0.
	 */
	protected float[] getMatchScoreSum ( AbstractList<float[]>[] countVec ){
		float[] sizeVec = new float[countVec.length];
		for (int i=0;i<sizeVec.length;i++){
			for ( float[] scorePair: countVec[i]){
				sizeVec[i] += scorePair[0];
			}
		}
		return sizeVec;
	}
	/**
	 * Flattens element 1 (the relative position) of every pair across all sequences into one list,
	 * which feeds the position Wilcoxon test.
	 */
	protected AbstractList<Float> getCombinedPosScores ( AbstractList<float[]>[] countVec ){
		AbstractList<Float> outList = new ArrayList<Float>();
		for (int i=0;i<countVec.length;i++){
			for ( float[] scorePair: countVec[i]){
				outList.add(scorePair[1]);
			}
		}
		return outList;
	}
	
	/**
	 * Collapses each sequence's pairs to a weight total before applying the max-removal rule.
	 */
	protected float getCorrectedSum ( AbstractList<float[]>[] countVec , int removedMax ){
		return getCorrectedSum(getMatchScoreSum(countVec),removedMax);		
	}
	
	/**
	 * Creates the per-sequence list array lazily on the first hit for a k-mer, so its length is
	 * the totalSeqs given at that first call. index must stay below that length.
	 */
	public void updateKMerCount ( Map<Integer,AbstractList<float[]>[]> kmer2counts , int kmer , int index , int totalSeqs , float matchScore , float posScore ){
		if ( !kmer2counts.containsKey(kmer) ){
			kmer2counts.put(kmer, new AbstractList[totalSeqs]);
			for ( int j=0;j<kmer2counts.get(kmer).length;j++ ){
				kmer2counts.get(kmer)[j] = new ArrayList<float[]>();
			}
		}
		kmer2counts.get(kmer)[index].add(new float[]{matchScore,posScore});		
	}

	/**
	 * Slides a window of length size over seq and records each window, plus its single-mismatch
	 * variants when mmPenalty < 1. A window equal to any of the previous size-1 windows is
	 * skipped, so tandem repeats are not counted over and over: with size 3, "AAAAA" counts "AAA"
	 * only once. Only k-mers in legitKMers are recorded, unless legitKMers is null.
	 */
	public void updateKMerCounts ( String seq , int size , Map<Integer,AbstractList<float[]>[]> kmer2counts , int index , int totalSeqs , float mmPenalty , Set<Integer> legitKMers ){
		int lookBack = size-1;
		// Sliding history of the most recent windows. Each loop iteration shifts it one slot left
		// and puts the newest window in the last slot, even when that window is itself a repeat.
		String[] prevKmers = new String[lookBack];
		for ( int i=0;i<seq.length()-size+1;i++ ){				
			String kmer = seq.substring(i,i+size);
			// Windows with N or X are skipped before they enter the history, so they never hide a
			// later repeat.
			if ( kmer.indexOf('N')>-1 || kmer.indexOf('X')>-1 ){
				continue;
			}
			if ( kmer.length() > size ){
				System.err.println(kmer);
				continue;
			}
			boolean seen = false;
			for ( int prevInd=0;prevInd<prevKmers.length;prevInd++){
				if ( prevKmers[prevInd] != null && prevKmers[prevInd].equals(kmer)){
					//already seen
					seen = true;
				}
				if ( prevInd < prevKmers.length-1 ){
					prevKmers[prevInd] = prevKmers[prevInd+1];
				}
			}
			prevKmers[prevKmers.length-1]=kmer;
			if ( seen ){
				continue;
			}
			//count this
			float score = 1.0f;
			int encodedKMer = encodeKMer(kmer);
			if (legitKMers==null || legitKMers.contains(encodedKMer)){
				// The position is the window start divided by the number of windows, which keeps
				// it in [0,1): length 10 with size 4 gives 7 windows, and start 3 gives 3/7 ≈
				// 0.43.
				updateKMerCount(kmer2counts, encodedKMer, index, totalSeqs, score , ((float)i)/(seq.length()-size+1));
			}
			//single-mismatch variants are counted with a reduced weight
			if ( mmPenalty < 1.0f ){
				for ( int j=0;j<size;j++ ){
					for ( char c: allChars ){
						if (kmer.charAt(j) == c){
							continue;
						}
						String smer = kmer.substring(0,j)+c+kmer.substring(j+1);
						encodedKMer = encodeKMer(smer);
						if (legitKMers==null || legitKMers.contains(encodedKMer)){
							updateKMerCount(kmer2counts, encodedKMer, index, totalSeqs, score*(1.0f-mmPenalty) , ((float)i)/(seq.length()-size+1));
						}					
					}
				}
			}
		}
	}
	
	/**
	 * Packs the k-mer as a base-4 number with the first letter most significant. Codes stay
	 * non-negative up to 15 letters, and decodeKMer needs a non-negative code.
	 */
	protected int encodeKMer ( String kmer ){
		int encoded = 0;
		for ( int k=0;k<kmer.length();k++ ){
			encoded *= 4;
			encoded += c2ind[kmer.charAt(k)];
		}
		return encoded;
	}
	
	/**
	 * Reverses encodeKMer by peeling base-4 digits from the low end and prepending letters, read
	 * as A=0, T=1, G=2, C=3. length restores leading A's: code 6 with length 3 gives "ATG". The
	 * round trip holds only when c2ind uses the same digit order.
	 */
	protected String decodeKMer ( int encoded , int length ){
		StringBuffer sb = new StringBuffer();
		for ( int k=0;k<length;k++ ){
			switch ( encoded%4 ){
			case 0: sb.insert(0, 'A'); break;
			case 1: sb.insert(0, 'T'); break;
			case 2: sb.insert(0, 'G'); break;
			case 3: sb.insert(0, 'C'); break;
			}
			encoded /= 4;
		}
		return sb.toString();
	}
	
	/**
	 * Reads the sequence file and runs the main analysis with no max-removal. The output name is
	 * built from the prefix, the shuffle method and k.
	 */
	public void analyzeOverRepresented ( String filename , String outFilename , int k , SegmentationAnalysis.ShuffleMethod shuffMethod , float mmPenalty , int rands , boolean printCounts ) throws IOException{
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		int size = k , maxCorrection = 0;
		analyzeOverRepresented ( outFilename + "." + shuffMethod.toString() + "." + k + ".txt" , seqs , size , maxCorrection , rands , mmPenalty , shuffMethod , printCounts );
	}

	public Map<String,Map<String,AbstractList<Integer>>> analyzeOverRepresented ( String outFilename , BasicSequenceContainer seqs , int size , int maxCorrection , int rands , float mmPenalty , SegmentationAnalysis.ShuffleMethod shuffMethod , boolean printCounts ) throws IOException {
		// Sequences whose first record is longer than this are left out of the analysis.
		long maxSeqLen = 20000;
		
		// Maps known motif strings to labels; every motif found inside a k-mer is reported as
		// "label:motif" in the Manual column.
		Map<String,String> kmerDict = TranslationUtilities.loadMapping("lincs/kmer_dict.txt");
				
		//encoded kmer -> per-sequence list of (matchScore,relativePosition)
		Map<Integer,AbstractList<float[]>[]> kmer2counts = new HashMap<Integer,AbstractList<float[]>[]>();
		Map<Integer,AbstractList<float[]>[]>[] randomCounts = new Map[rands];
		for ( int i=0;i<rands;i++ ){
			randomCounts[i] = new HashMap<Integer,AbstractList<float[]>[]>();
		}
		int index = 0;
		AbstractList<String> usedHeaders = new ArrayList<String>();
		// Headers starting with '#' are skipped. The surviving order fixes each sequence's index
		// in every per-sequence array and in the optional count columns.
		for ( String header: seqs.getAllHeaders()){
			if ( header.charAt(0) == '#' ){
				continue;
			}
			if ( seqs.getSequence(header).iterator().next().getSeq().length() > maxSeqLen ){
				continue;
			}
			usedHeaders.add(header);
		}
		for ( String usedHeader: usedHeaders){
			// X and N are stripped and the text upper-cased before counting, so windows span
			// positions where those letters were removed.
			String seq = seqs.getSequence(usedHeader).iterator().next().getSeq().replace("X", "").replace("N", "").toUpperCase();
			System.out.println((index+1)+"/"+usedHeaders.size()+" "+seq.length());
			updateKMerCounts(seq, size, kmer2counts, index, usedHeaders.size(), mmPenalty , null );
			index++;
		}
		index = 0;
		for ( String usedHeader: usedHeaders){
			String seq = seqs.getSequence(usedHeader).iterator().next().getSeq().replace("X", "").replace("N", "").toUpperCase();
			System.out.println((index+1)+"/"+usedHeaders.size()+" "+seq.length()+" "+rands+" randoms");
			for ( int r=0;r<rands;r++ ){
				String rStr = SegmentationAnalysis.shuffle(seq,shuffMethod);
				// Each shuffle r keeps its own map, and only k-mers already seen in the real data
				// are recorded, so the random maps share the real key set.
				updateKMerCounts(rStr, size, randomCounts[r], index, usedHeaders.size(), mmPenalty , kmer2counts.keySet());
			}
			index++;
		}
		Map<String,Map<String,AbstractList<Integer>>> outMap = new HashMap<String,Map<String,AbstractList<Integer>>>();
		BufferedWriter bw = OutputUtilities.openOutput(outFilename);
		bw.write("KMER\tManual\tSum\tRC Ratio\tRC p-value\tAverage random\tEnrichment\tP-value random\tAverage relative position\tP-value random positions");
		if ( printCounts ){
			for ( String header: usedHeaders){
				bw.write("\t"+header);
			}
			for ( String header: usedHeaders){
				bw.write("\t"+header);
			}
		}
		bw.write("\n");
		// One output row is written per k-mer found in the real sequences, including k-mers that
		// come only from mismatch variants.
		for ( int encodedKMer: kmer2counts.keySet() ){
			String kmer = decodeKMer(encodedKMer,size);
			if ( kmer.indexOf("X")>-1 || kmer.indexOf('N')>-1 ){
				continue;
			}
			AbstractList<float[]>[] counts = kmer2counts.get(encodedKMer);
			float sumCount = getCorrectedSum(counts,maxCorrection);
			String rc = AnalyzeTissueConservation.getDNAReverseComplement(kmer);
			int encodedRC = encodeKMer(rc);
			// A reverse complement never observed counts as 0.
			float rcCount = kmer2counts.containsKey(encodedRC) ? getCorrectedSum(kmer2counts.get(encodedRC),maxCorrection):0.0f;
			bw.write(kmer+"\t");
			Set<String> myExplains = new TreeSet<String>();
			for ( String known: kmerDict.keySet() ){
				if ( kmer.indexOf(known)>-1){
					myExplains.add(kmerDict.get(known)+":"+known);
				}
			}
			bw.write(myExplains.toString());
			bw.write("\t"+sumCount);
			// The 0.5 pseudocounts keep the ratio finite when the reverse complement is absent: a
			// sum of 10 against 4 gives 10.5/4.5 ≈ 2.33.
			double rcRatio = (sumCount+0.5)/(rcCount+0.5);
			// Compares per-sequence weight totals of the reverse complement and the k-mer; NaN
			// when the reverse complement was never counted.
			double rcWilcoxon = kmer2counts.containsKey(encodedRC) ? ReannotateLincs.computeWilcoxon(getMatchScoreSum(kmer2counts.get(encodedRC)),getMatchScoreSum(counts)) : Double.NaN;
			bw.write("\t"+rcRatio);
			bw.write("\t"+rcWilcoxon);
			double maxRWilcoxon = 0.0;
			double maxRPositions = 0.0;
			double randSum = 0.0;
			// Shuffles that lack this k-mer add nothing to randSum or the position total, but they
			// still count in the divisor rands. For the match test, the largest of the per-shuffle
			// Wilcoxon results is kept.
			for ( int r=0;r<rands;r++ ){
				if ( randomCounts[r].containsKey(encodedKMer)){
					randSum += getCorrectedSum(randomCounts[r].get(encodedKMer),maxCorrection);
					double rWilcoxon = ReannotateLincs.computeWilcoxon(getMatchScoreSum(randomCounts[r].get(encodedKMer)),getMatchScoreSum(counts));
					double rPositions = ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(getCombinedPosScores(randomCounts[r].get(encodedKMer))),ListCalc.getFloatArr(getCombinedPosScores(counts)));
					maxRWilcoxon = Math.max(maxRWilcoxon, rWilcoxon);
					maxRPositions += rPositions;
				}
			}
			bw.write("\t"+(randSum/rands));
			// Observed total over the mean random total; a zero random sum makes this double
			// division Infinity.
			bw.write("\t"+(sumCount/(randSum/rands)));
			bw.write("\t"+maxRWilcoxon);
			AbstractList<Float> allPoses = new ArrayList<Float>();
			for ( int k=0;k<counts.length;k++ ){
				for ( float[] scorePair: counts[k]){
					allPoses.add(scorePair[1]);
				}
			}
			bw.write("\t"+ListCalc.average(allPoses));
			// Despite its name, maxRPositions holds a sum, so this column is the mean position
			// test result over all shuffles.
			bw.write("\t"+(maxRPositions/rands));
			if ( printCounts ){
				for ( int k=0;k<counts.length;k++ ){
					float sumMatchScore = 0.0f;
					for ( float[] scorePair: counts[k]){
						sumMatchScore += scorePair[0];
					}
					bw.write("\t"+sumMatchScore);
				}
				for ( int k=0;k<counts.length;k++ ){
					float sumPosScore = 0.0f;
					for ( float[] scorePair: counts[k]){
						sumPosScore += scorePair[1];
					}
					// A sequence with no hits divides 0 by 0 here and prints NaN.
					bw.write("\t"+(sumPosScore/counts[k].size()));
				}
			}
			bw.write("\n");
			// Only k-mers passing both cutoffs are returned. A NaN reverse-complement result fails
			// the comparison, so a k-mer whose reverse complement is absent is never returned.
			if ( maxRWilcoxon <= 0.01 && rcWilcoxon <= 0.01 ){
				Map<String,AbstractList<Integer>> posMap = new HashMap<String,AbstractList<Integer>>();
				for (int i=0;i<usedHeaders.size();i++){
					int len = seqs.getSequence(usedHeaders.get(i)).iterator().next().sizeSeq();
					AbstractList<Integer> posList = new ArrayList<Integer>();
					for ( float[] scorePair: kmer2counts.get(encodedKMer)[i]){
						// Turns the relative position back into an offset by scaling with the
						// stored sequence length and truncating: 0.25 with length 400 gives 100.
						posList.add( (int)(scorePair[1]*len));
					}
					posMap.put(usedHeaders.get(i), posList);
				}
				outMap.put(kmer,posMap);
			}
		}
		bw.close();
		return outMap;
	}	
	
	/**
	 * Loads one result table per species and assigns each k-mer in their union a rank per species
	 * from its shuffle p-value. Rows are written ordered by median rank across species.
	 */
	public void combineResults ( String [] specs , String base , String outFile ) throws IOException{
		Set<String> ks = new TreeSet<String>();
		Map<String,String[]>[] tables = new Map[specs.length];
		List<String> headers = null;
		for ( int k=0;k<tables.length;k++){
			tables[k] = OutputUtilities.loadTableMap(specs[k]+"."+base+".txt", 1);
			ks.addAll(tables[k].keySet());
			// Headers come from the last table loaded, so all tables are indexed as if they share
			// its column layout.
			headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		}
		List<String> ksSortedList = new ArrayList<String>(ks);
		BufferedWriter bwCombined = OutputUtilities.openOutput(outFile);
		double[][] ranks = new double[specs.length][ks.size()];
		bwCombined.write("ID\tRedundant\tAverage p rank\tNumber top\tAverage bias\tAverage enrichment");
		bwCombined.write("\t% significant");
		for ( int specInd=0;specInd<specs.length;specInd++ ){
			String spec = specs[specInd];
			bwCombined.write("\t"+spec+" rank");
			bwCombined.write("\t"+spec+" manual");
			bwCombined.write("\t"+spec+" RC Ratio");
			bwCombined.write("\t"+spec+" RC p-value");
			bwCombined.write("\t"+spec+" Average random"+"\t"+"Enrichment");
			bwCombined.write("\t"+spec+" P-value random");
			bwCombined.write("\t"+spec+" Average relative position");
			bwCombined.write("\t"+spec+" P-value random positions");
			double[] ps = new double[ks.size()];
			int kind = 0;
			int significant = 0;
			for ( String kmer: ks ){
				if ( tables[specInd].containsKey(kmer)){
					double p = Double.parseDouble(tables[specInd].get(kmer)[headers.indexOf("P-value random")]);
					// Bonferroni-style cutoff: 0.05 divided by the number of k-mers in that
					// species' table.
					if ( p <= (0.05/tables[specInd].size())){
						significant ++;
					}
					ps[kind++] = p;
				} else {
					// A k-mer missing from a species gets p = 1.0, which pushes it to the bottom
					// of that species' ranking.
					ps[kind++] = 1.0;
				}
			}
			System.out.println(spec+"\t"+significant);
			float[] fArr = VecCalc.calcRanks(ps);
			ranks[specInd] = new double[fArr.length];
			for ( int k=0;k<fArr.length;k++ ){
				ranks[specInd][k] = fArr[k];
			}
		}		
		bwCombined.write("\n");
		int kind = 0;
		AbstractList<String> forSortingKs = new ArrayList<String>();
		AbstractList<Integer> forSortingNumberTops = new ArrayList<Integer>();
		AbstractList<Double> forSortingRanks = new ArrayList<Double>();
		for ( String kmer: ks ){
			float[] myRanks = new float[specs.length];
			int tops=0;
			for ( int k=0;k<myRanks.length;k++){
				// Counts the species in which this k-mer's rank value is exactly 0.
				if ( ranks[k][kind] == 0.0 ){
					tops++;
				}
				myRanks[k] = (float)ranks[k][kind];
			}
			forSortingRanks.add((double)VecCalc.getPercentile(50, myRanks));
			forSortingKs.add(kmer);
			forSortingNumberTops.add(tops);
			kind++;
		}
		// Used as a list of k-mer indices in sorted order of median rank, which sets the order of
		// the output rows.
		int[] rankRanks = VecCalc.sortWithRanks(ListCalc.getDoubleArr(forSortingRanks));
		TreeSet<String> seenKs = new TreeSet<String>();
		for ( int r=0;r<rankRanks.length;r++){
			kind = rankRanks[r];
			String kmer = forSortingKs.get(kind);
			int tops = forSortingNumberTops.get(kind);
			boolean redundant = false;
			// A k-mer is marked redundant when it occurs inside an earlier-written k-mer repeated
			// twice, which catches rotations: after "ACGT", "GTAC" is found in "ACGTACGT" at
			// offset 2. The break leaves only the inner scan.
			for ( String seen: seenKs){
				String dup = seen+seen;
				for ( int k=0;k<dup.length()-kmer.length();k++){
					if ( dup.substring(k, k+kmer.length()).equals(kmer)){
						redundant = true;
						break;
					}
				}				
			}
			AbstractList<Double> biasPs = new ArrayList<Double>();
			AbstractList<Integer> sigs = new ArrayList<Integer>();
			AbstractList<Double> enrichments = new ArrayList<Double>();
			for ( int k=0;k<specs.length;k++){
				if ( !tables[k].containsKey(kmer) ){
					sigs.add(0);
					continue;
				}
				double p = Double.parseDouble(tables[k].get(kmer)[headers.indexOf("P-value random")]);
				boolean sigP = p <= (0.05/tables[k].size());
				sigs.add(sigP?1:0);
				biasPs.add(Double.parseDouble(tables[k].get(kmer)[headers.indexOf("Average relative position")]));
				enrichments.add(Double.parseDouble(tables[k].get(kmer)[headers.indexOf("Enrichment")]));
			}
			double avBiasP = ListCalc.average(biasPs);
			// Maps the mean relative position to a signed score, positive when the mean is past
			// the middle: 0.7 gives -ln 0.3 ≈ 1.20, and 0.3 gives ln 0.7 ≈ -0.36.
			if ( avBiasP > 0.5 ){
				avBiasP = -Math.log(1.0-avBiasP);
			} else {
				avBiasP = Math.log(1.0-avBiasP);
			}
			double avEnrichment = ListCalc.average(enrichments);
			bwCombined.write(kmer);
			bwCombined.write("\t"+redundant);
			bwCombined.write("\t"+forSortingRanks.get(rankRanks[r]));
			bwCombined.write("\t"+tops);
			bwCombined.write("\t"+avBiasP);
			bwCombined.write("\t"+avEnrichment);
			// Fraction of all species, with absent ones counted as 0, where the k-mer passes the
			// cutoff: 2 of 3 gives 0.667.
			bwCombined.write("\t"+ListCalc.average(sigs));
			for ( int k=0;k<specs.length;k++){
				bwCombined.write("\t"+ranks[k][kind]);
				if ( !tables[k].containsKey(kmer) ){
					// Writes one empty cell per remaining column, so later species stay aligned
					// when table rows are as long as the header.
					for ( int l=2;l<headers.size();l++){
						bwCombined.write("\t");
					}
					continue;
				}
				// Copies column 1 and then columns from 3 on, leaving out column 2.
				bwCombined.write("\t"+tables[k].get(kmer)[1]);
				for ( int l=3;l<tables[k].get(kmer).length;l++){
					bwCombined.write("\t"+tables[k].get(kmer)[l]);					
				}
			}			
			bwCombined.write("\n");
			seenKs.add(kmer);
		}
		bwCombined.close();
	}	

	/**
	 * Takes the k-mers with a significant fraction of at least 0.29 in the combined table. For
	 * each of three label strings, it prints how many annotated k-mers carry the label, the
	 * overlap with that set, and a hypergeometric tail probability using the combined row count as
	 * the population.
	 */
	public void analyzeCombined (String file , String fileAnnot) throws IOException{
		String[][] table1 = OutputUtilities.readStringTable(file,true);
		String[][] tableAnnot = OutputUtilities.readStringTable(fileAnnot,true);
		// Headers come from the annotation table, the last one read, and are also used to find the
		// "% significant" column in the combined table.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Set<String> shared = new TreeSet<String>();
		Set<String> goren = new TreeSet<String>();
		Set<String> fairbrother = new TreeSet<String>();
		Set<String> mbnl = new TreeSet<String>();

		for (String[] row: tableAnnot){
			if (row[headers.indexOf("hg19 manual")].indexOf("Goren")>-1){
				goren.add(row[0]);
			}
			if (row[headers.indexOf("hg19 manual")].indexOf("Fairbrother")>-1){
				fairbrother.add(row[0]);
			}
			if (row[headers.indexOf("hg19 manual")].indexOf("MBNL")>-1){
				mbnl.add(row[0]);
			}
		}		
		for (String[] row: table1){
			float sig = Float.parseFloat(row[headers.indexOf("% significant")]);
			if ( sig>=0.29){
				shared.add(row[0]);
			}
		}
		System.out.println("Shared\t"+shared.size());
		System.out.println("Goren\t"+goren.size()+"\t"+CollectionUtil.sizeOverlap(shared, goren));
		System.out.println("Fairbrother\t"+fairbrother.size()+"\t"+CollectionUtil.sizeOverlap(shared, fairbrother));
		System.out.println("MBLN\t"+mbnl.size()+"\t"+CollectionUtil.sizeOverlap(shared, mbnl));
		double gorenP = TailProbs.probHyperGeometric(table1.length,shared.size(),goren.size(),CollectionUtil.sizeOverlap(shared, goren));
		double fairbrotherP = TailProbs.probHyperGeometric(table1.length,shared.size(),fairbrother.size(),CollectionUtil.sizeOverlap(shared, fairbrother));
		double mbnlP = TailProbs.probHyperGeometric(table1.length,shared.size(),mbnl.size(),CollectionUtil.sizeOverlap(shared, mbnl));
		System.out.println("Goren\t"+gorenP);
		System.out.println("Fairbrother\t"+fairbrotherP);
		System.out.println("MBNL\t"+mbnlP);
	}
		
	public static final void main ( String[] args ) throws IOException{
		OverRepresentationAnalysis script = new OverRepresentationAnalysis();
		// The first argument picks the stage. "count" needs eight arguments in total: input,
		// output prefix, k, shuffle method name, mismatch penalty, shuffle count and print flag.
		// With one argument or none, nothing runs.
		if ( args.length > 1 ){
			if ( args[0].equals("count")){
				if ( args.length < 8){
					System.out.println("./overRepresented.csh FILENAME KMER_SIZE SHUFFLE_METHOD MISMATCH_PENALTY RANDOM_ITERS PRINT_COUNTS");
					return;
				}
				script.analyzeOverRepresented(args[1],args[2],Integer.parseInt(args[3]),SegmentationAnalysis.ShuffleMethod.valueOf(args[4]),Float.parseFloat(args[5]),Integer.parseInt(args[6]) , Boolean.parseBoolean(args[7]));
			} else if ( args[0].equals("combine")){
				// Species names are given comma-separated; each names a table file of the form
				// species.base.txt.
				System.out.println("Combining results from "+args[1].split(",").length+" species");
				script.combineResults(args[1].split(","),args[2],args[3]);
			} else if ( args[0].equals("analyze_combined")){
				script.analyzeCombined(args[1],args[2]);
			}
		}
	}	
}

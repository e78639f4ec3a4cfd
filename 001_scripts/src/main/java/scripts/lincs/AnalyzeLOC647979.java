/*
 * Searches nucleotide sequences for regular-expression motifs and compares the hit counts with
 * counts in shuffled copies, alongside related analyses of CLIP peaks, expression count tables,
 * k-mers and probe windows. main picks a mode from its first argument. For analyze_sequences it
 * parses options and calls analyzeSequences, which takes sequences from a FASTA file, from a 2bit
 * genome through BED regions, or as empty placeholders per BED region in bedMode. It shuffles each
 * sequence with simpleShuffle or windowShuffle, counts hits per motif, and writes a per-sequence
 * table followed by totals with an empirical p-value. extract_sam68_target_seq writes .exonic.fa
 * and .intronic.fa files that analyze_sam68_clip_sites reads back under the same prefix, so it
 * must run first. The class keeps no state, and methods hand data on only through arguments and
 * files.
 */
package scripts.lincs;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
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
import edu.mitetix.compbio.util.UShuffle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BedData;
import org.broad.igv.bbfile.BigBedIterator;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Declares no fields, so calls never share state. getRoot, loadHSADomain and initHumanAnnotations
 * are not declared here and are inherited through ScriptBase.
 */
public class AnalyzeLOC647979 extends ScriptBase {
	
	/**
	 * Reads the two FASTA files that loadSam68CLIPSiteSeqs writes for the same prefix and runs the
	 * identical motif analysis on each set, exonic first, printing each set's size before its
	 * results.
	 */
	public void analyzeSam68CLIPSiteSeqs(String baseName, int rands) throws IOException{
		BasicSequenceContainer exonicSeqs = BasicSequenceContainer.fromFASTA(baseName + ".exonic.fa", CompressionType.UNCOMPRESSED);
		BasicSequenceContainer intronicSeqs = BasicSequenceContainer.fromFASTA(baseName + ".intronic.fa", CompressionType.UNCOMPRESSED);
		
		System.out.println("Exonic : " + exonicSeqs.size() + " sequences");
		analyzeSam68SeqSet(exonicSeqs, rands);
		System.out.println("Intronic:" + intronicSeqs.size() + " sequences");
		analyzeSam68SeqSet(intronicSeqs, rands);
	}
	
	/**
	 * Appends hits2[j] - hits1[i] for every pair where the first position is strictly smaller, so
	 * only positive distances are stored. Example: hits1 [2, 10] and hits2 [5, 12] add 3, 10 and
	 * 2. Passing one list twice counts each pair of distinct positions once and skips equal
	 * positions. Neither list needs to be sorted. The cost is the product of the two sizes.
	 */
	public void saveDistances(AbstractList<Integer> hits1, AbstractList<Integer> hits2, AbstractList<Integer> outList){
		for(int i=0; i<hits1.size(); i++){
			for(int j=0; j<hits2.size(); j++){
				if (hits1.get(i)<hits2.get(j)){
					int dist = hits2.get(j) - hits1.get(i);
					outList.add(dist);
				}
			}
		}
	}
	
	/**
	 * For each sequence, finds TAAA and TGT[AG]TATA hits and records per-sequence counts and
	 * pairwise distances. It repeats this on rands shuffled copies, then prints mean counts, a
	 * table of how many sequences exceed small hit counts, and normalised distance histograms for
	 * the real and shuffled hits.
	 */
	public void analyzeSam68SeqSet(BasicSequenceContainer seqs, int rands){
		// Sets the number of threshold rows printed below, ">0" through ">3".
		final int maxCount = 4;
		
		int[] uaaaCounts = new int[seqs.size()];
		AbstractList<Integer> uaaaDists = new ArrayList<Integer>();
		AbstractList<Integer> uaaaRandomDists = new ArrayList<Integer>();

		AbstractList<Integer> preDists = new ArrayList<Integer>();
		AbstractList<Integer> preRandomDists = new ArrayList<Integer>();

		AbstractList<Integer> uaaaPreDists = new ArrayList<Integer>();
		AbstractList<Integer> uaaaPreRandomDists = new ArrayList<Integer>();

		
		// Holds one hit count per sequence and per shuffle index, so the threshold table can count
		// shuffled sequences the same way as real ones.
		int[][] uaaaRandomCounts = new int[seqs.size()][rands];
		
		int[] preCounts = new int[seqs.size()];
		int[][] preRandomCounts = new int[seqs.size()][rands];
		
		Pattern uaaa = Pattern.compile("TAAA");
		Pattern pre = Pattern.compile("TGT[AG]TATA");
		
		UShuffle ushuff = new UShuffle();
		
		for(int i=0; i<seqs.size(); i++){
			BasicSequence seq = seqs.getSequences().get(i);
			// The sequence is upper-cased before matching because the patterns hold only
			// upper-case letters.
			String str = seq.getSeq().toUpperCase();
			
			// The false argument is the same flag that analyzeSequences passes to listInstances as
			// overlappingHits.
			AbstractList<Integer> uaaaMatches = LincUtils.listInstances(str, uaaa, false);
			AbstractList<Integer> preMatches = LincUtils.listInstances(str, pre, false);
			saveDistances(uaaaMatches, uaaaMatches, uaaaDists);
			saveDistances(preMatches, preMatches, preDists);
			// Calling saveDistances in both directions into uaaaPreDists keeps cross distances
			// whichever motif comes first along the sequence. Only pairs at the same position are
			// left out.
			saveDistances(uaaaMatches, preMatches, uaaaPreDists);
			saveDistances(preMatches, uaaaMatches, uaaaPreDists);
			
			uaaaCounts[i] = uaaaMatches.size();
			preCounts[i] = preMatches.size();
			
			for(int rand=0; rand<rands; rand++){
				// Allocates a fresh output buffer for every shuffle. The shuffle call matches
				// simpleShuffle(str, ushuff, 2).
				char[] shuffledChars = new char[str.length()];
				ushuff.shuffle(str.toCharArray(), shuffledChars, str.length(), 2);
				String shuffled = new String(shuffledChars);
				
				AbstractList<Integer> uaaaMatchesShuff = LincUtils.listInstances(shuffled, uaaa, false);
				AbstractList<Integer> preMatchesShuff = LincUtils.listInstances(shuffled, pre, false);
				
				saveDistances(uaaaMatchesShuff, uaaaMatchesShuff, uaaaRandomDists);
				saveDistances(preMatchesShuff, preMatchesShuff, preRandomDists);
				saveDistances(uaaaMatchesShuff, preMatchesShuff, uaaaPreRandomDists);
				saveDistances(preMatchesShuff, uaaaMatchesShuff, uaaaPreRandomDists);
				
				uaaaRandomCounts[i][rand] = uaaaMatchesShuff.size();
				preRandomCounts[i][rand] = preMatchesShuff.size();
			}
			
		}
		
		System.out.println(String.format("%3.2f", VecCalc.average(uaaaCounts)) + " UAAA on average");
		System.out.println(String.format("%3.2f", VecCalc.average(preCounts)) + " PRE on average");
		
		// countAboveUAAA[j] counts sequences with more than j hits. Example: per-sequence counts
		// 0, 2 and 5 give [2, 2, 1, 1].
		int[] countAboveUAAA = new int[maxCount];
		for(int i=0; i<uaaaCounts.length; i++){
			for(int j=0; j<maxCount; j++) countAboveUAAA[j] += (uaaaCounts[i] > j ? 1 : 0);
		}
		
		int[] countAbovePRE = new int[maxCount];
		for(int i=0; i<preCounts.length; i++){
			for(int j=0; j<maxCount; j++) countAbovePRE[j] += (preCounts[i] > j ? 1 : 0);
		}

		// Sums over every shuffle, so the value at j is a total across all rands rounds. The print
		// below divides it by rands to give the expected number of sequences per round.
		int[] randomAboveUAAA = new int[maxCount];
		for(int i=0; i<preCounts.length; i++){
			for(int j=0; j<maxCount; j++){
				for(int r=0; r<rands; r++) randomAboveUAAA[j] += (uaaaRandomCounts[i][r] > j ? 1 : 0);
			}
		}
		
		
		int[] randomAbovePRE = new int[maxCount];
		for(int i=0; i<preCounts.length; i++){
			for(int j=0; j<maxCount; j++){
				for(int r=0; r<rands; r++) randomAbovePRE[j] += (preRandomCounts[i][r] > j ? 1 : 0);
			}
		}

		// Each row gives the threshold, the observed and mean shuffled sequence counts for UAAA,
		// then the same two for PRE. With rands 0 the float division 0/0 prints NaN.
		for(int j=0; j<maxCount; j++) System.out.println(">" + j + " " + countAboveUAAA[j] + " " + String.format("%3.2f", 1f*randomAboveUAAA[j]/rands)
				+ " " + countAbovePRE[j] + " " + String.format("%3.2f", 1f*randomAbovePRE[j]/rands));
		
		System.out.println("----");

		// With maxDist 60 and bin 3, countDistances returns 21 bins, and each row printed below is
		// one bin index.
		int maxDist = 60;
		int bin = 3;
		double[] histUAAADists = countDistances(uaaaDists, maxDist, bin);
		double[] histPREDists = countDistances(preDists, maxDist, bin);
		double[] histUAAAPREDists = countDistances(uaaaPreDists, maxDist, bin);

		double[] histUAAARandomDists = countDistances(uaaaRandomDists, maxDist, bin);
		double[] histPRERandomDists = countDistances(preRandomDists, maxDist, bin);
		double[] histUAAAPRERandomDists = countDistances(uaaaPreRandomDists, maxDist, bin);

	
		for (int i=0; i<histUAAADists.length; i++){
			System.out.println(i + "\t" + String.format("%3.2g", histUAAADists[i])
					+ "\t" + String.format("%3.2g", histUAAARandomDists[i])
					+ "\t" + String.format("%3.2g", histPREDists[i])
					+ "\t" + String.format("%3.2g", histPRERandomDists[i])
					+ "\t" + String.format("%3.2g", histUAAAPREDists[i])
					+ "\t" + String.format("%3.2g", histUAAAPRERandomDists[i])
					);
		}
	}
	
	/**
	 * Bins distances into max/bin + 1 slots. A distance above max-1 is clamped to max-1 before
	 * integer division by bin, so the top filled bin pools all long gaps. Each hit adds 1/size, so
	 * a non-empty list yields fractions summing to 1, and an empty list yields zeros without
	 * dividing. Example: with max 60 and bin 3, distance 7 goes to bin 2 and distance 100 becomes
	 * 59, which goes to bin 19.
	 */
	protected double[] countDistances(AbstractList<Integer> dists, int max, int bin){
		double[] out = new double[max/bin + 1];
		for(int dist : dists){
			out[Math.min(max-1, dist)/bin] += 1./dists.size();
		}
		return out;
	}
	
	/**
	 * Extracts genomic sequence around each CLIP peak from the hg19 2bit file. Each peak is filed
	 * as exonic if some gene's exons cover at least half of it, otherwise as intronic if some
	 * gene's span covers at least half. The two groups are written to FASTA files named outFile
	 * plus .exonic.fa and .intronic.fa. Peaks matching no gene are dropped.
	 */
	public void loadSam68CLIPSiteSeqs(String bedFile, String geneFile, int flank, int maxLen, String outFile) throws Exception{
		TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
		
		// Peaks and genes are read as separate BED databases. The gzip setting is chosen from the
		// .gz suffix, so the file name must reflect the compression.
		LocatedGeneDb peaks = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, false,
				bedFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t", false, false);
		
		LocatedGeneDb geneDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneFile, true, 
				geneFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		
		BasicSequenceContainer exonicStrs = new BasicSequenceContainer();
		BasicSequenceContainer intronicStrs = new BasicSequenceContainer();
		
		// Selects each chromosome in the 2bit reader before loading fragments, because
		// loadFragment reads from the current sequence.
		for(String chr : peaks.getChrNames()){
			tbp.setCurrentSequence(chr);
			for(LocatedGene peak : peaks.getGenesByChr(chr)){
				// Padding is the smaller of flank and maxLen minus half the peak length, using
				// integer division. Example: flank 50 and maxLen 100 give 50 for a 40-base peak
				// and 10 for a 180-base peak. For peaks longer than twice maxLen the padding turns
				// negative and trims the fragment from both ends.
				int padding = (int) Math.min(flank, maxLen - peak.getLength()/2);
				// The second argument is a length, not an end: (end + padding) - (start -
				// padding), which is the peak length plus twice the padding.
				String str = tbp.loadFragment((int) (peak.getStart() - padding), (int) (peak.getEnd()+padding - (peak.getStart() - padding)));
				LocatedGene exonic = null;
				LocatedGene intronic = null;
				// The first gene whose exons cover half the peak wins and ends the scan. Among
				// genes passing only the span test, the last one seen before that point is kept.
				// The checks at the add step give exonic precedence over intronic.
				for(LocatedGene gene : geneDB.getGenesByChr(chr)){
					if (gene.getExonOverlap(peak.getPosition()) >= peak.getLength()/2){
						exonic = gene;
						break;
					}
					if (gene.getOverlap(peak.getPosition()) >= peak.getLength()/2){
						intronic = gene;
					}
				}
				
				if (exonic != null)
					exonicStrs.addSequence(new BasicSequence(exonic.getIdentifier() + "|" + exonic.getName() + "|" + peak.getPosition(), str));
				else if (intronic != null)
					intronicStrs.addSequence(new BasicSequence(intronic.getIdentifier() + "|" + intronic.getName() + "|" + peak.getPosition(), str));
			}
			tbp.close();
		}
		
		exonicStrs.writeSequences(outFile + ".exonic.fa");
		intronicStrs.writeSequences(outFile + ".intronic.fa");
	}
	
	/**
	 * Copies column 1 of the mapped-sequence table into a plain list, one value per line, keeping
	 * only values longer than 9 characters.
	 */
	public void preparePARSequences() throws IOException{
		String[][] table = OutputUtilities.readStringTable("lincs/1267/mapped_sequences.txt", true);

		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\datasets\\pum_seqs.txt");
		for(String[] row : table){
			if (row[1].length()>9) bw.write(row[1] + "\n");
		}
		bw.close();
	}
	
	/**
	 * Passes the mock, knock-down and overexpression count files in that order. The first file is
	 * the reference for every ratio in analyzeCombinedCounts, and analyzeFoldChanges later reads
	 * the columns of this output.
	 */
	public void analyzeCombinedCounts() throws IOException{
		String[] filenames = new String[]{
				"W:\\labuser\\datasets\\linc1267\\linc1267_mock.counts.txt",
				"W:\\labuser\\datasets\\linc1267\\linc1267_KD.counts.txt",
				"W:\\labuser\\datasets\\linc1267\\linc1267_OE.counts.txt"
		};
		
		analyzeCombinedCounts("W:\\labuser\\datasets\\linc1267\\linc1267.refseq.txt", filenames, 
			"W:\\labuser\\annotations\\hg18.refseq_genes.12202010.txt", true, 50f, 0.5f);
		
	}
	
	/**
	 * Each used cell, taken from column col + 3, is '|'-separated. Field 1 is written as the id
	 * and field 3 as the expression value. Example: "a|NM_1|b|12.5" yields "NM_1\t12.5". Cells
	 * equal to "-" are skipped, and a cell with fewer than four fields raises an
	 * ArrayIndexOutOfBoundsException.
	 */
	public void extractFromCufflinks(String filename, int col, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String[] row : OutputUtilities.readStringTable(filename, false)){
			if(!row[col + 3].equals("-")){
				String id = row[col + 3].split("\\|")[1];
				float exp = Float.parseFloat(row[col + 3].split("\\|")[3]);
				bw.write(id + "\t" + exp + "\n");
			}
		}
		bw.close();
	}
	
	/**
	 * Finds motif hits on an upper-cased copy but tests case on the original string, so hits lying
	 * in lower-case stretches can be told apart. It tallies the gaps between hit start positions
	 * in a TreeMap and prints a count for every distance from 0 to maxDist.
	 */
	public void analyzeDistances(Collection<String> strs, String motif, int maxDist, boolean upperCaseOnly){
		Pattern pat = Pattern.compile(motif);		
		Map<Integer, Integer> dists = new TreeMap<Integer, Integer>();
		
		for(String str : strs){
			String upper = str.toUpperCase();
			AbstractList<Integer> poses = LincUtils.listInstances(upper, pat, false);
			AbstractList<String> matches = LincUtils.listInstanceMatches(upper, pat, false);
			AbstractList<Boolean> isUpperCase = new ArrayList<Boolean>();
			
			// A hit counts as upper case if any of its characters is A to Z in the original
			// string. poses.get(i) and matches.get(i) must describe the same hit, so the two lists
			// have to stay aligned.
			for(int i=0; i<poses.size(); i++){
				boolean upperCase = false;
				for(int k=0; k<matches.get(i).length(); k++){
					if (str.charAt(poses.get(i)+k)>='A' && str.charAt(poses.get(i)+k)<='Z') upperCase=true;
				}
				isUpperCase.add(upperCase);
			}
			// Every pair with i < j and a gap of at most maxDist is counted; with upperCaseOnly at
			// least one of the two hits must be upper case. Counts pool across all strings.
			for(int i=0; i<poses.size(); i++){
				for(int j=i+1; j<poses.size(); j++){
					if ((!upperCaseOnly || isUpperCase.get(i) || isUpperCase.get(j)) && poses.get(j)-poses.get(i) <= maxDist){
						CollectionUtil.incCountMap(dists, poses.get(j)-poses.get(i));
					}
				}
			}
		}

		// Prints every distance up to maxDist, writing 0 for gaps never seen, so the output has
		// maxDist + 1 rows.
		for(int i=0; i<=maxDist; i++){
			System.out.println(i + "\t" + (dists.containsKey(i) ? dists.get(i) : 0));
		}
	}

	/**
	 * Merges several id-to-count tables into one table of genes from dbFile. It writes raw counts,
	 * ratios against the first file, and log2 ratios. Genes flagged "1" and genes whose highest
	 * raw count is not above minExp are left out.
	 */
	public void analyzeCombinedCounts(String outFile, String[] filenames, String dbFile, boolean normTotal, float minExp, float pseudo) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), dbFile);
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/refseq2gene.txt");
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		Set<String> allIds = new HashSet<String>();
		Map[] maps = new Map[filenames.length];
		float[] totals = new float[maps.length];
		// Without normalisation every divisor is 1, so rel reduces to pseudo + count.
		if (!normTotal) Arrays.fill(totals, 1f);
		for(int i=0; i<maps.length; i++){
			maps[i] = TranslationUtilities.loadMapping(filenames[i]);
			// When normalising, each file's divisor is the sum of all its values. A non-numeric
			// value raises a NumberFormatException here.
			if (normTotal) for(String id : (Set<String>) maps[i].keySet()){
				totals[i] += Float.parseFloat((String) maps[i].get(id));
			}
			allIds.addAll(maps[i].keySet());
		}
		
		for(String id : allIds){
			// Ids absent from the gene database are skipped before any parsing, which also keeps
			// the db.getGeneByID call below from seeing unknown ids.
			if (!db.getIdentifiers().contains(id)) continue;
			float[] prof = new float[filenames.length];
			float[] rel = new float[filenames.length];
			
			for(int i=0; i<maps.length; i++){
				if (maps[i].containsKey(id)){
					prof[i] = Float.parseFloat((String) maps[i].get(id));
					// rel stays 0 for a file that lacks the id, so the pseudocount applies only
					// where a value exists. Example: pseudo 0.5, mock 99.5 and KD 49.5 with equal
					// totals give a ratio of 0.5 and a log2 of -1.
					rel[i] = (pseudo+prof[i])/totals[i];
				}
			}
			float maxExp = VecCalc.getMax(prof);
			LocatedGene gene = db.getGeneByID(id);
			// The flag test runs before the expression threshold, so flagged genes are dropped
			// whatever their counts.
			if (gene.getProps().containsKey("Flagged") && gene.getProp("Flagged").equals("1")) continue;
			if (maxExp <= minExp) continue;
			
			// geneid is written as "null" when no mapping exists, and the symbol stays empty
			// unless both the mapping and the gene database entry exist.
			String geneid = ens2gene.get(id);
			String symbol = "";
			if (geneid!=null && domain.getEntry(geneid)!=null){
				symbol = domain.getEntry(geneid).getName();
			}
			bw.write(id + "\t" + gene.getPositionString() + "\t" + geneid + "\t" + symbol);
			for(int k=0; k<prof.length; k++) bw.write("\t" + prof[k]);
			// Ratio columns start at k = 1 because column 0 is the reference. The next loop writes
			// the same ratios converted to log2 by dividing natural logs.
			for(int k=1; k<prof.length; k++) bw.write("\t" + (rel[k]/rel[0]));
			for(int k=1; k<prof.length; k++) bw.write("\t" + (Math.log(rel[k]/rel[0])/Math.log(2)));
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Sorts genes into twelve nested modules by knock-down and overexpression fold change, writes
	 * the module sets, computes annotation enrichment against a background of all database genes,
	 * and opens the interactive viewer.
	 */
	public void analyzeFoldChanges() throws IOException{
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.refseq_genes.12202010.txt");
		Map<String, String> ens2gene = TranslationUtilities.loadMapping(getRoot() + "conversion/hsa/refseq2gene.txt");

		InteractionMap im = new InteractionMap("-");
		Module kdDown125 = new Module("KD down 1.25-fold", im);
		Module kdDown15 = new Module("KD down 1.5-fold", im);
		Module kdDown2 = new Module("KD down 2-fold", im);
		
		Module kdUp15 = new Module("KD up 1.5-fold", im);
		Module kdUp125 = new Module("KD up 1.25-fold", im);
		Module kdUp2 = new Module("KD up 2-fold", im);
		
		Module oeDown15 = new Module("OE down 1.5-fold", im);
		Module oeDown125 = new Module("OE down 1.25-fold", im);
		Module oeDown2 = new Module("OE down 2-fold", im);
		
		Module oeUp15 = new Module("OE up 1.5-fold", im);
		Module oeUp125 = new Module("OE up 1.25-fold", im);
		Module oeUp2 = new Module("OE up 2-fold", im);
		
		// The background holds every identifier in the RefSeq gene database translated to gene ids
		// through the same mapping file that analyzeCombinedCounts uses.
		Set<String> bgSet = new HashSet<String>(TranslationUtilities.translate(db.getIdentifiers(), ens2gene));
		
		// Reads the table that analyzeCombinedCounts() writes. There column 2 is the gene id and
		// columns 7 and 8 are the knock-down and overexpression ratios against mock.
		for(String[] row : OutputUtilities.readStringTable("W:\\labuser\\datasets\\linc1267\\linc1267.refseq.txt", false)){
			String geneid = row[2];
			float foldKD = Float.parseFloat(row[7]);
			float foldOE = Float.parseFloat(row[8]);
			
			// 0.8 is 1/1.25, so the down sets mirror the up thresholds. The nesting makes each
			// stricter set a subset of the looser one. Example: a fold of 0.6 joins the 1.25 and
			// 1.5 down sets but not the 2-fold set. Folds from 0.8 to 1.25 join no set.
			if (foldKD < 0.8f){
				kdDown125.addNode(im.getOrAddInteractor(geneid));
				if (foldKD < 1f/1.5f){
					kdDown15.addNode(im.getOrAddInteractor(geneid));
					if (foldKD < 1f/2f){
						kdDown2.addNode(im.getOrAddInteractor(geneid));
					}
				}
			}else{
				if (foldKD > 1.25){
					kdUp125.addNode(im.getOrAddInteractor(geneid));
					if (foldKD > 1.5){
						kdUp15.addNode(im.getOrAddInteractor(geneid));
						if (foldKD > 2f){
							kdUp2.addNode(im.getOrAddInteractor(geneid));
						}
					}
				}
			}
			
			// Applies the same nested thresholds to the overexpression ratio independently, so a
			// gene can belong to both a KD and an OE module.
			if (foldOE < 0.8f){
				oeDown125.addNode(im.getOrAddInteractor(geneid));
				if (foldOE < 1f/1.5f){
					oeDown15.addNode(im.getOrAddInteractor(geneid));
					if (foldOE < 1f/2f){
						oeDown2.addNode(im.getOrAddInteractor(geneid));
					}
				}
			}else{
				if (foldOE > 1.25){
					oeUp125.addNode(im.getOrAddInteractor(geneid));
					if (foldOE > 1.5){
						oeUp15.addNode(im.getOrAddInteractor(geneid));
						if (foldOE > 2f){
							oeUp2.addNode(im.getOrAddInteractor(geneid));
						}
					}
				}
			}
		}
		
		// Collects all twelve modules before writeClick and computeEnrichments run, so both see
		// the complete set.
		ModuleSet sm = new ModuleSet("-");
		sm.addModule(kdUp125); sm.addModule(kdDown125);
		sm.addModule(kdUp15); sm.addModule(kdDown15);
		sm.addModule(kdUp2); sm.addModule(kdDown2);
		sm.addModule(oeUp125); sm.addModule(oeDown125);
		sm.addModule(oeUp15); sm.addModule(oeDown15);
		sm.addModule(oeUp2); sm.addModule(oeDown2);

		sm.writeClick("lincs/LOC647979.sets.txt");

		AnnotationDBManager paths = initHumanAnnotations(domain);
		sm.computeEnrichments(paths, bgSet);		
		
        // Symbols are resolved on the interaction map before it is handed to SubsetAnalyzer
        // together with the module set, annotations and background.
        im.obtainSymbols(domain);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm}, im, null, species, domain, paths, null, null, bgSet);
		
		applic.startViewer();
	}
	
	/**
	 * Counts every k-mer of the LOC647979 sequence and, separately, the reverse complement of
	 * every k-mer. For each k-mer it takes the smaller of its own count and its count among
	 * reverse complements, a measure of how many stretches could pair with it. It prints the top
	 * 30 k-mers by count and then by that paired count. Example: for k = 3 and "AAATTT", each of
	 * AAA, AAT, ATT and TTT has count 1 and paired count 1.
	 */
	public void analyzeKMers(int k) throws IOException{
		BasicSequenceContainer seqs = new BasicSequenceContainer();

		seqs.readSequences("lincs/1267/humanSeq.fa", CompressionType.UNCOMPRESSED);
		String seq = seqs.getSequence("LOC647979").iterator().next().getSeq().toUpperCase();
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		Map<String, Integer> revMap = new HashMap<String, Integer>();
		// The inclusive bound yields length - k + 1 windows, and none when k exceeds the length.
		for(int i=0; i<=seq.length()-k; i++){
			CollectionUtil.incCountMap(countMap, seq.substring(i, i+k));
			CollectionUtil.incCountMap(revMap, AnalyzeTissueConservation.getDNAReverseComplement(seq.substring(i, i+k)));
		}
		AbstractList<String> merList = new ArrayList<String>();
		AbstractList<Integer> countList = new ArrayList<Integer>();
		AbstractList<Integer> matchList = new ArrayList<Integer>();
		
		// merList, countList and matchList are filled in the same iteration, so one index
		// addresses the same k-mer in all three. The rank arrays below depend on that.
		for(String mer : countMap.keySet()){
			merList.add(mer);
			countList.add(countMap.get(mer));
			
			matchList.add(Math.min(countMap.get(mer), revMap.containsKey(mer) ? revMap.get(mer) : 0));
		}
		
		int[] countArr = new int[countList.size()];
		for(int i=0; i<countArr.length; i++) countArr[i] = countList.get(i); 
		int[] ranks = VecCalc.sortWithRanks(countArr);
	
		// The code indexes merList with ranks starting from the last entry and moving back. At
		// most 30 lines are printed, or fewer when there are fewer distinct k-mers.
		for(int i=0; i<Math.min(merList.size(), 30); i++){
			String mer = merList.get(ranks[ranks.length-i-1]);
			System.out.println(">" + mer);
			System.out.println(mer + "\t" + countMap.get(mer));
		}
		
		System.out.println("Reverse matches");
		
		countArr = new int[countList.size()];
		for(int i=0; i<countArr.length; i++) countArr[i] = matchList.get(i); 
		ranks = VecCalc.sortWithRanks(countArr);
	
		for(int i=0; i<Math.min(matchList.size(), 30); i++){
			String mer = merList.get(ranks[ranks.length-i-1]);
			// Only k-mers that also occur as a reverse complement are printed, so this list can be
			// shorter than 30.
			if (revMap.containsKey(mer)){
				System.out.println(">" + mer);
				System.out.println(mer + "\t" + countMap.get(mer) + "\t" + revMap.get(mer) + "\t" + AnalyzeTissueConservation.getDNAReverseComplement(mer));
			}
		}
	}
	
	/**
	 * Writes one line per header of refseq.hg18.all to LOC647979.motifs.txt, with two columns per
	 * entry of motifs, and prints a summary line at the end.
	 */
	public void operate() throws IOException{
		BasicSequenceContainer seqs = new BasicSequenceContainer();

		seqs.readSequences("lincs/1267/refseq.hg18.all", CompressionType.UNCOMPRESSED);

		String[] motifs = new String[]{
				"TGTGTATATA"				
		};
		Pattern[] pats = new Pattern[motifs.length];
		for(int k=0; k<pats.length; k++) pats[k] = Pattern.compile(motifs[k]);

		BufferedWriter bw = OutputUtilities.openOutput("lincs/1267/LOC647979.motifs.txt");
		
		int withHit = 0;
		int totalHits = 0;
		for(String header : seqs.getAllHeaders()){
			// Only the first sequence stored under each header is used.
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			bw.write(header);

			for(int k=0; k<motifs.length; k++){
				int count = 0;
				totalHits += count;
				if (count>0) withHit++;
				bw.write("\t" + count + "\t" + (float) count/seq.length());
			}
			bw.write("\n");
		}
		System.out.println(withHit + " sequences have " + totalHits + " hits");
		bw.close();
	}
	
	
	/**
	 * Prints BED-style lines for motif hits in one lincRNA sequence fetched by its full header.
	 * Each offset is converted to genomic coordinates by counting back from 34102296, the range
	 * end in that header, because the header gives strand '-'.
	 */
	public void annotateSites() throws IOException{
		BasicSequenceContainer seqs = new BasicSequenceContainer();

		seqs.readSequences("W:\\labuser\\sequence\\hg18.allLincs.fa", CompressionType.UNCOMPRESSED);
		String seq = seqs.getSequence("hg18_ct_allLincs_4548_NR_027451 range=chr20:34096954-34102296 5'pad=0 3'pad=0 strand=- repeatMasking=N").iterator().next().getSeq();
		String[] motifs = new String[]{
				"TGTA.ATA",
				"TGTG.ATA",
				"ACATCTAGTCT",
				"CTAGATGTTT",
				"AAACATCTAG"
		};

		Pattern[] pats = new Pattern[motifs.length];
		for(int k=0; k<pats.length; k++) pats[k] = Pattern.compile(motifs[k]);

		for(int i=0; i<pats.length; i++){
			Matcher match = pats[i].matcher(seq);
			boolean find = match.find();
			while(find){
				int pos = match.start();
				// Uses the pattern string's length as the hit length. That holds for these
				// patterns because each '.' matches exactly one character. Example: "TGTA.ATA" at
				// offset 0 becomes 34102288 to 34102296.
				System.out.println("chr20" + "\t" + (34102296-pos-motifs[i].length()) + "\t" + (34102296-pos) + "\t"
				                   + motifs[i] + "\t" + 1000 + "\t" + '-');
				// Resuming at the end of the match means hits of one pattern never overlap.
				find = match.find(pos+match.group().length());
			}		
		}
	}
	
	/**
	 * For every RefSeq gene, counts the Pum2 PAR-CLIP tags on the same chromosome that overlap its
	 * exons, and prints the genes with more than 3 such tags. Each chromosome costs genes times
	 * tags comparisons.
	 */
	public void analyzeOverlapWithCLIPTags() throws IOException{
		LocatedGeneDb pumCLIP = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/1267/PAR_CLIP_Pum2.bed", false);
		LocatedGeneDb humanGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\refseq_genes.txt");

		for(String chr : humanGenes.getChrNames()){
			for(LocatedGene gene : humanGenes.getGenesByChr(chr)){
				int allTags = 0;
				
				for(LocatedGene pumTag : pumCLIP.getGenesByChr(chr)){
					if (gene.getExonOverlap(pumTag)>0){
						allTags++;
					}
				}
				if (allTags>3) System.out.println(gene.getIdentifier() + "\t" + gene.getName() + "\t" + allTags);
			}
				
		}
	}

	/**
	 * Keeps the PAR-CLIP mapping rows whose column 1 is not "+" and whose column 7 contains "A>G".
	 * It merges their intervals into clusters and prints the clusters built from at least two
	 * sites, followed by their number.
	 */
	public void clusterPARClipSites() throws IOException{
		String[][] table = OutputUtilities.readStringTable("W:\\labuser\\datasets\\pum_seqs.rel.map", false);
		
		AbstractList<GenePositionInfo> poses = new ArrayList<GenePositionInfo>();
		for(String[] row : table){
			if (row[1].equals("+")) continue;
			if (row[7].indexOf("A>G")==-1) continue;
			// Column 2 is the chromosome and column 3 the start. The end is the start plus the
			// length of the string in column 4, and the strand is the first character of column 1.
			long start = Long.parseLong(row[3]);
			long end = start + row[4].length();
			poses.add(new GenePositionInfo(row[2], start, end, row[1].charAt(0)));
		}
		
		// Sorting first lets each cluster grow in position order as later sites are merged in.
		Collections.sort(poses);
		AbstractList<GenePositionInfo> clusters = new ArrayList<GenePositionInfo>();
		AbstractList<Integer> clusterSizes = new ArrayList<Integer>();

		for(int i = 0; i<poses.size(); ){
			GenePositionInfo pos = poses.get(i);
			boolean newCluster = true;
			// A site is merged into every cluster it overlaps, so it can raise more than one
			// cluster's size and span. Example: 100–110 and 105–115 form one cluster of size 2,
			// while 200–210 starts its own cluster and is not printed.
			for(int j=0; j<clusters.size(); j++){
				if (pos.getOverlap(clusters.get(j)) > 0){
					newCluster = false;
					clusters.get(j).setStart(Math.min(clusters.get(j).getStart(), pos.getStart()));
					clusters.get(j).setEnd(Math.max(clusters.get(j).getEnd(), pos.getEnd()));
					clusterSizes.set(j, clusterSizes.get(j) + 1);
				}
			}		
			if (newCluster){
				// The cluster list holds the same object as poses, so widening a cluster later
				// also changes that entry in poses. The scan has already moved past it.
				clusters.add(pos);
				clusterSizes.add(1);
			}
			i++;
		}
		
		int totalClusters = 0;
		for(int j=0; j<clusters.size(); j++){
			GenePositionInfo pos = clusters.get(j);
			if (clusterSizes.get(j) >= 2){
				System.out.println(pos.getChromosome() + "\t" + pos.getStart() + "\t" + pos.getEnd());
				totalClusters++;
			}
		}
		
		System.out.println(totalClusters + " clusters");
	}
	
	/**
	 * Scores every 20-base window of the sequence as a probe. It skips windows containing 'N' and
	 * writes the start position, the reverse complement, the GC percentage, and how many windows
	 * of the sequence lie at Hamming distance 0, 1, 2 and 3.
	 */
	public void analyzePotentialProbes() throws IOException{
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("lincs/linc00657.fa", CompressionType.UNCOMPRESSED);
		BufferedWriter bw = OutputUtilities.openOutput("lincs/linc00657.probes.txt");
		String str = seqs.getSequences().iterator().next().getSeq();
		
		final int windowLen = 20;
		for(int i=0; i<str.length() - windowLen; i++){
			String substr = str.substring(i, i+windowLen);
			if (substr.indexOf('N') > -1) continue; // skip probes that have ambiguous positions
			
			int gc = 0;
			// The GC test is case-sensitive, so lower-case g and c are not counted. Example: 9 G
			// or C out of 20 gives 45.0.
			for(int k=0; k<substr.length(); k++) if (substr.charAt(k)=='G' || substr.charAt(k)=='C') gc++;
			int[] withMM = new int[4];
			
			// Uses the same bound as the outer loop, so the window is compared with itself and
			// withMM[0] is at least 1. Distances of 4 or more are not kept.
			for(int j=0; j<str.length() - windowLen; j++){
				String substr2 = str.substring(j, j+windowLen);
				int mm = 0;
				for(int k=0; k<substr.length(); k++) if (substr.charAt(k)!=substr2.charAt(k)) mm++;
				if (mm<4) withMM[mm]++;
			}
			
			bw.write(i + "\t" + AnalyzeTissueConservation.getDNAReverseComplement(substr));
			bw.write("\t" + 100.0f*gc/windowLen);
			for(int k=0; k<withMM.length; k++) bw.write("\t" + withMM[k]);
			bw.write("\n");
			
		}
		bw.close();
	}
	
	/**
	 * Counts matches whose first hairpinLength characters are the reverse complements of the last
	 * hairpinLength characters, read from the end. Example: with 2, "GAxxTC" counts because G
	 * pairs with the final C and A with the T before it. hairpinLength must not exceed the match
	 * length, or charAt throws.
	 */
	public static int countInstancesWithHairpin(String seq, Pattern pat, int hairpinLength, boolean printMatches){
		int matches = 0;
		Matcher match = pat.matcher(seq);
		boolean find = match.find();
		while(find){
			int pos = match.start();
			String matchStr = match.group();
			boolean hairpin = true;
			for(int k=0; k<hairpinLength; k++){
				if (AnalyzeTissueConservation.getDNAReverseComplement(matchStr.charAt(k)) != matchStr.charAt(matchStr.length()-k-1)){
					hairpin=false;
					break;
				}
			}
			if (hairpin){
				if (printMatches) System.out.println(matchStr);
				matches++;
			}
			// find(int) resets the matcher and searches again from one past the previous start, so
			// overlapping matches are all tested.
			find = match.find(pos+1);
		}
		
		return matches;
	}
	
	/**
	 * Shuffles the whole sequence in one call, passing kmerPreserved on to UShuffle, and returns a
	 * string of the same length.
	 */
	protected String simpleShuffle(String seq, UShuffle ushuff, int kmerPreserved){
		char[] shuffledChars = new char[seq.length()];
		ushuff.shuffle(seq.toCharArray(), shuffledChars, seq.length(), kmerPreserved);
		return new String(shuffledChars);		
	}
	
	/**
	 * Shuffles each full window of windowLen characters separately, then shuffles the last
	 * windowLen characters (or the whole sequence if shorter) and writes them over the tail.
	 * Example: length 25 with windowLen 10 gives windows 0–9 and 10–19, then the final chunk 15–24
	 * overwrites 15–19 and appends 20–24. A sequence shorter than one window is shuffled as a
	 * single chunk.
	 */
	protected String windowShuffle(String seq, UShuffle ushuff, int windowLen, int kmerPreserved){
		StringBuffer sb = new StringBuffer();
		
		for(int wind=0; wind<seq.length()/windowLen; wind++){
			char[] shuffledChars = new char[windowLen];
			ushuff.shuffle(seq.substring(wind*windowLen, wind*windowLen+windowLen).toCharArray(), shuffledChars, shuffledChars.length, kmerPreserved);
			sb.append(shuffledChars);
		}
		
		{
			// The last chunk
		
			int lastWind = Math.min(windowLen, seq.length());
			char[] shuffledChars = new char[lastWind];
			int lastWindStart = seq.length() - lastWind;
			ushuff.shuffle(seq.substring(lastWindStart, seq.length()).toCharArray(), shuffledChars, shuffledChars.length, kmerPreserved);
			for(int pos = seq.length() - lastWind; pos<seq.length(); pos++){
				if (pos<sb.length()){ // Overwrite positions already filled by the full windows
					sb.setCharAt(pos, shuffledChars[pos-lastWindStart]);
				}else{	
					sb.append(shuffledChars[pos-lastWindStart]);
				}
			}
		}
		
		// Checks that the assembled string has the input length, since the tail step mixes
		// overwriting and appending.
		if (sb.length()!=seq.length()) throw new IllegalStateException("Something wrong with shuffling - original sequence was " + seq.length() + "; shuffled is " + sb.length());
		return sb.toString();
	}
	
	/**
	 * Counts hits of each motif in each sequence or BED region and compares them with the mean
	 * over rands shuffled copies. It can add bigWig signal scores and hit length and position
	 * extremes, and can write site files. It ends with totals, enrichment and an empirical p-value
	 * per motif.
	 */
	public void analyzeSequences(String file, String mapFile, String[] motifs, int[] hairpinLen, int rands, String outFile,
			boolean writeSites, boolean writeSitesAll,
			String bedFile, String bigWigFile, boolean bed6, boolean genomeFile, int windowShuff, boolean bedMode,
			String tableFile, boolean cds, boolean utr5, boolean utr3, boolean overlappingHits, boolean reportMinHitLength, 
			boolean reportMaxHitLength, boolean reportMinHitPos, boolean reportMaxHitPos,boolean writeSeqs, int kmerPreserved) throws IOException{
		Map<String,String> refseq2name = new HashMap<String,String>();
		// Without a map file the map stays empty, so the Name column reads "null".
		if (mapFile!=null && !mapFile.equals("NONE")) refseq2name = TranslationUtilities.loadMapping(mapFile);
		LocatedGeneDb db = null;
		if (bedFile!=null){
			db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, !bed6,
					bedFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
			System.out.println("BED file provided with " + db.getAllGenes().size() + " regions");
		}
		
		// These restrictions read db, so a BED file is required. cds takes precedence over utr5,
		// and utr5 over utr3. Genes with no coding exons are dropped entirely. The UTR span
		// depends on strand: the 5' UTR is start to cdsStart on '+' and cdsEnd to end on '-', and
		// the 3' UTR is the reverse. Each new entry keeps the original CDS bounds and properties
		// with its exons clipped to the span.
		if (cds || utr3 || utr5){
			LocatedGeneDb newDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			for(LocatedGene gene : db.getAllGenes()){
				if (gene.getCDSExonicLength()==0) continue; // No CDS
				if (cds){
					newDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getCdsStart(), gene.getCdsEnd(), 
							gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), 
							gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), gene.getProps());
				}else if (utr5){
					if (gene.get5UTRExonicLength()==0) continue; // No 5'UTR
					if (gene.getOrientation()=='+'){
						newDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getCdsStart(), 
								gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), 
								gene.getExons(gene.getStart(), gene.getCdsStart()), gene.getProps());
					}else{
						newDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getCdsEnd(), gene.getEnd(), 
								gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), 
								gene.getExons(gene.getCdsEnd(), gene.getEnd()), gene.getProps());
					}
				}else if (utr3){
					if (gene.get3UTRExonicLength()==0) continue; // No 3'UTR
					if (gene.getOrientation()=='+'){
						newDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getCdsEnd(), gene.getEnd(), 
								gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), 
								gene.getExons(gene.getCdsEnd(), gene.getEnd()), gene.getProps());
					}else{
						newDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getCdsStart(), 
								gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), 
								gene.getExons(gene.getStart(), gene.getCdsStart()), gene.getProps());
					}
				}
			}
			db=newDB;
			System.out.println("BED file reduced to just " + db.getAllGenes().size() + " regions");
		}
		
		BBFileReader bwReader = null;
		BBFileReader[] bedDBs = null;
		
		// In bedMode each motifs entry is read as a path to a bigBed file of precomputed hits, one
		// reader per motif.
		if (bedMode){
			if (bedFile == null) throw new IllegalStateException("BED file must be provided for in bedMode");
			bedDBs = new BBFileReader[motifs.length];
			for(int i=0; i<bedDBs.length; i++) bedDBs[i] = new BBFileReader(motifs[i]);
		}
		
		if (bigWigFile!=null){
			if (bedFile == null) throw new IllegalStateException("BED file must be provided for bigWig computations");
			bwReader = new BBFileReader(bigWigFile);
		}
		
		BasicSequenceContainer seqs = null;
		BufferedWriter bwRandoms = null;
		// In both the genome and bedMode branches, sequences are named by BED identifier, so the
		// header lookup below finds their coordinates. bedMode adds empty strings, so its Length
		// column is 0.
		if (!genomeFile && ! bedMode){
			// Reading from a FASTA file
			seqs = BasicSequenceContainer.fromFASTA(file, file.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		}else{
			if (db == null) throw new IllegalStateException("BED file must be provided for sequence extraction");
			if (bedMode){
				seqs = new BasicSequenceContainer();
				for(LocatedGene gene : db.getAllGenes()){ seqs.addSequence(new BasicSequence(gene.getIdentifier(), "")); }
			}else{	
				seqs = LincUtils.fetchSequences(db, file);
			}
			// Random sequences are written only when sequences come from the BED file, because
			// bwRandoms stays null on the FASTA path.
			if (writeSeqs){
				seqs.writeSequences(outFile + ".seqs.fa");
				bwRandoms = OutputUtilities.openOutput(outFile + ".randomSeqs.fa");
				
			}
		}
		
		BufferedWriter bwSitesAll = null;
		if (writeSitesAll){
			bwSitesAll = OutputUtilities.openOutput(outFile + ".sitesAll.txt");
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tName\tLength");
		// Seven columns per motif are always written and four more are optional. The per-sequence
		// rows below must write the same columns in the same order.
		for(int i=0; i<motifs.length; i++){
			String motif = motifs[i];
			System.out.println("Motif:" + i + ":"+motif);
			bw.write("\t" + motif);
			bw.write("\t" + motif + " exp");
			bw.write("\t" + motif + " enrich");
			bw.write("\t" + motif + " averageBigWig");
			bw.write("\t" + motif + " averageBigWig max");
			bw.write("\t" + motif + " bigWigZ");
			bw.write("\t" + motif + " bigWigZ max");
			if (reportMinHitLength) bw.write("\t" + motif + " min length");
			if (reportMaxHitLength) bw.write("\t" + motif + " max length");
			if (reportMinHitPos) bw.write("\t" + motif + " min pos");
			if (reportMaxHitPos) bw.write("\t" + motif + " max pos");
		}
		bw.write("\n");
		
		UShuffle ushuff = new UShuffle();

		// totalActual sums observed counts and totalRandom sums per-sequence expected counts.
		// nRandom[i][rand] totals the counts of shuffle round rand across all sequences, giving
		// one null value per round for the p-value at the end.
		double[] totalActual = new double[motifs.length];
		double[] totalRandom = new double[motifs.length];
		float[][] nRandom = new float[motifs.length][rands];
		AbstractList<Double>[] allScores = new AbstractList[motifs.length];
		AbstractList<Double>[] allZScores = new AbstractList[motifs.length];
		for(int i=0; i<allScores.length; i++){ allScores[i] = new ArrayList<Double>(); allZScores[i] = new ArrayList<Double>(); }
		
		System.out.println("Looking for motifs in " + seqs.size() + " regions");
		for(String header : seqs.getAllHeaders()){
			String seq = seqs.getSequence(header).iterator().next().getSeq().toUpperCase();
			LocatedGene gene = null;

			// With a BED file, every sequence header must equal a BED identifier, otherwise the
			// run stops with an exception.
			if (db!=null){
				gene = db.getGeneByID(header);
				if (gene==null) throw new IllegalStateException("Unable to find coordinates in the BED file for " + header);
			}
			bw.write(header);
			bw.write("\t" + refseq2name.get(header));
			bw.write("\t" + seq.length());
			AbstractList<Double>[] myScores = new AbstractList[motifs.length];
			AbstractList<Double>[] myZScores = new AbstractList[motifs.length];
			String[] shuffled = null;
			
			// Shuffles are made once per sequence and reused for every motif, so all motifs are
			// compared against the same random copies. A windowShuff of 0 or less shuffles the
			// whole sequence.
			if (rands>0){
				shuffled = new String[rands];
				for(int rand=0; rand<rands; rand++){
					if (windowShuff<=0){
						shuffled[rand] = simpleShuffle(seq, ushuff, kmerPreserved);
					}else{
						shuffled[rand] = windowShuffle(seq, ushuff, windowShuff, kmerPreserved);
					}
				}
				if (writeSeqs&bwRandoms!=null){
					for(int rand=0; rand<rands; rand++) bwRandoms.write(">" + header + "_" + (rand+1) + "\n"+shuffled[rand]+"\n");
				}
			}
			
			for(int i=0; i<motifs.length; i++){
				Pattern pat = null;
				myScores[i] = new ArrayList<Double>(); myZScores[i] = new ArrayList<Double>();

				String motif = motifs[i];
				AbstractList<Integer> positions = null;
				AbstractList<String> matches = null;

				int count = 0;
				// In bedMode the count is the number of bigBed features returned for the gene's
				// full genomic span, start to end. Stored positions are offsets from the start on
				// '+' and from the end on '-'. The placeholder "HIT" gives every such site a
				// length of 3.
				if (bedMode){
					if (writeSites || writeSitesAll || bwReader!=null){
						positions = new ArrayList<Integer>();
						matches = new ArrayList<String>();
					}
					if (!bedDBs[i].getChromosomeNames().contains(gene.getChrName())){
						// Do nothing, nothing found for this chromosome
					}else{
						BigBedIterator bbiter = bedDBs[i].getBigBedIterator(gene.getChrName(), (int) gene.getStart(), gene.getChrName(), (int) gene.getEnd(), false);
						while(bbiter.hasNext()){
							count++;
							BedData feature = bbiter.next();
							
							if (writeSites || writeSitesAll || bwReader!=null){
								if (gene.getOrientation()=='+'){
									int startPos = (int) (feature.getStartBase()-gene.getStart());
									positions.add(startPos);
									matches.add("HIT");
								}else{
									int startPos = (int) (gene.getEnd()-feature.getStartBase());
									positions.add(startPos);
									matches.add("HIT");
								}
							}
						}
					}
					
				}else{
					// A positive hairpin length switches to countInstancesWithHairpin, which also
					// prints the qualifying matches. Position lists are built only when a later
					// step reads them.
					pat = Pattern.compile(motif);
					count = (hairpinLen!=null && hairpinLen[i] > 0 ? 
						 	 countInstancesWithHairpin(seq, pat, hairpinLen[i], true) : 
							 LincUtils.countInstances(seq, pat, overlappingHits));
					if (writeSites || writeSitesAll || bwReader!=null || reportMinHitLength||reportMaxHitLength||reportMinHitPos||reportMaxHitPos){
						positions = LincUtils.listInstances(seq, pat, overlappingHits);
						matches = LincUtils.listInstanceMatches(seq, pat, overlappingHits);
					}
				}
				
				// With no hits, or with no position list, these start values are reported
				// unchanged: MAX_VALUE for the minimums and 0 for the maximums.
				int minHitLength = Integer.MAX_VALUE;
				int maxHitLength = 0;
				int minHitPos = Integer.MAX_VALUE;
				int maxHitPos = 0;
				
				if (writeSites || writeSitesAll || bwReader!=null || reportMaxHitLength||reportMinHitLength||reportMinHitPos||reportMaxHitPos){
					// The locus background takes one value per covered base over all exons and
					// yields a mean and SD. Each hit's score is the coverage-weighted mean over
					// the exon pieces its mature positions map to. Example: items 100–102 at 2 and
					// 102–105 at 4 give 16/5 = 3.2. The z-score is (score - mean)/SD. A hit with
					// no coverage divides 0 by 0, which gives NaN.
					if (bwReader!=null){
						AbstractList<Float> allLocusScores = new ArrayList<Float>();
						
						for(long[] exon : gene.getExons()){
							BigWigIterator iter = bwReader.getBigWigIterator(gene.getChrName(), (int) exon[0], gene.getChrName(), (int) exon[1], false);
							while(iter.hasNext()){
								WigItem wigItem = iter.next();
								for(int pos = wigItem.getStartBase(); pos<wigItem.getEndBase(); pos++){
									allLocusScores.add(wigItem.getWigValue());
								}								
							}
						}
						float[] allLocusArr = ListCalc.getFloatArr(allLocusScores);
						double allLocusMean = VecCalc.average(allLocusArr);
						double allLocusSD = VecCalc.calcStd(allLocusArr);
						
						for(int matchInd=0; matchInd<matches.size(); matchInd++){
							double scoreSum = 0;
							int covered = 0;
							AbstractList<long[]> exons = gene.getExonsForMaturePositions(positions.get(matchInd), positions.get(matchInd) + matches.get(matchInd).length());
							for(long[] exon : exons){
								BigWigIterator iter = bwReader.getBigWigIterator(gene.getChrName(), (int) exon[0], gene.getChrName(), (int) exon[1], false);
								while(iter.hasNext()){
									WigItem wigItem = iter.next();
									scoreSum += (wigItem.getEndBase()-wigItem.getStartBase())*wigItem.getWigValue();
									covered += wigItem.getEndBase()-wigItem.getStartBase();
								}
							}
							double myAv = scoreSum/covered;
							myScores[i].add(myAv);
							myZScores[i].add((myAv - allLocusMean)/allLocusSD);
						}
						allScores[i].addAll(myScores[i]);
						allZScores[i].addAll(myZScores[i]);
					}					
					
// Finding the length of the minimal and the maximal hit, considering only sequences that are in the cds/3UTR/5UTR/all sequences, as chosen
					if (positions!=null){
						for(int ind=0; ind<positions.size(); ind++){
							minHitPos = Math.min(minHitPos, positions.get(ind));
							minHitLength = Math.min(minHitLength, matches.get(ind).length());
							maxHitPos = Math.max(maxHitPos, positions.get(ind));
							maxHitLength = Math.max(maxHitLength, matches.get(ind).length());
						}
					}
					
					// Writes one file per sequence and motif index, named from outFile, the header
					// and the index. bigWig score columns are added only when a reader exists.
					if (writeSites){
						BufferedWriter bwSites = OutputUtilities.openOutput(outFile + "." + header + "." + i + ".sites.txt");
						for(int ind=0; ind<positions.size(); ind++){
							int pos = positions.get(ind);
							bwSites.write(pos + "\t" + matches.get(ind) + "\t" + matches.get(ind).length());
							if (bwReader != null){
								bwSites.write("\t" + myScores[i].get(ind));
								bwSites.write("\t" + myZScores[i].get(ind));								
							}
							bwSites.write("\n");
						}
						bwSites.close();
					}
					
					if (writeSitesAll){
						for(int ind=0; ind<positions.size(); ind++){
							int pos = positions.get(ind);
							
							bwSitesAll.write(header + "\t" + pos + "\t" + matches.get(ind) + "\t" + matches.get(ind).length());
							if (bwReader != null){
								bwSitesAll.write("\t" + myScores[i].get(ind));
								bwSitesAll.write("\t" + myZScores[i].get(ind));								
							}
							// Genomic coordinates need a BED gene. The span written runs from the
							// first exon piece's start to the last piece's end.
							AbstractList<long[]> exons = gene == null ? null : gene.getExonsForMaturePositions(pos, pos+matches.get(ind).length());
							if (exons == null){
								// No coordinates are known without a BED file
							}else if (exons.isEmpty()){
								System.err.println(header + ": Error extracting exons for positions " + pos + " and " + (pos+matches.get(ind).length()) + " in a sequence " + gene.getExonicLength() + " long");
								System.err.println(seq);
								System.err.println(positions);
								System.err.println(matches);
							}else{	
								bwSitesAll.write("\t" + gene.getChrName() + "\t" + exons.get(0)[0] + "\t" + exons.get(exons.size()-1)[1]);
							}
							bwSitesAll.write("\n");
						}
					}
				}
				
				// bedMode has no shuffles, so its expected count is 0. Otherwise the pattern
				// compiled above is reused, and shuffled counts pass true for the overlap flag
				// whatever overlappingHits is. With rands 0 the loop is skipped and exp is 0/0,
				// which is NaN in float arithmetic.
				int sumRand = 0;
				for(int rand=0; rand<rands; rand++){
					int nRand = 0;
					if (bedMode ){
						nRand = 0;
					}else{
						nRand =  hairpinLen!=null && hairpinLen[i] > 0 ? countInstancesWithHairpin(shuffled[rand], pat, hairpinLen[i], false) :
								 LincUtils.countInstances(shuffled[rand], pat, true);
					}
					nRandom[i][rand] +=nRand; 
					sumRand+=nRand;
				}
				float exp = (float) sumRand/rands;
				totalActual[i]+=count;
				totalRandom[i]+=exp;

				// Enrichment adds 0.1 to both sides so zero counts stay defined. Example: 3 hits
				// against an expectation of 1.5 give 3.1/1.6, about 1.94.
				bw.write("\t" + count + "\t" + String.format("%3.2f", exp) + "\t" + (count+0.1)/(exp+0.1));				
				bw.write("\t");				
				// The bigWig columns stay empty when there is no reader or no hits, but the tab
				// separators keep the columns aligned.
				if (bwReader!=null & !myScores[i].isEmpty()) bw.write(String.valueOf(ListCalc.average(myScores[i]))); 
				bw.write("\t");
				if (bwReader!=null & !myScores[i].isEmpty()) bw.write(String.valueOf(ListCalc.getMax(myScores[i]))); 
				bw.write("\t");
				if (bwReader!=null & !myZScores[i].isEmpty()) bw.write(String.valueOf(ListCalc.average(myZScores[i]))); 
				bw.write("\t");
				if (bwReader!=null & !myZScores[i].isEmpty()) bw.write(String.valueOf(ListCalc.getMax(myZScores[i]))); 
				if (reportMinHitLength) bw.write("\t" + minHitLength);
				if (reportMaxHitLength) bw.write("\t" + maxHitLength);
				if (reportMinHitPos) bw.write("\t" + minHitPos);
				if (reportMaxHitPos) bw.write("\t" + maxHitPos);
			}
			bw.write("\n");
		}
		bw.close();
		
		if (bwRandoms!=null) bwRandoms.close();
		if (bwSitesAll!=null) bwSitesAll.close();
		
		BufferedWriter bwTable = null;
		if (tableFile != null) bwTable = OutputUtilities.openOutput(tableFile);
		// Overall enrichment divides summed observed counts by summed expectations. Example: 40
		// against 20 gives 2.0. The p-value compares the observed total with the rands per-round
		// totals in nRandom.
		for(int i=0; i<motifs.length; i++){
			double enrich = totalActual[i]/totalRandom[i];
			double p = StatUtils.calculateEmpiricPval((float) totalActual[i], nRandom[i], rands, 1);
			if (tableFile==null){
				System.out.println(motifs[i] + "\t" + totalActual[i] + "\t" + totalRandom[i] + "\t" 
						+ String.format("%3.2g", enrich) + "\t" + String.format("%3.2g", p));
			}else if (tableFile!=null){
				bwTable.write(motifs[i] + "\t" + totalActual[i] + "\t" + totalRandom[i] + "\t" 
						+ String.format("%3.2g", enrich) + "\t" + String.format("%3.2g", p) + "\n");
			}
		}
		if (bwTable!=null) bwTable.close();
	}
	
	/**
	 * Dispatches on args[0]; a value matching none of the four modes does nothing.
	 */
	public static final void main(String[] args) throws Exception{
		AnalyzeLOC647979 script = new AnalyzeLOC647979();
		
		if (args[0].equals("analyze_sequences")){
			// The argument count includes the mode word and any options.
			if (args.length<4){
				System.out.println("Usage:");
				System.out.println("[options] SEQ_FILE MOTIFS RANDOM_ITERS OUTFILE");
				System.out.println("Options:");
				System.out.println("-bedMode : instend of sequences, the MOTIFs files contains a list of BED files with motif hits. In this case SEQ_FILE is ignored");				
				System.out.println("-bedFile FILE : BED file with coordinates of the sequences");				
				System.out.println("-mapFile FILE : Mapping the sequence identifiers to gene names");
				System.out.println("-writeSites TRUE/FALSE : Whether the positions of individual sites should be written to indivudual files per target");
				System.out.println("-writeSitesAll TRUE/FALSE : Whether the positions of individual sites should be written to a single file");
				System.out.println("-hairpinLen SIZES : Comma-separated sizes of hairpins (same number as the number of motifs");
				System.out.println("-bigWig FILE : bigWig file for computing scores for hits");
				System.out.println("-bed6 : treat the BED file as bed6 instead of the default bed12");
				System.out.println("-fetchSeqs : the SEQ_FILE is a 2bit file that the sequences will be extracted from based on the BED file");
				System.out.println("-tableFile FILE : write the final output to this file");
				System.out.println("-cds : consider only the coding sequence in the BED file");
				System.out.println("-5utr : consider only the 5'UTR in the BED file");
				System.out.println("-3utr : consider only the 3'UTR in the BED file");
				return;
			}
			final AbstractList<String> argList = new ArrayList<String>();
			String bedFile = null;
			String bigWigFile = null;
			String mapFile = null;
			String tableFile = null;
			boolean writeSites = false;
			boolean writeSitesAll = false;
			int[] hairpinLen = null;
			boolean bed6 = false;
			boolean fetchSeqs = false;
			boolean bedMode = false;
			boolean utr3 = false;
			boolean utr5 = false;
			boolean cds = false;
			int windowShuff = 0;
			boolean overlappingHits = true;
			boolean reportMaxHitLength = false;
			boolean reportMinHitLength = false;
			boolean reportMaxHitPos = false;
			boolean reportMinHitPos = false;
			boolean writeSeqs = false;
			
			int kmerPreserved = 2;
			
			// Options that take a value consume the next argument through ++i. Every other
			// argument, including the mode word at index 0, goes to argList, so positional inputs
			// start at index 1.
			for(int i=0; i<args.length; i++){
				if (args[i].equals("-bedFile")) bedFile = args[++i];
				else if (args[i].equals("-noOverlaps")) overlappingHits = false;
				else if (args[i].equals("-writeSeqs")) writeSeqs = true;
				else if (args[i].equals("-kmerPreserved")) kmerPreserved = Integer.parseInt(args[++i]);
				else if (args[i].equals("-reportMaxHitLength")) reportMaxHitLength = true;
				else if (args[i].equals("-reportMinHitLength")) reportMinHitLength = true;
				else if (args[i].equals("-reportMaxHitPos")) reportMaxHitPos = true;
				else if (args[i].equals("-reportMinHitPos")) reportMinHitPos = true;
				
				else if (args[i].equals("-5utr")) utr5 = true;
				else if (args[i].equals("-3utr")) utr3 = true;
				else if (args[i].equals("-cds")) cds = true;
				else if (args[i].equals("-bedMode")) bedMode = true;
				else if (args[i].equals("-mapFile")) mapFile = args[++i];
				else if (args[i].equals("-tableFile")) tableFile = args[++i];
				else if (args[i].equals("-bigWig")) bigWigFile = args[++i];
				else if (args[i].equals("-writeSites")) writeSites = true;
				else if (args[i].equals("-writeSitesAll")) writeSitesAll = true;
				else if (args[i].equals("-hairpinLen")){
					// Values are split on commas, and the value at index k applies to motif k, so
					// the list must have at least as many entries as there are motifs.
					String hairpinStr = args[++i];
					hairpinLen = new int[hairpinStr.split(",").length];
					for(int k=0; k<hairpinLen.length; k++)	hairpinLen[k] = Integer.parseInt(hairpinStr.split(",")[k]);
				}
				else if (args[i].equals("-bed6")){ 
					System.out.println("Switching to BED6 mode");
					bed6 = true;
				}
				else if (args[i].equals("-fetchSeqs")) fetchSeqs = true;
				else if (args[i].equals("-windowShuff")) windowShuff = Integer.parseInt(args[++i]);
				else argList.add(args[i]);
			}
			
			// argList holds the mode word first, then the sequence file, the motif list file, the
			// number of shuffles and the output file, in that order.
			AbstractList<String> motifList = OutputUtilities.readIds(argList.get(2));
			String[] motifs = new String[motifList.size()];
			motifList.toArray(motifs);
			
			int rands = Integer.parseInt(argList.get(3));
			
			String outFile = argList.get(4);
			// fetchSeqs becomes the genomeFile parameter, so -fetchSeqs makes the sequence file a
			// 2bit genome read through the BED regions.
			script.analyzeSequences(argList.get(1), mapFile, motifs, hairpinLen, rands, outFile, 
					writeSites, writeSitesAll, bedFile, bigWigFile, bed6, fetchSeqs, windowShuff, bedMode, tableFile, cds, 
					utr5, utr3, overlappingHits, reportMinHitLength, reportMaxHitLength, reportMinHitPos, reportMaxHitPos, writeSeqs, kmerPreserved);
			return;
		} else if (args[0].equals("compute_distances")){
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[1], CompressionType.UNCOMPRESSED);
			boolean upperCaseOnly = Boolean.parseBoolean(args[5]);
			if (args[4].equals("TRUE")){
				AbstractList<String> strs = new ArrayList<String>();
				for(BasicSequence seq : seqs.getSequences()){
					strs.add(seq.getSeq());
				}
				script.analyzeDistances(strs, args[2], Integer.parseInt(args[3]), upperCaseOnly);
			}else{
				for(BasicSequence seq : seqs.getSequences()){
					System.out.println("== " + seq.getHeader());
					script.analyzeDistances(Collections.singleton(seq.getSeq()), args[2], Integer.parseInt(args[3]), upperCaseOnly);
				}
			}
			return;
			
		}else if (args[0].equals("extract_sam68_target_seq")){
			// Takes the peak BED file, the gene BED file, the flank, the length cap and the output
			// prefix, which analyze_sam68_clip_sites later reads back.
			script.loadSam68CLIPSiteSeqs(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5]);
		}else if (args[0].equals("analyze_sam68_clip_sites")){
			// Takes the prefix given to extract_sam68_target_seq and the number of shuffles per
			// sequence.
			script.analyzeSam68CLIPSiteSeqs(args[1], Integer.parseInt(args[2]));
		}
	}
}

/*
 * Computes intron splicing statistics from per-library splice-site read tables and uses them to
 * filter, score or summarise transcripts, with `main` choosing one method by the command word in
 * `args[0]`. `loadSplicingEfficiencies` fills four nested maps keyed by chromosome, strand index
 * (0 for '+', 1 for '-') and genomic splice-site position. `filterBED` and
 * `identifyRetainedIntrons` then look up each intron, taken as the gap from the end of one exon to
 * the start of the next. The other methods combine count tables, compute log2 ratios, pick one
 * isoform per gene by exact intron matches, and score intron sequences using a 2bit genome, a
 * bigwig conservation track and BED element overlaps. Every result is written as tab-separated
 * text.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import static edu.mitetix.compbio.math.VecCalc.sum;
import static edu.mitetix.compbio.species.TranslationUtilities.loadMapping;
import static edu.mitetix.compbio.util.CollectionUtil.addToMultiMap;
import static edu.mitetix.compbio.util.CollectionUtil.getOverlap;
import static edu.mitetix.compbio.util.OutputUtilities.loadTableMap;
import static edu.mitetix.compbio.util.OutputUtilities.openOutput;
import static edu.mitetix.compbio.util.OutputUtilities.readIds;
import static edu.mitetix.compbio.util.OutputUtilities.readStringTable;
import static scripts.lincs.global.LincRNAMetaGeneAnalysis.computeRegionAverage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Holds no fields, so each public method is an independent step that reads its inputs from files
 * or arguments and writes its own outputs.
 */
public class LincRNASplicingAnalysis extends ScriptBase {
	/**
	 * Reads per-exon values from a table with a header and attaches them to exons of lincRNA and
	 * reconstructed coding transcripts whose boundaries match exactly. It then writes one file
	 * with the raw values per type and one with the average, minimum and relative position of the
	 * minimum per type.
	 */
	public void operate(String species, String exonFile, String outBase) throws IOException{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding(species);
		LocatedGeneDb[] dbs = new LocatedGeneDb[] {lincs, genes};
		int hitExons = 0;
		// A sorted set, so the type columns appear in the same alphabetical order in both output
		// files and match the loop at output time.
		Set<String> types = new TreeSet<String>();
		// For each transcript and type, one float per exon in genomic exon order; NaN marks exons
		// that received no value.
		Map<LocatedGene, Map<String, float[]>> map = new HashMap<LocatedGene, Map<String, float[]>>();

		for(String[] row : readStringTable(exonFile, true)){
			types.add(row[1]);
			// The first column is split on '_' into chromosome, start, end and strand, and the
			// start is made 0-based: "chr1_101_200_+" becomes start 100, end 200, which matches an
			// exon stored as {100,200}.
			String chr = row[0].split("_")[0];
			long start = Long.parseLong(row[0].split("_")[1]) - 1;
			long end = Long.parseLong(row[0].split("_")[2]);
			char strand = row[0].split("_")[3].charAt(0);
			float val = Float.parseFloat(row[2]);
			
			for(int dbInd = 0; dbInd < dbs.length; dbInd++){
				// Skips a database with no transcripts on this chromosome, because `getGenesByChr`
				// is only used for names it reports.
				if(!dbs[dbInd].getChrNames().contains(chr))
					continue;
				for(LocatedGene gene : dbs[dbInd].getGenesByChr(chr)){
					if(gene.getOrientation() != strand)
						continue;
					// Cheap rejection by overlap before scanning every exon of the transcript.
					if(gene.getOverlap(start, end) == 0)
						continue;
					for(int exonInd = 0; exonInd < gene.sizeExons(); exonInd++){
						long[] exon = gene.getExon(exonInd);
						// Only an exact match on both boundaries counts, so one row can fill the
						// same exon in several transcripts that share it, and each of those hits
						// raises `hitExons`.
						if(exon[0] != start || exon[1] != end)
							continue;
						if(!map.containsKey(gene))
							map.put(gene, new HashMap<String, float[]>());
						if(!map.get(gene).containsKey(row[1])){
							// Sized by this transcript's exon count and NaN-filled, so exons that
							// no row matches stay NaN and are skipped when writing.
							float[] newProf = new float[gene.sizeExons()];
							Arrays.fill(newProf, Float.NaN);
							map.get(gene).put(row[1], newProf);
						}
						// A later row for the same transcript, type and exon overwrites the
						// earlier value.
						map.get(gene).get(row[1])[exonInd] = val;
						hitExons++;
					}
				}
			}
		}

		BufferedWriter bw = openOutput(outBase + ".txt");
		BufferedWriter bwAv = openOutput(outBase + ".averages.txt");
		bw.write("ID");
		bwAv.write("ID\tExons");
		for(String type : types) {
			bw.write("\t" + type);
			bwAv.write("\t" + type + " average");
			bwAv.write("\t" + type + " minimum");
			bwAv.write("\t" + type + " minimum index");
		}
		bwAv.write("\n");
		bw.write("\n");

		// Output runs over lincRNAs first, then coding transcripts; single-exon transcripts and
		// those with no matched exon produce no row.
		for(int dbInd = 0; dbInd < dbs.length; dbInd++){
			for(String chr : dbs[dbInd].getChrNames()){
				for(LocatedGene gene : dbs[dbInd].getGenesByChr(chr)){
					if(gene.sizeExons() == 1)
						continue;
					if(!map.containsKey(gene))
						continue;
					bw.write(gene.getIdentifier());
					bwAv.write(gene.getIdentifier());
					bwAv.write("\t" + gene.sizeExons());
					for(String type : types){
						bw.write("\t");
						double sum = 0, min = Double.MAX_VALUE;
						int minInd = -1;
						int count = 0;
						if(map.get(gene).containsKey(type)){
							for(int exonInd = 0; exonInd < map.get(gene).get(type).length; exonInd++){
								if(!Float.isNaN(map.get(gene).get(type)[exonInd])){
									float val = map.get(gene).get(type)[exonInd];
									// Raw values are joined with ';' in genomic exon order,
									// leaving a trailing ';' in each cell.
									bw.write(val + ";");
									// The strict comparison keeps the first exon seen in genomic
									// order when two exons tie for the minimum.
									if(val < min){
										min = val;
										// The index is converted to transcript order: on the '-'
										// strand the last genomic exon is transcribed first, so
										// with 5 exons genomic index 4 becomes 0.
										minInd = gene.getOrientation() == '+' ? exonInd : gene.sizeExons() - 1 - exonInd;
									}
									min = Math.min(min, val);
									sum += val;
									count++;
								}
							}
						}
						if(count > 0) {
							// All three summary cells use three decimals; the average is over the
							// exons that carry a value, not over all exons.
							bwAv.write("\t" + String.format("%3.3f", (sum / count)));
							bwAv.write("\t" + String.format("%3.3f", min));
							// The position of the minimum is scaled from 0 (first transcribed
							// exon) to 1 (last). For example, index 1 of 5 exons gives 1/4 = 0.25;
							// single-exon transcripts were skipped, so the divisor is at least 1.
							bwAv.write("\t" + String.format("%3.3f", ((float)minInd) / (gene.sizeExons() - 1)));
						}
						else {
							// Three empty cells keep the columns aligned when this transcript has
							// no value for the type.
							bwAv.write("\t");
							bwAv.write("\t");
							bwAv.write("\t");
						}						
					}
					bw.write("\n");
					bwAv.write("\n");					
				}				
			}
		}

		bw.close();
		bwAv.close();
		// `hitExons` counts exon matches, not input rows, so it can exceed the number of rows.
		System.out.println("Loaded splicing values for " + map.size() + " genes in " + hitExons);
	}
	
	/**
	 * For each library base name, reads `<base>.5P.stats.txt` and `<base>.3P.stats.txt` without
	 * headers: chromosome, strand, position, two counts and an optional seventh column of
	 * "position:count" tokens separated by ';'. The count maps go chromosome → [plus, minus] →
	 * position → per-library int[2]. The partner maps hold, per library, a sorted map from the
	 * other splice-site position to its read count. A position first seen in any library gets
	 * arrays for every library, so libraries without the site keep {0,0} and an empty map.
	 */
	public static void loadSplicingEfficiencies(String[] baseNames, Map<String, Map<Long, int[][]>[]> map5P, Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map5PTo,
			Map<String, Map<Long, int[][]>[]> map3P, Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map3PFrom) throws IOException {
		for(int ind = 0; ind < baseNames.length; ind++) {
			String baseName = baseNames[ind];

			System.out.println("Loading " + baseName);
			for(String[] row : readStringTable(baseName  + ".5P.stats.txt", false)){
				String chr = row[0];
				long pos = Long.parseLong(row[2]);
				// Any strand value other than "-" is filed under index 0, the plus strand.
				int strandind = row[1].equals("-") ? 1 : 0;
				if(!map5P.containsKey(chr)) {
					// A chromosome key is added to the count map and its partner map at the same
					// time, so callers that check one map can index the other for that chromosome.
					map5P.put(chr, new Map[] {new HashMap<Long, int[][]>(), new HashMap<Long, int[][]>()});
					map5PTo.put(chr, new Map[] {new HashMap<Long, SortedMap<Long, Integer>[]>(), new HashMap<Long, SortedMap<Long, Integer>[]>()});
				}
				if(!map5P.get(chr)[strandind].containsKey(pos)) {
					// Zero-filled int[libraries][2]; callers add element 0 into unspliced totals
					// and use the sum of both elements as site coverage.
					map5P.get(chr)[strandind].put(pos, new int[baseNames.length][2]);
					map5PTo.get(chr)[strandind].put(pos, new SortedMap[baseNames.length]);
					for(int k = 0; k < baseNames.length; k++)
						map5PTo.get(chr)[strandind].get(pos)[k] = new TreeMap<Long, Integer>();
				}
				map5P.get(chr)[strandind].get(pos)[ind] = new int[] {Integer.parseInt(row[3]), Integer.parseInt(row[4])};
				// Rows with six or fewer columns have no partner list; only the counts are stored.
				if(row.length <= 6) continue;
				for(String token : row[6].split(";")){
					// Tokens that do not split into exactly two parts on ':' are ignored, and a
					// repeated partner position overwrites the earlier count.
					if(token.split(":").length != 2) continue;
					map5PTo.get(chr)[strandind].get(pos)[ind].put(Long.parseLong(token.split(":")[0]), Integer.parseInt(token.split(":")[1]));
				}
			}
			for(String[] row : readStringTable(baseName  + ".3P.stats.txt", false)){
				String chr = row[0];
				long pos = Long.parseLong(row[2]);
				int strandind = row[1].equals("-") ? 1 : 0;
				if(!map3P.containsKey(chr)) {
					map3P.put(chr, new Map[] {new HashMap<Long, int[][]>(), new HashMap<Long, int[][]>()});
					map3PFrom.put(chr, new Map[] {new HashMap<Long, SortedMap<Long, Integer>[]>(), new HashMap<Long, SortedMap<Long, Integer>[]>()});
				}
				if(!map3P.get(chr)[strandind].containsKey(pos)) {
					map3P.get(chr)[strandind].put(pos, new int[baseNames.length][2]);
					map3PFrom.get(chr)[strandind].put(pos, new SortedMap[baseNames.length]);
					for(int k = 0; k < baseNames.length; k++)
						map3PFrom.get(chr)[strandind].get(pos)[k] = new TreeMap<Long, Integer>();
				}
				map3P.get(chr)[strandind].get(pos)[ind] = new int[] {Integer.parseInt(row[3]), Integer.parseInt(row[4])};
				if(row.length <= 6) continue;
				for(String token : row[6].split(";")){
					if(token.split(":").length != 2) continue;
					map3PFrom.get(chr)[strandind].get(pos)[ind].put(Long.parseLong(token.split(":")[0]), Integer.parseInt(token.split(":")[1]));
				}
			}
		}		
	}
	
	/**
	 * Keeps a multi-exon transcript only if every one of its introns passes read-support
	 * thresholds pooled over all libraries; single-exon transcripts are kept unchecked. Writes a
	 * per-transcript stats file, a GTF of kept transcripts, a BED of kept transcripts and a BED of
	 * all transcripts coloured red (single exon), green (kept) or grey (rejected).
	 */
	public void filterBED(String bedFile, Map<String, String> id2gene, String outName, String[] baseNames) throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile);
		LocatedGeneDb colored = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb filtered = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		Map<String, Map<Long, int[][]>[]> map5P = new TreeMap<String, Map<Long, int[][]>[]>();
		Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map5PTo = new TreeMap<String, Map<Long, SortedMap<Long, Integer>[]>[]>();
		Map<String, Map<Long, int[][]>[]> map3P = new TreeMap<String, Map<Long, int[][]>[]>();
		Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map3PFrom = new TreeMap<String, Map<Long,SortedMap<Long, Integer>[]>[]>();
		loadSplicingEfficiencies(baseNames, map5P, map5PTo, map3P, map3PFrom);
		
		int singleExon = 0, valid = 0, invalid = 0;
		BufferedWriter bwStats = openOutput(outName + ".stats.txt");
		// Filter introns first, based on the data
		char[] strands = new char[] {'+', '-'};
		for(String chr: db.getChrNames()) {
			for(int strandind = 0; strandind < 2; strandind++) {
				char strand = strands[strandind];
				// Rebuilt for each chromosome and strand, so an intron name rejected once is not
				// re-evaluated for other transcripts on the same strand of the same chromosome.
				Set<String> validIntrons = new HashSet<String>();
				Set<String> invalidIntrons = new HashSet<String>();
				Map<String, long[]> introns = new HashMap<String, long[]>();
				for(LocatedGene gene : db.getGenesByChr(chr)) {
					if(gene.getOrientation() != strand) continue;
					if(gene.sizeExons() < 2) {
						singleExon++;
						// Single-exon transcripts have no introns to test, so they pass straight
						// into the filtered set and are coloured red.
						filtered.addGene(gene);
						HashMap<String, String> props = new HashMap<String, String>();
						props.put("Color", "180,20,20");
						// A copy carries the colour property, so the transcript added to
						// `filtered` keeps its own properties.
						LocatedGene clone = new LocatedGene(gene.getIdentifier(), gene.getPosition(), gene.getName(), gene.getDescription(), 
								                             gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), props);
						colored.addGene(clone);
						continue;
					}
					int myValidIntrons = 0, myInvalidIntrons = 0;
					Set<String> allLibsWhereSpliced = new TreeSet<String>();
					Set<String> allSpliceStats = new TreeSet<String>();
					for(int i = 1; i < gene.sizeExons(); i++) {
						long[] prevExon = gene.getExon(i-1), exon = gene.getExon(i);
						// Intron name "previousExonEnd-nextExonStart"; it is unique within one
						// chromosome and strand because the sets are rebuilt per pair.
						String intronName = prevExon[1] + "-" + exon[0];
						if(invalidIntrons.contains(intronName)) { myInvalidIntrons++; continue; }
						long[] intron = new long[] {prevExon[1], exon[0]};
						introns.put(intronName, intron);
						// If either end of the intron is missing from the loaded 5' or 3' tables,
						// the intron is rejected without counting reads.
						if(!map5P.containsKey(chr) || !map3P.containsKey(chr) || !map5P.get(chr)[strandind].containsKey(intron[0]) || !map3P.get(chr)[strandind].containsKey(intron[1])) {
							invalidIntrons.add(intronName); myInvalidIntrons++;
							continue;
						}
						int[][] stats5P = map5P.get(chr)[strandind].get(intron[0]);
						int[][] stats3P = map3P.get(chr)[strandind].get(intron[1]);
						int reads5PSpliced = 0, reads3PSpliced = 0;
						Set<String> libsWhereSpliced = new TreeSet<String>();
						Set<String> libsWhereValid = new TreeSet<String>();
												
						int totalSpliced = 0, totalUnspliced = 0;
						for(int ind = 0; ind < baseNames.length; ind++) {
							int thisSpliced = 0;
							// Spliced reads are the partner-map count from this 5' site to exactly
							// this 3' site, or 0 if that pair was never seen in this library.
							if(map5PTo.get(chr)[strandind].containsKey(intron[0]) && map5PTo.get(chr)[strandind].get(intron[0])[ind].containsKey(intron[1]))
								thisSpliced = map5PTo.get(chr)[strandind].get(intron[0])[ind].get(intron[1]);
							// Unspliced reads are element 0 at the 5' site plus element 0 at the
							// 3' site.
							int thisUnspliced = stats5P[ind][0] + stats3P[ind][0];
							reads5PSpliced += thisSpliced;
							reads3PSpliced += thisSpliced;
							totalSpliced += thisSpliced;
							totalUnspliced += thisUnspliced;
							// A library is judged only with at least 20 reads. It counts as
							// spliced when the ratio with 0.25 pseudocounts reaches 0.25: 5
							// spliced and 15 unspliced give 5.25/20.25 ≈ 0.26, which passes.
							if(thisSpliced + thisUnspliced >= 20) {
								if((float)(thisSpliced + 0.25) / (thisSpliced + thisUnspliced + 0.25) >= 0.25) { 
									libsWhereSpliced.add(baseNames[ind]);
									allLibsWhereSpliced.add(i + ":" + baseNames[ind]);
								}
								libsWhereValid.add(baseNames[ind]);
							}
						}
						// Pooled over libraries, an intron needs at least 20 reads and at least
						// min(20, 10% of total) spliced reads. For example, 100 reads need 10
						// spliced and 500 reads need 20. The last clause passes if any library had
						// 20 reads, any library was spliced, or the pooled pseudocount ratio
						// reaches 0.1.
						if(totalSpliced + totalUnspliced >= 20 && reads5PSpliced >= Math.min(20, 0.1f * (totalSpliced + totalUnspliced)) && reads3PSpliced >= Math.min(20, 0.1f * (totalSpliced + totalUnspliced)) &&
								(totalSpliced + totalUnspliced >= 20) && (!libsWhereValid.isEmpty() || (0.25 + totalSpliced) / (0.25 + totalSpliced + totalUnspliced) >= 0.1 || !libsWhereSpliced.isEmpty())) {

							// Each entry reads "intronIndex|spliced|unspliced|ratio|5P,3P", with
							// the intron index counted in genomic order from 1.
							allSpliceStats.add(i + "|" + totalSpliced + "|" + totalUnspliced + "|" + ((0.25 + totalSpliced) / (0.25 + totalSpliced + totalUnspliced)) + "|" + reads5PSpliced + "," + reads3PSpliced);
							validIntrons.add(intronName); myValidIntrons++;
						}
						else { invalidIntrons.add(intronName); myInvalidIntrons++; }
					}
					HashMap<String, String> props = new HashMap<String, String>();
					// One rejected intron is enough to grey out the whole transcript and keep it
					// out of the filtered output.
					if(myInvalidIntrons == 0) {
						filtered.addGene(gene);
						props.put("Color", "20,180,20");
						valid++;
					}
					else {
						props.put("Color", "180,180,180");
						invalid++;
					}
					// Written for every multi-exon transcript, kept or rejected, so the stats file
					// also explains rejections.
					bwStats.write(gene.getIdentifier() + "\t" + gene.getPositionString() + "\t" + allSpliceStats + "\t" + allLibsWhereSpliced.toString() + "\n");
					LocatedGene clone = new LocatedGene(gene.getIdentifier(), gene.getPosition(), gene.getName(), gene.getDescription(), 
							gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), props);
					colored.addGene(clone);
				}
			}
		}
		bwStats.close();
		// `id2gene` supplies the gene ID written for each transcript in the GTF.
		filtered.writeGTF(outName + ".gtf", id2gene);
		LincUtils.writeBEDFile(colored, outName + ".colored.bed", "", true);
		LincUtils.writeBEDFile(filtered, outName + ".filtered.bed", "", true);
		System.out.println(String.format("%,d", singleExon) + "\tSingle exon");
		System.out.println(String.format("%,d", valid) + "\tValid");
		System.out.println(String.format("%,d", invalid) + "\tInvalidated");
	}

	/**
	 * Fraction of characters that are uppercase 'G' or 'C'; lowercase bases are not counted, so
	 * "GCat" gives 0.5. An empty string gives 0/0, which is NaN.
	 */
	public double computeGCContent(String seq) {
		int count = 0;
		for(int i = 0; i < seq.length(); i++) {
			if(seq.charAt(i) == 'G' || seq.charAt(i) == 'C')
				count++;
		}
		return (double)count / seq.length();
	}
	
	/**
	 * For each intron in the given database, writes splice-site sequences, canonical-dinucleotide
	 * and repeat flags, 5' site scores looked up by sequence, a 3' site PSSM score, conservation
	 * averages, GC content and overlap with each BED element set. The 5' and 3' site sequences
	 * without 'N' are also written as FASTA records named by intron ID. Sequence columns stay
	 * empty or default when no 2bit file is given, and conservation is NaN when no conservation
	 * file is given.
	 */
	public void analyzeIntronSequences(LocatedGeneDb introns, String phyloFile, String twoBitFile, 
			                           AbstractList<String> bedFiles, AbstractList<String> bedNames, String outName) throws Exception {
		// Load the scores
		Map<String, String[]> SS5scores = loadTableMap("/home/labs/examplelab/shared/data/splicing/all5ss_GTC_only_with_maxent.txt", 1);
		System.out.println("Loaded 5' splice site scores for " + SS5scores.size() + " motifs");
		String[][] SS3scoreTable = readStringTable("/home/labs/examplelab/shared/data/splicing/PSSM3ss", false);
		// Every row is assumed to be as wide as the first. The switch below reads row 0 as A, 1 as
		// T, 2 as C and 3 as G, with one column per position of the 3' site sequence.
		double[][] SS3scoreMat = new double[SS3scoreTable.length][SS3scoreTable[0].length];
		for(int i = 0; i < SS3scoreTable.length; i++)
			for(int j = 0; j < SS3scoreTable[i].length; j++)
				SS3scoreMat[i][j] = Double.parseDouble(SS3scoreTable[i][j]);
		
		TwoBitParser tbp = null;
		if(twoBitFile != null)
			tbp = new TwoBitParser(new File(twoBitFile));
		// Introns shorter than 30 bases, measured on the position built below, are skipped
		// entirely.
		int minLength = 30;
		BBFileReader phyloReader = null;
		BBFileReader[] readers = null;
		if(phyloFile != null) {
			phyloReader = new BBFileReader(phyloFile);
			// The same reader appears twice because `computeRegionAverage` takes an array of
			// readers.
			readers = new BBFileReader[] {phyloReader, phyloReader};
		}
		
		LocatedGeneDb[] bedElements = new LocatedGeneDb[bedFiles.size()];
		// Each element file is loaded gzip-decoded when its name ends in ".gz".
		for(int i = 0; i < bedElements.length; i++)
			bedElements[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), bedFiles.get(i), false, bedFiles.get(i).endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		
		BufferedWriter bw = openOutput(outName + ".intronStats.txt");
		BufferedWriter bw5SS = openOutput(outName + ".5ssForMaxEnt.fa");
		BufferedWriter bw3SS = openOutput(outName + ".3ssForMaxEnt.fa");
		bw.write("Intron name\tPosition\tLength");
		bw.write("\t5SSsequence\t3SSsequence\t5SScanonical\t3SScanonical");
		bw.write("\t5SS.Senepathy\t5SS.Delta-G\t5SS.Max.entropy");
		bw.write("\t3SS.PSSM.score");
		bw.write("\tCons5P\tCons3P\tAverageCons");
		bw.write("\tRepetitive5P\tRepetitive3P");
		bw.write("\tGCexonExon");
		bw.write("\tGCexonIntron1");
		bw.write("\tGCexonIntron2");
		for(int i = 0; i < bedFiles.size(); i++)
			bw.write("\tNumber of " + bedNames.get(i) + "\tTotal length of " + bedNames.get(i) + "\t" + bedNames.get(i) + " coverage");
		bw.write("\n");

		for(String chr : introns.getChrNames()) {
			// Selects the chromosome in the 2bit file before any sequence is fetched for its
			// introns.
			if(tbp != null)
				tbp.setCurrentSequence(chr);
			System.out.println(chr);
			for(LocatedGene intronGene : introns.getGenesByChr(chr)) {
				char strand = intronGene.getOrientation();
				long[] intron = new long[] {intronGene.getStart(), intronGene.getEnd()};
				int[] numberElements = new int[bedFiles.size()];
				int[] sumElementSizes = new int[bedFiles.size()];
				double[] elementFrac = new double[bedFiles.size()];
				for(int i = 0; i < bedFiles.size(); i++) {
					if(bedElements[i].getChrNames().contains(chr)) {
						for(LocatedGene element : bedElements[i].getGenesByChr(chr)) {
							// Elements are counted only against the intron core, 20 bases in from
							// each end. For intron [1000,1200] the core is [1020,1180], and an
							// element [1100,1300] adds min(1180,1300) − max(1020,1100) = 80 bases.
							if(element.getOverlap(intron[0] + 20, intron[1] - 20) > 0) {
								numberElements[i]++;
								sumElementSizes[i] += Math.max(0, Math.min(intron[1] - 20, element.getEnd()) - Math.max(intron[0] + 20, element.getStart()));
							}
						}
					}
					// Covered bases divided by core length: the example above gives 80/160 = 0.5.
					// Introns of 40 bases or fewer have no core and get 0.
					elementFrac[i] = intron[1] - intron[0] > 40 ? (double)sumElementSizes[i] / (intron[1] - intron[0] - 40) : 0;
				}

				// Both ends are shifted by 1 for the reported position; its length is what the
				// 30-base minimum applies to.
				GenePositionInfo pos = new GenePositionInfo(chr, 1+intron[0], 1+intron[1],strand);
				if (pos.getLength()<minLength) continue;
				// FIrst, let's get sequence information
				String seq5SS = "", seq3SS = "";
				double seq3SSPSSM = 0;
				boolean canon5P = true, canon3P = true, repetitive5P = false, repetitive3P = false;
				double gcExonExon = Double.NaN, gcExonIntron1 = Double.NaN, gcExonIntron2 = Double.NaN;
				if(tbp != null) {
					AbstractList<long[]> fragments = new ArrayList<long[]>();
					AbstractList<long[]> fragmentsForGC = new ArrayList<long[]>();
					// Two 20-base windows centred on the intron ends. On the plus strand, bases
					// 0–9 and 30–39 of the result are exonic and 10–29 intronic, which is how the
					// three GC values below split it.
					fragmentsForGC.add(new long[] {intron[0] - 10, intron[0] + 10});
					fragmentsForGC.add(new long[] {intron[1] - 10, intron[1] + 10});
					if(strand == '+') {
						// The fragments are sized so that the loaded sequence has the 9-base 5'
						// site (3 exonic + 6 intronic) first and the 23-base 3' site (20 intronic
						// + 3 exonic) after it; the minus-strand windows mirror these around the
						// genomic ends.
						fragments.add(new long[] {intron[0] - 3, intron[0] + 6});
						fragments.add(new long[] {intron[1] - 20, intron[1] + 3});
					}
					else {
						fragments.add(new long[] {intron[0] - 3, intron[0] + 20});
						fragments.add(new long[] {intron[1] - 6, intron[1] + 3});				
					}
					String seq = LincUtils.loadSequence(tbp, chr, fragments, strand);
					String seqForGC = LincUtils.loadSequence(tbp, chr, fragmentsForGC, strand);
					gcExonExon = computeGCContent(seqForGC.substring(0,10) + seqForGC.substring(30,40)); 
					gcExonIntron1 = computeGCContent(seqForGC.substring(0,20)); 
					gcExonIntron2 = computeGCContent(seqForGC.substring(20,40)); 
					
					// FASTA records are written only for sequences without 'N'; the table row is
					// written either way.
					seq5SS = seq.substring(0, 9);
					if (seq5SS.indexOf("N")==-1) bw5SS.write(">"+intronGene.getIdentifier() + "\n" + seq5SS + "\n"); 
					seq3SS = seq.substring(9);
					if (seq3SS.indexOf("N")==-1) bw3SS.write(">"+intronGene.getIdentifier() + "\n" + seq3SS + "\n"); 
					// Bases 3–4 of the 9-mer are the first two intron bases and bases 18–19 of the
					// 3' site are the last two, so these flags test for GT…AG.
					canon5P = seq5SS.substring(3, 5).toUpperCase().equals("GT");
					canon3P = seq3SS.substring(18, 20).toUpperCase().equals("AG");
					// A lowercase base at the first or last intron position marks that end as
					// repetitive; the 'a'..'t' range covers the four lowercase bases.
					repetitive5P = seq5SS.charAt(3) >= 'a' && seq5SS.charAt(3) <= 't';
					repetitive3P = seq3SS.charAt(18) >= 'a' && seq3SS.charAt(18) <= 't';
					// PSSM score of the 3' splice site
					for(int i = 0; i < SS3scoreMat[0].length; i++) {
						switch (seq3SS.charAt(i)) {
						case 'A': case 'a': seq3SSPSSM += SS3scoreMat[0][i]; break;
						case 'C': case 'c': seq3SSPSSM += SS3scoreMat[2][i]; break;
						case 'G': case 'g': seq3SSPSSM += SS3scoreMat[3][i]; break;
						case 'T': case 't': seq3SSPSSM += SS3scoreMat[1][i]; break;
						default: seq3SSPSSM = Double.NaN; break;
						}
					}
				}
				double cons5P = Double.NaN, cons3P = Double.NaN;
				if(readers != null) {
					// Conservation windows are 3 bases before to 5 after the intron start and 11
					// before to 2 after the intron end, built on '+' whatever the intron strand.
					cons5P = (computeRegionAverage(readers, new GenePositionInfo(chr, intron[0] - 3, intron[0] + 5,'+')));
					cons3P = (computeRegionAverage(readers, new GenePositionInfo(chr, intron[1] - 11, intron[1] + 2,'+')));
				}
				// NaN when no conservation file was given or when either window average is NaN.
				double avCons = (cons5P + cons3P) / 2;
		
				bw.write(intronGene.getIdentifier() + "\t" + pos.getPositionString() + "\t" + pos.getLength() + "\t" + seq5SS + "\t" + seq3SS);
				bw.write("\t" + canon5P + "\t" + canon3P);
				// Empty cells when the upper-cased 5' site is not in the score table, which
				// includes the empty sequence used without a 2bit file.
				bw.write("\t" + (SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[1] : "") + "\t" +
						        (SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[2] : "") + "\t" +
						        (SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[3] : "") + "\t" + seq3SSPSSM);
				bw.write("\t" + cons5P + "\t" + cons3P + "\t" + avCons);
				bw.write("\t" + repetitive5P + "\t" + repetitive3P);
				bw.write("\t" + gcExonExon);
				bw.write("\t" + gcExonIntron1);
				bw.write("\t" + gcExonIntron2);

				for(int i = 0; i < bedFiles.size(); i++)
					bw.write("\t" + numberElements[i] + "\t" + sumElementSizes[i] + "\t" + elementFrac[i]);
				bw.write("\n");
			}
			if(tbp != null)
				tbp.close();
		}

		bw.close();
		bw5SS.close(); bw3SS.close();
	}

	/**
	 * Reports splicing statistics for every intron of multi-exon transcripts in `db`, restricted
	 * to chromosomes present in both the 5' and 3' tables. A first pass over transcripts per
	 * chromosome and strand writes per-transcript, per-library summaries and records each intron's
	 * exon-index positions. A second pass over distinct introns that have both splice sites writes
	 * one row with sequence, conservation, overlap, element and per-library read statistics.
	 * Output names include `dbName`, so repeated calls on different databases write separate
	 * files.
	 */
	public void identifyRetainedIntrons(String outName, String[] baseNames, String dbName, LocatedGeneDb db, LocatedGeneDb manual, int minReads,
			                            String phyloFile, String twoBitFile, AbstractList<String> bedFiles, AbstractList<String> bedNames) throws Exception {
		// Load the scores
		Map<String, String[]> SS5scores = loadTableMap("/home/labs/examplelab/shared/data/splicing/all5ss_GTC_only_with_maxent.txt", 1);
		System.out.println("Loaded 5' splice site scores for " + SS5scores.size() + " motifs");
		String[][] SS3scoreTable = readStringTable("/home/labs/examplelab/shared/data/splicing/PSSM3ss", false);
		double[][] SS3scoreMat = new double[SS3scoreTable.length][SS3scoreTable[0].length];
		for(int i = 0; i < SS3scoreTable.length; i++)
			for(int j = 0; j < SS3scoreTable[i].length; j++)
				SS3scoreMat[i][j] = Double.parseDouble(SS3scoreTable[i][j]);
				
		TwoBitParser tbp = null;
		if(twoBitFile != null)
			tbp = new TwoBitParser(new File(twoBitFile));
		int minLength = 30;
		BBFileReader phyloReader = null;
		BBFileReader[] readers = null;
		if(phyloFile != null) {
			phyloReader = new BBFileReader(phyloFile);
			readers = new BBFileReader[] {phyloReader, phyloReader};
		}
		
		LocatedGeneDb[] bedElements = new LocatedGeneDb[bedFiles.size()];
		for(int i = 0; i < bedElements.length; i++)
			bedElements[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), bedFiles.get(i), false, bedFiles.get(i).endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		
		BufferedWriter bw = openOutput(outName + "." + dbName + ".intronStats.txt");
		BufferedWriter bwGeneStats = openOutput(outName + "." + dbName + ".transcriptStats.txt");
		bwGeneStats.write("ID\tExons");
		// Six columns per library: covered introns, spliced, unspliced, total, ratio and the
		// efficiency of the worst covered intron.
		for(int ind = 0; ind < baseNames.length; ind++) {
			bwGeneStats.write("\t" + baseNames[ind] + "_CoveredIntrons");
			bwGeneStats.write("\t" + baseNames[ind] + "_Spliced\t" + baseNames[ind] + "_Unspliced");
			bwGeneStats.write("\t" + baseNames[ind] + "_Total" + "\t" + baseNames[ind] + "_Ratio");
			bwGeneStats.write("\t" + baseNames[ind] + "_WorstIntron");
		}
		bwGeneStats.write("\n");
			
		bw.write("Intron name\tPosition\tLength\tName\tManual\tTotal exons");
		bw.write("\t5SSsequence\t3SSsequence\t5SScanonical\t3SScanonical");
		bw.write("\t5SS.Senepathy\t5SS.Delta-G\t5SS.Max.entropy");
		bw.write("\t3SS.PSSM.score");
		bw.write("\tCons5P\tCons3P\tAverageCons");
		bw.write("\tFromStartIndex\tFromEndIndex\tRelativeFromStartIndex\tRelativeFromEndIndex");
		bw.write("\tOverlapsIntron\tOverlapsExon\tRepetitive 5'\tRepetitive 3'");
		for(int i = 0; i < bedFiles.size(); i++)
			bw.write("\tNumber of " + bedNames.get(i) + "\tTotal length of " + bedNames.get(i) + "\t" + bedNames.get(i) + " coverage");
		
		// Six columns per library in the intron file, filled or left blank together depending on
		// that library's coverage.
		for(int ind = 0; ind < baseNames.length; ind++)
			bw.write("\t" + baseNames[ind] + "Reads5P" + "\t" + baseNames[ind] + "Reads3P" + "\t" + baseNames[ind] + "SplicedReads" + "\t" + baseNames[ind] + "Efficacy" + "\t" + baseNames[ind] + "MinBasedEfficacy" + "\t" + baseNames[ind] + "Pratio");
		bw.write("\tTotalSplicedReads");
		bw.write("\n");

		int withFullStats = 0;
		Map<String, Map<Long, int[][]>[]> map5P = new TreeMap<String, Map<Long, int[][]>[]>();
		Map<String, Map<Long, int[][]>[]> map3P = new TreeMap<String, Map<Long, int[][]>[]>();
		Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map5PTo = new TreeMap<String, Map<Long, SortedMap<Long, Integer>[]>[]>();
		Map<String, Map<Long, SortedMap<Long, Integer>[]>[]> map3PFrom = new TreeMap<String, Map<Long,SortedMap<Long, Integer>[]>[]>();
		loadSplicingEfficiencies(baseNames, map5P, map5PTo, map3P, map3PFrom);

		char[] strands = new char[] {'+', '-'};
		int wrongSeq = 0, overlapsOther = 0, bothRepetitive = 0;
		// Only chromosomes present in both tables are visited, in sorted order; transcripts
		// elsewhere get neither a transcript row nor intron rows.
		for(String chr : new TreeSet<String>(getOverlap(map5P.keySet(),map3P.keySet()))) {
			if(tbp != null)
				tbp.setCurrentSequence(chr);
			System.out.println(chr);
			for(int strandind = 0; strandind < 2; strandind++) {
				char strand = strands[strandind];
				// These maps are rebuilt for each chromosome and strand and keyed by "start-end",
				// so transcripts sharing an exon or intron add one entry.
				Map<String, long[]> exons = new HashMap<String, long[]>();
				Map<String, long[]> introns = new HashMap<String, long[]>();
				Map<String, LocatedGene> intron2gene = new HashMap<String, LocatedGene>();
				Map<String, AbstractList<int[]>> intron2indexes = new HashMap<String, AbstractList<int[]>>();
				Map<String, AbstractList<float[]>> intron2relIndexes = new HashMap<String, AbstractList<float[]>>();

				// First, collect per-transcript splicing statistics and the positions of all introns
				for(LocatedGene gene : db.getGenesByChr(chr)) {
					if(gene.getOrientation() != strand) continue;
					if(gene.sizeExons() < 2) continue;
					
					int[] coveredIntrons = new int[baseNames.length];
					float[] minEff = new float[baseNames.length]; Arrays.fill(minEff, Float.NaN);
					int[] totalSpliced = new int[baseNames.length];
					int[] totalUnspliced = new int[baseNames.length];
					// Exons of all transcripts are collected here so the second pass can test
					// whether an intron lies inside another transcript's exon.
					exons.put(gene.getExon(0)[0] + "-" + gene.getExon(0)[1], gene.getExon(0));
					for(int i = 1; i < gene.sizeExons(); i++) {
						exons.put(gene.getExon(i)[0] + "-" + gene.getExon(i)[1], gene.getExon(i));
						long[] prevExon = gene.getExon(i-1), exon = gene.getExon(i);
						String intronName = prevExon[1] + "-" + exon[0];
						long[] intron = new long[] {prevExon[1], exon[0]};
						introns.put(intronName, intron);

						// An intron missing either splice site adds nothing to the transcript
						// totals and gets no index entry, so the second pass skips it.
						if(!map5P.get(chr)[strandind].containsKey(intron[0]) || !map3P.get(chr)[strandind].containsKey(intron[1]))
							continue;
						
						int[][] stats5P = map5P.get(chr)[strandind].get(intron[0]);
						int[][] stats3P = map3P.get(chr)[strandind].get(intron[1]);

						for(int ind = 0; ind < baseNames.length; ind++) {
							// Site coverage is the sum of both stored counts at each end, compared
							// with `minReads` below.
							int reads3P = sum(stats3P[ind]);
							int reads5P = sum(stats5P[ind]);
							int thisSpliced = 0;
							if(map5PTo.get(chr)[strandind].containsKey(intron[0]) && map5PTo.get(chr)[strandind].get(intron[0])[ind].containsKey(intron[1]))
								thisSpliced = map5PTo.get(chr)[strandind].get(intron[0])[ind].get(intron[1]);
							totalSpliced[ind] += thisSpliced;
							totalUnspliced[ind] += stats5P[ind][0] + stats3P[ind][0];
							// An intron counts as covered in a library when both sites reach
							// `minReads`. Its efficiency uses 0.5 pseudocounts: 30 spliced with 5
							// + 5 unspliced gives 30.5/40.5 ≈ 0.75, and `minEff` keeps the lowest
							// such value.
							if(reads3P >= +minReads && reads5P >= minReads) {
								coveredIntrons[ind]++;
								float eff = (float)((0.5 + thisSpliced) / (0.5 + thisSpliced + stats5P[ind][0] + stats3P[ind][0]));
								if(Float.isNaN(minEff[ind]) || eff < minEff[ind]) minEff[ind] = eff;
							}
						}

						// When several transcripts share an intron, the last one visited supplies
						// the name written for it.
						intron2gene.put(intronName, gene);
						if(!intron2indexes.containsKey(intronName)) {
							intron2indexes.put(intronName, new ArrayList<int[]>());
							intron2relIndexes.put(intronName, new ArrayList<float[]>());
						}
						if(gene.getOrientation() == '+') {
							// Stores the intron's 1-based number from the transcript's 5' end, its
							// number from the 3' end, and the exon count. With 4 exons and i = 1
							// this gives {1,3,4} on '+' and {3,1,4} on '-'.
							intron2indexes.get(intronName).add(new int[] {i, 1 + gene.sizeExons() - 1 - i, gene.sizeExons()});
							// A two-exon transcript has one intron, so the relative positions are
							// set to {0,0} rather than dividing by zero.
							if(gene.sizeExons() == 2) {
								intron2relIndexes.get(intronName).add(new float[] {0, 0});
								continue;
							}
							// Relative positions run from 0 at the first intron to 1 at the last:
							// with 4 exons, i = 1 on '+' gives {0,1}, and i = 2 gives {0.5,0.5}.
							intron2relIndexes.get(intronName).add(new float[] {(float)(i-1) / (gene.sizeExons() - 2), (float)(gene.sizeExons() - 1 - i) / (gene.sizeExons() - 2)});
						}
						else {
							intron2indexes.get(intronName).add(new int[] {gene.sizeExons() - i, i, gene.sizeExons()});
							if(gene.sizeExons() == 2) {
								intron2relIndexes.get(intronName).add(new float[] {0, 0});
								continue;
							}
							intron2relIndexes.get(intronName).add(new float[] {(float)(gene.sizeExons() - 1 - i) / (gene.sizeExons() - 2), (float)(i-1) / (gene.sizeExons() - 2)});
						}
					}
					bwGeneStats.write(gene.getIdentifier()); bwGeneStats.write("\t" + gene.sizeExons());
					for(int ind = 0; ind < baseNames.length; ind++) {
						bwGeneStats.write("\t" + coveredIntrons[ind]);
						bwGeneStats.write("\t" + totalSpliced[ind] + "\t" + totalUnspliced[ind]);
						bwGeneStats.write("\t" + (totalSpliced[ind] + totalUnspliced[ind]));
						// Pooled ratio with pseudocounts: no reads gives 0.5, and 9 spliced with 1
						// unspliced gives 9.5/11 ≈ 0.86.
						bwGeneStats.write("\t" + ((0.5 + totalSpliced[ind]) / (1 + (totalSpliced[ind] + totalUnspliced[ind])))); 
						// Blank when no intron of the transcript was covered in that library.
						bwGeneStats.write("\t" + (Float.isNaN(minEff[ind]) ? "" : minEff[ind]));
					}
					bwGeneStats.write("\n");
				}

				for(String intronName : introns.keySet()) {
					long[] intron = introns.get(intronName);
					if(!intron2indexes.containsKey(intronName)) continue;
					boolean overlapsIntron = false;
					// Compares against every other intron on the same chromosome and strand; the
					// inclusive comparisons make introns that only touch at an endpoint count as
					// overlapping.
					for(String otherIntronName : introns.keySet()) {
						if(intronName.equals(otherIntronName)) 
							continue;
						long[] otherIntron = introns.get(otherIntronName);
						if(intron[1] >= otherIntron[0] && intron[0] <= otherIntron[1]) {
							overlapsIntron = true;
							break;
						}
					}
					if(overlapsIntron) overlapsOther++;

					String overlapsExon = "";
					for(String exonName : exons.keySet()) {
						long[] exon = exons.get(exonName);
						if(intron[1] >= exon[0] && intron[0] <= exon[1]) {
							// Marked "Contained" only when some exon extends strictly past both
							// intron ends; partial exon overlaps leave the cell empty.
							if(exon[0] < intron[0] && exon[1] > intron[1]) {
								overlapsExon = "Contained";
								break;
							}
						}
					}
					AbstractList<int[]> intronIndexes = intron2indexes.get(intronName);
					int sumFromStart = 0, sumFromEnd = 0, sumExons = 0;
					float sumRelFromStart = 0, sumRelFromEnd = 0;
					// Positions are averaged over all transcripts that contain this intron.
					for(int[] indices : intronIndexes) { sumFromStart += indices[0]; sumFromEnd += indices[1]; sumExons += indices[2]; }
					for(float[] indices : intron2relIndexes.get(intronName)) { sumRelFromStart += indices[0]; sumRelFromEnd += indices[1];	}
					
					int[] numberElements = new int[bedFiles.size()];
					int[] sumElementSizes = new int[bedFiles.size()];
					double[] elementFrac = new double[bedFiles.size()];
					for(int i = 0; i < bedFiles.size(); i++) {
						if(bedElements[i].getChrNames().contains(chr)) {
							for(LocatedGene element : bedElements[i].getGenesByChr(chr)) {
								if(element.getOverlap(intron[0] + 20, intron[1] - 20) > 0) {
									numberElements[i]++;
									sumElementSizes[i] += Math.max(0, Math.min(intron[1] - 20, element.getEnd()) - Math.max(intron[0] + 20, element.getStart()));
								}
							}
						}
						elementFrac[i] = intron[1] - intron[0] > 40 ? (double)sumElementSizes[i] / (intron[1] - intron[0] - 40) : 0;
					}
					
					float avTotalExons = (float)sumExons / intronIndexes.size();
					float avStartIndex = (float)sumFromStart / intronIndexes.size(), avEndIndex = (float)sumFromEnd / intronIndexes.size();
					float avRelStartIndex = sumRelFromStart / intronIndexes.size(), avRelEndIndex = sumRelFromEnd / intronIndexes.size();
					
					if(map5P.get(chr)[strandind].containsKey(intron[0]) && map3P.get(chr)[strandind].containsKey(intron[1])) {
						GenePositionInfo pos = new GenePositionInfo(chr, 1+intron[0], 1+intron[1],strand);
						// Skipped introns still counted toward `overlapsOther` above, so that
						// counter is not limited to reported introns.
						if (pos.getLength()<minLength) continue;

						// FIrst, let's get sequence information
						String seq5SS = "", seq3SS = "";
						double seq3SSPSSM = 0;
						boolean canon5P = true, canon3P = true, repetitive5P = false, repetitive3P = false;
						if(tbp != null) {
							AbstractList<long[]> fragments = new ArrayList<long[]>();
							if(strand == '+') {
								// Here the 3' fragment is 22 bases (20 intronic + 2 exonic), so
								// the 3' sequence is shorter than in `analyzeIntronSequences`,
								// while bases 18–19 are still the last two intron bases.
								fragments.add(new long[] {intron[0] - 3, intron[0] + 6});
								fragments.add(new long[] {intron[1] - 20, intron[1] + 2});
							}
							else {
								fragments.add(new long[] {intron[0] - 2, intron[0] + 20});
								fragments.add(new long[] {intron[1] - 6, intron[1] + 3});				
							}
							String seq = LincUtils.loadSequence(tbp, chr, fragments, strand);
							
							seq5SS = seq.substring(0, 9);
							seq3SS = seq.substring(9);
							canon5P = seq5SS.substring(3, 5).toUpperCase().equals("GT");
							canon3P = seq3SS.substring(18, 20).toUpperCase().equals("AG");
							repetitive5P = seq5SS.charAt(3) >= 'a' && seq5SS.charAt(3) <= 't';
							repetitive3P = seq3SS.charAt(18) >= 'a' && seq3SS.charAt(18) <= 't';
							// PSSM score of the 3' splice site
							for(int i = 0; i < seq3SS.length(); i++) {
								switch (seq3SS.charAt(i)) {
								case 'A': case 'a': seq3SSPSSM += SS3scoreMat[0][i]; break;
								case 'C': case 'c': seq3SSPSSM += SS3scoreMat[2][i]; break;
								case 'G': case 'g': seq3SSPSSM += SS3scoreMat[3][i]; break;
								case 'T': case 't': seq3SSPSSM += SS3scoreMat[1][i]; break;
								default: seq3SSPSSM = Double.NaN; break;
								}
							}
						}
						
						// Manual annotation
						LincUtils.getManualAnnot(pos, manual);

						double cons5P = Double.NaN, cons3P = Double.NaN;
						if(readers != null) {
							cons5P = (computeRegionAverage(readers, new GenePositionInfo(chr, intron[0] - 3, intron[0] + 5,'+')));
							cons3P = (computeRegionAverage(readers, new GenePositionInfo(chr, intron[1] - 11, intron[1] + 2,'+')));
						}
						double avCons = (cons5P + cons3P) / 2;

						LocatedGene transcript = intron2gene.get(intronName);
						int[][] stats3P = map3P.get(chr)[strandind].get(intron[1]), stats5P = map5P.get(chr)[strandind].get(intron[0]);
						// The intron ID is "chr_(start+1)_end_strand", so intron {100,200} on '+'
						// becomes "chr1_101_200_+", the format that `operate` and `filterIntrons`
						// split on '_'.
						bw.write(chr + "_" + (1 + intron[0]) + "_" + (intron[1]) + "_" + strand + "\t" + pos.getPositionString() + "\t" + pos.getLength() + "\t" + transcript.getName() + "\t" + LincUtils.getManualAnnot(pos, manual) + "\t" + avTotalExons);
						bw.write("\t" + seq5SS + "\t" + seq3SS);
						bw.write("\t" + canon5P + "\t" + canon3P);
						bw.write("\t" + (SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[1] : "") + "\t" +
								(SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[2] : "") + "\t" +
								(SS5scores.containsKey(seq5SS.toUpperCase()) ? SS5scores.get(seq5SS.toUpperCase())[3] : "") + "\t" + seq3SSPSSM);
						bw.write("\t" + cons5P + "\t" + cons3P + "\t" + avCons);
						bw.write("\t" + avStartIndex + "\t" + avEndIndex + "\t" + avRelStartIndex + "\t" + avRelEndIndex);
						bw.write("\t" + overlapsIntron + "\t" + overlapsExon + "\t" + repetitive5P + "\t" + repetitive3P);
						for(int i = 0; i < bedFiles.size(); i++)
							bw.write("\t" + numberElements[i] + "\t" + sumElementSizes[i] + "\t" + elementFrac[i]);
						int totalSplicedReads = 0;
						for(int ind = 0; ind < baseNames.length; ind++) {
							int reads3P = sum(stats3P[ind]);
							int reads5P = sum(stats5P[ind]);
							// Statistics are written only when both sites reach `minReads` in this
							// library; otherwise six empty cells keep the columns aligned.
							if(reads3P >= minReads && reads5P >= minReads) {
								int thisSpliced = 0;
								if(map5PTo.get(chr)[strandind].containsKey(intron[0]) && map5PTo.get(chr)[strandind].get(intron[0])[ind].containsKey(intron[1]))
									thisSpliced = map5PTo.get(chr)[strandind].get(intron[0])[ind].get(intron[1]);
								totalSplicedReads += thisSpliced;
								double efficacy = (0.5 + thisSpliced) / (0.5 + stats5P[ind][0] + stats3P[ind][0] + thisSpliced);
								// Uses twice the smaller site's unspliced count. With 30 spliced
								// and counts 8 and 2 this gives 30.5/34.5 ≈ 0.88, while the
								// efficacy above gives 30.5/40.5 ≈ 0.75.
								double minBasedEfficacy = (0.5 + thisSpliced) / (0.5 + 2*Math.min(stats5P[ind][0], stats3P[ind][0]) + thisSpliced);
								bw.write("\t" + reads5P + "\t" + reads3P + "\t" + thisSpliced + "\t" + String.format("%3.3f", efficacy) + "\t" + String.format("%3.3f", minBasedEfficacy));
								// The numerator and denominator swap on the minus strand; the 0.5
								// pseudocounts keep the ratio finite when a count is zero.
								double pRatio = strandind == 0 ? (0.5 + stats5P[ind][0]) / (0.5 + stats3P[ind][0]) : (0.5 + stats3P[ind][0]) / (0.5 + stats5P[ind][0]);
								// Counts each intron–library pair that passed coverage, not each
								// intron.
								withFullStats++;
								bw.write("\t" + pRatio);
							}
							else {
								bw.write("\t" + "" + "\t" + ""+ "\t" + ""+ "\t" + ""+ "\t" + ""+ "\t" + "");
							}
						}
						// Only libraries that passed coverage contribute to this total.
						bw.write("\t" + totalSplicedReads);
						bw.write("\n");
					}
				}
			}
			if(tbp != null)
				tbp.close();
		}

		System.out.println(String.format("%,d", withFullStats) + " introns with full stats");
		System.out.println(String.format("%,d", wrongSeq) + " introns with noncanonical sequences ignored");
		System.out.println(String.format("%,d", bothRepetitive) + " introns with both ends in a repeat ignored");
		bw.close();
		bwGeneStats.close();
		if(tbp != null)
			tbp.closeParser();
		if(phyloReader != null)
			phyloReader.close();
	}
	
	/**
	 * Combines count tables given in pairs (`filenames[i]`, `filenames[i+1]`), each a headerless
	 * table of ID and count. The list length must be even. Keeps IDs that match a human lincRNA
	 * gene ID and whose total over all files reaches `minTotalReads`. Writes, per pair, the raw
	 * counts and the first minus the second, then the same three values per million, then two
	 * pseudocount fractions.
	 */
	public void combineSplicedUnsplicedFiles(String[] filenames, String outFile, int minTotalReads) throws IOException {
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual(TaxonomyUniverse.getHuman());
		Map<String, Set<String>> gene2ids = new HashMap<String, Set<String>>();
		for(String chr : lincs.getChrNames())
			for(LocatedGene gene : lincs.getGenesByChr(chr))
				addToMultiMap(gene.getIdentifier().split("\\|")[2], gene.getIdentifier(), gene2ids);

		Map<String, int[]> readCounts = new TreeMap<String, int[]>();
		int[] sums = new int[filenames.length];
		for(int ind = 0; ind < filenames.length; ind++) {
			for(String[] row : readStringTable(filenames[ind], false)) {
				if(!readCounts.containsKey(row[0]))
					readCounts.put(row[0], new int[filenames.length]);
				int count = Integer.parseInt(row[1]);
				readCounts.get(row[0])[ind] = count;
				// Library totals include every row, even IDs later dropped for not matching a
				// lincRNA.
				sums[ind] += count;
			}
		}

		BufferedWriter bw = openOutput(outFile);
		bw.write("ID\tManual\tPosition\tStrand");
		for(int i = 0; i < filenames.length; i+=2){
			bw.write("\t" + filenames[i]);
			bw.write("\t" + filenames[i+1]);
			bw.write("\tRemainder");
		}
		for(int i = 0; i < filenames.length; i+=2){
			bw.write("\t" + filenames[i] + " RPM");
			bw.write("\t" + filenames[i+1] + " RPM");
			bw.write("\tRemainder RPM");
		}
		for(int i = 0; i < filenames.length; i+=2){
			bw.write("\t" + filenames[i] + " frac. spliced");
			bw.write("\t" + filenames[i] + " frac. unspliced");
		}
		bw.write("\n");
		for(String geneID : readCounts.keySet()){
			if(!gene2ids.containsKey(geneID)){
				continue;
			}
			int[] vec = readCounts.get(geneID);
			if(sum(vec) < minTotalReads) continue; 
			String chr = null;
			long start = Long.MAX_VALUE, end = 0;
			char strand = ' ';
			// The span covers all transcripts of the gene; the chromosome and strand come from the
			// last transcript visited.
			for(String id : gene2ids.get(geneID)){
				LocatedGene gene = lincs.getGeneByID(id);
				chr = gene.getChrName();
				start = Math.min(start, gene.getStart());
				end = Math.max(end, gene.getEnd());
				strand = gene.getOrientation();
			}
			bw.write(geneID);
			bw.write("\t" + AnalyzeChromatinMarks.getManualAnnot(new GenePositionInfo(chr, start, end, '+'), manual));
			bw.write("\t" + chr + ":" + start + "-" + end);
			bw.write("\t" + strand);
			for(int i = 0; i < filenames.length; i+=2){
				bw.write("\t" + vec[i]);
				bw.write("\t" + vec[i+1]);
				bw.write("\t" + (vec[i] - vec[i+1]));
			}
			for(int i = 0; i < filenames.length; i+=2){
				// Per-million values add 1 to the count, and the number of genes to the total of
				// the pair's first file, for both columns. For example, count 9 with total 999,000
				// and 1,000 genes gives 1e6 × 10 / 1,000,000 = 10.
				bw.write("\t" + ((float)1E6 * (float)(1+vec[i]) / (float)(gene2ids.size() + sums[i])));
				bw.write("\t" + ((float)1E6 * (float)(1+vec[i+1]) / (float)(gene2ids.size() + sums[i])));
				bw.write("\t" + ((float)1E6 * (float)(1+vec[i]-vec[i+1]) / (float)(gene2ids.size() + sums[i])));
			}
			for(int i = 0; i < filenames.length; i+=2){
				// The first fraction is (1 + second file) / (2 + both files), the second uses the
				// first file, so the two always sum to 1 and are 0.5 each when both counts are
				// zero.
				bw.write("\t" + ((float)(1 + vec[i+1]) / (float)(2 + vec[i] + vec[i+1])));
				bw.write("\t" + ((float)(1 + vec[i]) / (float)(2 + vec[i] + vec[i+1])));
			}
			bw.write("\n");
		}
		bw.close();		
	}

	/**
	 * Each cluster of overlapping LincRNAs is assigned one representative transcript ID.
	 */
	public void prepareUnifiedSplicedUnsplicedModels() throws IOException {
		// Groups overlapping human lincRNAs per chromosome and names each group after the third
		// '|' field of its first member. Groups with a multi-exon member and no "Short" or "EnsAS"
		// identifier contribute all members to the spliced model set, plus one single exon
		// spanning the whole group to the unspliced set. Both GTFs are written to fixed file names
		// in the working directory.
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb splicedForms = new LocatedGeneDb(lincs.getSpecies());
		LocatedGeneDb unsplicedForms = new LocatedGeneDb(lincs.getSpecies());

		Map<String, String> id2gene = new HashMap<String, String>();
		for(String chr : lincs.getChrNames()){
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincs, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
				boolean hasMultiExons = false, hasASOrShort = false;
				long minStart = Long.MAX_VALUE;
				long maxEnd = 0;
				String geneID = cluster.iterator().next().getIdentifier().split("\\|")[2];
				char strand = ' ';
				for(LocatedGene gene : cluster){
					if(gene.sizeExons() > 1)
						hasMultiExons = true;
					if(gene.getIdentifier().indexOf("Short") > -1 || gene.getIdentifier().indexOf("EnsAS") > -1)
						hasASOrShort = true;
					// The strand is taken from the last member; span start and end are the
					// extremes over all members.
					strand = gene.getOrientation();
					maxEnd = Math.max(maxEnd, gene.getEnd());
					minStart = Math.min(minStart, gene.getStart());
					// Every member is mapped to the group ID even if the group is excluded; only
					// kept groups also map the group ID to itself for the unspliced model.
					id2gene.put(gene.getIdentifier(), geneID);
				}
				if(hasMultiExons && !hasASOrShort){
					id2gene.put(geneID, geneID);
					for(LocatedGene gene : cluster)
						splicedForms.addGene(gene);
					// The unspliced model uses the group ID as ID, name and description, with CDS
					// bounds 0 and 0.
					unsplicedForms.addGene(chr, geneID, minStart, maxEnd, strand, geneID, geneID, 0, 0, 
							LincUtils.buildSingleExon(minStart, maxEnd), null);
				}
			}
		}
		splicedForms.writeGTF("hg19.splicedModels.gtf", id2gene);
		unsplicedForms.writeGTF("hg19.unsplicedModels.gtf", id2gene);
	}

	/**
	 * Reads `<baseName>.LINC.transcriptStats.txt` and, for each ordered pair of names, writes log2
	 * ratios of spliced and of unspliced counts with 1 added to each count. The header writes
	 * `names[j]` before `names[i]`, matching the ratio of the second count over the first below.
	 */
	public void computeRatiosForSplicedUnspliced(String[] names, String baseName, int minSum) throws IOException {
		String[][] table = readStringTable(baseName + ".LINC.transcriptStats.txt", true);
		BufferedWriter bw = openOutput(baseName + ".splicedRatios.txt");
		bw.write("ID");
		for(int i = 0; i < names.length; i++){
			for(int j = 0; j < names.length; j++){
				if(i == j) continue;
				bw.write("\tRatio " + names[j] + " " + names[i] + " spliced");
				bw.write("\tRatio " + names[j] + " " + names[i] + " unspliced");
			}
		}
		bw.write("\n");
		for(String[] row : table){
			String id = row[0];
			bw.write(id);
			for(int a = 0; a < names.length; a++){
				// Each row is read as an ID and exon count followed by six columns for each name
				// in turn, with spliced and unspliced counts at columns 3+6a and 4+6a.
				int splicedCount1 = Integer.parseInt(row[3 + a * 6]);
				int unsplicedCount1 = Integer.parseInt(row[4 + a * 6]);
				for(int j = 0; j < names.length; j++){
					if(a == j) continue;
					int splicedCount2 = Integer.parseInt(row[3 + j * 6]);
					int unsplicedCount2 = Integer.parseInt(row[4 + j * 6]);
					double splicedRatio = Double.NaN;
					double unsplicedRatio = Double.NaN;
					if(splicedCount1 + splicedCount2 >= minSum)
						splicedRatio = Math.log((1f + splicedCount2) / (1f + splicedCount1)) / Math.log(2);
					if(unsplicedCount1 + unsplicedCount2 >= minSum)
						unsplicedRatio = Math.log((1f + unsplicedCount2) / (1f + unsplicedCount1)) / Math.log(2);

					bw.write("\t" + (Double.isNaN(splicedRatio) ? "" : splicedRatio));
					bw.write("\t" + (Double.isNaN(unsplicedRatio) ? "" : unsplicedRatio));
				}
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * Reads intron IDs "chr_start_end_strand" from the first column of each combined file, which
	 * has a header. It collects those introns whose two ends both fall inside a single merged exon
	 * from the BED files, then writes them once each in sorted order. The coordinates in the ID
	 * are compared directly with BED exon coordinates.
	 */
	public void filterIntrons(String[] combFiles, String[] bedFiles, String outFile) throws IOException {
		Map<String, AbstractList<long[]>[]> introns = new HashMap<String, AbstractList<long[]>[]>();
		for(String combFile : combFiles) {
			String[] toks = new String[4];
			for(String[] row : readStringTable(combFile, true)) {
				// The four-element buffer is reused for every row; IDs are expected to have
				// exactly chromosome, start, end and strand fields.
				Strings.splitIntoBuffer(row[0], "_", toks);
				if(!introns.containsKey(toks[0]))
					introns.put(toks[0], new AbstractList[] {new ArrayList<long[]>(), new ArrayList<long[]>()});
				int strandind = toks[3].equals("-") ? 1 : 0;
				introns.get(toks[0])[strandind].add(new long[] {Long.parseLong(toks[1]), Long.parseLong(toks[2])});
			}
		}

		Set<String> filteredIntrons = new TreeSet<String>();
		for(String bedFile : bedFiles) {
			System.out.println("# " + bedFile);
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			for(String chr: db.getChrNames()) {
				System.out.println(chr);
				if(!introns.containsKey(chr)) continue;
				for(int strandind = 0; strandind < 2; strandind++) {
					AbstractList<long[]> exons = new ArrayList<long[]>();
					for(LocatedGene gene : db.getGenesByChr(chr)) {
						// Strand index 0 skips '+' transcripts and index 1 skips '-' transcripts,
						// so the exons tested against each intron list come from transcripts not
						// on that index's strand.
						if((strandind == 0 && gene.getOrientation() == '+') || (strandind == 1 && gene.getOrientation() == '-'))
							continue;
						exons.addAll(gene.getExons());
					}
					AbstractList<long[]> nrExons = new ArrayList<long[]>();
					// Overlapping exons are merged first, so an intron spanned only by the union
					// of several exons is still caught.
					LincUtils.unifyRegions(nrExons, exons);
					for(long[] nrExon : nrExons) {
						for(long[] intron : introns.get(chr)[strandind]) {
							// Both intron ends must lie within the same merged exon: exon
							// [100,500] flags intron [150,400], while intron [50,400] is not
							// flagged.
							if(nrExon[0] <= intron[0] && nrExon[1] > intron[0] && nrExon[0] < intron[1] && nrExon[1] >= intron[1]) {
								String intronStr = chr + "_" + intron[0] + "_" + intron[1] + "_" + (strandind == 0 ? '+' : '-');
								filteredIntrons.add(intronStr);
								System.out.println("Filtering " + intronStr + " because of " + nrExon[0] + "-" + nrExon[1]);
							}
						}
					}
				}
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String intronStr : filteredIntrons)
			bw.write(intronStr + "\n");
		bw.close();
	}

	/**
	 * For each gene, picks the transcript with the most introns that match an entry in `intronDB`
	 * exactly, meaning the entry starts at one exon's end and ends at the next exon's start. Ties
	 * go to the longer exonic length, and the first transcript seen wins if that also ties. Writes
	 * the chosen transcript, its match count, exonic length and internal exon length.
	 */
	public void selectIsoform(LocatedGeneDb db, Map<String, Set<LocatedGene>> geneToTrans, LocatedGeneDb intronDB,
			                      String outBase) throws IOException {
		BufferedWriter bw = openOutput(outBase + ".selectedIsoform.txt");
		int count = 0;
		bw.write("GeneId\tTranscriptId\tMatchedIntrons\tExonicLen\tInternalLen\n");
		for(String geneId : geneToTrans.keySet()) {
			count++;
			// Progress line every 1,000 genes.
			if(count % 1000 == 0)
				System.out.println(count + "/" + geneToTrans.size());
			LocatedGene selected = null;
			// Starting at -1 makes the first transcript win, since its count is at least 0, so
			// `selected` is set before the tie-break ever reads its length.
			int selectedMatchedIntrons = -1;
			for(LocatedGene gene : geneToTrans.get(geneId)) {
				int matchedIntrons = 0;
				String chr = gene.getChrName();
				for(int exonInd = 1; exonInd < gene.sizeExons(); exonInd++) {
					// Scans all intron entries on the chromosome for each exon junction; entries
					// not overlapping the transcript are skipped before the boundary test, and the
					// first exact match ends the scan.
					for(LocatedGene intronGene : intronDB.getGenesByChr(chr)) {
						if(intronGene.getOverlap(gene.getPosition()) == 0) continue;
						if(intronGene.getStart() == gene.getExon(exonInd - 1)[1] && intronGene.getEnd() == gene.getExon(exonInd)[0]) {
							matchedIntrons++;
							break;
						}
					}
				}
				if(matchedIntrons > selectedMatchedIntrons || (matchedIntrons == selectedMatchedIntrons && gene.getExonicLength() > selected.getExonicLength())) {
					selected = gene;
					selectedMatchedIntrons = matchedIntrons;
				}
			}
			int internalLen = 0;
			// Internal length sums all exons except the first and last: exon lengths 100, 50, 60
			// and 200 give 110, and transcripts with two exons or fewer give 0.
			for(int exonInd = 1; exonInd < selected.sizeExons() - 1; exonInd++)
				internalLen += selected.getExon(exonInd)[1] - selected.getExon(exonInd)[0];
			bw.write(geneId + "\t" + selected.getIdentifier() + "\t" + selectedMatchedIntrons + "\t" + selected.getExonicLength() + "\t" + internalLen + "\n");
		}
		bw.close();
	}

	/**
	 * Dispatches on `args[0]`; the expected positions of the remaining arguments differ per
	 * command and are read as described at each branch.
	 */
	public static final void main(String[] args) throws Exception {
		LincRNASplicingAnalysis script = new LincRNASplicingAnalysis();

		String command = args[0];
		if(command.equals("filter_introns")) {
			String[] combFiles = args[1].split(",");
			String[] bedFiles = args[2].split(",");
			String outFile = args[3];
			script.filterIntrons(combFiles, bedFiles, outFile);
		}
		if(command.equals("prepare_splice_unspliced")) 
			script.prepareUnifiedSplicedUnsplicedModels();
		if(command.equals("combine_splice_unspliced")) {
			// Reads the comma-separated file list from `args[2]`, the output from `args[3]` and
			// the minimum total from `args[4]`; `args[1]` is not read here.
			script.combineSplicedUnsplicedFiles(args[2].split(","), args[3], Integer.parseInt(args[4]));
		}
		if(command.equals("compute_ratios_for_spliced_unspliced"))
			script.computeRatiosForSplicedUnspliced(args[2].split(","), args[3], Integer.parseInt(args[4]));
		else if(command.equals("combine_junction_reads_spliced_unspliced")) {
			String species = args[1];
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
			LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual(species);
			// Runs on lincRNAs with a 20-read minimum, no conservation file, the 2bit file from
			// `args[4]` and no element sets, writing files named with "LINC".
			script.identifyRetainedIntrons(args[3], args[2].split(","), "LINC", lincs, manual, 20, null, args[4], new ArrayList<String>(), new ArrayList<String>());
		}
		else if(command.equals("compute_introns_bed")) {
			AbstractList<String> argList = new ArrayList<String>();
			AbstractList<String> bedFiles = new ArrayList<String>(), bedNames = new ArrayList<String>();
			for(int argInd = 1; argInd < args.length; argInd++) {
				// "-elements" consumes the next two arguments as a BED file and its display name;
				// every other argument is positional.
				if(args[argInd].equals("-elements")) {
					bedFiles.add(args[++argInd]);
					bedNames.add(args[++argInd]);
				}
				else
					argList.add(args[argInd]);
			}
			String bedFile = argList.get(0);
			String[] baseNames = argList.get(1).split(",");
			String outName = argList.get(2);
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz") ?  OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			// The word "NONE" turns off the conservation or sequence input by passing null.
			String phyloFile = argList.get(3).equals("NONE") ? null : argList.get(3);
			String twoBitFile = argList.get(4).equals("NONE") ? null : argList.get(4);
			System.out.println("BED file: " + bedFile);
			System.out.println("Output: " + outName);
			System.out.println("baseNames: " + Arrays.asList(baseNames));
			System.out.println("Conservation: " + phyloFile);
			System.out.println("Sequence: " + twoBitFile);
			System.out.println("Element names: " + bedNames);
			// Uses "BED" in output names and passes no manual annotations.
			script.identifyRetainedIntrons(outName, baseNames, "BED", db, null, 20, phyloFile, twoBitFile, bedFiles, bedNames);
		}		
		else if (command.equals("filter_ensembl")) {
			String bedFile = args[1];
			String outName = args[2];
			AbstractList<String> baseNameList = readIds(args[3]);
			
			// Builds the transcript-to-gene map used for the GTF written by `filterBED`.
			Map<String, String> id2gene = loadMapping(args[4], "\t", 2, 1);
			String[] baseNames = new String[baseNameList.size()];
			baseNameList.toArray(baseNames);
			script.filterBED(bedFile, id2gene, outName, baseNames);
		}
		else if(command.equals("compute_introns")) {
			String species = args[1];
			String[] baseNames = args[2].split(",");
			String phyloFile = args[3];
			String tbpFile = args[4];
			String consElementFile = args[5];
			String outName = args[6];
			LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadAnnotatedTranscriptome(species);
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
			// Transcripts whose IDs contain "EnsAS" are removed from the lincRNA set before it is
			// analysed.
			lincs.removeWithIdContaining("EnsAS");
			LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding(species);
			LocatedGeneDb manual = AnalyzeDevelopmentalTFs.loadManual(species);
			AbstractList<String> bedFiles = new ArrayList<String>(), bedNames = new ArrayList<String>(); 
			if(!consElementFile.equals("NONE")) { bedFiles.add(consElementFile); bedNames.add("Conserved elements"); }
			// Three runs share all inputs and are told apart by the "LINC", "GENE" and "TRANS"
			// parts of the output names.
			script.identifyRetainedIntrons(outName, baseNames, "LINC", lincs, manual, 20, phyloFile, tbpFile, bedFiles, bedNames);
			script.identifyRetainedIntrons(outName, baseNames, "GENE", genes, manual, 20, phyloFile, tbpFile, bedFiles, bedNames);
			script.identifyRetainedIntrons(outName, baseNames, "TRANS", db, manual, 20, phyloFile, tbpFile, bedFiles, bedNames);
		}
		else if(command.equals("compute_transcripts")) {
			String species = args[1];
			script.operate(species, args[2], args[3]);			
		}
		else if(command.equals("select_isoform")) {
			AbstractList<String> argList = new ArrayList<String>();
			for(int argInd = 1; argInd < args.length; argInd++)
				argList.add(args[argInd]);
			Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			// Parsing also fills `geneToTrans`, which `selectIsoform` iterates over.
			LocatedGeneDb db = LincUtils.parseCuffMergeGTF(argList.get(0), OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans, false, null);
			LocatedGeneDb intronDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), argList.get(1), false, argList.get(1).endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t", false, false);
			String outBase = argList.get(2);
			script.selectIsoform(db, geneToTrans, intronDB, outBase);			
		}
		else if(command.equals("analyze_introns")) {
			AbstractList<String> argList = new ArrayList<String>();
			AbstractList<String> bedFiles = new ArrayList<String>(), bedNames = new ArrayList<String>(); 
			for(int argInd = 1; argInd < args.length; argInd++) {
				if(args[argInd].equals("-elements")) {
					bedFiles.add(args[++argInd]);
					bedNames.add(args[++argInd]);
				}
				else
					argList.add(args[argInd]);
			}
			String bedFile = argList.get(0);
			String outName = argList.get(1);
			// The intron BED is loaded with the same options as in "select_isoform", and its
			// entries are treated as introns by `analyzeIntronSequences`.
			LocatedGeneDb intronDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, false, bedFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t", false, false);
			String phyloFile = argList.get(2).equals("NONE") ? null : argList.get(2);
			String twoBitFile = argList.get(3).equals("NONE") ? null : argList.get(3);
			System.out.println("BED file: " + bedFile);
			System.out.println("Output: " + outName);
			System.out.println("Conservation: " + phyloFile);
			System.out.println("Sequence: " + twoBitFile);
			System.out.println("Element names: " + bedNames);
			script.analyzeIntronSequences(intronDB, phyloFile, twoBitFile, bedFiles, bedNames, outName);
		}
	}
}

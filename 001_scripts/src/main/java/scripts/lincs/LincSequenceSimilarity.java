/*
 * Compares RNA sequences between two sets in several ways: shared k-mer counts checked against
 * randomly paired controls, pairwise alignment tables mapped back onto gene exons, overlap of gene
 * exons with repeat intervals, and per-sequence base composition and Shannon entropy. Sequences
 * come from FASTA containers and gene coordinates from LocatedGeneDb databases, and most entry
 * points load both, compute one row per gene or pair, and write it through OutputUtilities.
 * Alignment parsing goes through parseOutput, which builds lookup maps and two segment databases.
 * loadLAlignFile or loadBlastFile then feed these record by record through the dump methods, and
 * the segments are written out as BED files at the end. main dispatches three commands onto these
 * paths.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Declares no fields of its own, so each method works only on its arguments, the files it opens
 * and what it inherits from ScriptBase, such as getRoot for some input paths.
 */
public class LincSequenceSimilarity extends ScriptBase {

	/**
	 * Returns {shared distinct k-mers, distinct k-mers in either sequence, shared divided by
	 * union}, which is a Jaccard index over k-mer sets. Example with k=3 and no smoothing: "ACGT"
	 * gives {ACG, CGT} and "CGTA" gives {CGT, GTA}, so the result is {1, 3, 0.333}. If neither
	 * sequence yields a k-mer, the union is empty and the ratio is 0.0/0 = NaN.
	 */
	public double[] testKMerCorrelation(String seq1, String seq2, int k, boolean smoothing) throws IOException {
		Map<String, Integer> count1 = new HashMap<String, Integer>();
		Map<String, Integer> count2 = new HashMap<String, Integer>();

		// A sequence shorter than k runs no iterations, so its count map stays empty.
		for (int i = 0; i < seq1.length() - k + 1; i++) {
			String kmer = seq1.substring(i, i + k);

			if (kmer.indexOf('N') > -1) {
				continue;
			}

			CollectionUtil.incCountMap(count1, kmer);

			// Smoothing also counts every k-mer that differs from this one at exactly one
			// position. For k=3 that adds 3 positions × 3 other bases = 9 neighbours, so k-mers
			// one mismatch apart can end up shared between the two sequences.
			if (smoothing) {
				StringBuffer sb = new StringBuffer(kmer);
				for (int j = 0; j < kmer.length(); j++) {
					for (char c : new char[]{'A', 'T', 'G', 'C'}) {
						if (kmer.charAt(j) == c) {
							continue;
						}
						sb.setCharAt(j, c);
						CollectionUtil.incCountMap(count1, sb.toString());
					}
					// Restores the original base before moving to the next position, so each
					// variant carries only one substitution.
					sb.setCharAt(j, kmer.charAt(j));
				}
			}
		}
		
		// Mirrors the first loop for seq2; the two loops must stay identical or the two sets are
		// built by different rules.
		for (int i = 0; i < seq2.length() - k + 1; i++) {
			String kmer = seq2.substring(i, i + k);
			if (kmer.indexOf('N') > -1) {
				continue;
			}
			CollectionUtil.incCountMap(count2, kmer);

			if (smoothing) {
				StringBuffer sb = new StringBuffer(kmer);
				for (int j = 0; j < kmer.length(); j++) {
					for (char c : new char[]{'A', 'T', 'G', 'C'}) {
						if (kmer.charAt(j) == c) {
							continue;
						}
						sb.setCharAt(j, c);
						CollectionUtil.incCountMap(count2, sb.toString());
					}
					sb.setCharAt(j, kmer.charAt(j));
				}
			}
		}

		// Only the key sets are compared. The counts built above do not affect the result, so
		// repeated k-mers count once.
		Set<String> commonK = CollectionUtil.getOverlap(count1.keySet(), count2.keySet());
		Set<String> unionK = CollectionUtil.getUnion(count1.keySet(), count2.keySet());
		
		return new double[]{commonK.size(), unionK.size(), ((double) commonK.size()) / unionK.size()};
	}

	/**
	 * Reads pairs numbered from (inclusive) to to (exclusive) and prints one line per pair:
	 * headers, the three k-mer scores, the two control averages and the real-to-control ratio. It
	 * also writes every real score and every control score to three text files named from base and
	 * k.
	 */
	public void evaluateKMerSimilarities(String base, int from, int to, int k, int rands, boolean smoothing) throws IOException {
		// The fixed seed makes repeated runs draw the same random partners.
		Random randomizer = new Random(7);

		BasicSequenceContainer seqs1 = new BasicSequenceContainer();
		BasicSequenceContainer seqs2 = new BasicSequenceContainer();
		
		for (int i = from; i < to; i++) {
			try {
				// Only the first sequence of each FASTA file is used. The .2 file is read before
				// the .1 sequence is added, so a failure on either file leaves both containers the
				// same length and index-aligned.
				BasicSequence first = BasicSequenceContainer.fromFASTA(base + i + ".1.fa", OutputUtilities.CompressionType.UNCOMPRESSED).getSequences().get(0);
				seqs2.addSequence(BasicSequenceContainer.fromFASTA(base + i + ".2.fa", OutputUtilities.CompressionType.UNCOMPRESSED).getSequences().get(0));
				seqs1.addSequence(first);
			} catch (IOException exp) {
				// The first unreadable pair ends loading; higher indices are not tried even if
				// their files exist.
				break;
			}
		}
		
		// reals gets one entry per pair, while rands1 and rands2 each get rands entries per pair.
		AbstractList<Double> reals = new ArrayList<Double>();
		AbstractList<Double> rands1 = new ArrayList<Double>();
		AbstractList<Double> rands2 = new ArrayList<Double>();

		for (int seqIndex = 0; seqIndex < seqs1.size(); seqIndex++) {
			BasicSequence seq1 = seqs1.getSequences().get(seqIndex);
			BasicSequence seq2 = seqs2.getSequences().get(seqIndex);
			
			String str1 = seq1.getSeq();
			String str2 = seq2.getSeq();
			
			double[] scores = testKMerCorrelation(str1, str2, k, smoothing);

			double sumRand1 = 0;
			double sumRand2 = 0;
			for (int rand = 0; rand < rands; rand++) {
				// When rands > 0, at least two pairs must be loaded. With one pair, no other
				// pair can be drawn, so an exception is thrown.
				if (seqs1.size() < 2) {
					throw new IllegalStateException("At least two pairs are needed for random comparisons");
				}
				// Draws again until r differs from seqIndex, so a control never uses the pair's
				// own partner. With exactly two pairs, the other pair is always chosen.
				int r = randomizer.nextInt(seqs1.size());
				while (r == seqIndex) {
					r = randomizer.nextInt(seqs1.size());
				}
				
				String rstr2 = seqs2.getSequences().get(r).getSeq();
				// Control keeping the real first sequence but taking the second sequence of a
				// random pair.
				double[] rscores2 = testKMerCorrelation(str1, rstr2, k, smoothing);
				sumRand2 += rscores2[2];

				String rstr1 = seqs1.getSequences().get(r).getSeq();
				// Control taking the first sequence of the same random pair against the real
				// second sequence.
				double[] rscores1 = testKMerCorrelation(rstr1, str2, k, smoothing);
				sumRand1 += rscores1[2];
				
				rands2.add(rscores2[2]);
				rands1.add(rscores1[2]);				
			}

			System.out.print(seq1.getHeader() + "\t" + seq2.getHeader());
			for (double score : scores) {
				System.out.print("\t" + score);
			}
			reals.add(scores[2]);
			
			// When rands is 0 both sums are 0.0 and these averages are NaN, so the printed ratio
			// is NaN too.
			double avRand1 = sumRand1 / rands;
			double avRand2 = sumRand2/ rands;
			System.out.print("\t" + (sumRand1 / rands));
			System.out.print("\t" + (sumRand2 / rands));
			// Real Jaccard divided by the larger control average; for example a real score of 0.3
			// with averages 0.05 and 0.1 prints 3.0.
			System.out.print("\t" + (scores[2] / Math.max(avRand1, avRand2)));
			System.out.println();
		}
		
		// Each file holds one value per line in pair order; the control files list the rands draws
		// of each pair consecutively.
		BufferedWriter bwReal = OutputUtilities.openOutput(base + "." + k + ".rands.realKMER.txt");
		for (double real : reals) {
			bwReal.write(real + "\n");
		}
		bwReal.close();

		BufferedWriter bwRand1 = OutputUtilities.openOutput(base + "." + k + ".rands.rand1KMER.txt");
		for (double rand : rands1) {
			bwRand1.write(rand + "\n");
		}
		bwRand1.close();

		BufferedWriter bwRand2 = OutputUtilities.openOutput(base + "." + k + ".rands.rand2KMER.txt");
		for (double rand : rands2) {
			bwRand2.write(rand + "\n");
		}
		bwRand2.close();
	}

	/**
	 * Compares every sequence of the first file with every sequence of the second by shared
	 * filtered 20-mers. Each pair with any shared 20-mer is printed with the overlap count, both
	 * headers and the shared 20-mers.
	 */
	public void testKMerSimilarities() throws IOException {
		int kmer = 20;
		BasicSequenceContainer seqs1 = new BasicSequenceContainer();
		seqs1.readSequences("zf/dr6.finalLincs.masked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer seqs2 = new BasicSequenceContainer();
		seqs2.readSequences("zf/mm9.allLincs.masked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		int count = 0;
		
		System.out.println("Initializing hashes...");
		// The second set's k-mer maps are built once up front, because each is compared against
		// every sequence of the first set.
		Map<String, Map<String, Integer>> hashes2 = new HashMap<String, Map<String, Integer>>();
		for (String header2 : seqs2.getAllHeaders()) {
			// Only the first sequence stored under each header is used.
			String seq2 = seqs2.getSequence(header2).iterator().next().getSeq();

			Map<String, Integer> hash2 = buildHashMap(seq2, kmer);
			hashes2.put(header2, hash2);
		}
		
		for (String header1 : seqs1.getAllHeaders()) {
			String seq1 = seqs1.getSequence(header1).iterator().next().getSeq();
			Map<String, Integer> hash1 = buildHashMap(seq1, kmer);
			
			// Progress line: sequences done, total, and number of distinct filtered 20-mers in the
			// current sequence.
			System.out.println(count + "/" + seqs1.size() + " " + hash1.size());

			for (String header2 : seqs2.getAllHeaders()) {
				Map<String, Integer> hash2 = hashes2.get(header2);
				// The cheaper overlap count is taken first, and the shared set is built only when
				// it is non-zero.
				int sizeOverlap = CollectionUtil.sizeOverlap(hash1.keySet(), hash2.keySet());
				if (sizeOverlap > 0) {
					Set<String> commonMers = CollectionUtil.getOverlap(hash1.keySet(), hash2.keySet());
					System.out.println(sizeOverlap + "\t" + header1 + "\t" + header2 + "\t" + commonMers);
				}
			}
			count++;
		}
	}

	/**
	 * Counts the k-mers of seq after removing '-' characters, so positions refer to the gap-free
	 * string. For k above 2, low-complexity k-mers are dropped before counting.
	 */
	public Map<String, Integer> buildHashMap(String seq, int k) throws IOException {
		Map<String, Integer> counts = new HashMap<String, Integer>();

		String str = seq.replace("-", "");
		for (int j = 0; j < str.length() - k + 1; j++) {
			String subSeq = str.substring(j, j + k);
			// The filter applies only for k > 2. The recursive calls with k 1 and 2 therefore
			// count without filtering (including 'N'), which also keeps the recursion finite.
			if (k > 2) {
				Map<String, Integer> sinMap = buildHashMap(subSeq, 1);
				Map<String, Integer> duMap = buildHashMap(subSeq, 2);

				// A k-mer is dropped if it contains 'N', uses fewer than two distinct bases, or
				// has at most k/5 distinct dinucleotides (integer division). For k=20 the limit is
				// 4, so at least 5 distinct dinucleotides are needed: "ATAT..." has two bases but
				// only AT and TA, so it is dropped.
				if (subSeq.indexOf('N') > -1 || sinMap.size() < 2 || duMap.size() <= k / 5) {
					continue;
				}
			}
			CollectionUtil.incCountMap(counts, subSeq);
		}

		return counts;
	}

	public void operateMouse() throws IOException {
		Species mouse = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb.generateDb(mouse, getRoot() + "annotation/mmu/mm9.refseq_genes.txt");

		LocatedGeneDb.generateDb(mouse, "W:\\labuser\\annotations\\mm9.finalLincs.txt");

		BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
		lincSeqs.readSequences("W:\\labuser\\sequence\\mm9.finalLincs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
	}

	/**
	 * Same as the ten-argument form with reverseOutput false, so results are keyed query first.
	 */
	public static int loadBlastTable(String filename, Map<String, Map<String, AbstractList<Double>>> scoreMap, Map<String, Map<String, AbstractList<Object[]>>> rowMap, LocatedGeneDb genes1, LocatedGeneDb genes2, double thres, boolean checkForOverlap, CompressionType compType, boolean fullHeader) throws IOException {
		return loadBlastTable(filename, scoreMap, rowMap, genes1, genes2, thres, checkForOverlap, compType, fullHeader, false);
	}
	
	/**
	 * Reads a tab-separated hit table into scoreMap (e-values) and rowMap (parsed rows), both
	 * keyed outer id then inner id. It returns the number of rows that passed the e-value
	 * threshold and parsed. Because that count is taken before the gene lookup and overlap
	 * filters, it can exceed the number of rows stored.
	 */
	public static int loadBlastTable(String filename, Map<String, Map<String, AbstractList<Double>>> scoreMap, Map<String, Map<String, AbstractList<Object[]>>> rowMap, LocatedGeneDb genes1, LocatedGeneDb genes2, double thres, boolean checkForOverlap, CompressionType compType, boolean fullHeader, boolean reverseOutput) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		String line = "-";

		int allPairs = 0;
		// One buffer of 11 columns is reused for every line, so only the first 11 columns are ever
		// read.
		String[] row = new String[11];

		while ((line = br.readLine()) != null) {
			if (line.charAt(0) == '#') {
				continue;
			}
			Strings.splitIntoBuffer(line, "\t", row);

			// Column 10 is the e-value. Rows above thres are dropped before the other columns are
			// parsed, so a malformed row above the threshold never raises an error.
			double eval = Double.parseDouble(row[10]);
			if (eval > thres) {
				continue;
			}

			// oRow holds: 0 and 1 ids, 2 a double, 3 to 9 ints, 10 the e-value. The reverse form
			// swaps the two ids and swaps columns 6-7 with 8-9, so the row reads as if the second
			// id had been the query.
			Object[] oRow = null;
			try {
				if (reverseOutput) {
					oRow = new Object[]{row[1], row[0], Double.parseDouble(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4]), Integer.parseInt(row[5]), Integer.parseInt(row[8]), Integer.parseInt(row[9]), Integer.parseInt(row[6]), Integer.parseInt(row[7]), Double.parseDouble(row[10])};
				} else {				
					oRow = new Object[]{row[0], row[1], Double.parseDouble(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4]), Integer.parseInt(row[5]), Integer.parseInt(row[6]), Integer.parseInt(row[7]), Integer.parseInt(row[8]), Integer.parseInt(row[9]), Double.parseDouble(row[10])};
				}
			} catch (Exception exp) {
				System.out.println(line);
				throw new IllegalStateException(exp);
			}

			allPairs++;

			String id1 = "";
			String id2 = "";
			// With fullHeader, each id is rebuilt from its underscore tokens at index 4 onward.
			// For example "a_b_c_d_X_1" becomes "X_1", and a name with five or fewer tokens keeps
			// only its fifth token or becomes "".
			if (fullHeader) {
				String[] stoks1 = row[0].split("_");
				String[] stoks2 = row[1].split("_");

				for (int k = 4; k < stoks1.length; k++) {
					if (k > 4) {
						id1 += "_";
					}
					id1 += stoks1[k];
				}
				for (int k = 4; k < stoks2.length; k++) {
					if (k > 4) {
						id2 += "_";
					}
					id2 += stoks2[k];
				}
			} else {
				id1 = row[0];
				id2 = row[1];
			}
			
			LocatedGene gene1 = genes1.getGeneByID(id1);
			LocatedGene gene2 = genes2.getGeneByID(id2);

			// A row is skipped if either id is absent from its database, or if checkForOverlap is
			// set and the two genes' positions overlap.
			if (gene1 == null || gene2 == null || (checkForOverlap && gene1.getPosition().getOverlap(gene2.getPosition()) > 0)) {
				continue;
			}

			// scoreMap and rowMap entries are always created together, so their keys stay in step.
			// Inner maps are TreeMaps, so inner ids iterate in sorted order.
			if (reverseOutput) {
				if (!scoreMap.containsKey(id2)) {
					scoreMap.put(id2, new TreeMap<String, AbstractList<Double>>());
					rowMap.put(id2, new TreeMap<String, AbstractList<Object[]>>());
				}
				if (!scoreMap.get(id2).containsKey(id1)) {
					scoreMap.get(id2).put(id1, new ArrayList<Double>());
					rowMap.get(id2).put(id1, new ArrayList<Object[]>());
				}
				scoreMap.get(id2).get(id1).add(eval);
				rowMap.get(id2).get(id1).add(oRow);				
			} else {
				if (!scoreMap.containsKey(id1)) {
					scoreMap.put(id1, new TreeMap<String, AbstractList<Double>>());
					rowMap.put(id1, new TreeMap<String, AbstractList<Object[]>>());
				}
				if (!scoreMap.get(id1).containsKey(id2)) {
					scoreMap.get(id1).put(id2, new ArrayList<Double>());
					rowMap.get(id1).put(id2, new ArrayList<Object[]>());
				}
				scoreMap.get(id1).get(id2).add(eval);
				rowMap.get(id1).get(id2).add(oRow);
			}
		}
		br.close();

		return allPairs;
	}

	/**
	 * For every pair in scoreMap, keeps the smallest e-value. It records only pairs whose genes do
	 * not overlap: their ids go into similar, the pair is registered in im under source, and a row
	 * is written to filename.
	 */
	protected void prepareSummary(String filename, LocatedGeneDb db1, LocatedGeneDb db2, Map<String, Map<String, AbstractList<Double>>> scoreMap, 
			Set<String> similar, Set<String> similarDiffChrom, Map<String, String> id2seq, InteractionMap im,
			InteractionSource source) throws IOException {
		AbstractList<Double> lowestScores = new ArrayList<Double>();
		AbstractList<String[]> lowestPairs = new ArrayList<String[]>();
		
		// lowestScores and lowestPairs are parallel lists; index i of one belongs to index i of
		// the other.
		for (String id1 : scoreMap.keySet()) {
			for (String id2 : scoreMap.get(id1).keySet()) {
				lowestScores.add(VecCalc.getMin(ListCalc.getDoubleArr(scoreMap.get(id1).get(id2))));
				lowestPairs.add(new String[]{id1, id2});
			}
		}

		AnalyzeChromatinMarks.initLincManual();

		BufferedWriter bw = OutputUtilities.openOutput(filename);

		for (int i = 0; i < lowestPairs.size(); i++) {
			// Prints progress every 1000 pairs.
			if (i % 1000 == 0) {
				System.out.println(i);
			}
			String id1 = lowestPairs.get(i)[0];
			String id2 = lowestPairs.get(i)[1];
			LocatedGene gene1 = db1.getGeneByID(id1);
			// Ids missing from either database are reported on stderr and skipped without a row.
			if (gene1 == null) {
				System.err.println("Can't find entry for " + id1);
				continue;
			}
			LocatedGene gene2 = db2.getGeneByID(id2);
			if (gene2 == null) {
				System.err.println("Can't find entry for " + id2);
				continue;				
			}
			// Only pairs with no positional overlap are kept; both ids also go into
			// similarDiffChrom when the genes lie on different chromosomes.
			if (gene1.getPosition().getOverlap(gene2.getPosition()) <= 0) {
				similar.add(id1);
				similar.add(id2);
				if (!gene1.getChrName().equals(gene2.getChrName())) {
					similarDiffChrom.add(id1);
					similarDiffChrom.add(id2);
				}
				im.addInteractionSource(id1, id2, source, false, "");
				
				// Columns: both ids, lowest e-value, number of hits for the pair, both positions
				// and both gene names.
				bw.write(id1 + "\t" + id2 + "\t" + lowestScores.get(i) + "\t" + scoreMap.get(id1).get(id2).size() + "\t" + gene1.getPosition() + "\t" + gene2.getPosition() + "\t" + gene1.getName() + "\t" + gene2.getName());
				bw.write("\n");
			} 
		}
		bw.close();		
	}
	
	/**
	 * Builds a symmetric multimap from the first two columns of a table: a row (a, b) adds b under
	 * a and a under b.
	 */
	public static Map<String, Set<String>> loadSequenceSimilar(String filename) throws IOException {
		Map<String, Set<String>> outMap = new HashMap<String, Set<String>>();
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			CollectionUtil.addToMultiMap(row[0], row[1], outMap);
			CollectionUtil.addToMultiMap(row[1], row[0], outMap);
		}

		return outMap;
	}

	/**
	 * Returns three tab-separated fields: the upper-cased names from genes1, those from genes2,
	 * and the names found in both. Each name ends with ';' and the names are sorted. Example:
	 * {Abc, xyz} and {ABC} give "ABC;XYZ;\tABC;\tABC;". Either collection being null gives "".
	 */
	public String extractNames(Collection<LocatedGene> genes1, Collection<LocatedGene> genes2) {
		if (genes1 == null || genes2 == null) {
			return "";
		}

		String outStr = "";
		Set<String> nameSet1 = new TreeSet<String>();
		for (LocatedGene gene : genes1) {
			nameSet1.add(gene.getName().toUpperCase());
		}
		Set<String> nameSet2 = new TreeSet<String>();
		for (LocatedGene gene : genes2) {
			nameSet2.add(gene.getName().toUpperCase());
		}

		for (String name : nameSet1) {
			outStr += name + ";";
		}
		outStr += "\t";
		for (String name : nameSet2) {
			outStr += name + ";";
		}
		outStr += "\t";
		for (String name : CollectionUtil.getOverlap(nameSet1, nameSet2)) {
			outStr += name + ";";
		}

		return outStr;
	}
	
	public void operateZF() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method loadBlastTable(String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<Object[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType, boolean) in the type LincSequenceSimilarity is not applicable for the arguments (String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<String[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType)\n\tThe method loadBlastTable(String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<Object[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType, boolean) in the type LincSequenceSimilarity is not applicable for the arguments (String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<String[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType, boolean)\n\tThe method loadBlastTable(String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<Object[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType, boolean) in the type LincSequenceSimilarity is not applicable for the arguments (String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<String[]>>>, LocatedGeneDb, LocatedGeneDb, int, boolean, OutputUtilities.CompressionType, boolean)\n\tThe method loadBlastTable(String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<Object[]>>>, LocatedGeneDb, LocatedGeneDb, double, boolean, OutputUtilities.CompressionType, boolean) in the type LincSequenceSimilarity is not applicable for the arguments (String, Map<String,Map<String,AbstractList<Double>>>, Map<String,Map<String,AbstractList<String[]>>>, LocatedGeneDb, LocatedGeneDb, int, boolean, OutputUtilities.CompressionType, boolean)\n");
	}

	/**
	 * Links zebrafish ids listed in two tables to mouse ids through a comparison file. It keeps
	 * hits with a score of at most 0.01 and writes each pair's best score with both sequences,
	 * ordered by score. It also prints how many listed ids found a partner.
	 */
	public void compareToMouse() throws IOException {
		Species zf = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\perl\\src\\dr6.rnaseq_genes.full.txt");

		// Ids are taken from column 1; a row in the second table replaces a first-table row with
		// the same id.
		Map<String, String[]> zf2Row = new HashMap<String, String[]>();
		for (String[] row : OutputUtilities.readStringTable("zf/zfLincs24.txt", false)) {
			zf2Row.put(row[1], row);
		}
		for (String[] row : OutputUtilities.readStringTable("zf/zfLincs72.txt", false)) {
			zf2Row.put(row[1], row);
		}

		BasicSequenceContainer zfRnaseqSeqs = new BasicSequenceContainer();
		zfRnaseqSeqs.readSequences("zf/dr6.rnaseq_genes.fa", CompressionType.UNCOMPRESSED);

		Map<String, String> id2zfSeq = new HashMap<String, String>();
		for (String header : zfRnaseqSeqs.getAllHeaders()) {
			// The zebrafish id is the last underscore token of the header's first word, so "x_y_Z1
			// desc" gives "Z1".
			String[] stoks = header.split(" ")[0].split("_");
			String id = stoks[stoks.length - 1];
			id2zfSeq.put(id, zfRnaseqSeqs.getSequence(header).iterator().next().getSeq());
		}

		BasicSequenceContainer mouseRnaseqSeqs = new BasicSequenceContainer();
		mouseRnaseqSeqs.readSequences("W:\\labuser\\sequence\\mm9.finalLincs.unmasked.fa", CompressionType.UNCOMPRESSED);

		Map<String, String> id2mmSeq = new HashMap<String, String>();
		for (String header : mouseRnaseqSeqs.getAllHeaders()) {
			String[] stoks = header.split(" ")[0].split("_");
			// The mouse id is the last two underscore tokens of the header's first word, so
			// "p_q_r_s" gives "r_s".
			String id = stoks[stoks.length - 2] + "_" + stoks[stoks.length - 1];
			id2mmSeq.put(id, mouseRnaseqSeqs.getSequence(header).iterator().next().getSeq());
		}

		BufferedReader br = OutputUtilities.openInput("W:\\labuser\\zf\\annotations\\comp.mouse.repmask.txt");
		String line = "-";

		Map<String, Map<String, AbstractList<Double>>> scoreMap = new HashMap<String, Map<String, AbstractList<Double>>>();
		Map<String, Map<String, AbstractList<String[]>>> rowMap = new HashMap<String, Map<String, AbstractList<String[]>>>();

		while ((line = br.readLine()) != null) {
			String[] row = line.split("\t");

			// Ids are cut from columns 0 and 1 the same way as the FASTA headers above, so they
			// match the keys of id2mmSeq and id2zfSeq.
			String[] stoks1 = row[0].split("_");
			String[] stoks2 = row[1].split("_");

			String id1 = stoks1[stoks1.length - 2] + "_" + stoks1[stoks1.length - 1];
			String id2 = stoks2[stoks2.length - 1];

			// Rows whose zebrafish id is not in either table are dropped before the score is
			// parsed.
			if (!zf2Row.containsKey(id2)) {
				continue;
			}

			double eval = Double.parseDouble(row[2]);
			if (eval > 0.01) {
				continue;
			}

			if (!scoreMap.containsKey(id1)) {
				scoreMap.put(id1, new TreeMap<String, AbstractList<Double>>());
				rowMap.put(id1, new TreeMap<String, AbstractList<String[]>>());
			}
			if (!scoreMap.get(id1).containsKey(id2)) {
				scoreMap.get(id1).put(id2, new ArrayList<Double>());
				rowMap.get(id1).put(id2, new ArrayList<String[]>());
			}
			scoreMap.get(id1).get(id2).add(eval);
			rowMap.get(id1).get(id2).add(row);
		}
		br.close();

		AbstractList<Double> lowestScores = new ArrayList<Double>();
		AbstractList<String[]> lowestPairs = new ArrayList<String[]>();

		for (String id1 : scoreMap.keySet()) {
			for (String id2 : scoreMap.get(id1).keySet()) {
				lowestScores.add(VecCalc.getMin(ListCalc.getDoubleArr(scoreMap.get(id1).get(id2))));
				lowestPairs.add(new String[]{id1, id2});
			}
		}

		BufferedWriter bw = OutputUtilities.openOutput("W:\\labuser\\zf\\annotations\\mouse.blast.sorted.txt");

		// The loop writes scoreArr[i] beside the pair at ranks[i]. It therefore relies on
		// sortWithRanks reordering scoreArr in place and returning in ranks[i] the original index
		// of the i-th entry.
		double[] scoreArr = ListCalc.getDoubleArr(lowestScores);
		int[] ranks = VecCalc.sortWithRanks(scoreArr);

		Set<String> idsWithSim = new HashSet<String>();
		for (int i = 0; i < ranks.length; i++) {
			String id1 = lowestPairs.get(ranks[i])[0];
			String id2 = lowestPairs.get(ranks[i])[1];

			idsWithSim.add(id2);

			LocatedGene gene2 = rnaseqGenes.getGeneByID(id2);
			
			// A missing sequence in either map is concatenated as the text "null".
			bw.write(id1 + "\t" + id2 + "\t" + scoreArr[i] + "\t" + scoreMap.get(id1).get(id2).size() + "\t" + gene2.getPosition() + "\t" + id2mmSeq.get(id1) + "\t" + id2zfSeq.get(id2));
			bw.write("\n");
		}
		// idsWithSim is a set, so a zebrafish id matched by several mouse ids counts once.
		System.out.println(idsWithSim.size() + "/" + zf2Row.size() + " lincs with sequence similarity to mouse lincRNAs");
		System.out.println(idsWithSim.toString());
		
		bw.close();
	}

	/**
	 * Labels each RNA-seq gene as "Linc" if its id is listed in the table, "Coding" if it shares
	 * an exonic base with a qualifying coding gene on the same strand, and "Unknown" otherwise.
	 * Writes one line per gene.
	 */
	public void annotateRNASeqGenes() throws IOException {
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "zf/dr6.rnaseq_genes.txt");
		LocatedGeneDb codingGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");

		Map<String, String[]> zf2Row = new HashMap<String, String[]>();
		for (String[] row : OutputUtilities.readStringTable("zf/zfLincs24.txt", false)) {
			zf2Row.put(row[1], row);
		}

		BufferedWriter bw = OutputUtilities.openOutput("zf/dr6.rnaseq_genes.annot.txt");
		for (String chr : rnaseqGenes.getChrNames()) {
			for (LocatedGene gene : rnaseqGenes.getGenesByChr(chr)) {
				String annot = "Unknown";

				if (!zf2Row.containsKey(gene.getIdentifier())) {
					//anything overlapping a coding gene on the same strand is coding
					boolean isCoding = false;
					for (LocatedGene codingGene : codingGenes.getGenesByChr(chr)) {
						// A coding gene qualifies only if its CDS start and end differ and its
						// coding exonic length is at least 200.
						if (codingGene.getCdsStart() == codingGene.getCdsEnd() || codingGene.getCDSExonicLength() < 200) {
							continue;
						}
						if (gene.getOrientation() != codingGene.getOrientation()) {
							continue;
						}
						// One shared exonic base with any qualifying gene is enough, so the scan
						// stops at the first hit.
						if (gene.getExonOverlap(codingGene) > 0) {
							isCoding = true;
							break;
						}
					}
					if (isCoding) {
						annot = "Coding";
					}
				} else {
					annot = "Linc";
				}
				bw.write(gene.getIdentifier() + "\t" + annot + "\n");
			}
		}
		bw.close();
	}

	/**
	 * Runs the repeat-overlap analysis on four annotation sets, each paired with its own repeat
	 * map. Each run writes lincs/<label>.repeats.txt and prints its summary.
	 */
	public void analyzeOverlapWithRepeats() throws IOException {
		Map<String, Map<Long, AbstractList<long[]>>> mmRepeats =  LincUtils.loadBinaryRepeats(getRoot() + "annotation/mmu/mm9.repeats.bin");
		LocatedGeneDb mmLincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\annotations\\mm9.allLincs.txt");
		analyzeOverlapWithRepeats("mouse lincRNAs", mmLincDB, mmRepeats);

		Map<String, Map<Long, AbstractList<long[]>>> hgRepeats =  LincUtils.loadBinaryRepeats("zf/hg18.repeats.nosimple.bin");
		LocatedGeneDb hgLincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\annotations\\hg18.allLincs.txt");
		analyzeOverlapWithRepeats("human lincRNAs", hgLincDB, hgRepeats);

		Map<String, Map<Long, AbstractList<long[]>>> zfRepeats =  LincUtils.loadBinaryRepeats("zf/dr7.repeats.nosimple.bin");
		LocatedGeneDb lincDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
		analyzeOverlapWithRepeats("lincRNAs", lincDB, zfRepeats);

		LocatedGeneDb ensCoding = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr7.ens60_full.txt");
		// removeNonCoding(0) is applied before this set is analysed.
		ensCoding.removeNonCoding(0);
		analyzeOverlapWithRepeats("EnsemblProteinCoding", ensCoding, zfRepeats);
		
	}

	/**
	 * For each gene, measures how many exonic and coding bases fall inside repeat intervals. It
	 * writes one line per gene and prints summary percentages over the whole database. The repeats
	 * map is keyed by chromosome and then by bin number, with each interval stored as {start,
	 * end}.
	 */
	public void analyzeOverlapWithRepeats(String annot, LocatedGeneDb lincDB, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException {
		long sumOverlap = 0;
		long sumLength = 0;
		float sumCDSFrac = 0;

		int countOverlap = 0;
		int countCDSOverlap = 0;
		int countMost = 0;
		int countCDSMost = 0;

		BufferedWriter bw = OutputUtilities.openOutput("lincs/" + annot + ".repeats.txt");

		for (String chr : lincDB.getChrNames()) {
			// A chromosome missing from the repeat map gives null here, and every gene on it
			// records zero overlap.
			Map<Long, AbstractList<long[]>> thisRepeats = repeats.get(chr);

			for (LocatedGene gene : lincDB.getGenesByChr(chr)) {
				long totalOverlap = 0;
				long cdsOverlap = 0;

				// Bins are start and end divided by 1,000,000, widened by one bin on each side.
				// For example a gene at 2,500,000 to 3,100,000 scans bins 1 through 4.
				long startBin = (gene.getStart() / 1000000) - 1;
				long endBin = (gene.getEnd() / 1000000) + 1;
				AbstractList<long[]> myRepeats = new ArrayList<long[]>();
				for (long bin = startBin; bin <= endBin; bin++) {
					if (thisRepeats == null
							|| !thisRepeats.containsKey(bin)) {
						continue;
					}
					for (long[] repeat : thisRepeats.get(bin)) {
						// Only repeats that share at least one base with an exon are collected.
						if (gene.getExonOverlap(repeat[0], repeat[1]) > 0) {
							myRepeats.add(repeat);
						}
					}
				}

				AbstractList<long[]> nonredRepeats = new ArrayList<long[]>();
				LincUtils.unifyRegions(nonredRepeats, myRepeats);

				// Totals are summed over nonredRepeats, the output of unifyRegions, rather than
				// over the raw hits in myRepeats.
				for (long[] repeat : nonredRepeats) {
					totalOverlap += gene.getExonOverlap(repeat[0], repeat[1]);
					long exonCDSOverlap = gene.getExonCDSOverlap(repeat[0], repeat[1]);
					cdsOverlap  += exonCDSOverlap;
				}

				// For example, 300 repeat-covered bases in a 1,200-base exonic length give an
				// overlapFrac of 0.25.
				float overlapFrac = (float)totalOverlap / gene.getExonicLength();
				float overlapCDSFrac = (float)cdsOverlap / gene.getCDSExonicLength();

				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getExonicLength() + "\t" + totalOverlap + "\t" + overlapFrac + "\n");

				sumOverlap += totalOverlap;
				sumLength += gene.getExonicLength();
				sumCDSFrac += overlapCDSFrac;
				if (totalOverlap > 0) {
					countOverlap++;
				}
				if (cdsOverlap > 0) {
					countCDSOverlap++;
				}
				// "Most" means strictly more than half of the exonic or coding length.
				if (overlapFrac > 0.5) {
					countMost++;
				}
				if (overlapCDSFrac > 0.5) {
					countCDSMost++;
				}				
			}
		}
		bw.close();
		
		// The first two percentages and both "% of DB" figures divide by the database size. The
		// sequence fraction divides summed overlap by summed exonic length. The average CDS
		// overlap divides the summed per-gene coding fractions by the number of genes with any
		// coding overlap.
		System.out.println(annot + ": " + String.format("%3.2f",  100.0f * countOverlap / lincDB.size()) + "% overlap repeats");
		System.out.println(annot + ": " + String.format("%3.2f",  100.0f * countCDSOverlap / lincDB.size()) + "% CDSs overlap repeats");
		System.out.println(annot + ": " + String.format("%3.2f",  100.0f * sumOverlap / sumLength) + "% of total sequence overlaps repeats");
		System.out.println(annot + ": " + String.format("%3.2f",  100.0f * sumCDSFrac / countCDSOverlap) + " average CDS overlap");
		System.out.println(annot + ": " + countMost + " sequences more than 50% comes from repetitive elements " + (100.0f * countMost / lincDB.size()) + " % of DB");
		System.out.println(annot + ": " + countCDSMost + " CDSs more than 50% comes from repetitive elements " + (100.0f * countCDSMost / lincDB.size()) + " % of DB");
	}
	
	/**
	 * Runs the five-set complexity analysis with one fixed set of inputs, labelled MM.
	 */
	public void analyzeSequenceComplexity() throws IOException {
		analyzeSequenceComplexity("MM", "W:\\labuser\\sequence\\mm9.allLincs.fa", "W:\\labuser\\zf\\sequence\\dr6.randomLincs.unmasked.fa", "W:\\labuser\\sequence\\mm9.refseq_genes.cds.fa.gz", "W:\\labuser\\sequence\\mm9.refseq_genes.3utr.fa.gz", "W:\\labuser\\sequence\\mm9.refseq_genes.5utr.fa.gz", false);
	}

	/**
	 * Writes a complexity table for random, CDS, 5'UTR, 3'UTR and linc sequences, in that order.
	 * The linc and random files are read uncompressed and the other three as gzip, whatever their
	 * names.
	 */
	public void analyzeSequenceComplexity(String name, String lincFile, String randomFile, String cdsFile, String utr3file, String utr5file, boolean limitToZF) throws IOException {
		BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
		lincSeqs.readSequences(lincFile, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer randomSeqs = new BasicSequenceContainer();
		randomSeqs.readSequences(randomFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		analyzeComplexity(name + ".RANDOM", randomSeqs);
		// Dropping each reference after its analysis lets that container be collected before the
		// next file is loaded.
		randomSeqs = null;

		BasicSequenceContainer cdsSeqs = new BasicSequenceContainer();
		cdsSeqs.readSequences(cdsFile, OutputUtilities.CompressionType.GZIP);
		analyzeComplexity(name + ".CDS", cdsSeqs);
		cdsSeqs = null;

		BasicSequenceContainer utr5Seqs = new BasicSequenceContainer();
		utr5Seqs.readSequences(utr5file, OutputUtilities.CompressionType.GZIP);
		analyzeComplexity(name + ".5UTR", utr5Seqs);
		utr5Seqs = null;

		BasicSequenceContainer utr3Seqs = new BasicSequenceContainer();
		utr3Seqs.readSequences(utr3file, OutputUtilities.CompressionType.GZIP);
		analyzeComplexity(name + ".3UTR", utr3Seqs);
		utr3Seqs = null;

		analyzeComplexity(name + ".Linc", lincSeqs);
	}

	/**
	 * Shannon entropy in bits of the k-mer distribution of str. Example with k=1: "ACGT" has four
	 * k-mers at probability 0.25, giving 2.0, while "AAAA" gives 0. If no window is usable, counts
	 * is empty and 0 is returned.
	 */
	public static double calculateShannonEntropy(String str, int k) {
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		int tcount = 0;

		for (int i = 0; i < str.length() - k + 1; i++) {
			boolean isBogus = false;
			for (int j = 0; j < k; j++) {
				// The >= 255 test is evaluated before c2ind is indexed, so larger character codes
				// never reach the lookup. A window containing 'N' or an unmapped character is
				// rejected.
				if (str.charAt(i + j) == 'N' || str.charAt(i + j) >= 255 || c2ind[str.charAt(i + j)] == -1) {
					isBogus = true;
					break;
				}
			}
			if (isBogus) {
				continue;
			}

			CollectionUtil.incCountMap(counts, str.substring(i, i + k));
			// tcount counts only accepted windows, so frequencies are relative to the usable
			// k-mers, not to the sequence length.
			tcount++;
		}
		
		double result = 0;
		for (String key : counts.keySet()) {
			double frequency = (double)counts.get(key) / tcount;
			result -= frequency * (Math.log(frequency) / Math.log(2));
		}
		return result;
	}

	/**
	 * Writes zf/seqComp.<name>.txt with a header line and one row per header, using only the first
	 * sequence stored under each header. Sequences over 100,000 characters are also reported on
	 * stdout.
	 */
	public void analyzeComplexity(String name, BasicSequenceContainer seqCont) throws IOException {
		System.out.println("Analyzing " + name + "...");
		BufferedWriter bwLincs = OutputUtilities.openOutput("zf/seqComp." + name + ".txt");
		bwLincs.write("ID\tLength\tA/U\t5-homopolymer\tnuc.\tdinuc.\t3mer\t4mer\t5mer\n");
		for (String header : seqCont.getAllHeaders()) {
			String str = seqCont.getSequence(header).iterator().next().getSeq();
			if (str.length() > 100000) {
				System.out.println(name + " " + header + " " + str.length());
			}
			analyzeComplexity(header, str, bwLincs);
		}
		bwLincs.close();
	}

	/**
	 * Sequences shorter than 100 characters are skipped and produce no row.
	 */
	public void analyzeComplexity(String id, String str, BufferedWriter bw) throws IOException {
		if (str.length() < 100) {
			return;
		}
		int atCount = 0;
		int gcCount = 0;

		int run5Count = 0;
		for (int i = 0; i < str.length(); i++) {
			// Only upper-case A, T, G and C are counted; any other character lands in neither
			// count.
			if (str.charAt(i) == 'A' || str.charAt(i) == 'T') {
				atCount++;
			} else if (str.charAt(i) == 'G' || str.charAt(i) == 'C') {
				gcCount++;
			}

			// Position i counts when it and the four characters before it are identical and not
			// 'N'. A run of 7 identical bases therefore adds 3, at its 5th, 6th and 7th positions.
			if (i > 3 && str.charAt(i) != 'N' && str.charAt(i) == str.charAt(i - 1) && str.charAt(i - 1) == str.charAt(i - 2) && str.charAt(i - 2) == str.charAt(i - 3) && str.charAt(i - 3) == str.charAt(i - 4)) {
				run5Count++;
			}
		}

		// If no A, T, G or C was counted, both fractions are 0/0 and come out NaN.
		float atFrac = 100.0f * atCount / (atCount + gcCount);
		float gcFrac = 100.0f * gcCount / (atCount + gcCount);
		// The denominator is the number of positions that can end a five-base window.
		float run5Frac = 100.0f * run5Count / (str.length() - 4);

		double entropy1 = calculateShannonEntropy(str, 1);
		double entropy2 = calculateShannonEntropy(str, 2);
		double entropy3 = calculateShannonEntropy(str, 3);
		double entropy4 = calculateShannonEntropy(str, 4);
		double entropy5 = calculateShannonEntropy(str, 5);

		// The id column is the first space-delimited word of the header; entropies for k=1 to 5
		// follow, and the G/C percentage comes last.
		bw.write(id.split(" ")[0] + "\t" + str.length() + "\t" + atFrac + "\t" + run5Frac + "\t" + entropy1 + "\t" + entropy2 + "\t" + entropy3 + "\t" + entropy4 + "\t" + entropy5 + "\t" + gcFrac);
		bw.write("\n");
	}

	public void extractAlignments(String s) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean)\n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean)\n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean)\n");
	}

	public void compareAlignableToSimilar() throws IOException {
		Set<String> alignable = new HashSet<String>(OutputUtilities.readIds("lincs/cdsAlignable.txt"));
		Set<String> similarToCoding = new HashSet<String>(OutputUtilities.readIds("W:\\labuser\\zf\\annotations\\lincs.vsEnsemblCoding.blast.sorted.txt"));
		
		System.out.println(alignable.size());
		System.out.println(similarToCoding.size());
		System.out.println(CollectionUtil.sizeOverlap(alignable, similarToCoding) + " shared " + ((float)CollectionUtil.sizeOverlap(alignable, similarToCoding) / alignable.size()));
		
	}

	/**
	 * Writes query, target and e-value, then both aligned substrings and their lengths. The
	 * coordinates are used directly as substring bounds [start, end), so a length is end minus
	 * start.
	 */
	protected void dumpBlastResults(String curQuery, String curTarget, int queryStart, int queryEnd, int targetStart, int targetEnd, double eVal, Map<String, String> seqMap1, BasicSequenceContainer seqs2, Map<String, LocatedGene> geneMap1, Map<String, LocatedGene> geneMap2, LocatedGeneDb segments1, LocatedGeneDb segments2, BufferedWriter bw) throws IOException {
		bw.write(curQuery + "\t" + curTarget + "\t" + eVal);

		// The query must be keyed by the first word of its header in seqMap1, and the target must
		// appear among the headers of seqs2.
		if (!seqMap1.containsKey(curQuery)) {
			System.err.println("UNABLE TO FIND SEQUENCE FOR QUERY " + curQuery);
			return;
		}
		String querySeq = seqMap1.get(curQuery).substring(queryStart, queryEnd);

		if (!seqs2.getAllHeaders().contains(curTarget)) {
			System.err.println("UNABLE TO FIND SEQUENCE FOR TARGET " + curTarget);
			return;
		}

		String targetSeq = seqs2.getSequence(curTarget).iterator().next().getSeq().substring(targetStart, targetEnd);
		bw.write("\t" + querySeq + "\t" + targetSeq + "\t" + (queryEnd - queryStart) + "\t" + (targetEnd - targetStart));

		bw.write("\n");
	}

	/**
	 * Writes the pair, its e-values and segment strings, then maps each segment passing eValThres
	 * onto genomic exons of its gene. Mapped segments are added to segments1 and segments2, and
	 * the row ends with the merged genomic length covered on each side.
	 */
	protected void dumpLAlignResults(String curQuery, String curTarget, String querySeq, String targetSeq, String eVal, Map<String, String> seqMap1, BasicSequenceContainer seqs2, Map<String, LocatedGene> geneMap1, Map<String, LocatedGene> geneMap2, LocatedGeneDb segments1, LocatedGeneDb segments2, BufferedWriter bw, double eValThres) throws IOException {
		bw.write(curQuery + "\t" + curTarget + "\t" + eVal);
		bw.write("\t" + querySeq + "\t" + targetSeq);

		AbstractList<long[]> queryExons = new ArrayList<long[]>();
		AbstractList<long[]> targetExons = new ArrayList<long[]>();

		// If either sequence is missing, no segment is mapped and the row still ends with lengths
		// 0 and 0.
		if (seqMap1.get(curQuery) == null) {
			System.out.println("Missing query sequence for " + curQuery);
		} else if (seqs2.getSequence(curTarget) == null) {
			System.out.println("Missing target sequence for " + curTarget);
		} else {
			String seq1 = seqMap1.get(curQuery);
			String seq2 = seqs2.getSequence(curTarget).iterator().next().getSeq();

			LocatedGene gene1 = geneMap1.get(curQuery);
			if (gene1 == null) {
				System.out.println("Missing query gene for " + curQuery);
				return;
			}
			// Mature positions only line up with the gene if the sequence is exactly the gene's
			// exonic length, so a mismatch abandons the pair.
			if (gene1.getExonicLength() != seq1.length()) {
				System.err.println("Mismatch between exons and sequence length in " + curQuery + " " + gene1.getExonicLength() + " " + seq1.length());
				return;
			}
			LocatedGene gene2 = geneMap2.get(curTarget);

			if (gene2 == null) {
				System.out.println("Missing target gene for " + curTarget);
				return;
			}

			// Segments are separated by " | " and the e-values use the same separator, so the i-th
			// e-value belongs to the i-th segment. Example: "ACGT | GGCC" with "1e-12 | 0.5" and
			// threshold 1e-10 maps only "ACGT".
			String[] queryToks = querySeq.split(" \\| ");
			for (int queryInd = 0; queryInd < queryToks.length; queryInd++) {
				String queryStr = queryToks[queryInd];

				String myEval = eVal.split(" \\| ")[queryInd];
				double e = Double.parseDouble(myEval);

				if (e > eValThres) {
					continue;
				}

				// indexOf finds only the first occurrence, so a segment that appears twice in the
				// sequence is always placed at its first copy.
				int seq1pos = seq1.indexOf(queryStr);
				if (seq1pos == -1) {
					System.out.println("Can't find matching sequence in query " + curQuery + " " + queryStr);
					System.out.println(seq1);
				} else {
					AbstractList<long[]> segExons = gene1.getExonsForMaturePositions(seq1pos, seq1pos + queryStr.length());
					if (segExons.size() == 0) {
						throw new IllegalStateException("Unable to extract exons for mature positions " + seq1pos + " " + (seq1pos + queryStr.length()) + " in " + curQuery + " orientation " + gene1.getOrientation());
					}
					// The segment spans from the first mapped exon's start to the last one's end,
					// on the gene's chromosome and strand. It is named after the partner id plus
					// its e-value.
					long segStart = segExons.get(0)[0];
					long segEnd = segExons.get(segExons.size() - 1)[1];

					String segName = curTarget + "_" + myEval;
					LocatedGene seg1 = new LocatedGene(segName, new GenePositionInfo(gene1.getChrName(), segStart, segEnd, gene1.getOrientation()), segName, segName, 0, 0, segExons, null);
					segments1.addGene(seg1);

					queryExons.addAll(seg1.getExons());
				}			
			}

			String[] targetToks = targetSeq.split(" \\| ");
			for (int targetInd = 0; targetInd < targetToks.length; targetInd++) {
				String targetStr = targetToks[targetInd];

				String myEval = eVal.split(" \\| ")[targetInd];
				double e = Double.parseDouble(myEval);

				if (e > eValThres) {
					continue;
				}

				int seq2pos = seq2.indexOf(targetStr);
				if (seq2pos == -1) {
					System.out.println("Can't find matching sequence in target " + curTarget + " " + targetStr);
				} else {
					// Unlike the query side, an empty exon list is not checked here, so get(0)
					// would throw IndexOutOfBoundsException.
					AbstractList<long[]> segExons = gene2.getExonsForMaturePositions(seq2pos, seq2pos + targetStr.length());
					long segStart = segExons.get(0)[0];
					long segEnd = segExons.get(segExons.size() - 1)[1];

					String segName = curQuery + "_" + myEval;
					LocatedGene seg2 = new LocatedGene(segName, new GenePositionInfo(gene2.getChrName(), segStart, segEnd, gene2.getOrientation()), segName, segName, 0, 0, segExons, null);
					segments2.addGene(seg2);	

					targetExons.addAll(seg2.getExons());
				}
			}
		}

		AbstractList<long[]> nrQueryExons = new ArrayList<long[]>();
		AbstractList<long[]> nrTargetExons = new ArrayList<long[]>();

		// Exons from all kept segments are unified before summing, and each total is the sum of
		// end minus start over the unified list.
		LincUtils.unifyRegions(nrQueryExons, queryExons);
		LincUtils.unifyRegions(nrTargetExons, targetExons);

		long totalQueryLen = 0;
		long totalTargetLen = 0;
		
		for (long[] queryExon : nrQueryExons) {
			totalQueryLen += queryExon[1] - queryExon[0];
		}
		for (long[] targetExon : nrTargetExons) {
			totalTargetLen += targetExon[1] - targetExon[0];
		}

		bw.write("\t" + totalQueryLen + "\t" + totalTargetLen);

		bw.write("\n");
	}

	/**
	 * Parses LALIGN output; see parseOutput for the argument roles.
	 */
	public void parseLAlignOutput(String lalignFile, String faFile1, String bedFile1, String faFile2, String bedFile2, String outBase, double evalThres) throws IOException {
		parseOutput(AlignerType.LALIGN, lalignFile, faFile1, bedFile1, faFile2, bedFile2, outBase, evalThres);
	}

	/**
	 * Parses BLASTN tabular output; evalThres is passed on but not used on that path.
	 */
	public void parseBlastOutput(String lalignFile, String faFile1, String bedFile1, String faFile2, String bedFile2, String outBase, double evalThres) throws IOException {
		parseOutput(AlignerType.BLASTN, lalignFile, faFile1, bedFile1, faFile2, bedFile2, outBase, evalThres);
	}

	/**
	 * Selects which reader parseOutput feeds the result file into.
	 */
	enum AlignerType {
		LALIGN,
		BLASTN
	}

	/**
	 * Loads both FASTA files and BED files, choosing gzip when a name ends in ".gz". It then
	 * streams the result file into outBase.table.txt and writes the mapped segments to
	 * outBase.querySegments.bed and outBase.targetSegments.bed.
	 */
	public void parseOutput(AlignerType alignType, String resultFile, String faFile1, String bedFile1, String faFile2, String bedFile2, String outBase, double evalThres) throws IOException {
		BasicSequenceContainer seqs1 = BasicSequenceContainer.fromFASTA(faFile1, faFile1.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);

		Map<String, String> seqMap1 = new HashMap<String, String>();
		for (BasicSequence seq : seqs1.getSequences()) {
			// Query sequences are keyed by the first word of the header, which must match the
			// query names in the result file.
			seqMap1.put(seq.getHeader().split(" ")[0], seq.getSeq());
		}
		// Prints one key to stderr as a check of the key format; an empty FASTA makes next() throw
		// NoSuchElementException.
		System.err.println(seqMap1.keySet().iterator().next());

		LocatedGeneDb db1 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile1, true, bedFile1.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		Map<String, LocatedGene> geneMap1 = new HashMap<String, LocatedGene>();
		for (String chr : db1.getChrNames()) {
			for (LocatedGene gene1 : db1.getGenesByChr(chr)) {
				// Query genes are keyed by the last '|' token of their BED name, while target
				// genes are keyed by the full name.
				String[] toks = gene1.getIdentifier().split("\\|");
				String id1 = toks[toks.length - 1];
				geneMap1.put(id1, gene1);
			}
		}

		BasicSequenceContainer seqs2 = BasicSequenceContainer.fromFASTA(faFile2, faFile2.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		LocatedGeneDb db2 = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile2, true, bedFile2.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		Map<String, LocatedGene> geneMap2 = new HashMap<String, LocatedGene>();
		for (String chr : db2.getChrNames()) {
			for (LocatedGene gene2 : db2.getGenesByChr(chr)) {
				String xloc = gene2.getIdentifier();
				geneMap2.put(xloc, gene2);
			}
		}

		LocatedGeneDb segments1 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb segments2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		BufferedWriter bw = OutputUtilities.openOutput(outBase + ".table.txt");

		switch (alignType) {
		case LALIGN:
			loadLAlignFile(resultFile, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw, evalThres);
			break;
		case BLASTN:
			loadBlastFile(resultFile, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw);
			break;
		}
		bw.close();

		// The segment BED files are written only after the table is closed, once every record has
		// added its segments.
		LincUtils.writeBEDFile(segments1, outBase + ".querySegments.bed", "");
		LincUtils.writeBEDFile(segments2, outBase + ".targetSegments.bed", "");
	}

	protected void loadBlastFile(String blastFile, Map<String, String> seqMap1, BasicSequenceContainer seqs2, Map<String, LocatedGene> geneMap1, Map<String, LocatedGene> geneMap2, LocatedGeneDb segments1, LocatedGeneDb segments2, BufferedWriter bw) throws IOException {
		// Skips comment rows and rows with fewer than 12 columns. Columns 6 to 9 are the
		// coordinates and column 10 is the e-value.
		String[][] blastTable = OutputUtilities.readStringTable(blastFile, false);
		for (String[] blastRow : blastTable) {
			if (blastRow[0].startsWith("#") || blastRow.length < 12) {
				continue;
			}

			String curQuery = blastRow[0];
			String curTarget = blastRow[1];

			int qStart = Integer.parseInt(blastRow[6]);
			int qEnd = Integer.parseInt(blastRow[7]);				
			int sStart = Integer.parseInt(blastRow[8]);
			int sEnd = Integer.parseInt(blastRow[9]);
			double eVal = Double.parseDouble(blastRow[10]);
			double bitscore = Double.parseDouble(blastRow[11]);

			dumpBlastResults(curQuery, curTarget, qStart, qEnd, sStart, sEnd, eVal, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw);
		}
	}
	
	/**
	 * Reads LALIGN text line by line as a small state machine. It tracks the current query,
	 * target, concatenated segment strings and e-values, and flushes the pending pair to
	 * dumpLAlignResults whenever a new query or target starts, and once at end of file.
	 */
	protected void loadLAlignFile(String lalignFile, Map<String, String> seqMap1, BasicSequenceContainer seqs2, Map<String, LocatedGene> geneMap1, Map<String, LocatedGene> geneMap2, LocatedGeneDb segments1, LocatedGeneDb segments2, BufferedWriter bw, double evalThres) throws IOException {
		BufferedReader br = OutputUtilities.openInput(lalignFile);
		String line;
		String curQuery = null;
		String curTarget = null;

		String querySeq = "";
		String targetSeq = "";
		String eVal = "";

		while ((line = br.readLine()) != null) {
			// This ">>>" test must come before the ">>" test below, because a ">>>" line also
			// contains ">>".
			if (line.indexOf(">>>") > -1) {
				if (curTarget != null) {
					dumpLAlignResults(curQuery, curTarget, querySeq, targetSeq, eVal, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw, evalThres);
				}

				// The query name is the text after ">>>" up to " - "; clearing curTarget stops the
				// next header from flushing a stale pair.
				curQuery = line.split(">>>")[1].split(" - ")[0].trim();
				curTarget = null;
				continue;
			}
			if (line.indexOf(">>") > -1) {
				if (curTarget != null) {
					dumpLAlignResults(curQuery, curTarget, querySeq, targetSeq, eVal, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw, evalThres);
				}

				// The target name is the text after ">>" up to '('. The e-value is the last
				// space-separated token of the next line, and the segment strings restart empty.
				curTarget = line.split(">>")[1].split("\\(")[0].trim();
				line = br.readLine().trim();
				String[] toks = line.split(" ");
				eVal = toks[toks.length - 1];
				querySeq = "";
				targetSeq = "";
				continue;
			}
			// Alignment lines are recognised by containing the first six characters of the query
			// or target name. The second space-separated token is appended with '-' gaps removed.
			// Names shorter than six characters make substring throw
			// StringIndexOutOfBoundsException.
			if (curQuery != null && line.indexOf(curQuery.substring(0, 6)) > -1) {
				querySeq += line.split(" ")[1].trim().replace("-", "");
				continue;
			}
			if (curTarget != null && line.indexOf(curTarget.substring(0, 6)) > -1) {
				targetSeq += line.split(" ")[1].trim().replace("-", "");
				continue;
			}
			// A ">--" line starts another local alignment of the same pair: both strings and the
			// e-value list get a " | " separator, and the new e-value is read from the next line.
			if (line.equals(">--")) {
				querySeq += " | ";
				targetSeq += " | ";
				line = br.readLine().trim();
				String[] toks = line.split(" ");
				eVal += " | " + toks[toks.length - 1];
			}
		}
		// Flushes the last pair, since no following header triggers it.
		if (curTarget != null) {
			dumpLAlignResults(curQuery, curTarget, querySeq, targetSeq, eVal, seqMap1, seqs2, geneMap1, geneMap2, segments1, segments2, bw, evalThres);
		}

		br.close();
	}

	/**
	 * Commands: "kmer_sim base from to k rands smoothing", and "parse_lalign" or "parse_blast"
	 * with resultFile, fasta1, bed1, fasta2, bed2, outBase. The two parse commands use fixed
	 * e-value thresholds of 1e-10 and 1e-5.
	 */
	public static final void main(String[] args) throws IOException {
		LincSequenceSimilarity script = new LincSequenceSimilarity();

		if (args[0].equals("kmer_sim")) {
			script.evaluateKMerSimilarities(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), Boolean.parseBoolean(args[6]));
		} else if (args[0].equals("parse_lalign")) {
			script.parseOutput(AlignerType.LALIGN, args[1], args[2], args[3], args[4], args[5], args[6], 1e-10);
		} else if (args[0].equals("parse_blast")) {
			script.parseOutput(AlignerType.BLASTN, args[1], args[2], args[3], args[4], args[5], args[6], 1e-5);
		} else {
			System.err.println("UNKNOWN COMMAND " + args[0]);
		}
	}
}

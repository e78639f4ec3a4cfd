/*
 * Classifies aligned, assembled transcripts read from PSL files against binned indexes of
 * annotated transcripts and lincRNA models, to find lincs the assembly covers whole, extends past
 * their ends, or joins to neighbouring genes. buildHash indexes each gene database by 1 kb bins so
 * that scanPSL can pull the genes near each alignment's two ends. scanPSL sorts each alignment
 * into one category and writes per-file records and a filtered PSL. It then writes summary counts
 * to the caller's writer, using countNearGap and countSingleExon for fractions, and returns the
 * lincs it proposes to remove, each with a reason.
 */
package scripts.lincs.generate;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.zf.AnalyzeChromatinMarks;

public class LincRNADenovoAssemblyAnalysis {

	/**
	 * Width in bases of the position bins; buildHash and the lookups in scanPSL both divide by it,
	 * so one shared value keeps their bin numbers aligned.
	 */
	static final int binSize = 1000;

	public void scanChickenPSLs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}

	public void scanXenopusPSLs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}

	public void scanSticklebackPSLs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}

	/**
	 * Returns chromosome name to bin number to the genes touching that bin. A gene is listed in
	 * every bin from its start minus 100 to its end plus 100, so a lookup of one bin finds genes
	 * that lie in it or sit within 100 bp of it.
	 */
	public static Map<String, Map<Long, AbstractList<LocatedGene>>> buildHash(
			LocatedGeneDb annotDB) throws IOException {
		// Index genes per chromosome by position bins (with a 100bp margin)
		Map<String, Map<Long, AbstractList<LocatedGene>>> annotHash = new HashMap<String, Map<Long, AbstractList<LocatedGene>>>();
		for (String chr : annotDB.getChrNames()) {
			Map<Long, AbstractList<LocatedGene>> myMap = new HashMap<Long, AbstractList<LocatedGene>>();
			annotHash.put(chr, myMap);
			for (LocatedGene gene : annotDB.getGenesByChr(chr)) {
				// Example: a gene at 1,950–3,020 gives (1,850)/1000 = 1 here and (3,120)/1000 = 3
				// as the loop bound, so it is added to bins 1, 2 and 3; Java integer division
				// truncates toward zero, so a start below 1,100 lands in bin 0.
				long bin = (gene.getStart() - 100) / binSize;
				while (bin <= (gene.getEnd() + 100) / binSize) {
					// Lists are created lazily, so a bin key exists only if some gene touches it.
					if (!myMap.containsKey(bin))
						myMap.put(bin, new ArrayList<LocatedGene>());
					myMap.get(bin).add(gene);
					bin++;
				}
			}
		}
		return annotHash;
	}

	/**
	 * Counts genes whose identifier contains the NearGap marker; the summaries divide this by the
	 * collection size to get a fraction.
	 */
	protected static int countNearGap(Collection<LocatedGene> genes) {
		int out = 0;
		for (LocatedGene gene : genes)
			if (gene.getIdentifier().indexOf("NearGap") > -1)
				out++;
		return out;
	}

	/**
	 * Counts genes with exactly one exon; only used for the fraction of single-exon lincs among
	 * those proposed for removal.
	 */
	protected static int countSingleExon(Collection<LocatedGene> genes) {
		int out = 0;
		for (LocatedGene gene : genes)
			if (gene.sizeExons() == 1)
				out++;
		return out;
	}

	/**
	 * Reads every PSL alignment, classifies it against annotDB and lincDB, and returns lincs to
	 * drop mapped to a reason string. Writes filteredFile, one stats file per input, and two link
	 * files under outdir; outdir is joined to the file names by plain concatenation, so it must
	 * end with a path separator. reverseStrand flips each alignment's strand before any
	 * comparison. annotDB is changed in place by the two join calls.
	 */
	public static Map<LocatedGene, String> scanPSL(
			String[] pslFiles,
			LocatedGeneDb annotDB,
			LocatedGeneDb predictedCodingDB,
			LocatedGeneDb artifactDB,
			LocatedGeneDb lincDB,
			LocatedGeneDb manualDB,
			String filteredFile,
			String outdir, BufferedWriter bwStats, boolean reverseStrand) throws IOException {

		// A later put for the same linc replaces the earlier reason, so the reason kept is from
		// the last step that flagged it.
		Map<LocatedGene, String> toRemove = new HashMap<LocatedGene, String>();

		// Find lincRNAs that are being captured ....
		annotDB.join(predictedCodingDB, "PredictedCoding");
		annotDB.join(artifactDB, "Artifact");
		Map<String, Map<Long, AbstractList<LocatedGene>>> annotHash = buildHash(annotDB);
		Map<String, Map<Long, AbstractList<LocatedGene>>> lincHash = buildHash(lincDB);

		System.out.println("Finished hashing annotated transcripts!");

		int allTrans = 0;
		int allCaptured = 0;
		int allCapturedStart = 0;
		int allCapturedEnd = 0;
		int allBridging = 0;
		int allUnMapExtend5 = 0;
		int allUnMapExtend3 = 0;
		int allUnMapExtendBoth = 0;
		int allCapturedWrongStrand = 0;

		// One buffer, refilled by splitIntoBuffer for every PSL line; it has 21 slots for the 21
		// PSL columns.
		String[] toks = new String[21];
		int maxToRead = Integer.MAX_VALUE;

		int allTooShort = 0;
		int allOther = 0;
		int allNoLinc = 0;

		int count = 0;
		int minSize = 200;
		// An alignment may leave up to 99 query bases unaligned at an end and still count as
		// reaching that end.
		int minUnMappedExtenion = 100; // +/- 100bp removal is ok
		// Minimum exon overlap in bases between an alignment and a gene before the gene can be
		// matched at either end.
		int minExonOverlap = 70;
		int maxAllowedMisMatches = 10;
		// A whole-linc match counts only if the alignment's exon overlap is at least half the
		// linc's exonic length.
		float minOverlapCoverageForUnMapped = 0.5f;

		// For each linc, the genes an alignment joins it to on its 3' side (downstream in the
		// linc's own orientation), each with the PSL rows showing the link; linc2bridge5 holds the
		// same for the 5' side.
		Map<LocatedGene, Map<LocatedGene, // downstream
				AbstractList<String[]>>> linc2bridge3 = new HashMap<LocatedGene, Map<LocatedGene, AbstractList<String[]>>>();
		Map<LocatedGene, Map<LocatedGene, AbstractList<String[]>>> linc2bridge5 = new HashMap<LocatedGene, Map<LocatedGene, AbstractList<String[]>>>();

		// Lincs whose alignments run past one end onto annotated genes, keyed by the 5' or 3' side
		// in the linc's orientation.
		Map<LocatedGene, AbstractList<String[]>> linc2mapExtend5 = new HashMap<LocatedGene, AbstractList<String[]>>();
		Map<LocatedGene, AbstractList<String[]>> linc2mapExtend3 = new HashMap<LocatedGene, AbstractList<String[]>>();

		// Lincs covered whole by an alignment that has unaligned query bases past the 5' or 3'
		// end; both maps feed the removal list.
		Map<LocatedGene, AbstractList<String[]>> linc2unmapExtend5 = new HashMap<LocatedGene, AbstractList<String[]>>();
		Map<LocatedGene, AbstractList<String[]>> linc2unmapExtend3 = new HashMap<LocatedGene, AbstractList<String[]>>();

		// Receives the raw line of every alignment that passes both overlap checks, across all
		// input files.
		BufferedWriter bwFiltPSL = OutputUtilities.openOutput(filteredFile);

		for (String pslFile : pslFiles) {
			System.out.println(pslFile + " is being processed");
			BufferedReader br = OutputUtilities.openInput(
					pslFile,
					pslFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP
							: OutputUtilities.CompressionType.UNCOMPRESSED);

			// Per-input record file: query name, first column, mismatches and target span,
			// followed by a category tag and the genes involved.
			BufferedWriter bwAssemblyStarts = OutputUtilities.openOutput(pslFile
					+ ".assemblyStats.txt");

			String line = "";
			// Reads the five header lines; the last one read is dropped because the loop reads
			// again before parsing.
			for (int k = 0; k < 5; k++) // psl has 5 lines for header
				line = br.readLine();
			while (line != null) {
				line = br.readLine();
				// count keeps growing across files, so maxToRead caps the total number of lines,
				// not the number per file.
				if ((line == null) || (count++ > maxToRead))
					break;

				Strings.splitIntoBuffer(line, "\t", toks);
				allTrans++;

				// Column 0 of a PSL row is the matching base count, so alignments with fewer than
				// 200 matching bases are dropped.
				if (Integer.parseInt(toks[0]) < minSize) {
					allTooShort++;
					continue;
				}

				String chr = toks[13];
				// Also keeps annotHash.get(chr) non-null below, because annotHash is built from
				// the same chromosome names.
				if (!lincHash.containsKey(chr) || !annotDB.getChrNames().contains(chr)) {
					allNoLinc++;
					continue;
				}

				int mismatches = Integer.parseInt(toks[1]);
				long start = Long.parseLong(toks[15]);
				long end = Long.parseLong(toks[16]);
				// Strand from column 8; only its first character is used, so for a two-character
				// strand the query strand is used.
				char orient = toks[8].charAt(0);
				if (reverseStrand)
					orient = orient == '+' ? '-' : '+';

				// Query length and the aligned query range; the space before qStart and after qEnd
				// is the unaligned part used for the extension test.
				int qSize = Integer.parseInt(toks[10]);
				int qStart = Integer.parseInt(toks[11]);
				int qEnd = Integer.parseInt(toks[12]);

				// find overlap
				Set<LocatedGene> myAnnotated = new HashSet<LocatedGene>();
				Set<LocatedGene> myLincs = new HashSet<LocatedGene>();
				// Looks two bins either side of the alignment start, and again around its end.
				// Genes that lie only in the middle of an alignment more than about 2 kb from both
				// ends are never candidates.
				for (int bin = (int) (start / binSize) - 2; bin <= start / binSize + 2; bin++) {
					if (annotHash.get(chr).containsKey((long) bin))
						myAnnotated.addAll(annotHash.get(chr).get((long) bin));
					if (lincHash.get(chr).containsKey((long) bin))
						myLincs.addAll(lincHash.get(chr).get((long) bin));
				}
				for (int bin = (int) (end / binSize) - 2; bin <= end / binSize + 2; bin++) {
					if (annotHash.get(chr).containsKey((long) bin))
						myAnnotated.addAll(annotHash.get(chr).get((long) bin));
					if (lincHash.get(chr).containsKey((long) bin))
						myLincs.addAll(lincHash.get(chr).get((long) bin));
				}

				// An alignment needs at least one annotated and one linc candidate nearby to go
				// further.
				if (myAnnotated.isEmpty() || myLincs.isEmpty()) {
					allNoLinc++;
					continue;
				}

				// Builds target exon intervals from columns 20 (block starts) and 18 (block
				// sizes); for example a start of 5,000 with a size of 120 becomes [5,000, 5,120].
				int exonCount = Integer.parseInt(toks[17]);
				String[] eStarts = toks[20].split(",");
				String[] eLengths = toks[18].split(",");
				AbstractList<long[]> exons = new ArrayList<long[]>();
				for (int k = 0; k < exonCount; k++) {
					long eStart = Long.parseLong(eStarts[k]);
					exons.add(new long[] { eStart, eStart + Integer.parseInt(eLengths[k]) });
				}

				// Wraps the alignment as a gene so that getExonOverlap can compare it with
				// annotated and linc models.
				LocatedGene transGene = new LocatedGene(toks[0], new GenePositionInfo(
						chr, start, end, orient), toks[0], toks[0], 0, 0, exons, null);

				Set<LocatedGene> lincStart = new HashSet<LocatedGene>();
				Set<LocatedGene> lincEnd = new HashSet<LocatedGene>();

				Set<LocatedGene> capturedStart = new HashSet<LocatedGene>();
				Set<LocatedGene> capturedStartOtherStrand = new HashSet<LocatedGene>();
				Set<LocatedGene> capturedEnd = new HashSet<LocatedGene>();
				Set<LocatedGene> capturedEndOtherStrand = new HashSet<LocatedGene>();

				// An annotated gene is matched at an end if it shares at least 70 exonic bases
				// with the alignment and has exon within 20 bp of that end; it is sorted by
				// whether its strand agrees.
				for (LocatedGene trans : myAnnotated) {
					if (trans.getExonOverlap(transGene) < minExonOverlap)
						continue;

					if (trans.getExonOverlap(start - 20, start + 20) > 0)
						if (trans.getOrientation() == orient)
							capturedStart.add(trans);
						else
							capturedStartOtherStrand.add(trans);
					if (trans.getExonOverlap(end - 20, end + 20) > 0)
						if (trans.getOrientation() == orient)
							capturedEnd.add(trans);
						else
							capturedEndOtherStrand.add(trans);
				}

				// Same test for lincs, but a linc on the other strand is ignored rather than kept
				// apart.
				for (LocatedGene linc : myLincs) {
					if (linc.getExonOverlap(transGene) < minExonOverlap)
						continue;

					if ((linc.getExonOverlap(start - 20, start + 20) > 0)
							&& (linc.getOrientation() == orient))
						lincStart.add(linc);
					if ((linc.getExonOverlap(end - 20, end + 20) > 0)
							&& (linc.getOrientation() == orient))
						lincEnd.add(linc);
				}

				// No linc at either end means the alignment says nothing about a linc.
				if (lincStart.isEmpty() && lincEnd.isEmpty()) {
					allNoLinc++;
					continue;
				}
				// Only alignments with some same-strand annotated gene at an end go on to
				// classification and into the filtered PSL.
				if (capturedStart.isEmpty() && capturedEnd.isEmpty()) {
					allOther++;
					continue;
				}

				// line still holds the raw text, so the filtered file keeps the original PSL row
				// unchanged.
				bwFiltPSL.write(line + "\n");
				bwAssemblyStarts.write(toks[9] + "\t" + toks[0] + "\t" + toks[1] + "\t"
						+ toks[13] + ":" + toks[15] + "-" + toks[16]);

				// A linc matched at both ends spans the whole alignment; each such linc with
				// enough coverage gets its own tag and details on this record.
				if (CollectionUtil.sizeOverlap(lincStart, lincEnd) > 0) {
					// entire linc!
					for (LocatedGene linc : CollectionUtil
							.getOverlap(lincStart, lincEnd)) {
						if ((float) transGene.getExonOverlap(linc) / linc.getExonicLength() < minOverlapCoverageForUnMapped)
							continue;

						int extend = -1;
						// Example with qSize 1,000: qStart 150 and qEnd 950 gives Extend5P (150
						// unaligned); qStart 150 and qEnd 880 gives ExtendBoth, because 880 is
						// below 900.
						if ((qStart < minUnMappedExtenion)
								&& (qEnd >= qSize - minUnMappedExtenion))
							bwAssemblyStarts.write("\tCaptured");
						else if ((qStart >= minUnMappedExtenion)
								&& (qEnd < qSize - minUnMappedExtenion)) {
							bwAssemblyStarts.write("\tCapturedExtendBoth");
							bwAssemblyStarts.write("\t" + qStart + "\t"
									+ (qSize - qEnd));
							allUnMapExtendBoth++;
							extend = 1;
						} else if (qStart >= minUnMappedExtenion) {
							bwAssemblyStarts.write("\tCapturedExtend5P");
							bwAssemblyStarts.write("\t" + qStart);
							allUnMapExtend5++;
							extend = 2;
						} else if (qEnd < qSize - minUnMappedExtenion) {
							bwAssemblyStarts.write("\tCapturedExtend3P");
							bwAssemblyStarts.write("\t" + (qSize - qEnd));
							allUnMapExtend3++;
							extend = 3;
						} else {
							allCaptured++;
							extend = 0;
						}

						// extend selects which unmapped-extension maps get this alignment;
						// ExtendBoth adds it to both.
						switch (extend) {
						case 1:
							if (!linc2unmapExtend3.containsKey(linc))
								linc2unmapExtend3.put(linc, new ArrayList<String[]>());
							linc2unmapExtend3.get(linc).add(toks);
							if (!linc2unmapExtend5.containsKey(linc))
								linc2unmapExtend5.put(linc, new ArrayList<String[]>());
							linc2unmapExtend5.get(linc).add(toks);
							break;
						case 2:
							if (!linc2unmapExtend5.containsKey(linc))
								linc2unmapExtend5.put(linc, new ArrayList<String[]>());
							linc2unmapExtend5.get(linc).add(toks);
							break;
						case 3:
							if (!linc2unmapExtend3.containsKey(linc))
								linc2unmapExtend3.put(linc, new ArrayList<String[]>());
							linc2unmapExtend3.get(linc).add(toks);
							break;
						}
						// Appends the linc's id, exon count, position and manual annotation looked
						// up in manualDB.
						bwAssemblyStarts.write("\t" + linc.getIdentifier() + "\t"
								+ linc.sizeExons() + "\t" + linc.getPositionString()
								+ "\t"
								+ AnalyzeChromatinMarks.getManualAnnot(linc.getPosition(),
										manualDB));
					}
					bwAssemblyStarts.write("\n");
					allCaptured++;
				} else if (CollectionUtil.sizeOverlap(capturedStartOtherStrand,
						capturedEndOtherStrand) > 0) {
					bwAssemblyStarts.write("\tCapturedOtherStrand");
					for (LocatedGene gene : CollectionUtil.getOverlap(
							capturedStartOtherStrand, capturedEndOtherStrand))
						bwAssemblyStarts.write("\t" + gene.getIdentifier());
					bwAssemblyStarts.write("\n");
					allCapturedWrongStrand++;
				} else if (!lincStart.isEmpty() && !capturedEnd.isEmpty()) {
					// bridging
					bwAssemblyStarts.write("\tBridging\t" + capturedStart.toString()
							+ "\t" + capturedEnd.toString() + "\n");
					allBridging++;
					// Linc at the alignment start and annotated gene at its end: for a plus-strand
					// linc the partner lies downstream, so it goes in the 3' bridge map, otherwise
					// the 5' map.
					for (LocatedGene linc : lincStart) {
						Map<LocatedGene, Map<LocatedGene, AbstractList<String[]>>> downstreamMap = linc
								.getOrientation() == '+' ? linc2bridge3 : linc2bridge5;
						for (LocatedGene trans : capturedEnd) {
							// Skips partners that share exons with the linc itself, so a linc
							// never counts as bridging to itself.
							if (linc.getExonOverlap(trans) > 0)
								continue;
							if (!downstreamMap.containsKey(linc))
								downstreamMap
										.put(linc,
												new HashMap<LocatedGene, AbstractList<String[]>>());
							if (!downstreamMap.get(linc).containsKey(trans))
								downstreamMap.get(linc).put(trans,
										new ArrayList<String[]>());
							downstreamMap.get(linc).get(trans).add(toks);
						}
					}
				} else if (!lincEnd.isEmpty() && !capturedStart.isEmpty()) {
					// bridging
					bwAssemblyStarts.write("\tBridging\t" + capturedStart.toString()
							+ "\t" + capturedEnd.toString() + "\n");
					allBridging++;
					// Mirror case with the linc at the alignment end: the partner lies upstream
					// for a plus-strand linc, so the maps swap.
					for (LocatedGene linc : lincEnd) {
						Map<LocatedGene, Map<LocatedGene, AbstractList<String[]>>> upstreamMap = linc
								.getOrientation() == '+' ? linc2bridge5 : linc2bridge3;

						for (LocatedGene trans : capturedStart) {
							if (linc.getExonOverlap(trans) > 0)
								continue;
							if (!upstreamMap.containsKey(linc))
								upstreamMap
										.put(linc,
												new HashMap<LocatedGene, AbstractList<String[]>>());
							if (!upstreamMap.get(linc).containsKey(trans))
								upstreamMap.get(linc).put(trans,
										new ArrayList<String[]>());
							upstreamMap.get(linc).get(trans).add(toks);
						}
					}
				} else if (!capturedStart.isEmpty()) {
					// Annotated gene at the start only: lincs at the start are recorded as
					// reaching past their downstream side, 3' for plus strand and 5' for minus.
					allCapturedStart++;
					bwAssemblyStarts.write("\tCapturedStart\t" + capturedStart.toString()
							+ "\n");
					for (LocatedGene linc : lincStart) {
						Map<LocatedGene, AbstractList<String[]>> downstreamMap = linc
								.getOrientation() == '+' ? linc2mapExtend3 : linc2mapExtend5;
						if (!downstreamMap.containsKey(linc))
							downstreamMap.put(linc, new ArrayList<String[]>());
						downstreamMap.get(linc).add(toks);
					}
				} else if (!capturedEnd.isEmpty()) {
					// Annotated gene at the end only: lincs at the end reach past their upstream
					// side.
					allCapturedEnd++;
					bwAssemblyStarts.write("\tCapturedEnd\t" + capturedEnd.toString()
							+ "\n");
					for (LocatedGene linc : lincEnd) {
						Map<LocatedGene, AbstractList<String[]>> upstreamMap = linc
								.getOrientation() == '+' ? linc2mapExtend5 : linc2mapExtend3;
						if (!upstreamMap.containsKey(linc))
							upstreamMap.put(linc, new ArrayList<String[]>());
						upstreamMap.get(linc).add(toks);
					}
				} else {
					allOther++;
				}
			}

			// Each per-file writer and reader is closed after its file; the filtered writer stays
			// open across files.
			bwAssemblyStarts.close();
			br.close();

		}

		bwFiltPSL.close();

		// Summary counts, with thousands separators, one category per line.
		bwStats.write(String.format("%,d", allTrans) + "\tTrinity transcrtipts\n");
		bwStats.write(String.format("%,d", allTooShort) + "\ttoo short (<" + minSize
				+ ")\n");
		bwStats.write(String.format("%,d", allOther) + "\tmisc.\n");
		bwStats.write(String.format("%,d", allNoLinc) + "\tno linc overlap\n");
		bwStats.write(String.format("%,d", allCaptured)
				+ "\tcaptured by Cufflinks models\n");
		bwStats.write(String.format("%,d", allCapturedWrongStrand)
				+ "\tcaptured by Cufflinks models on the other strand\n");
		bwStats.write(String.format("%,d", allBridging)
				+ "\tbridging Cufflinks transcripts\n");
		bwStats.write(String.format("%,d", allCapturedStart)
				+ "\tstart captured by Cufflinks\n");
		bwStats.write(String.format("%,d", allCapturedEnd)
				+ "\tend captured by Cufflinks\n");
		bwStats.write(String.format("%,d", +allUnMapExtendBoth)
				+ "\tunmapped extensions on both sides\n");
		bwStats.write(String.format("%,d", +allUnMapExtend5)
				+ "\tunmapped extensions on 5' end\n");
		bwStats.write(String.format("%,d", +allUnMapExtend3)
				+ "\tunmapped extensions on 3' end\n");

		// data on all lincRNAs
		int allNearGap = 0;
		int allSingleExon = 0;

		// NearGap and single-exon totals over every linc in lincDB, not just those hit by
		// alignments.
		for (String chr : lincDB.getChrNames())
			for (LocatedGene gene : lincDB.getGenesByChr(chr)) {
				allNearGap += gene.getIdentifier().indexOf("NearGap") > -1 ? 1 : 0;
				if (gene.sizeExons() == 1)
					allSingleExon++;
			}
		bwStats.write(String.format("%,d", allNearGap) + " / "
				+ String.format("%,d", lincDB.size()) + "\tlincRNAs are near gaps "
				+ String.format("%3.2f", (float) allNearGap / lincDB.size()) + "\n");
		bwStats.write(String.format("%,d", allSingleExon) + " / "
				+ String.format("%,d", lincDB.size())
				+ "\tlincRNAs are single exon "
				+ String.format("%3.2f", (float) allSingleExon / lincDB.size())
				+ "\n");

		// Look at captured
		int extend3NearGap = countNearGap(linc2mapExtend3.keySet());
		// Each fraction divides by the map size as a float, so an empty map prints NaN instead of
		// failing.
		bwStats.write(String.format("%,d", linc2mapExtend3.size())
				+ "\tlincRNAs with possible 3' extensions\t"
				+ String.format("%,d", extend3NearGap) + " near gaps "
				+ String.format("%3.2f", (float) extend3NearGap / linc2mapExtend3.size())
				+ "\n");
		int extend5NearGap = countNearGap(linc2mapExtend5.keySet());
		bwStats.write(String.format("%,d", linc2mapExtend5.size())
				+ "\tlincRNAs with possible 5' extensions\t"
				+ String.format("%,d", extend5NearGap) + "  near gaps "
				+ String.format("%3.2f", (float) extend5NearGap / linc2mapExtend5.size())
				+ "\n");

		// Look at unmapped ones
		int unMapExtend3NearGap = countNearGap(linc2unmapExtend3.keySet());
		bwStats.write(String.format("%,d", linc2unmapExtend3.size())
				+ "\tlincRNAs with unmapped 3' extensions\t"
				+ String.format("%,d", unMapExtend3NearGap) + " near gaps "
				+ String.format("%3.2f", (float) unMapExtend3NearGap
						/ linc2unmapExtend3.size()) + "\n");
		int unMapExtend5NearGap = countNearGap(linc2unmapExtend5.keySet());
		bwStats.write(String.format("%,d", linc2unmapExtend5.size())
				+ "\tlincRNAs with unmapped 5' extensions\t"
				+ String.format("%,d", unMapExtend5NearGap) + "  near gaps "
				+ String.format("%3.2f", (float) unMapExtend5NearGap
						/ linc2unmapExtend5.size()) + "\n");

		// Every linc with an unaligned extension is proposed for removal.
		for (LocatedGene gene : linc2unmapExtend3.keySet())
			toRemove.put(gene, "linc2unmapExtend3");
		for (LocatedGene gene : linc2unmapExtend5.keySet())
			toRemove.put(gene, "linc2unmapExtend5");

		// now explore bridges
		int bridge3NearGap = countNearGap(linc2bridge3.keySet());
		bwStats.write(String.format("%,d", linc2bridge3.size())
				+ "\tlincRNAs with possible 3' bridges\t"
				+ String.format("%,d", bridge3NearGap) + " near gaps "
				+ String.format("%3.2f", (float) bridge3NearGap / linc2bridge3.size())
				+ "\n");
		int bridge5NearGap = countNearGap(linc2bridge5.keySet());
		bwStats.write(String.format("%,d", linc2bridge5.size())
				+ "\tlincRNAs with possible 5' bridges\t"
				+ String.format("%,d", bridge5NearGap) + "  near gaps "
				+ String.format("%3.2f", (float) bridge5NearGap / linc2bridge5.size())
				+ "\n");

		// Let's explore where these lincs bridge to starting with the 5' ones
		BufferedWriter bwLinkedCoding = OutputUtilities.openOutput(outdir
				+ "linkedToCoding.txt");
		// Bridged lincs go to linkedToCoding.txt if any partner is coding, otherwise every partner
		// goes to linkedToOther.txt.
		BufferedWriter bwLinkedOther = OutputUtilities.openOutput(outdir
				+ "linkedToOther.txt");

		Set<LocatedGene> allLinkedToCoding5 = new HashSet<LocatedGene>();
		Set<LocatedGene> allLinkedToCoding3 = new HashSet<LocatedGene>();

		for (LocatedGene linc : linc2bridge5.keySet()) {
			boolean linkedToCoding = false;

			// A partner counts as coding if its identifier contains EnsCoding or it carries either
			// join label; the first such partner is written, the linc is flagged for removal, and
			// the search stops.
			for (LocatedGene gene : linc2bridge5.get(linc).keySet()) {
				if ((gene.getIdentifier().indexOf("EnsCoding") > -1)
						|| (gene.getProp("PredictedCoding") != null)
						|| (gene.getProp("Artifact") != null)) {
					bwLinkedCoding.write(linc.getIdentifier() + "\t" + linc.sizeExons()
							+ "\t"
							+ AnalyzeChromatinMarks.getManualAnnot(linc.getPosition(),
									manualDB) + "\t" + linc.getPositionString() + "\t5P"
							+ "\t" + gene.getIdentifier() + "\t" + gene.sizeExons()
							+ "\t" + gene.getPositionString() + "\n");
					linkedToCoding = true;
					toRemove.put(linc, "linkedToCoding");
					break;
				}
			}

			if (!linkedToCoding) {
				for (LocatedGene gene : linc2bridge5.get(linc).keySet()) {
					bwLinkedOther
							.write(linc.getIdentifier()
									+ "\t"
									+ linc.sizeExons()
									+ "\t"
									+ AnalyzeChromatinMarks.getManualAnnot(
											linc.getPosition(), manualDB) + "\t"
									+ linc.getPositionString() + "\t5P" + "\t"
									+ gene.getIdentifier() + "\t" + gene.sizeExons()
									+ "\t" + gene.getPositionString() + "\n");
				}
			}

			if (linkedToCoding)
				allLinkedToCoding5.add(linc);
		}

		// Same pass over 3' bridges; a linc found in both bridge maps may appear in both link
		// files and ends with this loop's reason.
		for (LocatedGene linc : linc2bridge3.keySet()) {
			boolean linkedToCoding = false;

			for (LocatedGene gene : linc2bridge3.get(linc).keySet()) {
				if ((gene.getIdentifier().indexOf("EnsCoding") > -1)
						|| (gene.getProp("PredictedCoding") != null)
						|| (gene.getProp("Artifact") != null)) {
					bwLinkedCoding.write(linc.getIdentifier() + "\t" + linc.sizeExons()
							+ "\t"
							+ AnalyzeChromatinMarks.getManualAnnot(linc.getPosition(),
									manualDB) + "\t" + linc.getPositionString() + "\t3P"
							+ "\t" + gene.getIdentifier() + "\t" + gene.sizeExons()
							+ "\t" + gene.getPositionString() + "\n");
					linkedToCoding = true;
					toRemove.put(linc, "linkedToCoding2");
					break;
				}
			}
			if (!linkedToCoding) {
				for (LocatedGene gene : linc2bridge3.get(linc).keySet()) {
					bwLinkedOther
							.write(linc.getIdentifier()
									+ "\t"
									+ linc.sizeExons()
									+ "\t"
									+ AnalyzeChromatinMarks.getManualAnnot(
											linc.getPosition(), manualDB) + "\t"
									+ linc.getPositionString() + "\t3P" + "\t"
									+ gene.getIdentifier() + "\t" + gene.sizeExons()
									+ "\t" + gene.getPositionString() + "\n");
				}
			}

			if (linkedToCoding)
				allLinkedToCoding3.add(linc);
		}

		bwLinkedCoding.close();
		bwLinkedOther.close();

		int linkedToCoding3NearGap = countNearGap(allLinkedToCoding3);
		bwStats.write(String.format("%,d", allLinkedToCoding3.size())
				+ " lincRNAs with 3' bridges to coding genes "
				+ String.format("%,d", linkedToCoding3NearGap) + "\tnear gaps\t"
				+ String.format("%3.2f", (float) linkedToCoding3NearGap
						/ allLinkedToCoding3.size()) + "\n");
		int linkedToCoding5NearGap = countNearGap(allLinkedToCoding5);
		bwStats.write(String.format("%,d", allLinkedToCoding5.size())
				+ " lincRNAs with 5' bridges  to coding genes "
				+ String.format("%,d", linkedToCoding5NearGap) + "\tnear gaps\t"
				+ String.format("%3.2f", (float) linkedToCoding5NearGap
						/ allLinkedToCoding5.size()) + "\n");

		bwStats.write("Suggesting removal of\t" + String.format("%,d", toRemove.size())
				+ "\ttranscripts\n");
		bwStats.write("Suggesting removal of\t"
				+ String.format("%3.2f", (float) countNearGap(toRemove.keySet())
						/ toRemove.size()) + "\tnear gap\n");
		bwStats.write("Suggesting removal of\t"
				+ String.format("%3.2f", (float) countSingleExon(toRemove.keySet())
						/ toRemove.size()) + "\tsingle exon\n");
		// Lincs kept are all lincDB genes minus the removal keys; their NearGap fraction is
		// reported for comparison.
		Set<LocatedGene> toRetain = CollectionUtil.getSubtraction(lincDB.getAllGenes(),
				toRemove.keySet());
		bwStats.write("Of the remaining\t"
				+ String.format("%3.2f", (float) countNearGap(toRetain) / toRetain.size())
				+ "\tnear gap\n");

		// The caller gets the removal map; its values name the last step that flagged each linc.
		return toRemove;
	}

	public static final void main(String[] args) throws IOException {
		LincRNADenovoAssemblyAnalysis script = new LincRNADenovoAssemblyAnalysis();
		script.scanChickenPSLs();
	}
}

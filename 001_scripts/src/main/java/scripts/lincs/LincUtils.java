/*
 * Static helpers for transcript models held in LocatedGeneDb. They parse GTF transcript and exon
 * lines into databases, cluster same-strand transcripts whose exons overlap, read exon, spliced or
 * intronic sequence from a 2bit genome through BioJava's TwoBitParser, and write BED tracks and
 * other flat files. Coordinates are 0-based half-open throughout, so the GTF parsers subtract one
 * from each 1-based start. Overlap searches first index genes into 1,000-bp bins with binGenes;
 * clusterByOverlaps then builds the clusters that buildID2Gene and computeOverlappingClusters use.
 * No state is kept between calls, but prepareBEDLine, filterNearGaps and reduceHomologousGenes
 * change the genes or databases passed to them.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.mirna.cons.AnalyzeTissueConservation;

public class LincUtils {

	/**
	 * Chooses which exons splitBEDExons writes, read in transcript direction. FIRST is index 0 on
	 * '+' and the last index on '-'. LAST is the reverse. INTERNAL is every exon except index 0
	 * and the last index.
	 */
	public enum ExonType {FIRST, INTERNAL, LAST}
	/**
	 * Overlap rule for clusterByOverlaps. ANY needs at least one shared exonic base. PERCENT10
	 * needs shared exonic length of at least a tenth of the smaller of the two exonic lengths.
	 */
	public enum OverlapType {ANY, PERCENT10}

	/**
	 * Returns the number of bases two [start, end) intervals share, or 0 when they are disjoint.
	 * Example: {10,20} and {15,30} give min(30,20) - max(15,10) = 5. {10,20} and {20,30} pass both
	 * early checks yet give 20 - 20 = 0, so abutting intervals count as no overlap.
	 */
	public static long getOverlap(long[] pos1, long[] pos2) {
		if(pos1[1] < pos2[0]) return 0;
		if(pos1[0] > pos2[1]) return 0;
		return Math.min(pos2[1], pos1[1]) - Math.max(pos2[0], pos1[0]);
	}


	/**
	 * Merges the intervals of regions into newRegions, which may already hold intervals, so that
	 * newRegions ends as disjoint intervals sorted by start. regions are visited in the rank order
	 * VecCalc.sortWithRanks gives for them. Each region either joins every stored interval it
	 * meets into one span or is appended. Empty or inverted regions are reported on stderr and
	 * skipped.
	 */
	public static final void unifyRegions(AbstractList<long[]> newRegions, AbstractList<long[]> regions) {
		long[][] rstarts = new long[regions.size()][2];
		for(int k = 0; k < regions.size(); k++) {
			rstarts[k] = regions.get(k);
		}
		int[] rranks = VecCalc.sortWithRanks(rstarts);
		// maxEnd is the largest end stored so far. A region starting after it cannot meet any
		// stored interval, so it is appended without a scan.
		long maxEnd = 0;
		for(long[] exRegion : newRegions) maxEnd = Math.max(maxEnd, exRegion[1]);
		for(int l = 0; l < rranks.length; l++) {
			long[] region = regions.get(rranks[l]);
			if(region[0] >= region[1]) {
				System.err.println("Non-positive segment length: " + region[0] + " " + region[1]);
				continue;
			}
			// A region starting exactly at maxEnd still goes through the scan, because the test
			// below can merge it.
			if(region[0] <= maxEnd && !newRegions.isEmpty()) {
				AbstractList<Integer> overlaps = new ArrayList<Integer>();
				long newStart = region[0];
				long newEnd = region[1];
				for(int i = 0; i < newRegions.size(); i++) {
					long[] exExon = newRegions.get(i);
					// Merge test: stored {e0,e1} joins region {r0,r1} when e0 <= r1 and e1 > r0.
					// So stored {20,30} joins region {10,20} into {10,30}, but stored {0,10} does
					// not join region {10,20}.
					if(exExon[0] <= region[1] && exExon[1] > region[0]) {
						newStart = Math.min(exExon[0], newStart);
						newEnd = Math.max(exExon[1], newEnd);
						overlaps.add(i);
					}
				}
				if(overlaps.isEmpty()) {
					newRegions.add(new long[]{region[0], region[1]});
				} else {
					// replace the first overlapping element
					newRegions.set(overlaps.get(0), new long[]{newStart, newEnd});

					// remove any later ones
					for(int k = overlaps.size()-1; k >= 1; k--) {
						// Removing from the highest index down keeps the lower stored indices
						// valid. intValue() makes this call remove(int) by position rather than
						// remove(Object), which would search for an Integer element.
						newRegions.remove(overlaps.get(k).intValue());
					}
				}
			}
			else {
				newRegions.add(new long[]{region[0], region[1]});
			}
			// maxEnd is raised only after the merge. With {0,50} stored, region {60,70} skips the
			// scan while {50,80} is scanned.
			maxEnd = Math.max(maxEnd, region[1]);
		}

		// Merging leaves the merged span in the first overlap's slot and appends new intervals at
		// the end. The list is therefore reordered by the ranks of its start values before the
		// check.
		long[] starts = new long[newRegions.size()];
		for(int k = 0; k < starts.length; k++) { starts[k] = newRegions.get(k)[0]; } 
		int[] ranks = VecCalc.sortWithRanks(starts);
		AbstractList<long[]> reordered = new ArrayList<long[]>();
		for(int k = 0; k < ranks.length; k++) { reordered.add(newRegions.get(ranks[k])); }
		newRegions.clear();
		newRegions.addAll(reordered);

		// Each stored interval must end at or before the next one starts. An abutting pair such as
		// {0,10},{10,20} passes; any real overlap throws IllegalStateException.
		for(int k = 1; k < reordered.size(); k++) {
			if(newRegions.get(k)[0] < newRegions.get(k-1)[1]) {
				throw new IllegalStateException("Overlapping exons! " + newRegions.get(k)[0] + " " + newRegions.get(k-1)[1]);
			}
		}
	}

	public static Map<String, String> buildID2Gene(LocatedGeneDb db) throws IOException {
		return buildID2Gene(db, "");
	}
	/**
	 * Maps each gene identifier to the name of its cluster from clusterByOverlaps, chromosome by
	 * chromosome, with multi-mapping genes kept in clusters. With an empty prefix the name comes
	 * from AnalyzeLincRNATranslation.getClusterName. Otherwise the name is prefix plus a counter
	 * that runs across all chromosomes, so prefix "L" yields L.1, L.2 and so on without repeats.
	 */
	public static Map<String, String> buildID2Gene(LocatedGeneDb db, String prefix) throws IOException {
		int count = 0;
		Map<String, String> id2gene = new HashMap<>();
		for(String chr : db.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters) {
				count++;
				String name = "";
				if(prefix.equals(""))
					name = AnalyzeLincRNATranslation.getClusterName(cluster);
				else
					name = prefix + "." + count;
				for(LocatedGene gene : cluster) {
					id2gene.put(gene.getIdentifier(), name);
				}
			}
		}
		return id2gene;
	}

	/**
	 * Lists the identifiers of genes in lincManual whose span overlaps pos by at least one base,
	 * sorted and joined by ", ". Returns "-" when lincManual is null, the chromosome is absent, or
	 * nothing overlaps. The set prints as [A, B], and the substring drops the brackets, giving A,
	 * B.
	 */
	public static String getManualAnnot(GenePositionInfo pos, LocatedGeneDb lincManual) {
		TreeSet<String> annot = new TreeSet<String>();
		if(lincManual == null) return "-";

		if(lincManual.getChrNames().contains(pos.getChromosome())) {
			for(LocatedGene manual : lincManual.getGenesByChr(pos.getChromosome())) {
				if(manual.getPosition().getOverlap(pos) > 0) {
					annot.add(manual.getIdentifier());
				}
			}
		}
		if(annot.isEmpty()) return "-";
		return annot.toString().substring(1,annot.toString().length()-1);
	}
	
	public static void splitBEDExons(LocatedGeneDb genes, String outFile) throws IOException {
		splitBEDExons(genes, outFile, false);
	}
	/**
	 * Writes one four-column BED row (chromosome, start, end, identifier) per exon, skipping genes
	 * whose name contains "EnsCode". With lastOnly, only the 3' exon is written: the last index on
	 * '+' and index 0 on '-'. Genes with any other orientation character keep all their exons.
	 */
	public static void splitBEDExons(LocatedGeneDb genes, String outFile, boolean lastOnly) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String chr : genes.getChrNames()) {
			for(LocatedGene gene : genes.getGenesByChr(chr)) {
				// skip EnsCode entries
				if(gene.getName().indexOf("EnsCode") > -1) continue;
				for(int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					if(lastOnly &&
							((gene.getOrientation() == '+' && exonInd < gene.sizeExons() -1) ||
							(gene.getOrientation() == '-' && exonInd > 0))) {
						continue;
					}
					long[] exon = gene.getExon(exonInd);
					bw.write(gene.getChrName() + "\t" + exon[0] + "\t" + exon[1] + "\t" + gene.getIdentifier() + "\n");
				}
			}
		}
		bw.close();
	}

	public static void splitBEDExons(LocatedGeneDb genes, String outFile, ExonType type) throws IOException {
		splitBEDExons(genes, outFile, type, 0);
	}

	/**
	 * Writes six-column BED rows (chromosome, start, end, identifier_exonIndex, score 1000,
	 * strand) for exons chosen by type and at least minLen long. A single-exon gene is written for
	 * FIRST and LAST but never for INTERNAL. Genes whose orientation is neither '+' nor '-' pass
	 * the FIRST and LAST filters with every exon.
	 */
	public static void splitBEDExons(LocatedGeneDb genes, String outFile, ExonType type, int minLen) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String chr : genes.getChrNames()) {
			for(LocatedGene gene : genes.getGenesByChr(chr)) {
				// skip EnsCode entries
				if(gene.getName().indexOf("EnsCode") > -1) continue;
				for(int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					if(type == ExonType.LAST && 
							((gene.getOrientation() == '+' && exonInd < gene.sizeExons() -1) ||
							(gene.getOrientation() == '-' && exonInd > 0))) {
						continue;
					}
					if(type == ExonType.FIRST &&
							((gene.getOrientation() == '+' && exonInd > 0) ||
							(gene.getOrientation() == '-' && exonInd < gene.sizeExons() -1))) {
						continue;
					}
					if(type == ExonType.INTERNAL &&
							(exonInd == 0 || exonInd == gene.sizeExons()-1)) {
						continue;
					}
					long[] exon = gene.getExon(exonInd);
					// Exon length is end - start. minLen 0 keeps everything; minLen 50 drops a
					// {100,149} exon, which is 49 bp.
					if(exon[1] - exon[0] < minLen) continue;
					bw.write(gene.getChrName() + "\t" + exon[0] + "\t" + exon[1] + "\t" + gene.getIdentifier() + "_" + exonInd + "\t1000\t" + gene.getOrientation() + "\n");
				}
			}
		}
		bw.close();
	}

	/**
	 * Flags genes in structs that lie near a region listed in gapFile or near a chromosome end,
	 * then writes every gene, flagged or not, to base.with_gaps.bed.gz. A gene is flagged when it
	 * overlaps a gap, or when its 5' end is within 200 bp of a gap's end ('+') or a gap's start
	 * ('-'). It is also flagged when it starts within 200 bp of position 0 or ends within 200 bp
	 * of the chromosome length. Flagged genes are changed in place: "|NearGap" is appended to the
	 * identifier and a grey Color property is set.
	 */
	public static void filterNearGaps(LocatedGeneDb structs, String gapFile, String base, String chromSizeFile) throws IOException {
		Map<String, Long> chrLens = new HashMap<String, Long>();
		// The size table holds the chromosome in its first column and the length in its second.
		// Every chromosome that has both genes and gaps must be listed; otherwise the lookup below
		// yields null and unboxing it throws.
		for(String[] row : OutputUtilities.readStringTable(chromSizeFile, false)) {
			chrLens.put(row[0], Long.parseLong(row[1]));
		}
		LocatedGeneDb gaps = new LocatedGeneDb(TaxonomyUniverse.getChicken());
		// Passing "NONE" leaves gaps empty, so every chromosome is skipped below and no gene is
		// flagged.
		if(!gapFile.equals("NONE"))
			gaps = LocatedGeneDb.generateDbFromCoords(TaxonomyUniverse.getChicken(), gapFile, "", false, 
					gapFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		int allNearGap = 0;
		long distThres = 200;
		for(String chr : structs.getChrNames()) {
			// Chromosomes without gaps are skipped entirely. This includes the chromosome-end
			// test, which sits inside the gap loop and runs only when the chromosome has at least
			// one gap.
			if(!gaps.getChrNames().contains(chr)) continue;
			for(LocatedGene gene : structs.getGenesByChr(chr)) {
				boolean isNearGap = false;
				for(LocatedGene gap : gaps.getGenesByChr(chr)) {
					if(gene.getOverlap(gap.getPosition()) > 0L) {
						isNearGap = true;
						break;
					}
					// Example: a '+' gene with its 5' end at 10,150 beside a gap ending at 10,000
					// is 150 bp away, under the 200-bp threshold, so it is flagged.
					if(gene.getOrientation() == '+' && Math.abs(gene.get5End() - gap.getEnd()) < distThres) {
						isNearGap = true;
						break;
					}
					if(gene.getOrientation() == '-' && Math.abs(gene.get5End() - gap.getStart()) < distThres) {
						isNearGap = true;
						break;
					}
					if(gene.getStart() < distThres || gene.getEnd() > chrLens.get(gene.getChrName()) - distThres) {
						isNearGap = true;
						break;
					}
				}
				if(isNearGap) {
					allNearGap++;
					gene.setIdentifier(gene.getIdentifier() + "|NearGap");
					gene.setProp("Color", "200,200,200");
				}
			}
		}
		System.out.println(String.format("%,d", allNearGap) + "/" + String.format("%,d", structs.size()) + " are near gaps");
		// Written with identifiers as BED names and no track line, so the NearGap suffix shows in
		// the name column.
		writeBEDFile(structs, base + ".with_gaps.bed.gz", "", true, false, CompressionType.GZIP);
	}

	/**
	 * Wraps one [start, end) interval as a one-element exon list.
	 */
	public static AbstractList<long[]> buildSingleExon(long start, long end) {
		ArrayList<long[]> out = new ArrayList<long[]>();
		out.add(new long[]{start, end});
		return out;
	}

	public static void fetchSequences(LocatedGeneDb lincDB, String twoBitFile, String outFile) throws IOException {
		fetchSequences(lincDB, twoBitFile, outFile, false);
	}
	/**
	 * Writes each gene's spliced sequence as FASTA: a header line, then the whole sequence on one
	 * line. With insertIntrons, five X characters separate consecutive exons.
	 */
	public static void fetchSequences(LocatedGeneDb lincDB, String twoBitFile, String outFile, boolean insertIntrons) throws IOException {
		
		BasicSequenceContainer seqs = fetchSequences(lincDB, twoBitFile, false, Integer.MAX_VALUE, insertIntrons);
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(BasicSequence seq : seqs.getSequences()) {
			bw.write(">" + seq.getHeader() + "\n");
			bw.write(seq.getSeq() + "\n");
		}
		bw.close();
	}

	public static BasicSequenceContainer fetchSequences(LocatedGeneDb lincDB, String twoBitFile) throws IOException {
		return fetchSequences(lincDB, twoBitFile, false, Integer.MAX_VALUE);
	}
	public static BasicSequenceContainer fetchSequences(LocatedGeneDb lincDB, String twoBitFile, boolean splitExons, int maxSeqs) throws IOException {
		return fetchSequences(lincDB, twoBitFile, splitExons, maxSeqs, false);
	}

	/**
	 * Reads sequences for every gene from the 2bit genome. Chromosomes with no genes are skipped,
	 * and a chromosome the parser cannot select is reported and skipped. With splitExons, each
	 * exon becomes its own upper-case sequence named identifier_#exonIndex, reverse-complemented
	 * on '-'. Otherwise loadSequence builds the whole spliced transcript under the gene
	 * identifier. Returns null if the 2bit file cannot be opened.
	 */
	public static BasicSequenceContainer fetchSequences(LocatedGeneDb lincDB, String twoBitFile, boolean splitExons, int maxSeqs, boolean insertIntrons) throws IOException {


		File f = new File(twoBitFile); 
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch(Exception exp) {
			exp.printStackTrace();
			return null;
		}
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		for(String chr : lincDB.getChrNames()) {
			if(lincDB.getGenesByChr(chr).isEmpty()) {
				continue;
			}

			try {
				tbp.setCurrentSequence(chr);
			} catch(Exception exp) {
				exp.printStackTrace();
				continue;
			}
			for(LocatedGene linc : lincDB.getGenesByChr(chr)) {
				// pos2pos is sized for the spliced output: exonic length plus five per exon
				// junction when introns are inserted, matching the five-character filler given to
				// loadSequence. Example: three exons totalling 900 bp give 900 + 2*5 = 910 slots.
				int outLen = (int)linc.getExonicLength();
				if(insertIntrons)
					outLen += (linc.sizeExons() - 1) * 5;
				long[] pos2pos = new long[outLen];
				Arrays.fill(pos2pos, -1l);
				Map<Long, Integer> revPos2pos = new HashMap<Long, Integer>();
				if(splitExons) {
					for(int exonInd = 0; exonInd < linc.sizeExons(); exonInd++) {
						long[] exon = linc.getExon(exonInd);
						String exonSeq = "";
						try {
							// On a failed read, the current chromosome is selected again and the
							// read is retried once. If either step fails again, the whole fetch
							// ends with IllegalStateException.
							exonSeq = tbp.loadFragment(exon[0], (int)(exon[1] - exon[0])).toUpperCase();
						} catch(Exception exp) {
							System.err.println(chr + ":" + exon[0] + "-" + exon[1]);
							try {
								tbp.setCurrentSequence(chr);
							} catch(Exception exp2) {
								throw new IllegalStateException(exp2);
							}
							try {
								exonSeq = tbp.loadFragment(exon[0], (int)(exon[1] - exon[0])).toUpperCase();
							} catch(Exception exp3) {
								throw new IllegalStateException(exp);
							}
						}
						if(linc.getOrientation() == '-')
							exonSeq = AnalyzeTissueConservation.getDNAReverseComplement(exonSeq);
						seqs.addSequence(new BasicSequence(linc.getIdentifier() + "_#" + exonInd, exonSeq));
					}
				} else {
					String fullSeq = loadSequence(tbp, linc, pos2pos, revPos2pos, insertIntrons ? "XXXXX" : "");
					seqs.addSequence(new BasicSequence(linc.getIdentifier(), fullSeq));
				}
				// This check ends only the current chromosome's gene loop; later chromosomes are
				// still visited.
				if(seqs.size() > maxSeqs) {
					break;
				}
			}
			tbp.close();
		}
		System.out.println("Finished fetching " + seqs.size() + " sequences");
		return seqs;
	}

	/**
	 * These overloads fill in defaults: no position maps, no filler between exons, and no
	 * exon-length limit.
	 */
	public static String loadSequence(TwoBitParser tbp, LocatedGene gene, long[] pos2pos, Map<Long, Integer> revPos2pos) throws IOException {
		return loadSequence(tbp, gene.getChrName(), gene.getExons(), gene.getOrientation(), pos2pos, revPos2pos);
	}
	public static String loadSequence(TwoBitParser tbp, LocatedGene gene, long[] pos2pos, Map<Long, Integer> revPos2pos, String intronSeq) throws IOException {
		return loadSequence(tbp, gene.getChrName(), gene.getExons(), gene.getOrientation(), pos2pos, revPos2pos, intronSeq);
	}
	public static String loadSequence(TwoBitParser tbp, String chr, AbstractList<long[]> exons, char orient) throws IOException {
		return loadSequence(tbp, chr, exons, orient, null, null);
	}
	public static String loadSequence(TwoBitParser tbp, String chr, AbstractList<long[]> exons, char orient, long[] pos2pos, Map<Long, Integer> revPos2pos) throws IOException {
		return loadSequence(tbp, chr, exons, orient, pos2pos, revPos2pos, "");
	}
	public static String loadSequence(TwoBitParser tbp, String chr, AbstractList<long[]> exons, char orient, long[] pos2pos, Map<Long, Integer> revPos2pos, String intronSeq) throws IOException {
		return loadSequence(tbp, chr, exons, orient, pos2pos, revPos2pos, intronSeq, Integer.MAX_VALUE);
	}
	/**
	 * Concatenates the sequence of each exon in list order, with intronSeq between consecutive
	 * loaded exons. The whole string is then reverse-complemented when orient is '-'. Exons longer
	 * than maxExonLen are left out, as are exons whose read still fails after the chromosome is
	 * reselected. With a null parser no sequence is read. Letter case is kept as the parser
	 * returns it.
	 */
	public static String loadSequence(TwoBitParser tbp, String chr, AbstractList<long[]> exons, char orient, long[] pos2pos, Map<Long, Integer> revPos2pos, String intronSeq, int maxExonLen) throws IOException {
		StringBuffer sb = new StringBuffer();
		long exonicLength = 0;
		for(long[] exon : exons) {
			if(exon[1] - exon[0] > maxExonLen) continue;
			exonicLength += (exon[1] - exon[0]);
		}
		if(tbp != null) {
			for(int exonInd = 0; exonInd < exons.size(); exonInd++) {
				long[] exon = exons.get(exonInd);
				if(exon[1] - exon[0] > maxExonLen) continue;
				String exonSeq = "";
				try {
					exonSeq = tbp.loadFragment(exon[0], (int)(exon[1] - exon[0]));
				} catch(Exception exp) {
					// The retry closes the parser and selects chr again before reading. If that
					// also fails, the exon is reported and dropped, so the result is shorter than
					// the exon total and that exon's pos2pos slots stay unset.
					tbp.close();
					try {
						tbp.setCurrentSequence(chr);
						exonSeq = tbp.loadFragment(exon[0], (int)(exon[1] - exon[0]));
					} catch(Exception exp2) {
						System.err.println(chr + ":" + exon[0] + "-" + exon[1]);
						exp2.printStackTrace();
						continue;
					}
				}
				// Filler goes only between exons, never before the first. Its pos2pos slots are
				// set to -1, so pos2pos must be non-null whenever intronSeq is not empty.
				if(sb.length() > 0 && !intronSeq.isEmpty()) {
					for(int i = 0; i < intronSeq.length(); i++) {
						pos2pos[orient == '+' ? sb.length() + i : pos2pos.length - sb.length() - i - 1] = -1;
					}
					sb.append(intronSeq);
				}
				// pos2pos maps each output index to its genomic coordinate, and revPos2pos maps
				// the other way. On '-' the indices are mirrored from the end because the string
				// is reverse-complemented afterwards. Example: exons {100,103},{200,202} on '-'
				// with a five-slot pos2pos fill slots 4, 3, 2 with 100, 101, 102 and slots 1, 0
				// with 200, 201, so final position 0 is coordinate 201.
				if(pos2pos != null) {
					for(int i = 0; i < (int)(exon[1] - exon[0]); i++) {
						if(orient == '+') {
							pos2pos[sb.length() + i] = exon[0] + i;
							if(revPos2pos != null) revPos2pos.put(exon[0] + i, sb.length() + i);
						} else {
							pos2pos[pos2pos.length - sb.length() - i - 1] = exon[0]+i;
							if(revPos2pos != null) revPos2pos.put(exon[0] + i, pos2pos.length - sb.length() - i - 1);
						}
					}
				}
				sb.append(exonSeq);
			}
		}
		String fullSeq = null;
		if(orient == '-') {
			fullSeq = AnalyzeTissueConservation.getDNAReverseComplement(sb.toString());
		} else {
			fullSeq = sb.toString();
		}
		return fullSeq;
	}

	/**
	 * Returns the sequence between consecutive exons, from one exon's end to the next one's start.
	 * The pieces are upper-cased, joined without separators, and reverse-complemented on '-'. A
	 * failed read is printed and that intron adds nothing. Example: exons
	 * {100,200},{300,400},{500,600} read {200,300} and {400,500}, 200 bp in total.
	 */
	public static String loadIntronicSequence(TwoBitParser tbp, AbstractList<long[]> exons, char orient) throws IOException {
		StringBuffer sb = new StringBuffer();
		long exonicLength = 0;
		for(long[] exon : exons) {
			exonicLength += (exon[1] - exon[0]);
		}
		if(tbp != null) {
			for(int exonInd = 1; exonInd < exons.size(); exonInd++) {
				long[] intron = {exons.get(exonInd-1)[1], exons.get(exonInd)[0]};
				String exonSeq = "";
				try {
					exonSeq = tbp.loadFragment(intron[0], (int)(intron[1] - intron[0])).toUpperCase();
				} catch(Exception exp) {
					exp.printStackTrace();
				}
				sb.append(exonSeq);
			}
		}
		String fullSeq = null;
		if(orient == '-') {
			fullSeq = AnalyzeTissueConservation.getDNAReverseComplement(sb.toString());
		} else {
			fullSeq = sb.toString();
		}
		return fullSeq;
	}

	/**
	 * Counts length-k substrings in the sequence lines of a FASTQ file with four lines per record,
	 * starting each sequence at offset from, and prints the 20 most frequent with their counts.
	 * Each pass reads the header and the sequence, then skips the plus and quality lines. Because
	 * count++ > max is tested after counting, max + 2 records are read; for example, max 0 reads
	 * two.
	 */
	public static void countKmers(String fastqFile, int k, int from, int max) throws IOException {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		BufferedReader br = OutputUtilities.openInput(fastqFile);
		String line = br.readLine();
		int count = 0;
		while(line != null) {
			String seq = br.readLine();
			// A 10-base read with k 4 and from 0 gives start positions 0 to 6, so seven k-mers. A
			// read shorter than from + k adds none.
			for(int i = from; i < seq.length()-k+1; i++) {
				CollectionUtil.incCountMap(counts, seq.substring(i,i+k));
			}
			if(count++ > max) break;
			line = br.readLine();
			line = br.readLine();
			line = br.readLine();
		}
		br.close();
		// keySet and values of an unmodified HashMap iterate in the same order, so index j in both
		// lists refers to the same k-mer.
		AbstractList<String> mers = new ArrayList<String>(counts.keySet());
		AbstractList<Integer> countList = new ArrayList<Integer>(counts.values());
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));
		// Ranks are walked from the end to print the highest counts first. With fewer than 20
		// distinct k-mers, all of them print.
		for(int j = ranks.length-1; j >= Math.max(0, ranks.length - 20); j--) {
			System.out.println(mers.get(ranks[j]) + "\t" + countList.get(ranks[j]));
		}
	}

	/**
	 * Builds a transcript from the accumulated GTF fields and adds it to outModels only if its
	 * exonic length is at least 100 bp and its FPKM property is at least fpkmThres. stats counts
	 * outcomes: [0] too short, [1] too low, [2] kept. Kept transcripts use transcript_id|FPKM as
	 * both identifier and name. Returns what addGene returns, or null when filtered out.
	 */
	public static LocatedGene addCufflinksTranscript(LocatedGeneDb outModels, Map<String, String> curProps, String curChr, long curStart,
			long curEnd, char curOrient, String curDesc, AbstractList<long[]> curExons, int[] stats, float fpkmThres) {
		// Single-exon transcripts get orientation '.' whatever strand the GTF gives.
		if(curExons.size() ==1) curOrient = '.';
		LocatedGene gene = new LocatedGene(curProps.get("transcript_id"), 
				new GenePositionInfo(curChr, curStart, curEnd, curOrient), 
				curProps.get("transcript_id"), 
				curDesc, curStart, curEnd, curExons, curProps);
		if(gene.getExonicLength() < 100) {
			stats[0]++;
			return null;
		}
		// Example: with fpkmThres 1.0, FPKM 0.5 is counted as too low and FPKM 1.0 is kept.
		float fpkm = Float.parseFloat(curProps.get("FPKM")); if(fpkm < fpkmThres) { stats[1]++; return null; }
		long bin = (gene.getStart() + gene.getEnd()) / 2000000;
		stats[2]++;
		return outModels.addGene(gene.getChrName(), gene.getIdentifier()+ "|" + fpkm, 
				gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getIdentifier()+ "|" + fpkm, gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps());
	}
	
	public static void parseCufflinksOutput(String filename, String baseOut, float fpkmThres, boolean addChr) throws IOException {
		parseCufflinksOutput(filename, baseOut, fpkmThres, addChr, CompressionType.UNCOMPRESSED);
	}

	/**
	 * Reads a GTF in which each transcript line is followed by its exon lines, building one model
	 * per transcript. The lines of transcripts whose FPKM is above fpkmThres are copied to
	 * filename_filtered.<threshold>.gtf. Models that pass addCufflinksTranscript are coloured red
	 * on '+' and blue otherwise, then written to baseOut.<threshold>.bin, .txt and .bed. Any
	 * feature other than transcript or exon throws IllegalStateException.
	 */
	public static void parseCufflinksOutput(String filename, String baseOut, float fpkmThres, boolean addChr, CompressionType compType) throws IOException {
		Species zf = TaxonomyUniverse.getZebrafish();

		BufferedReader br = OutputUtilities.openInput(filename, compType);
		LocatedGeneDb outModels = new LocatedGeneDb(zf);
		AbstractList<long[]> curExons = new ArrayList<long[]>();
		HashMap<String, String> curProps = new HashMap<String, String>();
		String line = br.readLine();
		String curChr = ""; String curScore = ""; String curDesc = "";
		long curStart = -1; long curEnd = -1; char curOrient = '_';
		int seen = 0;
		int[] stats = new int[3];
		boolean writeThis = false;
		BufferedWriter bw = OutputUtilities.openOutput(filename + "_filtered." + fpkmThres + ".gtf");
		while(line != null) {
			String[] toks = line.split("\t");
			// With addChr, the name dmel_mitochondrion_genome becomes chrM and every other name
			// gets a chr prefix.
			if(addChr) {
				if(toks[0].equals("dmel_mitochondrion_genome"))
					toks[0] = "chrM";
				else
					toks[0] = "chr" + toks[0];
			}
			// A transcript line closes the previous transcript, which only then goes to
			// addCufflinksTranscript. That is why the last transcript needs the extra call after
			// the loop.
			if(toks[2].equals("transcript")) {
				if(!curExons.isEmpty()) {
					seen++;
					if(seen % 10000 == 0) System.out.println(seen);
					LocatedGene newGene = LincUtils.addCufflinksTranscript(outModels, curProps, curChr, curStart,	curEnd, curOrient, curDesc, curExons, stats, fpkmThres);
					if(newGene != null) {
						if(newGene.getOrientation() == '+') newGene.setProp("Color", "255,0,0");
						else newGene.setProp("Color", "0,0,255");
					}
				}

				// start new transcript
				curChr = toks[0];
				curExons = new ArrayList<long[]>();
				curProps = new HashMap<String, String>();
				// GTF coordinates are 1-based inclusive. Subtracting one from the start gives
				// half-open [start, end), so 101..200 becomes {100,200}.
				curStart = Long.parseLong(toks[3])-1;
				curEnd = Long.parseLong(toks[4]);
				curScore = toks[5];
				curProps.put("Score", curScore);
				curOrient = toks[6].charAt(0);
				curDesc = toks[8];
				// Attributes are split on ';' and then on spaces, keeping the first word after
				// each key with quotes removed. For example, FPKM "2.5"; gene_id "G1" gives
				// FPKM=2.5 and gene_id=G1. A transcript line without FPKM makes the parse below
				// throw.
				String[] subToks = toks[8].split(";");
				for(String subTok : subToks) {
					String[] subsubToks = subTok.trim().split(" ");
					curProps.put(subsubToks[0].trim(), subsubToks[1].replace("\"","").trim());
				}
				float fpkm = Float.parseFloat(curProps.get("FPKM"));
				// This test is strict, unlike the one in addCufflinksTranscript. A transcript with
				// FPKM exactly equal to fpkmThres is modelled but not copied to the filtered GTF.
				writeThis = fpkm > fpkmThres;
			} else if (toks[2].equals("exon")) {
				curExons.add(new long[]{Long.parseLong(toks[3])-1,Long.parseLong(toks[4])});
			} else {
				throw new IllegalStateException("Unknown line " + line);
			}
			// writeThis stays set for the exon lines that follow, so a transcript's lines are
			// copied together.
			if(writeThis) {
				bw.write(toks[0]); for(int i = 1; i < toks.length; i++) bw.write("\t" + toks[i]); bw.write("\n");
			}

			line = br.readLine();
		}
		br.close();
		// add the last transcript
		if(!curExons.isEmpty()) {
			LocatedGene newGene = LincUtils.addCufflinksTranscript(outModels, curProps, curChr, curStart, curEnd, curOrient, curDesc, curExons, stats, fpkmThres);
			if(newGene != null) {
				if(newGene.getOrientation() == '+') newGene.setProp("Color", "255,0,0");
				else newGene.setProp("Color", "0,0,255");
			}
		}
		bw.close();
		System.out.println("Reported: " + stats[2]);
		System.out.println("Too short: " + stats[0]);
		System.out.println("Too low: " + stats[1]);
		outModels.writeBinary(baseOut + "." + fpkmThres + ".bin");
		outModels.writeTabDelimited(baseOut + "." + fpkmThres + ".txt");
		LincUtils.writeBEDFile(outModels, baseOut + "." +  fpkmThres + ".bed", "models");
	}

	/**
	 * Counts regex matches in seq. With allowOverlaps the search restarts one character after each
	 * match start; otherwise it restarts at the match end. Matcher.find(int) resets the matcher
	 * each time. Example: AA in AAAA gives 3 overlapping matches (at 0, 1, 2) or 2 non-overlapping
	 * ones (at 0, 2).
	 */
	public static int countInstances(String seq, Pattern pat, boolean allowOverlaps) {
		int matches = 0;
		Matcher match = pat.matcher(seq);
		boolean find = match.find();
		while(find) {
			int pos = match.start();
			matches++;
			if(allowOverlaps)
				find = match.find(pos+1);
			else
				find = match.find(pos + match.group().length());
		}
		return matches;
	}

	/**
	 * Same search as countInstances, returning each match's start offset: AA in AAAA gives [0, 1,
	 * 2] or [0, 2].
	 */
	public static AbstractList<Integer> listInstances(String seq, Pattern pat, boolean allowOverlaps) {
		AbstractList<Integer> matches = new ArrayList<Integer>();
		Matcher match = pat.matcher(seq);
		boolean find = match.find();
		while(find) {
			int pos = match.start();
			matches.add(pos);
			if(allowOverlaps)
				find = match.find(pos+1);
			else
				find = match.find(pos + match.group().length());
		}
		return matches;
	}

	/**
	 * Same search as countInstances, returning the matched text of each hit in order.
	 */
	public static AbstractList<String> listInstanceMatches(String seq, Pattern pat, boolean allowOverlaps) {
		AbstractList<String> matches = new ArrayList<String>();
		Matcher match = pat.matcher(seq);
		boolean find = match.find();
		while(find) {
			int pos = match.start();
			matches.add(match.group());
			if(allowOverlaps)
				find = match.find(pos+1);
			else
				find = match.find(pos + match.group().length());
		}
		return matches;
	}


	/**
	 * Writes tab-separated rows of identifier, taxon ID and sequence: first the gene's own
	 * sequence, then one row per key of map. Sequences are upper-cased and T is replaced by U,
	 * while gap characters pass through unchanged. Each informant key must be in taxaMap, or
	 * IllegalStateException is thrown.
	 */
	public static void writeTargetScanInput(BufferedWriter bw, LocatedGene gene, Species species, String mySeq, 
			Map<String, String> map, Map<String, String> taxaMap) throws IOException {
		bw.write(gene.getIdentifier() + "\t" + species.getTaxaID() + "\t" + mySeq.toUpperCase().replace("T", "U") +"\n");
		for(String informant : map.keySet()) {
			String taxaID = null;
			if(!taxaMap.containsKey(informant)) {
				throw new IllegalStateException("Unknown species " + informant);
			} else {
				taxaID = taxaMap.get(informant);
			}
			bw.write(gene.getIdentifier() + "\t" + taxaID + "\t" + map.get(informant).toUpperCase().replace("T", "U") +"\n");
		}
	}

	public static String extractAlignment(LocatedGene gene, AlignmentBlocks blocks, Map<String, String> map) throws IOException {
		return extractAlignment(gene, blocks, map, null);
	}

	/**
	 * Builds the gene's exonic alignment block by block. Returns the reference sequence and fills
	 * map with one aligned string per informant, keyed through taxaMap when it is given. Exons
	 * without an alignment block are skipped. On '+' each block is appended; on '-' it is
	 * prepended, with the reference part reverse-complemented. If map starts empty, every entry is
	 * as long as the reference after each block.
	 */
	public static String extractAlignment(LocatedGene gene, AlignmentBlocks blocks, Map<String, String> map, Map<String, String> taxaMap) throws IOException {
		String mySeq = "";
		for(long[] exon : gene.getExons()) {
			MultipleAlignment msa = blocks.getAlignment(
					new GenePositionInfo(gene.getPosition().getChromosome(), exon[0], exon[1], gene.getOrientation()));
			if(msa == null || msa.getSeq() == null) {
				continue;
			}
			Set<String> allNames = new HashSet<String>();
			for(String informant : msa.getInformants().keySet()) {
				// Informant and reference rows must have equal length, because the dash padding
				// below counts reference columns.
				if(msa.getSeq().length() != msa.getInformant(informant).length()) {
					throw new IllegalStateException("Length is wrong!");
				}
				String informantName = informant;
				if(taxaMap != null)
					informantName = taxaMap.get(informant);
				if(!map.containsKey(informantName)) {
					// A new informant is padded with one dash per column already in the reference.
					// Example: an informant first seen in the second block, after a 120-column
					// first block, gets 120 dashes before its row on '+' or after it on '-'.
					String s = "";
					for(int k = 0; k < mySeq.length(); k++) {
						s += "-";
					}
					if(gene.getOrientation() == '+') {
						s += msa.getInformant(informant);
					} else {
						s = msa.getInformant(informant) + s;
					}
					map.put(informantName, s);
				} else {
					if(gene.getOrientation() == '+') {
						map.put(informantName, map.get(informantName) + msa.getInformant(informant));
					} else {
						map.put(informantName, msa.getInformant(informant) + map.get(informantName));
					}
				}
				allNames.add(informantName);
			}
			// Informants seen in earlier blocks but absent from this one get a run of dashes as
			// long as this block.
			for(String noninformed : CollectionUtil.getSubtraction(map.keySet(), allNames)) {
				StringBuffer sb = new StringBuffer();
				for(int k = 0; k < msa.getSeq().length(); k++) {
					sb.append('-');
				}
				if(gene.getOrientation() == '+')
					map.put(noninformed, map.get(noninformed) + sb);
				else
					map.put(noninformed, sb + map.get(noninformed));
			}
			if(gene.getOrientation() == '+')
				mySeq += msa.getSeq();
			else
				mySeq = AnalyzeTissueConservation.getDNAReverseComplement(msa.getSeq()) + mySeq;

		}
		return mySeq;
	}

	/**
	 * These overloads default to names rather than identifiers, no track line, and no compression.
	 */
	public static void writeBEDFile(LocatedGeneDb db, String filename, String name) throws IOException {
		writeBEDFile(db, filename, name, false);
	}
	public static void writeBEDFile(LocatedGeneDb db, String filename, String name, boolean useIdentifier) throws IOException {
		writeBEDFile(db, filename, name, useIdentifier, false);
	}

	public static void writeBEDFile(LocatedGeneDb db, String filename, String name, boolean useIdentifier, boolean writeHeader) throws IOException {

		writeBEDFile(db, filename, name, useIdentifier, writeHeader, CompressionType.UNCOMPRESSED);
	}
	
	/**
	 * Writes a 12-column BED file with chromosomes in sorted name order and genes within each
	 * chromosome ordered by start. Rows come from prepareBEDLine, and genes it rejects are left
	 * out. With writeHeader, a track line carrying name and itemRgb=On comes first, so the colour
	 * column is shown.
	 */
	public static void writeBEDFile(LocatedGeneDb db, String filename, String name, boolean useIdentifier, boolean writeHeader, CompressionType compType) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename, compType);
		if(writeHeader) {
			bw.write("track name=" + name + " description=" + name + " itemRgb=On visibility=pack\n");
		}
		for(String chr : new TreeSet<String>(db.getChrNames())) {
			Collection<LocatedGene> chrGenes = db.getGenesByChr(chr);
			// need to sort them first!
			AbstractList<Object[]> rowList = new ArrayList<Object[]>();
			AbstractList<Long> startList = new ArrayList<Long>();
			for(LocatedGene gene : chrGenes) {
				Object[] bedLine = prepareBEDLine(gene, useIdentifier);
				if(bedLine == null) continue;
				rowList.add(bedLine);
				startList.add((Long)bedLine[1]);
			}
			// Ranks order the chromosome's rows by their start column. The first column is always
			// written from chr, so only columns 1 onward are taken from the ranked row.
			int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(startList));
			for(int k = 0; k < ranks.length; k++) {
				bw.write(chr);
				for(int i = 1; i < rowList.get(k).length; i++) {
					bw.write("\t" + rowList.get(ranks[k])[i].toString());
				}
				bw.write("\n");
			}
		}
		bw.close();
		System.out.println("Wrote BED file to " + filename);
	}

	/**
	 * Returns the 12 BED fields for a gene: chromosome, start, end, name, score 1000, strand,
	 * thick start, thick end, colour, exon count, exon sizes, and exon starts relative to the gene
	 * start. Returns null when the gene span is empty or inverted or an exon has negative length.
	 * It can change the gene: inconsistent CDS bounds are reset, and exon starts before the gene
	 * start are raised to it.
	 */
	public static Object[] prepareBEDLine(LocatedGene gene, boolean useIdentifier) throws IOException {
		if(gene.getStart() >= gene.getEnd()) {
			System.err.println("Gene size will be negative! " + gene.getIdentifier());
			return null;
		}
		// An empty CDS, with start equal to end, becomes 0,0, which the later checks treat as no
		// CDS.
		if(gene.getCdsStart() == gene.getCdsEnd()) {
			gene.setCdsStart(0);
			gene.setCdsEnd(0);
		}
		if(gene.getCdsStart() > 0L && gene.getCdsStart() >= gene.getCdsEnd()) {
			System.err.println("CDS size will be negative! " + gene.getIdentifier());
			gene.setCdsStart(0);
			gene.setCdsEnd(0);
		}
		// A CDS reaching outside the gene is replaced by the whole gene span. Example: gene
		// {100,500} with CDS {50,300} gets CDS {100,500}.
		if((gene.getCdsStart() > 0L && gene.getCdsStart() < gene.getStart()) || gene.getCdsEnd() > gene.getEnd()) {
			System.err.println("CDS out of bounds! " + gene.getIdentifier());
			gene.setCdsStart(gene.getStart());
			gene.setCdsEnd(gene.getEnd());
		}
		// Strand is the gene's orientation unless it is '*', which is written as '+'.
		char strand = '+';
		if(gene.getOrientation() != '*' && gene.getOrientation() != '*')
			strand = gene.getOrientation();
		String exonSizes = ""; String exonStarts = ""; int exonCount = 0; long endPos = gene.getEnd();

		boolean skipThis = false;
		// Sizes and starts are comma-terminated lists. Exons {100,150},{300,400} in a gene
		// starting at 100 give sizes 50,100, and starts 0,200,.
		for(long[] exon : gene.getExons()) {
			// skip genes with negative-length exons
			if(exon[1] - exon[0] < 0) {
				skipThis = true;
				break;
			}
			// The exon array is changed in place, so the clamped start stays with the gene.
			if(exon[0] < gene.getStart()) {
				System.err.println("Exon start will be negative! " + gene.getIdentifier());
				exon[0] = gene.getStart();
			}
			exonSizes += (exon[1]-exon[0]) + ",";
			exonStarts += (exon[0]-gene.getStart()) + ",";
			exonCount++;
		}
		if(skipThis) {
			return null;
		}

		String color = "0,0,0";

		String refseqCodingProp = null;
		if(gene.getProps() != null && gene.getProps().containsKey("RefSeqCoding")) {
			refseqCodingProp = gene.getProp("RefSeqCoding");
		}

		String miRNAProp = null;
		if(gene.getProps() != null && gene.getProps().containsKey("miRNA")) {
			miRNAProp = gene.getProp("miRNA");
		}
		// Colour priority: an explicit Color property wins, then RefSeqCoding gives red, then
		// miRNA gives blue; otherwise black.
		if(refseqCodingProp != null) {
			color = "255,0,0";
		} else if (miRNAProp != null) {
			color = "0,0,255";
		}
		if(gene.getProps() != null && gene.getProps().containsKey("Color")) {
			color = gene.getProp("Color");
		}

		long cdsStart = gene.getCdsStart(); long cdsEnd = gene.getCdsEnd();
		// A CDS of -1,-1 becomes a zero-length thick region at the gene start; gene start 100
		// gives thick 100..100.
		if(cdsStart == -1 && cdsEnd == -1) {
			cdsStart = gene.getStart(); cdsEnd = gene.getStart();
		}

		if(cdsStart > cdsEnd) {
			System.err.println(gene.getIdentifier() + "\t" + gene.getCdsStart() + "\t" + gene.getCdsEnd());
			throw new IllegalStateException("Negative CDS Size!");
		}

		// The identifier replaces the name when useIdentifier is set or the name is empty or "0".
		// Spaces become underscores, and names are cut to 255 characters.
		String name = useIdentifier ? gene.getIdentifier() : (gene.getName().equals("") || gene.getName().equals("0") ? gene.getIdentifier() : gene.getName().replace(" ", "_"));
		if(name.length() > 255)
			name = name.substring(0,255);
		Object[] row = new Object[]{gene.getChrName(), gene.getStart(), endPos, name, 1000, strand, cdsStart, cdsEnd, color, exonCount, exonSizes, exonStarts};
		return row;
	}
	
	/**
	 * Removes from otherGenes the transcripts that another transcript contains and whose intron
	 * chain it repeats. gene2 is deleted when some gene1 on the same chromosome and strand has the
	 * same exon count and equal getCds3() value, spans gene2, and matches it at every exon
	 * junction; the outer exon ends may differ. Candidates come from both databases through
	 * 1,000-bp bins. Genes longer than 1,000,000 bp are not used as gene1.
	 */
	public static void reduceHomologousGenes(LocatedGeneDb otherGenes, LocatedGeneDb knownGenes) {
		int origSize = otherGenes.size();
		int totalDeleted = 0;
		for(String chr : otherGenes.getChrNames()) {
			Map<Long, Set<LocatedGene>> binMap = binGenes(new LocatedGeneDb[]{otherGenes, knownGenes}, chr, 1000);
			Set<LocatedGene> toDelete = new HashSet<LocatedGene>();
			for(LocatedGene gene1 : otherGenes.getGenesByChr(chr)) {
				if(gene1.getPosition().getLength() > 1000000) continue;
				Set<LocatedGene> genesToTest = new HashSet<LocatedGene>();
				// Every bin in gene1's span exists in binMap because gene1 itself was binned over
				// the same range, so get does not return null here.
				for(long bin = gene1.getStart()/1000; bin <= gene1.getEnd()/1000; bin++) {
					genesToTest.addAll(binMap.get(bin));
				}
				for(LocatedGene gene2 : genesToTest) {
					if(gene1 == gene2) continue;
					if(gene1.getPosition().getOverlap(gene2.getPosition()) == 0) continue;
					if(gene1.getOrientation() != gene2.getOrientation()) continue;
					if(gene1.sizeExons() != gene2.sizeExons()) continue;
					if(gene1.getCds3() != gene2.getCds3()) continue;
					// For two identical spans only one transcript goes. With A and B on the same
					// span, gene1 B deletes A, but gene1 A does not delete B because A sorts
					// before B.
					if(gene1.getStart() <= gene2.getStart() &&
							gene1.getEnd() >= gene2.getEnd() &&
							(gene1.getStart() != gene2.getStart() || gene1.getEnd() != gene2.getEnd() ||
							gene1.getIdentifier().compareTo(gene2.getIdentifier()) >= 0)) {
						boolean diffSplice = false;
						for(int exonInd = 1; exonInd < gene1.sizeExons(); exonInd++) {
							if(gene1.getExon(exonInd-1)[1] != gene2.getExon(exonInd-1)[1] ||
									gene1.getExon(exonInd)[0] != gene2.getExon(exonInd)[0]) {
								diffSplice = true;
								break;
							}
						}
						if(!diffSplice) {
							toDelete.add(gene2);
							// After its first deletion, this gene1 stops checking other
							// candidates.
							break;
						}
					}
				}
			}
			if(otherGenes.getGenesByChr(chr).size() > 100)
				System.out.println(chr + ":Removing " + toDelete.size() + "/" + otherGenes.getGenesByChr(chr).size());
			otherGenes.removeAll(toDelete);
			totalDeleted += toDelete.size();
		}
		System.out.println("Removed " + totalDeleted + "/" + origSize);
	}

	/**
	 * Reads repeat intervals from a binary file. The layout is an int chromosome count, then per
	 * chromosome a UTF name and an int bin count, then per bin a long bin key, an int interval
	 * count, and that many (start, end) pairs of longs. The result maps chromosome to bin key to
	 * intervals, the form the isRepeatOverlapping methods search by 1,000,000-bp bins.
	 */
	public static Map<String, Map<Long, AbstractList<long[]>>> loadBinaryRepeats(String filename) throws IOException {
		Map<String, Map<Long, AbstractList<long[]>>> repeats = new HashMap<String, Map<Long, AbstractList<long[]>>>();
		DataInputStream dis = OutputUtilities.openBinaryInput(filename);
		int chrNum = dis.readInt();
		int totalRepeats = 0;
		for(int i = 0; i < chrNum; i++) {
			String chr = dis.readUTF();
			Map<Long, AbstractList<long[]>> chrMap = new HashMap<Long, AbstractList<long[]>>();
			int mapSize = dis.readInt();
			for(int j = 0; j < mapSize; j++) {
				long bin = dis.readLong();
				int binSize = dis.readInt();
				AbstractList<long[]> list = new ArrayList<long[]>();
				for(int k = 0; k < binSize; k++) { 
					list.add(new long[]{dis.readLong(), dis.readLong()});
					totalRepeats++;
				}
				chrMap.put(bin, list);
			}
			repeats.put(chr, chrMap);
		}
		dis.close();
		System.out.println("Finished reading " + String.format("%,d", totalRepeats) + " repeats");
		return repeats;
	}

	/**
	 * Returns genes that have another gene of the same database lying strictly inside one of their
	 * introns. Example: exons {100,200},{900,1000} make intron 200..900, and a gene spanning
	 * {300,400} marks the host. A gene starting exactly at 200 does not count because the
	 * comparisons are strict. Strand is not compared.
	 */
	public static Set<LocatedGene> findIllegalHosts(LocatedGeneDb geneDB) {
		Set<LocatedGene> illegalHosts = new HashSet<LocatedGene>();
		for(String chr : geneDB.getChrNames()) {
			for(LocatedGene putHost : geneDB.getGenesByChr(chr)) {
				boolean badHost = false;
				for(int k = 1; k < putHost.getExons().size(); k++) {
					long intronStart = putHost.getExons().get(k-1)[1];
					long intronEnd = putHost.getExons().get(k)[0];
					for(LocatedGene otherGene : geneDB.getGenesByChr(chr)) {
						if(otherGene.getStart() > intronStart && otherGene.getEnd() < intronEnd) {
							illegalHosts.add(putHost);
							badHost = true;
							break;
						}
					}
					if(badHost) break;
				}
			}
		}
		return illegalHosts;
	}

	/**
	 * Clusters db per chromosome, then places predicted genes. A predicted gene joins a known
	 * cluster when its span overlaps a same-strand member of exactly one known cluster and its
	 * exons overlap a same-strand member of that cluster. Every predicted gene whose span overlaps
	 * a known cluster is withheld from the rest. The remaining predictions are clustered among
	 * themselves and appended. Predictions that overlap two or more clusters, or overlap only by
	 * span, end up in no cluster. Only chromosomes of db appear in the result.
	 */
	public static Map<String, AbstractList<SortedSet<LocatedGene>>> computeOverlappingClusters(LocatedGeneDb db, LocatedGeneDb predDb) {
		Map<String, AbstractList<SortedSet<LocatedGene>>> out = new HashMap<String, AbstractList<SortedSet<LocatedGene>>>();
		LocatedGeneDb predCopy = predDb.getShallowCopy();
		int totalClusters = 0;
		int totalAdded = 0;
		int totalPredClusters = 0;
		for(String chr : db.getChrNames()) {
			// Both clusterings use the PERCENT10 rule. Only the known clusters leave out genes
			// that bridge partners sharing no exon.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, true);
			totalClusters += clusters.size();
			Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
			for(LocatedGene predGene : predDb.getGenesByChr(chr)) {
				AbstractList<Set<LocatedGene>> potentials = new ArrayList<Set<LocatedGene>>();
				for(Set<LocatedGene> cluster : clusters) {
					boolean overlaps = false;
					for(LocatedGene gene : cluster) {
						if(gene.getOrientation() == predGene.getOrientation() && 
								gene.getPosition().getOverlap(predGene.getPosition()) > 0) {
							potentials.add(cluster);
							break;
						}
					}
				}
				if(potentials.size() > 0)
					toRemove.add(predGene);

				if(potentials.size() == 1) {
					boolean exonsOverlap = false;
					for(LocatedGene gene : potentials.get(0)) {
						if(gene.getOrientation() == predGene.getOrientation() && gene.getExonOverlap(predGene) > 0) {
							exonsOverlap = true;
							break;
						}
					}
					if(exonsOverlap) {
						// The predicted gene is added to the known cluster's own set, which is the
						// object kept in clusters and returned.
						potentials.get(0).add(predGene);
						totalAdded++;
						continue;
					} 

				}
			}
			// Removals go to predCopy, so predDb itself is not changed here.
			predCopy.removeAll(toRemove);
			AbstractList<SortedSet<LocatedGene>> predClusters = LincUtils.clusterByOverlaps(predCopy, chr, false);
			totalPredClusters += predClusters.size();
			clusters.addAll(predClusters);
			out.put(chr, clusters);
		}
		System.out.println(String.format("%,d", totalClusters) + " loci of known genes; " + 
				String.format("%,d", totalAdded) + " added predicted genes overlapping them; " +
				String.format("%,d", totalPredClusters) + " total predicted clusters");
		int totalFinalClusters = 0;
		int totalWithKnown = 0;
		// Counts final clusters that hold at least one gene of db.
		for(String chr : out.keySet()) {
			AbstractList<SortedSet<LocatedGene>> chrClusters = out.get(chr);
			for(SortedSet<LocatedGene> cluster : chrClusters) {
				boolean hasKnown = false;
				for(LocatedGene gene : cluster) {
					if(db.getGenesByChr(chr).contains(gene))
						hasKnown = true;
				}
				if(hasKnown) totalWithKnown++;
			}
			totalFinalClusters += chrClusters.size();
		}
		System.out.println("Reporting " + String.format("%,d", totalFinalClusters) + " final clusters; " + 
				String.format("%,d", totalWithKnown) + " containing known genes");
		return out;
	}

	/**
	 * Returns the smallest span covering every gene of the cluster. Chromosome and strand come
	 * from the last gene iterated. An empty cluster gives a null chromosome, start Long.MAX_VALUE
	 * and end 0.
	 */
	public static GenePositionInfo constructBoundaries(Collection<LocatedGene> cluster) {
		String chr = null;
		char strand = ' ';
		long minStart1 = Long.MAX_VALUE;
		long maxEnd1 = 0;
		for(LocatedGene gene : cluster) {
			chr = gene.getChrName();
			strand = gene.getOrientation();
			minStart1 = Math.min(minStart1, gene.getStart());
			maxEnd1 = Math.max(maxEnd1, gene.getEnd());
		}
		return new GenePositionInfo(chr, minStart1, maxEnd1, strand);
	}

	public static AbstractList<SortedSet<LocatedGene>> clusterByOverlaps(LocatedGeneDb db, String chr, boolean excludeMultiMapping) {
		return clusterByOverlaps(db, chr, excludeMultiMapping, OverlapType.PERCENT10);
	}
	/**
	 * Groups the chromosome's genes into clusters of same-strand transcripts linked by exon
	 * overlap under type, merging transitively. Each gene forms a new cluster with the genes it
	 * overlaps and absorbs any cluster those genes already belong to. clusters and clusterInds map
	 * every member to its current cluster and index. Absorbed clusters are dropped from
	 * clusterByInd, so the output lists each surviving cluster once, in order of creation.
	 */
	public static AbstractList<SortedSet<LocatedGene>> clusterByOverlaps(LocatedGeneDb db, String chr, boolean excludeMultiMapping, OverlapType type) {
		Map<Long, Set<LocatedGene>> binMap = binGenes(new LocatedGeneDb[]{db}, chr, 1000);
		Map<LocatedGene, SortedSet<LocatedGene>> clusters = new HashMap<LocatedGene, SortedSet<LocatedGene>>();
		Map<LocatedGene, Integer> clusterInds = new HashMap<LocatedGene, Integer>();
		SortedMap<Integer, SortedSet<LocatedGene>> clusterByInd = new TreeMap<Integer, SortedSet<LocatedGene>>();

		int clusterCount = 0;
		for(LocatedGene gene : db.getGenesByChr(chr)) {
			if(gene.getIdentifier().contains("TCONS_00006895")) {
				int i = 1;
			}
			Set<LocatedGene> potentials = new HashSet<LocatedGene>();
			// Neighbours come only from the 1,000-bp bins the gene spans. Those bins always exist
			// in binMap because the gene itself was binned there.
			for(long bin = gene.getStart()/1000; bin <= gene.getEnd()/1000; bin++) {
				potentials.addAll(binMap.get(bin));
			}
			Set<LocatedGene> overlapping = new HashSet<LocatedGene>();
			for(LocatedGene potential : potentials) {
				if(potential == gene) continue;
				switch(type) {
				case ANY: 
					if(gene.getOrientation() == potential.getOrientation() && gene.getExonOverlap(potential) > 0)
						overlapping.add(potential);
					break;
				case PERCENT10:
					// PERCENT10 example: exonic lengths 500 and 2,000 give thresholds 50 and 200,
					// so 50 shared exonic bases suffice. Integer division makes the threshold 0
					// when either transcript has under 10 exonic bases, so any same-strand
					// neighbour from the bins then passes.
					if(gene.getOrientation() == potential.getOrientation() && gene.getExonOverlap(potential) >= 
						Math.min(gene.getExonicLength()/10l, potential.getExonicLength()/10l))
						overlapping.add(potential);
					break;
				}
			}
			// With excludeMultiMapping, a gene that overlaps two genes sharing no exon with each
			// other is skipped and forms no cluster. It can still end up in one when another gene
			// lists it as overlapping.
			if(overlapping.size() > 1 && excludeMultiMapping) {
				AbstractList<LocatedGene> list = new ArrayList<LocatedGene>(overlapping);
				boolean multiSpanning = false;
				for(int i = 0; i < list.size(); i++) {
					for(int j = i+1; j < list.size(); j++) {
						if(list.get(i).getExonOverlap(list.get(j)) == 0) {
							multiSpanning = true;
							break;
						}
					}
					if(multiSpanning) {
						break;
					}
				}
				if(multiSpanning) continue;
			}
			SortedSet<LocatedGene> newCluster = new TreeSet<LocatedGene>();
			newCluster.add(gene);
			for(LocatedGene potentialClusterMate : overlapping) {
				newCluster.add(potentialClusterMate);
				// Absorbed clusters are found through the mate's index. All members of a cluster
				// share one index because the loop below rewrites them together.
				if(clusters.containsKey(potentialClusterMate)) {
					clusterByInd.remove(clusterInds.get(potentialClusterMate));
					newCluster.addAll(clusters.get(potentialClusterMate));
				}
			}
			for(LocatedGene member : newCluster) {
				clusters.put(member, newCluster);
				clusterInds.put(member, clusterCount);
			}
			clusterByInd.put(clusterCount, newCluster);
			clusterCount++;
		}

		AbstractList<SortedSet<LocatedGene>> outList = new ArrayList<SortedSet<LocatedGene>>(clusterByInd.values());
		return outList;
	}

	/**
	 * Indexes the chromosome's genes from every database by bin = coordinate / binSize. Each gene
	 * goes into every bin from its start to its end inclusive: start 1,500 and end 3,200 with
	 * binSize 1,000 give bins 1, 2 and 3. Databases lacking the chromosome add nothing.
	 */
	public static Map<Long, Set<LocatedGene>> binGenes(LocatedGeneDb[] dbs, String chr, long binSize) {
		Map<Long, Set<LocatedGene>> binMap = new HashMap<Long, Set<LocatedGene>>();
		for(LocatedGeneDb lookupDB : dbs) {
			if(!lookupDB.getChrNames().contains(chr)) continue;
			for(LocatedGene gene : lookupDB.getGenesByChr(chr)) {
				for(long bin = gene.getStart()/binSize; bin <= gene.getEnd()/binSize; bin++) {
					CollectionUtil.addToMultiMap(bin, gene, binMap);
				}
			}
		}
		return binMap;
	}

	/**
	 * Indexes positions by chromosome and bin, padding one bin on each side. Start 1,500 and end
	 * 3,200 with binSize 1,000 go into bins 0 to 4, so a lookup in a neighbouring bin finds
	 * positions just across a bin edge.
	 */
	public static Map<String, Map<Long, Set<GenePositionInfo>>> binPositions(Collection<GenePositionInfo> poses, long binSize) {
		Map<String, Map<Long, Set<GenePositionInfo>>> binMap = new HashMap<String, Map<Long, Set<GenePositionInfo>>>();
		for(GenePositionInfo pos : poses) {
			if(!binMap.containsKey(pos.getChromosome())) 
				binMap.put(pos.getChromosome(), new HashMap<Long, Set<GenePositionInfo>>());
			for(long bin = (pos.getStart()/binSize)-1; bin <= (pos.getEnd()/binSize)+1; bin++) {
				CollectionUtil.addToMultiMap(bin, pos, binMap.get(pos.getChromosome()));
			}
		}
		return binMap;
	}

	/**
	 * Tests whether a point lies inside any repeat, both ends inclusive. It searches the point's
	 * 1,000,000-bp bin and one bin on each side; point 2,500,000 checks bins 1, 2 and 3.
	 */
	public static boolean isRepeatOverlapping(String chr, long endPoint, Map<String, Map<Long, AbstractList<long[]>>> repeats) {
		long myRepeatBin = endPoint/1000000;
		boolean inRepeat = false;
		for(long repeatBin = myRepeatBin - 1; repeatBin <= myRepeatBin + 1; repeatBin++) {
			if(repeats.containsKey(chr) && repeats.get(chr).containsKey(repeatBin)) {
				for(long[] repeat : repeats.get(chr).get(repeatBin)) {
					if(endPoint >= repeat[0] && endPoint <= repeat[1]) {
						inRepeat = true;
						break;
					}
				}
			}
			if(inRepeat) break;
		}
		return inRepeat;
	}

	/**
	 * Tests whether [startPoint, endPoint], ends inclusive, meets any repeat. It searches every
	 * 1,000,000-bp bin from one before the start's bin to one after the end's. Example: repeat
	 * {100,200} meets the range 200..300 because 300 >= 100 and 200 <= 200.
	 */
	public static boolean isRepeatOverlapping(String chr, long startPoint, long endPoint, Map<String, Map<Long, AbstractList<long[]>>> repeats) {
		boolean inRepeat = false;
		for(long repeatBin = startPoint/1000000-1; repeatBin <= endPoint/1000000+1; repeatBin++) {
			if(repeats.containsKey(chr) && repeats.get(chr).containsKey(repeatBin)) {
				for(long[] repeat : repeats.get(chr).get(repeatBin)) {
					if(endPoint >= repeat[0] && startPoint <= repeat[1]) {
						inRepeat = true;
						break;
					}
				}
			}
			if(inRepeat) break;
		}
		return inRepeat;
	}

	public static final void main(String args[]) throws IOException {
	}
	
	/**
	 * These overloads default to no chr prefix and no chromosome filter.
	 */
	public static LocatedGeneDb parseCuffMergeGTF(String filename, CompressionType compType, Map<String, Set<LocatedGene>> linc2trans) throws IOException {
		return parseCuffMergeGTF(filename, compType, linc2trans, false, null);
	}
	public static LocatedGeneDb parseCuffMergeGTF(String filename, CompressionType compType, Map<String, Set<LocatedGene>> linc2trans, boolean addChr) throws IOException {
		return parseCuffMergeGTF(filename, compType, linc2trans, addChr, null);
	}

	/** Returns the exons in a new list, sorted by start. */
	private static AbstractList<long[]> sortedByStart(AbstractList<long[]> exons) {
		AbstractList<Long> starts = new ArrayList<Long>();
		for(long[] exon : exons) starts.add(exon[0]);
		AbstractList<long[]> newExons = new ArrayList<long[]>();
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(starts));
		for(int rank : ranks) newExons.add(exons.get(rank));
		return newExons;
	}

	/**
	 * Reads a GTF into transcript models keyed by transcript_id. Consecutive exon lines sharing a
	 * transcript_id form one transcript, named by gene_id, and each transcript is added to
	 * linc2trans under its gene_id. CDS lines are merged per transcript into one span, smallest
	 * start to largest end, and applied after all transcripts exist. CDS entries for transcripts
	 * without exons are ignored. Lines of other features are skipped, as are lines whose
	 * chromosome differs from chrFilter.
	 */
	public static LocatedGeneDb parseCuffMergeGTF(String filename, CompressionType compType, Map<String, Set<LocatedGene>> linc2trans, boolean addChr, String chrFilter) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		LocatedGeneDb outModels = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		AbstractList<long[]> curExons = new ArrayList<long[]>();
		HashMap<String, String> curProps = new HashMap<String, String>();
		HashMap<String, String> newProps = new HashMap<String, String>();
		String line = br.readLine();
		String curChr = ""; String curDesc = "";
		char curOrient = '_';
		int seen = 0;
		String[] toks = new String[10];
		Map<String, long[]> cdsMap = new HashMap<String, long[]>();
		while(line != null) {
			// toks is a single 10-slot buffer reused for every line.
			Strings.splitIntoBuffer(line, "\t", toks);
			// chrFilter is compared with the raw first column, before any chr prefix is added.
			if(chrFilter != null && !toks[0].equals(chrFilter)) {
				line = br.readLine();
				continue;
			}

			newProps = new HashMap<String, String>();
			if(toks[8] == null) {
				line = br.readLine();
				continue;
			}
			String[] subToks = toks[8].split(";");
			for(String subTok : subToks) {
				String[] subsubToks = subTok.trim().split(" ");
				// Attribute parts without a space-separated value are ignored, and only the first
				// word of a value is kept.
				if(subsubToks.length > 1) {
					newProps.put(subsubToks[0].trim(), subsubToks[1].replace("\"","").trim());
				}
			}

			if(toks[2].equals("CDS")) {
				String transID = newProps.get("transcript_id");
				if(!cdsMap.containsKey(transID)) {
					cdsMap.put(newProps.get("transcript_id"), new long[]{Long.parseLong(toks[3])-1, Long.parseLong(toks[4])});
				} else {
					long[] curCDS = cdsMap.get(transID);
					curCDS[0] = Math.min(curCDS[0], Long.parseLong(toks[3])-1);
					curCDS[1] = Math.max(curCDS[1], Long.parseLong(toks[4]));
				}
			}
			
			if(!toks[2].equals("exon")) {
				line = br.readLine();
				continue;
			}
			// A new transcript_id closes the current transcript, and the first exon line always
			// does so because curProps starts empty. A transcript's exon lines must be
			// consecutive; otherwise each run is built as its own transcript.
			if(!newProps.get("transcript_id").equals(curProps.get("transcript_id"))) {
				// save out old
				if(!curExons.isEmpty()) {
					seen++;
					if(seen % 10000 == 0) System.out.println(seen);

					// Sorting makes the span run from the first exon's start to the last exon's
					// end, whatever order the lines came in. The CDS is set to 0,0 here and filled
					// later from cdsMap.
					curExons = sortedByStart(curExons);

					LocatedGene gene = new LocatedGene(curProps.get("transcript_id"), 
							new GenePositionInfo(curChr, curExons.get(0)[0], curExons.get(curExons.size()-1)[1], curOrient), 
							curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
					outModels.addGene(gene);
					CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
				}

				// edit state for next
				curChr = addChr ? "chr" + toks[0] : toks[0];
				// With addChr, a chromosome MT becomes chrMT and is then renamed chrM.
				if(curChr.equals("chrMT")) curChr = "chrM";
				
				curExons = new ArrayList<long[]>();
				curOrient = toks[6].charAt(0);
				curDesc = toks[8];
				
				curProps = newProps;
				curExons.add(new long[]{Long.parseLong(toks[3])-1,Long.parseLong(toks[4])});
			} else {
				curExons.add(new long[]{Long.parseLong(toks[3])-1,Long.parseLong(toks[4])});
			}
			line = br.readLine();
		}
		br.close();
		if(!curExons.isEmpty()) {
			seen++;
			if(seen % 10000 == 0) System.out.println(seen);
			curExons = sortedByStart(curExons);
			LocatedGene gene = new LocatedGene(curProps.get("transcript_id"), 
					new GenePositionInfo(curChr, curExons.get(0)[0], curExons.get(curExons.size()-1)[1], curOrient), 
					curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
			outModels.addGene(gene);
			CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
		}

		System.out.println("Will update CDS for " + cdsMap.size());
		for(String transcript : cdsMap.keySet()) {		
			if(!outModels.getIdentifiers().contains(transcript)) continue;
			
			outModels.getGeneByID(transcript).setCdsStart(cdsMap.get(transcript)[0]);
			outModels.getGeneByID(transcript).setCdsEnd(cdsMap.get(transcript)[1]);
		}

		
		// Single- and multi-exon transcripts are counted only for the summary line.
		int singleExon = 0;
		int multiExon = 0;
		for(String chr : outModels.getChrNames()) {
			for(LocatedGene gene : outModels.getGenesByChr(chr)) {
				if(gene.sizeExons() > 1)
					multiExon++;
				else
					singleExon++;
			}
		}
		
		System.out.println(singleExon + " single exon and " + multiExon + " multi-exon transcripts");
		return outModels;
	}
}

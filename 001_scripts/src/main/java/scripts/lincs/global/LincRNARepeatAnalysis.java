/*
 * Measures how much of a set of transcripts (lincRNAs, coding genes, reconstructed transcripts)
 * lies inside annotated repeats, finds long repeat-free stretches of a genome, and checks whether
 * those stretches lift over to repeat-free stretches in other genomes. Repeat tables are loaded
 * into a RepeatCollection queried by chromosome and by bin number (coordinate divided by binSize),
 * and most overlap queries scan the bins around a feature before testing each repeat exactly.
 * Overlapping intervals are merged with LincUtils.unifyRegions before bases are summed, so a base
 * under several repeats or isoforms counts once. main chooses a mode from its first argument, and
 * results go to tab-separated files or standard output.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.ChainTraverser;
import scripts.lincs.LincUtils;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.mirna.cons.AnalyzeTissueConservation;
import scripts.zf.AnalyzeChromatinMarks;

public class LincRNARepeatAnalysis {

	/**
	 * Width of the coordinate bins used to look up repeats; most queries scan one bin before and
	 * one bin after a feature's own bins, so a feature near a bin edge still meets repeats stored
	 * in the neighbouring bin, e.g. position 2,500,000 is in bin 2 and bins 1 to 3 are searched.
	 */
	public static final long binSize = 1000000;
	
	/**
	 * Maps a grouping key to a class label; analyzeCoverageWithRepeats prints the lookup beside
	 * each group, and a key with no entry prints as "null".
	 */
	final Map<String, String> familyToClass;
	
	/**
	 * Chooses which part of each transcript findOverlapping tests against repeats: any exonic
	 * base, the 5' end, the 3' end, the end coordinate of every exon but the last, or the start
	 * coordinate of every exon but the first.
	 */
	protected enum OverlapType {
		EXON, PROMOTER, END, SPLICE5, SPLICE3
	}

	public LincRNARepeatAnalysis() {
		familyToClass = new HashMap<String, String>();
	}
	
	/**
	 * Builds, for each requested target genome key, the ordered array of liftOver chains that maps
	 * this genome onto it; chain files are named root + mainSpec + "To<Target>.over.chain.gz",
	 * e.g. root "chains/" and mainSpec "hg19" give "chains/hg19ToMm9.over.chain.gz". Keys outside
	 * this list get no entry, so a later liftOvers.get for them returns null.
	 */
	public Map<String, ChainTraverser[]> initLiftOvers(String mainSpec, String root, List<String> others) throws IOException {
		Map<String, ChainTraverser[]> map = new HashMap<String, ChainTraverser[]>();
		
		if (others.contains("mm9"))
			map.put("mm9", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToMm9.over.chain.gz")});
		if (others.contains("cf3"))
			map.put("cf3", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToCanFam3.over.chain.gz")});
		if (others.contains("md5"))
			map.put("md5", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToMonDom5.over.chain.gz")});
		if (others.contains("dr7"))
			map.put("dr7", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToDanRer7.over.chain.gz")});
		if (others.contains("ga1"))
			map.put("ga1", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToGasAcu1.over.chain.gz")});
		if (others.contains("ac2"))
			map.put("ac2", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToAnoCar2.over.chain.gz")});
		if (others.contains("oc2"))
			map.put("oc2", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToOryCun2.over.chain.gz")});
		// Chicken needs two steps applied in array order: mainSpec to galGal3, then galGal3 to
		// galGal4; analyzeOverlapWithTFRs maps the output of each chain through the next.
		if (others.contains("gg4"))
			map.put("gg4", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToGalGal3.over.chain.gz"),
					new ChainTraverser(root + "galGal3ToGalGal4.over.chain.gz")});
		if (others.contains("xt3"))
			map.put("xt3", new ChainTraverser[] {new ChainTraverser(root + mainSpec + "ToXenTro3.over.chain.gz")});
				
		System.out.println("Finished initializing liftOvers");
		return map;
	}
	
	/**
	 * Reads a tab-separated repeat table whose first line is a header and is skipped; each row
	 * gives chromosome, start, end, strand and three label columns passed on to addRepeat. With
	 * loadSimple false, rows whose sixth column is Low_complexity or Simple_repeat are dropped. An
	 * empty file yields an empty collection because both readLine calls return null and the loop
	 * never runs.
	 */
	public static RepeatCollection loadRepeats(String filename, CompressionType compType, boolean loadSimple) throws IOException {
		RepeatCollection outMap = new RepeatCollection();
		
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		br.readLine();
		String line = br.readLine();
		// One seven-slot buffer is reused for every row, so no array is allocated per line.
		String[] toks = new String[7];
		int totalRepeats = 0;
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			// Only the first character of the strand column is kept, so the value is compared
			// later as a char such as '+' or '-'.
			char orient = toks[3].charAt(0);
			if (loadSimple || (!toks[5].equals("Low_complexity") && !toks[5].equals("Simple_repeat"))) {
				outMap.addRepeat(chr, start, end, orient, toks[4], toks[5], toks[6]);
				totalRepeats++;
			}
			line = br.readLine();
		}
		br.close();
		
		System.out.println(String.format("%,d", totalRepeats) + " repeats loaded");
		
		return outMap;
	}
	
	
	/**
	 * Adds the object returned by col.addRepeat(rep.getCopy()) to col, sets its relative strand to
	 * 1 when the repeat and the transcript share orientation and to -1 otherwise, and records the
	 * original rep in seenRepeats. The strand is set on the added object, not on rep itself.
	 */
	protected void addRepeat(RepeatCollection col, RepeatInfo rep, LocatedGene linc, Set<RepeatInfo> seenRepeats) {
		RepeatInfo newRep = col.addRepeat(rep.getCopy());
		if (rep.getOrientation() == linc.getOrientation())
			newRep.setRelativeStrand(1);
		else
			newRep.setRelativeStrand(-1);
		
		seenRepeats.add(rep);
	}
	
	/**
	 * Gathers every repeat that touches the chosen part of any transcript, chromosome by
	 * chromosome, into a new collection. Because seenRepeats is shared by all transcripts on a
	 * chromosome, a repeat hit by several transcripts is stored once, with the relative strand of
	 * the first transcript that reached it. Chromosomes absent from the repeats are skipped.
	 */
	public RepeatCollection findOverlapping(RepeatCollection repeats, LocatedGeneDb lincs, OverlapType type) {
		RepeatCollection out = new RepeatCollection();
		for (String chr : lincs.getChrNames()) {
			if (!repeats.getChrNames().contains(chr))
				continue;
			
			// Reset per chromosome; membership relies on RepeatInfo's equals and hashCode, so the
			// repeats iterated from the collection must be the same objects or equal ones each
			// time.
			Set<RepeatInfo> seenRepeats = new HashSet<RepeatInfo>();
			
			for (LocatedGene linc : lincs.getGenesByChr(chr)) {
				switch (type) {
				case EXON:
					// Scans from one bin before the transcript start to one after its end, e.g. a
					// transcript at 1,999,500–2,000,300 scans bins 0 to 3, and keeps repeats
					// sharing at least one exonic base with it.
					for (long bin = linc.getStart() / binSize - 1; bin <= linc.getEnd() / binSize + 1; bin++) {
						if (repeats.getBins(chr).contains(bin)) {
							for (RepeatInfo rep : repeats.getReps(chr, bin)) {
								if (!seenRepeats.contains(rep)) {
									if (linc.getExonOverlap(rep.pos) > 0) {
										addRepeat(out, rep, linc, seenRepeats);
									}
								}									
							}
						}
					}
					break;
				case PROMOTER:
					// Only the bins around the 5' end are scanned, since a single coordinate is
					// tested.
					for (long bin = linc.get5End() / binSize - 1; bin <= linc.get5End() / binSize + 1; bin++) {
						if (repeats.getBins(chr).contains(bin)) {
							for (RepeatInfo rep : repeats.getReps(chr, bin)) {
								if (!seenRepeats.contains(rep)) {
									// Repeats are treated as half-open: a 5' end equal to the
									// repeat start counts, one equal to the repeat end does not.
									if (linc.get5End() >= rep.getStart() && linc.get5End() < rep.getEnd()) {
										addRepeat(out, rep, linc, seenRepeats);
									}
								}									
							}
						}
					}
					break;
				case END:
					// Same test as the promoter case, applied to the 3' end coordinate.
					for (long bin = linc.get3End() / binSize - 1; bin <= linc.get3End() / binSize + 1; bin++) {
						if (repeats.getBins(chr).contains(bin)) {
							for (RepeatInfo rep : repeats.getReps(chr, bin)) {
								if (!seenRepeats.contains(rep)) {
									if (linc.get3End() >= rep.getStart() && linc.get3End() < rep.getEnd()) {
										addRepeat(out, rep, linc, seenRepeats);
									}
								}									
							}
						}
					}
					break;
				case SPLICE5:
					// Every exon except the last contributes its end coordinate, independent of
					// strand; getChrTranscriptCoverage counts that coordinate as a donor on '+'
					// transcripts and as an acceptor on '-' ones. A single-exon transcript
					// contributes nothing here.
					for (int exonInd = 0; exonInd < linc.sizeExons() - 1; exonInd++) {
						long exonEnd = linc.getExon(exonInd)[1];
						for (long bin = exonEnd / binSize - 1; bin <= exonEnd / binSize + 1; bin++) {
							if (repeats.getBins(chr).contains(bin)) {
								for (RepeatInfo rep : repeats.getReps(chr, bin)) {
									if (!seenRepeats.contains(rep)) {
										if (exonEnd >= rep.getStart() && exonEnd < rep.getEnd()) {
											addRepeat(out, rep, linc, seenRepeats);
										}
									}									
								}
							}
						}		
					}
					break;
				case SPLICE3:
					// Every exon except the first contributes its start coordinate, again
					// independent of strand.
					for (int exonInd = 1; exonInd < linc.sizeExons(); exonInd++) {
						long exonEnd = linc.getExon(exonInd)[0];
						for (long bin = exonEnd / binSize - 1; bin <= exonEnd / binSize + 1; bin++) {
							if (repeats.getBins(chr).contains(bin)) {
								for (RepeatInfo rep : repeats.getReps(chr, bin)) {
									if (!seenRepeats.contains(rep)) {
										if (exonEnd >= rep.getStart() && exonEnd < rep.getEnd()) {
											addRepeat(out, rep, linc, seenRepeats);
										}
									}									
								}
							}
						}		
					}
					break;
				}
			}
		}
		return out;
	}
	
	/**
	 * Returns five totals for one chromosome in a fixed order that getChrTranscriptRepeatOverla
	 * and analyzeCoverageWithRepeats rely on: merged exonic bases, distinct 5' ends, distinct 3'
	 * ends, distinct donors and distinct acceptors. Sets remove coordinates shared by isoforms,
	 * e.g. two isoforms ending an exon at the same base add one donor.
	 */
	public long[] getChrTranscriptCoverage(LocatedGeneDb db, String chr) {
		// returns total, starts, ends, donors, acceptors 
		AbstractList<long[]> exons = new ArrayList<long[]>();
		Set<Long> starts = new TreeSet<Long>();
		Set<Long> ends = new TreeSet<Long>();
		Set<Long> donors = new TreeSet<Long>();
		Set<Long> acceptors = new TreeSet<Long>();
		for (LocatedGene gene : db.getGenesByChr(chr)) {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long[] exon = gene.getExon(exonInd);
				// An exon start is a splice site only when an exon precedes it; on '+' it is an
				// acceptor, on '-' the transcript runs the other way so it is a donor.
				if (exonInd > 0) {
					if (gene.getOrientation() == '+') acceptors.add(exon[0]);
					else donors.add(exon[0]);
				}
				// An exon end is a splice site only when another exon follows; on '+' it is a
				// donor and on '-' an acceptor.
				if (exonInd < gene.sizeExons() - 1) {
					if (gene.getOrientation() == '+') donors.add(exon[1]);
					else acceptors.add(exon[1]);
				}
				exons.add(exon);
			}				
			starts.add(gene.get5End());
			ends.add(gene.get3End());
		}
		AbstractList<long[]> nrExons = new ArrayList<long[]>();
		// Merges exons of all genes so overlapping isoforms count once, e.g. [100,200] and
		// [150,300] become [100,300], which adds 200 bases.
		LincUtils.unifyRegions(nrExons, exons);
		long totalBases = 0;
		for (long[] nrExon : nrExons) {
			totalBases += nrExon[1] - nrExon[0];
		}
		return new long[] {totalBases, starts.size(), ends.size(), donors.size(), acceptors.size()};
	}
	
	/**
	 * Counts bases on chr covered by at least one repeat by merging every repeat interval from
	 * every bin; returns 0 when the collection has no repeats on chr.
	 */
	public long getChrRepeatCoverage(RepeatCollection reps, String chr) {
		if (!reps.getChrNames().contains(chr))
			return 0;
		
		AbstractList<long[]> regions = new ArrayList<long[]>();
		for (Long bin : reps.getBins(chr)) {
			for (RepeatInfo rep : reps.getReps(chr, bin)) {
				regions.add(new long[] {rep.getStart(), rep.getEnd()});
			}
		}
		
		AbstractList<long[]> nrRegions = new ArrayList<long[]>();
		LincUtils.unifyRegions(nrRegions, regions);
		long total = 0;
		for (long[] nrExon : nrRegions) {
			total += nrExon[1] - nrExon[0];
		}
		return total;
	}

	/**
	 * Returns the same five slots as getChrTranscriptCoverage, limited to what lies inside repeats
	 * of reps: exonic bases within repeats, then distinct 5' ends, 3' ends, donors and acceptors
	 * that fall in a repeat's half-open interval. Returns all zeros when either the genes or the
	 * repeats lack chr.
	 */
	public long[] getChrTranscriptRepeatOverla(LocatedGeneDb db, RepeatCollection reps, String chr) {
		// returns total, starts, ends, donors, acceptors

		if (!reps.getChrNames().contains(chr) || !db.getChrNames().contains(chr))
			return new long[5];
		
		Set<Long> starts = new HashSet<Long>();
		Set<Long> ends = new HashSet<Long>();
		Set<Long> donors = new HashSet<Long>();
		Set<Long> acceptors = new HashSet<Long>();
		AbstractList<long[]> portions = new ArrayList<long[]>();
		
		for (LocatedGene gene : db.getGenesByChr(chr)) {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long[] exon = gene.getExon(exonInd);
				// Bins are scanned per exon, so a repeat near several exons is tested several
				// times; the HashSets and the later merge keep each coordinate and base counted
				// once.
				for (long bin = exon[0] / binSize - 1; bin <= exon[1] / binSize + 1; bin++) {
					for (RepeatInfo rep : reps.getReps(chr, bin)) {
						if (gene.get5End() >= rep.getStart() && gene.get5End() < rep.getEnd())
							starts.add(gene.get5End());
						if (gene.get3End() >= rep.getStart() && gene.get3End() < rep.getEnd())
							ends.add(gene.get3End());
						// Donor and acceptor roles follow the same orientation rule as
						// getChrTranscriptCoverage so that slots 3 and 4 can be divided by its
						// totals.
						if (exonInd > 0 && (exon[0] >= rep.getStart() && exon[0] < rep.getEnd())) {
							if (gene.getOrientation() == '+') 
								acceptors.add(exon[0]);
							else
								donors.add(exon[0]);
						}
						if (exonInd < gene.sizeExons() - 1 && (exon[1] >= rep.getStart() && exon[1] < rep.getEnd())) {
							if (gene.getOrientation() == '+') 
								donors.add(exon[1]);
							else
								acceptors.add(exon[1]);
						}
						// Clips the repeat to the exon, e.g. exon [1000,1500] and repeat
						// [1400,2000] add [1400,1500]; clipped pieces are merged below.
						if (rep.getPosition().getOverlap(exon[0], exon[1]) > 0){
							portions.add(new long[] {Math.max(exon[0], rep.getStart()), Math.min(exon[1], rep.getEnd())});
						}
					}
				}
			}				
		}
		AbstractList<long[]> nrPortions = new ArrayList<long[]>();
		LincUtils.unifyRegions(nrPortions, portions);
		long totalBases = 0;
		for (long[] nrPortion : nrPortions) {
			totalBases += nrPortion[1] - nrPortion[0];
		}
		
		return new long[] {totalBases, starts.size(), ends.size(), donors.size(), acceptors.size()};
	}
	
	/**
	 * For each repeat group of the chosen grouping prints, as percentages, the share of the genome
	 * it covers and the shares of exonic bases, 5' ends, 3' ends, donors and acceptors it covers,
	 * then each share divided by the genome share, then the raw counts. Only chromosomes that
	 * carry genes are visited, so repeat coverage on chromosomes without genes is not added;
	 * totalGenome is the caller's denominator. A family covering 1% of the genome and 3% of exonic
	 * bases prints an enrichment of 3.000.
	 */
	public void analyzeCoverageWithRepeats(RepeatCollection reps, LocatedGeneDb genes, long totalGenome, RepeatGrouping type) throws IOException {
		// Only the keys are used here, as the list of groups.
		SortedMap<String, long[]> allClasses = reps.getAllGroupings(type);
		SortedMap<String, RepeatCollection> subsets = new TreeMap<String, RepeatCollection>();
		for (String cl : allClasses.keySet()) {
			RepeatCollection subset = reps.getWithGrouping(cl, type);
			subsets.put(cl, subset);
		}
		Map<String, Long> repCoverage = new TreeMap<String, Long>();
		// One map per slot returned by getChrTranscriptRepeatOverla, in the same order: bases, 5'
		// ends, 3' ends, donors, acceptors.
		@SuppressWarnings("unchecked")
		Map<String, Long>[] ovCoverage = new Map[]{new TreeMap<String, Long>(), new TreeMap<String, Long>(), 
												   new TreeMap<String, Long>(), new TreeMap<String, Long>(),
												   new TreeMap<String, Long>()};
		long[] totalStats = new long[5];
		for (String chr : genes.getChrNames()) {
			long[] chrStats = getChrTranscriptCoverage(genes, chr);
			// Transcript totals are added once per chromosome, outside the group loop, so they do
			// not grow with the number of groups.
			for (int k = 0; k < totalStats.length; k++)
				totalStats[k] += chrStats[k];
			for (String cl : subsets.keySet()) {
				CollectionUtil.incCountMapL(repCoverage, cl, getChrRepeatCoverage(subsets.get(cl), chr));
				long[] chrOvStats = getChrTranscriptRepeatOverla(genes, subsets.get(cl), chr);
				for (int k = 0; k < totalStats.length; k++)
					CollectionUtil.incCountMapL(ovCoverage[k], cl, chrOvStats[k]);
			}
		}
		
		System.out.println(String.format("%3.1f", 100 * (float)totalStats[0] / totalGenome) + "% exonic");
		for (String cl : allClasses.keySet()) {
			// Float division, so a zero denominator prints Infinity or NaN instead of throwing.
			float fracRep = (float)repCoverage.get(cl) / totalGenome;
			float fracRepTrans = (float)ovCoverage[0].get(cl) / totalStats[0];
			float fracRepProm = (float)ovCoverage[1].get(cl) / totalStats[1];
			float fracRepEnd = (float)ovCoverage[2].get(cl) / totalStats[2];
			float fracRepDonor = (float)ovCoverage[3].get(cl) / totalStats[3];
			float fracRepAcceptor = (float)ovCoverage[4].get(cl) / totalStats[4];
			System.out.println(cl + "\t" + familyToClass.get(cl) + "\t" +
					String.format("%3.3f", 100 * fracRep) + "\t" + String.format("%3.3f", 100 * fracRepTrans) + "\t" + String.format("%3.3f", 100 * fracRepProm) + "\t" + String.format("%3.3f", 100 * fracRepEnd) + "\t" + String.format("%3.3f", 100 * fracRepDonor) + "\t" + String.format("%3.3f", 100 * fracRepAcceptor) + "\t" +
					String.format("%3.3f", fracRepTrans / fracRep) + "\t" + String.format("%3.3f", fracRepProm / fracRep) + "\t" + String.format("%3.3f", fracRepEnd / fracRep) + "\t" + String.format("%3.3f", fracRepDonor / fracRep) + "\t" + String.format("%3.3f", fracRepAcceptor / fracRep) + "\t" +
					String.format("%,d", repCoverage.get(cl)) + "\t" + String.format("%,d", ovCoverage[0].get(cl)) + "\t" + String.format("%,d", ovCoverage[1].get(cl)) + "\t" + String.format("%,d", ovCoverage[2].get(cl)) + "\t" + String.format("%,d", ovCoverage[3].get(cl)) + "\t" +String.format("%,d", ovCoverage[4].get(cl)));
		}
	}
		
	/**
	 * Prints one row per family seen in any collection, with five columns per collection: the
	 * first two stats, the third stat as a percentage of the first, and the first two as
	 * percentages of that collection's column sums. The sums are built in a first pass because the
	 * percentages need them.
	 */
	public void printSummaries(RepeatCollection[] repCols) {
		Set<String> allCl = new TreeSet<String>();
		@SuppressWarnings("unchecked")
		Map<String, long[]>[] statMaps = new Map[repCols.length];
		long[][] sums = new long[repCols.length][3];
		for (int ind = 0; ind < statMaps.length; ind++) {
			RepeatCollection repCol = repCols[ind];
			statMaps[ind] = repCol.getAllFamilies();
			for (String cl : statMaps[ind].keySet()) {
				for (int l = 0; l < sums[ind].length; l++)
					sums[ind][l] += statMaps[ind].get(cl)[l];
			}
			allCl.addAll(statMaps[ind].keySet());
		}
	
		for (String cl : allCl) {
			System.out.print(cl);
			long[] stats;
			for (int ind = 0; ind < statMaps.length; ind++) {
				// A family missing from one collection prints five empty fields so later
				// collections stay in their columns.
				if (!statMaps[ind].containsKey(cl)) {
					System.out.print("\t\t\t\t\t");
					continue;
				}
				stats = statMaps[ind].get(cl);
				System.out.print("\t" + String.format("%,d", stats[0]) + "\t" + String.format("%,d", stats[1]) + "\t" + String.format("%3.1f", 100 * (float)stats[2] / stats[0]));
				System.out.print("\t" + String.format("%3.2f", 100 * (float)stats[0] / sums[ind][0]) + "\t" + String.format("%3.2f", 100 * (float)stats[1] / sums[ind][1]));
			}
			System.out.println();
		}
	}
	
	/**
	 * Reads a header-less two-column table of chromosome name and length into a sorted map; a
	 * repeated name keeps the last length read.
	 */
	public Map<String, Long> loadChrLengths(String filename) throws IOException {
		Map<String, Long> outMap = new TreeMap<String, Long>();
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			outMap.put(row[0], Long.parseLong(row[1]));
		}
		return outMap;
	}
	
	/**
	 * Writes each gap between consecutive merged repeat blocks on a chromosome as chromosome, gap
	 * start (end of the previous block), gap end (start of the next) and pure length, where pure
	 * length is the gap minus bases covered by assembly gaps and tandem repeats. Only gaps whose
	 * pure length is at least minSize are written. Stretches before the first and after the last
	 * repeat are never reported, and chromosomes with no repeats are skipped.
	 */
	public void computeTransposonFreeRegions(Map<String, Long> chrLens, RepeatCollection reps, String outFile, long minSize, LocatedGeneDb gaps, RepeatCollection tandems) throws IOException {
		BufferedWriter bwTFR = OutputUtilities.openOutput(outFile);
		int total = 0;
		for (String chr : chrLens.keySet()) {
			AbstractList<long[]> regions = new ArrayList<long[]>();
			if (!reps.getChrNames().contains(chr))
				continue;
			
			for (Long bin : reps.getBins(chr)) {
				for (RepeatInfo rep : reps.getReps(chr, bin)) {
					regions.add(new long[] {rep.getStart(), rep.getEnd()});
				}
			}
			
			AbstractList<long[]> subtractRegions = new ArrayList<long[]>();
			if (gaps.getChrNames().contains(chr)) {
				for (LocatedGene gap : gaps.getGenesByChr(chr)) {
					subtractRegions.add(new long[] {gap.getStart(), gap.getEnd()});
				}
			}
			
			if (tandems.getChrNames().contains(chr)) {
				for (Long bin : tandems.getBins(chr)) {
					for (RepeatInfo tandem : tandems.getReps(chr, bin)) {
						subtractRegions.add(new long[] {tandem.getStart(), tandem.getEnd()});
					}
				}
			}
			
			AbstractList<long[]> nrRegions = new ArrayList<long[]>();
			// Merging makes the blocks disjoint, so the distance between one block's end and the
			// next block's start is a true repeat-free gap.
			LincUtils.unifyRegions(nrRegions, regions);
			AbstractList<long[]> nrSubtractRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrSubtractRegions, subtractRegions);
			
			long[] starts = new long[nrRegions.size()];
			for (int i = 0; i < nrRegions.size(); i++)
				starts[i] = nrRegions.get(i)[0];
			
			// ranks[i] is used as the index of the i-th block in start order, so neighbours are
			// paired by position and not by list order.
			int[] ranks = VecCalc.sortWithRanks(starts);
			for (int i = 1; i < ranks.length; i++) {
				long[] thisRegion = nrRegions.get(ranks[i]);
				long[] prevRegion = nrRegions.get(ranks[i - 1]);
				long rawLen = thisRegion[0] - prevRegion[1];
				// Example: a block ending at 10,000 and the next starting at 20,000 give rawLen
				// 10,000; an assembly gap over [12,000,13,000] removes 1,000, leaving pureLen
				// 9,000, which is written when minSize is at most 9,000.
				long pureLen = rawLen - getUnionLength(nrSubtractRegions, prevRegion[1], thisRegion[0]);
				
				if (pureLen >= minSize) {
					bwTFR.write(chr + "\t" + prevRegion[1] + "\t" + thisRegion[0] + "\t" + pureLen);
					bwTFR.write("\n");
					total++;
				}
			}
		}
		System.out.println(total + "\tTFRs");	
		bwTFR.close();
	}

	/**
	 * Sums the part of each region clipped to [start, end]; the regions must already be disjoint
	 * or shared bases would be counted twice. A region that only touches the window at one
	 * coordinate passes the test but adds zero.
	 */
	protected long getUnionLength(AbstractList<long[]> nrRegions, long start,
			long end) {
		long out = 0;
		for (long[] region : nrRegions) {
			if (region[1] < start || region[0] > end)
				continue;
			out += Math.min(end, region[1]) - Math.max(start, region[0]);
		}
		return out;
	}

	/**
	 * Totals length and merged repeat bases only over chromosomes that have repeats, so a
	 * chromosome without repeats is left out of both totals and the percentage. Writes three lines
	 * to bwStats without closing it and returns {genome length, repetitive length}.
	 */
	public long[] computeGenomeStats(Map<String, Long> chrLens, RepeatCollection reps, BufferedWriter bwStats) throws IOException {
		long totalLen = 0;
		long totalRep = 0;
		for (String chr : chrLens.keySet()) {
			if (!reps.getChrNames().contains(chr))
				continue;
			
			totalLen += chrLens.get(chr);
			AbstractList<long[]> regions = new ArrayList<long[]>();
			for (Long bin : reps.getBins(chr)) {
				for (RepeatInfo rep : reps.getReps(chr, bin)) {
					regions.add(new long[] {rep.getStart(), rep.getEnd()});
				}
			}
			AbstractList<long[]> nrRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrRegions, regions);
			
			for (long[] nrRegion : nrRegions) {
				totalRep += nrRegion[1] - nrRegion[0];
			}
		}
		
		bwStats.write("Genome" + "\t" + String.format("%,d", totalLen) + "\ttotal genome length\n");
		bwStats.write("Genome" + "\t" + String.format("%,d", totalRep) + "\ttotal repetitive length\n");
		bwStats.write("Genome" + "\t" + String.format("%3.3f", 100 * (float)totalRep / totalLen) + "\t% repetitive\n");
		
		return new long[] {totalLen, totalRep};
	}
	
	/**
	 * Reads a gzip tandem-repeat table, skipping its header line and using the first three columns
	 * as chromosome, start and end; every entry gets strand '+' and "TRF" for all three labels.
	 */
	public RepeatCollection loadTRFs(String filename) throws IOException {
		RepeatCollection repCol = new RepeatCollection();
		BufferedReader br = OutputUtilities.openGZipInput(filename);
		br.readLine();
		String line = br.readLine();
		String[] toks = new String[8];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			repCol.addRepeat(toks[0], start, end, '+', "TRF", "TRF", "TRF");
			line = br.readLine();
		}
		br.close();
		return repCol;
	}
	
	/**
	 * Treats each row of the combined table as one locus made of all transcripts listed in idCol
	 * (split on the regex sep) and spanning their lowest start to their highest end. Counts how
	 * many of its distinct 5' ends, 3' ends, merged-exon boundaries, exonic bases and intronic
	 * bases lie inside repeats, then prints and writes totals over all rows. Rows where no ID
	 * resolves, or whose chromosome has no repeats, add nothing.
	 */
	public void analyzeGlobalRepeatStats(String specName, String combinedFile, String idCol, String sep, LocatedGeneDb genes, String repFile, String chrLenFile, String outFile) throws IOException {
		RepeatCollection reps = loadRepeats(repFile, CompressionType.GZIP, false);
		String[][] combinedTable = OutputUtilities.readStringTable(combinedFile, true);
		// The header comes from the table read just before, so no other table read may happen
		// between these two calls.
		List<String> combinedHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		int totalPromoters = 0;
		int totalEnds = 0;
		int totalAcceptors = 0;
		int totalDonors = 0;
		int totalExonicBases = 0;
		int totalIntronicBases = 0;
		int totalPromotersRep = 0;
		int totalEndsRep = 0;
		int totalAcceptorsRep = 0;
		int totalDonorsRep = 0;
		int totalExonicBasesRep = 0;
		int totalIntronicBasesRep = 0;
		
		for (String[] row : combinedTable) {
			Set<Long> my5ends = new HashSet<Long>();
			Set<Long> rep5ends = new HashSet<Long>();
			Set<Long> my3ends = new HashSet<Long>();
			Set<Long> rep3ends = new HashSet<Long>();
			Set<Long> repAcceptors = new HashSet<Long>();
			Set<Long> repDonors = new HashSet<Long>();
			AbstractList<long[]> myExons = new ArrayList<long[]>();
			// Stays null unless some ID resolves; chr and strand come from the last resolved
			// transcript, so IDs within a row are taken to share chromosome and strand.
			String chr = null;
			long minStart = Long.MAX_VALUE;
			long maxEnd = 0;
			char strand = ' ';
			for (String id : row[combinedHeaders.indexOf(idCol)].split(sep)) {
				LocatedGene linc = genes.getGeneByID(id);
				if (linc != null) {
					chr = linc.getChrName();
					strand = linc.getOrientation();
					my5ends.add(linc.get5End());
					my3ends.add(linc.get3End());
					myExons.addAll(linc.getExons());
					minStart = Math.min(minStart, linc.getStart());
					maxEnd = Math.max(maxEnd, linc.getEnd());
				}
			}
			
			if (chr != null) {
				// Orientation is fixed to '+' because the span is only used for its extent.
				GenePositionInfo pos = new GenePositionInfo(chr, minStart, maxEnd, '+');
				
				AbstractList<long[]> nrExons = new ArrayList<long[]>();
				// Exons of all isoforms are merged, so donors and acceptors are the boundaries
				// between consecutive merged exons; an isoform boundary that falls inside another
				// isoform's exon is not counted.
				LincUtils.unifyRegions(nrExons, myExons);
				Set<Long> repExonPositions = new HashSet<Long>();
				Set<Long> repIntronPositions = new HashSet<Long>();
				if (reps.getChrNames().contains(chr)) {
					for (long bin = minStart / binSize - 1; bin <= maxEnd / binSize + 1; bin++) {
						if (reps.getBins(chr).contains(bin)) {
							for (RepeatInfo rep : reps.getReps(chr, bin)) {
								if (pos.getOverlap(rep.getPosition()) == 0)
									continue;
								// Records every repeat-covered base of the span one at a time;
								// exonic bases are removed afterwards so only intronic ones
								// remain.
								for (long base = Math.max(pos.getStart(), rep.getStart()); base < Math.min(pos.getEnd(), rep.getEnd()); base++)
									repIntronPositions.add(base);
								for (long pos5 : my5ends)
									if (pos5 >= rep.getStart() && pos5 < rep.getEnd())
										rep5ends.add(pos5);
								for (long pos3 : my3ends)
									if (pos3 >= rep.getStart() && pos3 < rep.getEnd())
										rep3ends.add(pos3);
								for (int exonInd = 0; exonInd < nrExons.size(); exonInd++) {
									long[] exon = nrExons.get(exonInd);
									if (exonInd > 0 && (exon[0] >= rep.getStart() && exon[0] < rep.getEnd())) {
										if (strand == '+')
											repAcceptors.add(exon[0]);
										else
											repDonors.add(exon[0]);
									}
									
									if (exonInd < nrExons.size() - 1 && (exon[1] >= rep.getStart() && exon[1] < rep.getEnd())) {
										if (strand == '+')
											repDonors.add(exon[1]);
										else
											repAcceptors.add(exon[1]);
									}
									
									// Walks every base of every merged exon for each overlapping
									// repeat, so cost grows with exon length times repeat count.
									for (long base = exon[0]; base < exon[1]; base++)
										if (base >= rep.getStart() && base < rep.getEnd())
											repExonPositions.add(base);
								}
							}
						}
					}
					// Intronic repeat bases are the covered bases of the span that are not exonic
					// repeat bases.
					repIntronPositions.removeAll(repExonPositions);
					totalPromoters += my5ends.size();
					totalPromotersRep += rep5ends.size();
					totalEnds += my3ends.size();
					totalEndsRep += rep3ends.size();
					// A locus with n merged exons has n-1 acceptors and n-1 donors, e.g. 3 exons
					// give 2 of each; a single-exon locus adds none.
					totalAcceptors += nrExons.size() - 1;
					totalAcceptorsRep += repAcceptors.size();
					totalDonors += nrExons.size() - 1;
					totalDonorsRep += repDonors.size();
					long myTotalExonic = 0;
					for (long[] exon : nrExons) {
						myTotalExonic += exon[1] - exon[0];
					}
					totalExonicBases += myTotalExonic;
					// Intronic length is span minus merged exonic length, e.g. a locus from 1,000
					// to 6,000 with 1,200 exonic bases adds 3,800.
					totalIntronicBases += maxEnd - minStart - myTotalExonic;
					totalExonicBasesRep += repExonPositions.size();
					totalIntronicBasesRep += repIntronPositions.size();
				}
			}
		}
		
		System.out.println(String.format("%,d", totalPromotersRep) + "\t/\t" + String.format("%,d", totalPromoters) + " promoters\t" + String.format("%3.3f", 100 * (float)totalPromotersRep / totalPromoters));
		System.out.println(String.format("%,d", totalEndsRep) + "\t/\t" + String.format("%,d", totalEnds) + " ends\t" + String.format("%3.3f", 100 * (float)totalEndsRep / totalEnds));
		System.out.println(String.format("%,d", totalDonorsRep) + "\t/\t" + String.format("%,d", totalDonors) + " donors\t" + String.format("%3.3f", 100 * (float)totalDonorsRep / totalDonors));
		System.out.println(String.format("%,d", totalAcceptorsRep) + "\t/\t" + String.format("%,d", totalAcceptors) + " acceptors\t" + String.format("%3.3f", 100 * (float)totalAcceptorsRep / totalAcceptors));
		// Standard output stops at exonic bases; the intronic line is only written to the file.
		System.out.println(String.format("%,d", totalExonicBasesRep) + "\t/\t" + String.format("%,d", totalExonicBases) + " bases\t" + String.format("%3.3f", 100 * (float)totalExonicBasesRep / totalExonicBases));
	
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Type\tReptitive\t/\tTotal\tFraction\n");
		bw.write("Promoter\t" + String.format("%,d", totalPromotersRep) + "\t/\t" + String.format("%,d", totalPromoters) + " promoters\t" + String.format("%3.3f", 100 * (float)totalPromotersRep / totalPromoters) + "\n");
		bw.write("End\t" + String.format("%,d", totalEndsRep) + "\t/\t" + String.format("%,d", totalEnds) + " ends\t" + String.format("%3.3f", 100 * (float)totalEndsRep / totalEnds) + "\n");
		bw.write("Donor\t" + String.format("%,d", totalDonorsRep) + "\t/\t" + String.format("%,d", totalDonors) + " donors\t" + String.format("%3.3f", 100 * (float)totalDonorsRep / totalDonors) + "\n");
		bw.write("Acceptor\t" + String.format("%,d", totalAcceptorsRep) + "\t/\t" + String.format("%,d", totalAcceptors) + " acceptors\t" + String.format("%3.3f", 100 * (float)totalAcceptorsRep / totalAcceptors) + "\n");
		bw.write("Base\t" + String.format("%,d", totalExonicBasesRep) + "\t/\t" + String.format("%,d", totalExonicBases) + " bases\t" + String.format("%3.3f", 100 * (float)totalExonicBasesRep / totalExonicBases) + "\n");
		bw.write("Intron\t" + String.format("%,d", totalIntronicBasesRep) + "\t/\t" + String.format("%,d", totalIntronicBases) + " bases\t" + String.format("%3.3f", 100 * (float)totalIntronicBasesRep / totalIntronicBases) + "\n");
		bw.close();	
	}
	
	/**
	 * Loads chromosome lengths and either the tandem-repeat table or the repeat table (without
	 * simple and low-complexity rows), writes genome totals, then per-transcript reports for
	 * lincRNAs, genes and reconstructed transcripts. All three append to the same outFile +
	 * ".stats.txt" writer, which must stay open until the last call returns.
	 */
	public void analyze(LocatedGeneDb lincs, LocatedGeneDb genes, LocatedGeneDb reconsrtucted, String repFile, String chrLenFile, String outFile, boolean trfReps) throws IOException {
		Map<String, Long> chrLens = loadChrLengths(chrLenFile);
		boolean loadSimple = false;
		RepeatCollection reps = null;
		if (trfReps) {
			reps = loadTRFs(repFile);
		} else {
			reps = loadRepeats(repFile, CompressionType.GZIP, loadSimple);
		}
		
		BufferedWriter bwStats = OutputUtilities.openOutput(outFile + ".stats.txt");
		computeGenomeStats(chrLens, reps, bwStats);
		
		analyzeOverlapWithRepeats(outFile + ".lincs.txt", lincs, reps, bwStats, "lincRNAs");
		analyzeOverlapWithRepeats(outFile + ".genes.txt", genes, reps, bwStats, "Genes");
		analyzeOverlapWithRepeats(outFile + ".rgenes.txt", reconsrtucted, reps, bwStats, "Reconstructed");
		
		bwStats.close();
	}

	/**
	 * Writes one row per transcript with its exonic length, exonic and CDS overlap with repeats,
	 * and the label sets of repeats touching its exons, 5' end, 3' end, donors and acceptors; then
	 * appends summary percentages for the whole set to bwStats under name. Labels are collected
	 * only from repeats that share an exonic base with the transcript.
	 */
	public void analyzeOverlapWithRepeats(String outFile, LocatedGeneDb lincDB, RepeatCollection repeats, BufferedWriter bwStats, String name) throws IOException {
		long sumExonOverlap = 0;
		long sumIntronOverlap = 0;
		long sumOverlapMultiExon = 0;
		long sumOverlapSingleExon = 0;
		long sumExonLength = 0;
		long sumLengthSingleExon = 0;
		long sumLengthMultiExon = 0;
		long sumIntronLength = 0;
		float sumCDSFrac = 0;
		int countOverlap = 0;
		int countPromoterOverlap = 0;
		int countEndOverlap = 0;
		int countOverlapSingleExon = 0;
		int countOverlapMultiExon = 0;
		int countSingleExon = 0;
		int countMultiExon = 0;
		int countCDSOverlap = 0;
		int countMost = 0;
		int countCDSMost = 0;

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tName\tPosition\tLength\tOverlap\tOverlapFrac\tCDSOverlap\tCDSOverlapFrac\tClasses\tFamilies\tNames");
		bw.write("\tPromClasses\tPromFamilies\tPromNames");
		bw.write("\tEndClasses\tEndFamilies\tEndNames");
		bw.write("\tDonorClasses\tDonorFamilies\tDonorNames");
		bw.write("\tAcceptorClasses\tAcceptorFamilies\tAcceptorNames");
		bw.write("\n");
		
		
		for (String chr : lincDB.getChrNames()) {
			for (LocatedGene gene : lincDB.getGenesByChr(chr)) {
				long totalExonicOverlap = 0;
				long totalIntronicOverlap = 0;
				long cdsOverlap = 0;
				// Bins run from one before the transcript start to one after its end.
				long startBin = gene.getStart() / binSize - 1;
				long endBin = gene.getEnd() / binSize + 1;
				Set<String> myRepFamilies = new HashSet<String>();
				Set<String> myRepClasses = new HashSet<String>();
				Set<String> myRepNames = new HashSet<String>();
				Set<String> promFamilies = new HashSet<String>();
				Set<String> promClasses = new HashSet<String>();
				Set<String> promNames = new HashSet<String>();
				Set<String> endFamilies = new HashSet<String>();
				Set<String> endClasses = new HashSet<String>();
				Set<String> endNames = new HashSet<String>();
				Set<String> donorFamilies = new HashSet<String>();
				Set<String> donorClasses = new HashSet<String>();
				Set<String> donorNames = new HashSet<String>();
				Set<String> acceptorFamilies = new HashSet<String>();
				Set<String> acceptorClasses = new HashSet<String>();
				Set<String> acceptorNames = new HashSet<String>();
				AbstractList<long[]> myRepeats = new ArrayList<long[]>();
				AbstractList<long[]> myIntronRepeats = new ArrayList<long[]>();
				
				if (repeats.getChrNames().contains(chr)) {
					for (long bin = startBin; bin <= endBin; bin++) {
						if (repeats.getBins(chr).contains(bin)) {
							for (RepeatInfo repeat : repeats.getReps(chr, bin)) {
								// Repeats overlapping anywhere in the transcript span are kept
								// separately so intronic overlap can be measured; getIntronOverlap
								// later keeps only the intronic part.
								if (gene.getOverlap(repeat.getPosition()) > 0) 
									myIntronRepeats.add(new long[] {repeat.getStart(), repeat.getEnd()});
								if (gene.getExonOverlap(repeat.getPosition()) > 0) {
									myRepeats.add(new long[] {repeat.getStart(), repeat.getEnd()});
									myRepClasses.add(repeat.getRepClass());
									myRepFamilies.add(repeat.getRepFamily());
									myRepNames.add(repeat.getRepName());
									
									if (gene.get5End() >= repeat.getStart() && gene.get5End() < repeat.getEnd()) {
										promClasses.add(repeat.getRepClass());
										promFamilies.add(repeat.getRepFamily());
										promNames.add(repeat.getRepName());
									}

									if (gene.get3End() >= repeat.getStart() && gene.get3End() < repeat.getEnd()) {
										endClasses.add(repeat.getRepClass());
										endFamilies.add(repeat.getRepFamily());
										endNames.add(repeat.getRepName());
									}
									
									// The first exon's start and the last exon's end are
									// transcript ends, not splice sites, so startInRep and
									// endInRep exclude them; roles then follow orientation, with a
									// '+' exon start being an acceptor and a '-' exon start a
									// donor.
									for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
										long[] exon = gene.getExon(exonInd);
										boolean startInRep = exonInd > 0 && (exon[0] >= repeat.getStart() && exon[0] < repeat.getEnd());
										boolean endInRep = exonInd < gene.sizeExons() - 1 && (exon[1] >= repeat.getStart() && exon[1] < repeat.getEnd());
										if ((startInRep && gene.getOrientation() == '+') || (endInRep && gene.getOrientation() == '-')) {
											acceptorClasses.add(repeat.getRepClass());
											acceptorFamilies.add(repeat.getRepFamily());
											acceptorNames.add(repeat.getRepName());
										}
										if ((startInRep && gene.getOrientation() == '-') || (endInRep && gene.getOrientation() == '+')) {
											donorClasses.add(repeat.getRepClass());
											donorFamilies.add(repeat.getRepFamily());
											donorNames.add(repeat.getRepName());
										}
									}
								}
							}
						}
					}
				}
				
				AbstractList<long[]> nonredRepeats = new ArrayList<long[]>();
				// Merging before measuring keeps bases under several repeats from being counted
				// more than once.
				LincUtils.unifyRegions(nonredRepeats, myRepeats);
				AbstractList<long[]> nonredIntronRepeats = new ArrayList<long[]>();
				LincUtils.unifyRegions(nonredIntronRepeats, myIntronRepeats);
				
				for (long[] repeat : nonredRepeats) {
					totalExonicOverlap += gene.getExonOverlap(repeat[0], repeat[1]);
					long exonCDSOverlap = gene.getExonCDSOverlap(repeat[0], repeat[1]);
					cdsOverlap += exonCDSOverlap;
				}
				for (long[] repeat : nonredIntronRepeats) {
					totalIntronicOverlap += gene.getIntronOverlap(repeat[0], repeat[1]);
				}
				long exonLength = gene.getExonicLength();
				float overlapExonFrac = (float)totalExonicOverlap / gene.getExonicLength();
				// Transcripts without CDS exonic length get a CDS fraction of 0 instead of a
				// division by zero.
				float overlapCDSFrac = gene.getCDSExonicLength() > 0 ? (float)cdsOverlap / gene.getCDSExonicLength() : 0;
				
				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getPositionString() + "\t" + gene.getExonicLength());
				bw.write("\t" + totalExonicOverlap + "\t" + overlapExonFrac + "\t" + cdsOverlap + "\t" + overlapCDSFrac);
				bw.write("\t" + myRepClasses + "\t" + myRepFamilies + "\t" + myRepNames);
				bw.write("\t" + promClasses + "\t" + promFamilies + "\t" + promNames);
				bw.write("\t" + endClasses + "\t" + endFamilies + "\t" + endNames);
				bw.write("\t" + donorClasses + "\t" + donorFamilies + "\t" + donorNames);
				bw.write("\t" + acceptorClasses + "\t" + acceptorFamilies + "\t" + acceptorNames);
				bw.write("\n");
				
				sumExonOverlap += totalExonicOverlap;
				sumIntronOverlap += totalIntronicOverlap;
				sumExonLength += exonLength;
				// Intronic length is the full transcript length minus exonic length.
				sumIntronLength += gene.getLength() - exonLength;
				sumCDSFrac += overlapCDSFrac;
				
				if (totalExonicOverlap > 0)
					countOverlap++;
				if (!promFamilies.isEmpty())
					countPromoterOverlap++;
				if (!endFamilies.isEmpty())
					countEndOverlap++;
				if (cdsOverlap > 0)
					countCDSOverlap++;
				// Strictly more than half: a transcript exactly 50% repetitive is not counted.
				if (overlapExonFrac > 0.5)
					countMost++;
				if (overlapCDSFrac > 0.5)
					countCDSMost++;
				// Single- and multi-exon transcripts are tallied apart so their overlap rates can
				// be reported separately.
				if (gene.sizeExons() > 1) {
					countMultiExon++;
					sumLengthMultiExon += exonLength;
					if (totalExonicOverlap > 0) {
						sumOverlapMultiExon += totalExonicOverlap;
						countOverlapMultiExon++;
					}
				} else {
					countSingleExon++;
					sumLengthSingleExon += exonLength;
					if (totalExonicOverlap > 0) {
						sumOverlapSingleExon += totalExonicOverlap;
						countOverlapSingleExon++;
					}
				}
			}
		}
		bw.close();
		
		// Percentages of transcripts use lincDB.size() as denominator; the base percentages below
		// divide merged overlap by summed length.
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countOverlap / (float)lincDB.size())) + "\t%overlap repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countPromoterOverlap / (float)lincDB.size())) + "\t%promoter overlaps repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countEndOverlap / (float)lincDB.size())) + "\t%end overlaps repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countOverlapSingleExon / (float)countSingleExon)) + "\t%overlap repeats from single exon\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countOverlapMultiExon / (float)countMultiExon)) + "\t%overlap repeats from multi-exon\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * countCDSOverlap / (float)lincDB.size())) + "\t%CDSs overlap repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * sumExonOverlap / (float)sumExonLength)) + "\t%of exonic sequence overlaps repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * sumIntronOverlap / (float)sumIntronLength)) + "\t%of intronic sequence overlaps repeats\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * sumOverlapSingleExon / (float)sumLengthSingleExon)) + "\t%of total sequence overlaps repeats from single exon\n");
		bwStats.write(name + "\t" + String.format("%3.3f", (100 * sumOverlapMultiExon / (float)sumLengthMultiExon)) + "\t%of total sequence overlaps repeats from multi exon\n");
		bwStats.write(name + "\t" + countMost + "\tsequences more than 50% comes from repetitive elements\t" + String.format("%3.2f", (100 * countMost / (float)lincDB.size())) + " % of DB\n");
		bwStats.write(name + "\t" + countCDSMost + "\tCDSs more than 50% comes from repetitive elements\t" + String.format("%3.2f", (100 * countCDSMost / (float)lincDB.size())) + " % of DB\n");
	}
	
	/**
	 * Runs the junction-sequence extraction for one repeat family on fixed paths; the report it
	 * reads carries the DonorFamilies and AcceptorFamilies columns written by
	 * analyzeOverlapWithRepeats.
	 */
	public void analyzeSequenceAroundJunctions() throws Exception {
		RepeatCollection reps = loadRepeats("lincs/dog/cf3.repeats.txt.gz", CompressionType.GZIP, false);
		analyzeSequenceAroundJunctions("lincs/dog/cf3.repeatReport.lincs.txt", "lincs/dog/cf3.repeatSeqs" + "hAT", AnalyzeDevelopmentalTFs.loadDogLincs(), reps, RepeatGrouping.FAMILY, "hAT-Charlie", "lincs/dog/canFam3.2bit");
		
	}
		
	/**
	 * For each transcript whose report row names famName among donor or acceptor families, finds
	 * splice sites lying inside repeats of that group and writes flank bases on each side of them
	 * to two sequence files. Positions are kept per chromosome in maps, so a site shared by
	 * several transcripts is written once. If the 2bit file cannot be opened the stack trace is
	 * printed and nothing is written.
	 */
	public void analyzeSequenceAroundJunctions(String filename, String outBase, LocatedGeneDb db, RepeatCollection reps, RepeatGrouping groupType, String famName, String twoBitName) throws Exception {
		int flank = 30;
		File f = new File(twoBitName);
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		
		Map<String, Map<Long, Character>> donors = new HashMap<String, Map<Long, Character>>();
		Map<String, Map<Long, Character>> acceptors = new HashMap<String, Map<Long, Character>>();
		
		String[][] table = OutputUtilities.readStringTable(filename, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for (String[] row : table) {
			// This is a substring test on the printed set, so famName "hAT" would also match a row
			// listing "hAT-Charlie".
			if (row[headers.indexOf("DonorFamilies")].contains(famName) || row[headers.indexOf("AcceptorFamilies")].contains(famName)) {
				LocatedGene gene = db.getGeneByID(row[0]);
				String chr = gene.getChrName();
				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					long[] exon = gene.getExon(exonInd);
					// Bins are taken around the exon end, and the repeats found there are tested
					// against both exon boundaries.
					for (long bin = exon[1] / binSize - 1; bin <= exon[1] / binSize + 1; bin++) {
						for (RepeatInfo rep : reps.getReps(gene.getChrName(), bin)) {
							if (!rep.getGroup(groupType).equals(famName))
								continue;
							// An internal exon end is a donor on '+' and an acceptor on '-'; the
							// stored strand decides reverse-complementing later.
							if (exonInd < gene.sizeExons() - 1 && (exon[1] >= rep.getStart() && exon[1] < rep.getEnd())) {
								if (gene.getOrientation() == '+') {
									if (!donors.containsKey(chr))
										donors.put(chr, new HashMap<Long, Character>());
									donors.get(chr).put(exon[1], gene.getOrientation());
								} else {
									if (!acceptors.containsKey(chr))
										acceptors.put(chr, new HashMap<Long, Character>());
									acceptors.get(chr).put(exon[1], gene.getOrientation());
								}
							}
							// An internal exon start is the reverse: donor on '-', acceptor on
							// '+'.
							if (exonInd > 0 && (exon[0] >= rep.getStart() && exon[0] < rep.getEnd())) {
								if (gene.getOrientation() == '-') {
									if (!donors.containsKey(chr))
										donors.put(chr, new HashMap<Long, Character>());
									donors.get(chr).put(exon[0], gene.getOrientation());
								} else {
									if (!acceptors.containsKey(chr))
										acceptors.put(chr, new HashMap<Long, Character>());
									acceptors.get(chr).put(exon[0], gene.getOrientation());
								}
							}
						}
					}
				}
			}
		}
		
		writeSurroundingSequence(tbp, acceptors, outBase + ".acceptors.txt", flank);
		writeSurroundingSequence(tbp, donors, outBase + ".donors.txt", flank);
		tbp.closeParser();
		
	}

	/**
	 * Writes each position as a header ">chr:start-end strand" followed by 2*flank bases read from
	 * pos - flank, e.g. pos 5,000 with flank 30 reads 60 bases from 4,970. Minus-strand sites are
	 * reverse-complemented so the sequence reads in transcript direction. The parser's current
	 * sequence is closed after each chromosome before the next is selected.
	 */
	protected void writeSurroundingSequence(TwoBitParser tbp, Map<String, Map<Long, Character>> poses, String filename, int flank) throws Exception {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (String chr : CollectionUtil.getUnion(poses.keySet(), poses.keySet())) {
			tbp.setCurrentSequence(chr);
			if (poses.containsKey(chr)) {
				for (long pos : poses.get(chr).keySet()) {
					char strand = poses.get(chr).get(pos);
					String seq = null;
					if (strand == '+') {
						seq = tbp.loadFragment(pos - flank, 2 * flank);
					} else {
						seq = tbp.loadFragment(pos - flank, 2 * flank);
						seq = AnalyzeTissueConservation.getDNAReverseComplement(seq);
					}
					bw.write(">" + chr + ":" + (pos - flank) + "-" + (pos + flank) + " " + strand + "\n");
					bw.write(seq + "\n");
				}
			}
			tbp.close();
		}
		bw.close();
	}
	
	/**
	 * Prints one line per overlapping interval and repeat pair, with the interval's exonic overlap
	 * with the repeat and the repeat's three labels. Only the interval's own bins are scanned,
	 * without the extra bin on each side used elsewhere.
	 */
	public void analyzeOverlapWithIntervals(LocatedGeneDb intervals, String repFile) throws IOException {
		RepeatCollection reps = loadRepeats(repFile, CompressionType.GZIP, false);
		for (String chr : intervals.getChrNames()) {
			for (LocatedGene interval : intervals.getGenesByChr(chr)) {
				for (long bin = interval.getStart() / binSize; bin <= interval.getEnd() / binSize; bin++) {
					if (reps.getBins(chr).contains(bin)) {
						for (RepeatInfo rep : reps.getReps(chr, bin)) {
							if (interval.getOverlap(rep.getStart(), rep.getEnd()) > 0) {
								System.out.println(chr + "\t" + interval.getStart() + "\t" + interval.getEnd() + "\t" + interval.getExonOverlap(rep.getPosition()) + "\t" + rep.getRepClass() + "\t" + rep.getRepFamily() + "\t" + rep.getRepName());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds each position's read count to the in-repeat total when the single base at that position
	 * lies in a repeat of its bin, crediting the first matching repeat's name, and otherwise to
	 * the outside total. Positions whose bin holds no repeats add to neither total. Prints the
	 * in-repeat share, then every repeat name holding at least 5% of in-repeat counts.
	 */
	public void analyzeOverlapWithReadMass(Map<String, Map<Long, Integer>> readMass, String repFile) throws IOException {
		long allInRep = 0;
		long allOutRep = 0;
		Map<String, Integer> byRep = new TreeMap<String, Integer>();
		RepeatCollection reps = loadRepeats(repFile, CompressionType.GZIP, false);
		for (String chr : readMass.keySet()) {
			for (long pos : readMass.get(chr).keySet()) {
				// The range has one bin, so this loop runs exactly once per position.
				for (long bin = pos / binSize; bin <= pos / binSize; bin++) {
					if (reps.getBins(chr).contains(bin)) {
						String inRep = null;
						for (RepeatInfo rep : reps.getReps(chr, bin)) {
							if (rep.getPosition().getOverlap(pos, pos + 1) > 0) {
								inRep = rep.getRepName();
								break;
							}
						}
						int count = readMass.get(chr).get(pos);
						if (inRep != null) {
							allInRep += count;
							CollectionUtil.incCountMap(byRep, inRep, count);
						} else {
							allOutRep += count;
						}
					}
				}
			}
		}
		System.out.println(String.format("%,d", allInRep) + "/" + String.format("%,d", allInRep + allOutRep) + " " + String.format("%3.2f", 100 * (float)allInRep / (allInRep + allOutRep)));
		for (String repName : byRep.keySet()) { 
			float repFrac = (float)byRep.get(repName) / allInRep;
			// Example: 600 of 10,000 in-repeat reads gives 0.06, which is printed.
			if (repFrac >= 0.05)
				System.out.println(repName + "\t" + repFrac);
		}
	}
	
	/**
	 * Sorts rows of the combined table into three files: rows with a transcript whose exonic
	 * repeat overlap is at least 200 bases go to withRepeat, and also to prom when that
	 * transcript's 5' end lies in a repeat; rows where every transcript has zero overlap go to
	 * withoutRepeat. A row whose only repetitive transcripts overlap by 1 to 199 bases goes to
	 * none of them.
	 */
	public void compareRepetitiveExpression(String repeatReportFile, String combinedDBFile, String outRoot, int fixIDs) throws IOException {
		final int minLen = 200;
		String[][] repeatReportTable = OutputUtilities.readStringTable(repeatReportFile, true);
		List<String> repeatHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		BufferedWriter bwProm = OutputUtilities.openOutput(outRoot + ".prom.txt");
		BufferedWriter bwOutWith = OutputUtilities.openOutput(outRoot + ".withRepeat.txt");
		BufferedWriter bwOutWithout = OutputUtilities.openOutput(outRoot + ".withoutRepeat.txt");
		String[][] combinedDBTable = OutputUtilities.readStringTable(combinedDBFile, true);
		// All three outputs copy the combined table's header, read by the call just before.
		bwOutWith.write(OutputUtilities.getLatestTableHeader() + "\n");
		bwProm.write(OutputUtilities.getLatestTableHeader() + "\n");
		bwOutWithout.write(OutputUtilities.getLatestTableHeader() + "\n");
		
		Set<String> idsWithProm = new HashSet<String>();
		Set<String> idsWithRepeat = new HashSet<String>();
		Set<String> idsWithoutRepeat = new HashSet<String>();
		for (String[] row : repeatReportTable) {
			String id = null;
			// With fixIDs 0 the ID is the third '|' field of the part before ':', e.g.
			// "a|b|XYZ|c:1-2" gives "XYZ".
			if (fixIDs == 0)
				id = row[0].split(":")[0].split("\\|")[2];
			else
				id = row[0];
			if (Integer.parseInt(row[repeatHeaders.indexOf("Overlap")]) >= minLen) {
				idsWithRepeat.add(id);
				// "[]" is how an empty set prints, which is how analyzeOverlapWithRepeats writes
				// the PromFamilies column when no repeat covers the 5' end.
				if (!row[repeatHeaders.indexOf("PromFamilies")].equals("[]"))
					idsWithProm.add(id);
			} else if (Integer.parseInt(row[repeatHeaders.indexOf("Overlap")]) == 0) {
				idsWithoutRepeat.add(id);
			}
		}
		
		for (String[] row : combinedDBTable) {
			boolean promRepeat = false;
			boolean hasRepeat = false;
			boolean noRepeat = true;
						
			// With fixIDs 2 IDs are split on "||" and a trailing '|' is restored, e.g. "A|B||C|"
			// gives "A|B|" and "C|".
			if (fixIDs == 2) {
				for (String id : row[0].split("\\|\\|")) {
					if (id.charAt(id.length() - 1) != '|')
						id += '|';
					
					if (idsWithRepeat.contains(id))
						hasRepeat = true;
					// idsWithProm only holds IDs also in idsWithRepeat, so this matches the nested
					// test in the other branch.
					if (idsWithProm.contains(id))
						promRepeat = true;
					if (!idsWithoutRepeat.contains(id))
						noRepeat = false;
				}
			} else {
				for (String id : row[0].split("\\|")) {
					if (idsWithRepeat.contains(id)) {
						if (idsWithProm.contains(id))
							promRepeat = true;
						hasRepeat = true;
					}
					if (!idsWithoutRepeat.contains(id))
						noRepeat = false;
				}
			}
			
			if (hasRepeat) {
				bwOutWith.write(row[0]);
				for (int k = 1; k < row.length; k++)
					bwOutWith.write("\t" + row[k]);
				bwOutWith.write("\n");
				if (promRepeat) {
					bwProm.write(row[0]);
					for (int k = 1; k < row.length; k++)
						bwProm.write("\t" + row[k]);
					bwProm.write("\n");
				}
			} else if (noRepeat) {
				bwOutWithout.write(row[0]);
				for (int k = 1; k < row.length; k++)
					bwOutWithout.write("\t" + row[k]);
				bwOutWithout.write("\n");
			}
		}
		
		bwProm.close();
		bwOutWith.close();
		bwOutWithout.close();
	}
	
	/**
	 * Reads each listed genome's stats file (set name, value, description) and prints a table with
	 * one row per genome and one column per "set:description" key. Thousands separators are
	 * stripped before parsing, e.g. "1,234" becomes 1234.0, and a key a genome lacks prints as
	 * "null".
	 */
	public void combineFiles() throws IOException {
		String[] names = new String[] {"hg19", "mm9", "oc2", "cf3", "gg3", "ac2", "xt3", "ga1", "dr7", "ot2"};
		@SuppressWarnings("unchecked")
		Map<String, Float>[] maps = new Map[names.length];
		
		Set<String> allVals = new TreeSet<String>();
		for (int k = 0; k < names.length; k++) {
			maps[k] = new TreeMap<String, Float>();
			for (String[] row : OutputUtilities.readStringTable("Z:\\repeats\\" + names[k] + ".repeatReport.stats.txt", false)) {
				maps[k].put(row[0] + ":" + row[2], Float.parseFloat(row[1].replace(",", "")));
				allVals.add(row[0] + ":" + row[2]);
			}
		}
		
		System.out.print("Species");
		for (String val : allVals) 
			System.out.print("\t" + val);
		System.out.println();
		for (int k = 0; k < names.length; k++) {
			System.out.print(names[k]);
			for (String val : allVals)
				System.out.print("\t" + maps[k].get(val));
			System.out.println();
		}
	}

	/**
	 * Splits otherSpecs on dots, e.g. "mm9.cf3" gives mm9 and cf3, loads each genome's TFR BED
	 * file with the human Species object, builds their liftOver chains, and passes everything with
	 * the human manual annotation to the main TFR comparison.
	 */
	public void analyzeOverlapWithTFRs(String tfrRoot, String liftRoot, String outFile, String mainSpec, String otherSpecs,
			long minSize) throws IOException {
		Map<String, LocatedGeneDb> tfrMap = new HashMap<String, LocatedGeneDb>();
		List<String> species = Arrays.asList(otherSpecs.split("\\."));
		for (String s : species)
			tfrMap.put(s, LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), tfrRoot + s + ".TFR.bed", false));
				
		analyzeOverlapWithTFRs(outFile, TaxonomyUniverse.getHuman(), mainSpec, minSize, tfrRoot, initLiftOvers(mainSpec, liftRoot, species),
				IdentifyRNASeqBasedLincRNAs.loadHumanManual(), tfrMap, species);
	}
	
	/**
	 * For each TFR of spec whose length is at least minSize, writes the genes, lincRNAs and exonic
	 * lincRNAs it overlaps and its manual annotation; then, for each other genome, whether it
	 * lifts over, where, and which TFRs there the lifted pieces overlap. Finally prints per genome
	 * how many TFRs lifted over and how many of those hit a TFR.
	 */
	public void analyzeOverlapWithTFRs(String outFile, Species species, String spec, long minSize, String tfrRoot,
			Map<String, ChainTraverser[]> liftOvers, LocatedGeneDb manual, Map<String, LocatedGeneDb> otherTFRs,
			List<String> otherSpecs) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Position\tLength\tManual\tGenes\tGeneNames\tlincRNAs\tlincCount\tExonicLincRNAs\tExonicLincCount");
		bw.write("\tNo. ConsSpecies\tConsSpecies\tNo. TFRSpecies\tTFRSpecies\tNo. ConsNoTFRSpecies\tConsNoTFRSpecies");
		for (String other : otherSpecs)
			bw.write("\t" + other + " cons.\t" + other + " TFR\t" + other + " cons. length\t" + other + " TFR length");
		
		bw.write("\n");
		
		LocatedGeneDb tfrs = LocatedGeneDb.generateDbFromBEDFile(species, tfrRoot + spec + ".TFR.bed", false);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(species);
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(species);
		Map<String, Integer> matches = new TreeMap<String, Integer>();
		Map<String, Integer> conserveds = new TreeMap<String, Integer>();
		
		for (String chr : tfrs.getChrNames()) {
			System.out.println(chr);
			for (LocatedGene tfr : tfrs.getGenesByChr(chr)) {
				// The BED identifier holds the length, which computeTransposonFreeRegions writes
				// in the fourth column as the pure length.
				long len = Long.parseLong(tfr.getIdentifier());
				if (len < minSize)
					continue;
				
				Set<String> geneNames = new TreeSet<String>();
				
				// Every gene and lincRNA on the chromosome is tested against each TFR, so cost is
				// TFRs times transcripts per chromosome.
				for (LocatedGene gene : genes.getGenesByChr(chr)) {
					if (gene.getOverlap(tfr.getPosition()) == 0)
						continue;
					geneNames.add(gene.getName());
				}
				
				Set<String> lincIDs = new TreeSet<String>();
				Set<String> exonicLincIDs = new TreeSet<String>();
				
				for (LocatedGene linc : lincs.getGenesByChr(chr)) {
					if (linc.getOverlap(tfr.getPosition()) == 0)
						continue;
					lincIDs.add(linc.getName());
					if (linc.getExonOverlap(tfr.getPosition()) > 0)
						exonicLincIDs.add(linc.getName());
				}
				bw.write(tfr.getPositionString() + "\t" + len + "\t" + AnalyzeChromatinMarks.getManualAnnot(tfr.getPosition(), manual) + "\t" + geneNames.size() + "\t" + geneNames + "\t" + lincIDs.toString() + "\t" + lincIDs.size() + "\t" + exonicLincIDs.toString() + "\t" + exonicLincIDs.size());
				
				String lineStr = "";
				Set<String> consSpecies = new TreeSet<String>();
				Set<String> tfrSpecies = new TreeSet<String>();
				
				
				for (String other : otherSpecs) {
					boolean found = false;
					// Each genome adds four tab-separated fields matching its four header columns;
					// a TFR that does not lift over gets four empty fields.
					lineStr += "\t";
					
					long totalAlignLength = 0;
					AbstractList<GenePositionInfo> myPos = new ArrayList<GenePositionInfo>();
					myPos.add(tfr.getPosition());
					// Chains are applied in order and every piece from one step is mapped through
					// the next; pieces that fail to map drop out, so an empty list means the TFR
					// is not conserved in that genome.
					for (ChainTraverser chainer : liftOvers.get(other)) {
						AbstractList<GenePositionInfo> newPoses = new ArrayList<GenePositionInfo>();
						for (GenePositionInfo pos : myPos)
							for (GenePositionInfo transPos : chainer.getMatching(pos))
								newPoses.add(transPos);
						myPos = newPoses;
					}
					if (myPos.isEmpty()) {
						lineStr += "\t\t\t";
					} else {
						consSpecies.add(other);
						// Lifted pieces are merged per chromosome before summing lengths, so
						// overlapping pieces do not inflate the aligned length.
						myPos = reduceMatching(myPos);
						// The printed location is one span per target chromosome from its lowest
						// to highest lifted coordinate.
						lineStr += unifySegments(myPos).toString() + "\t";
						CollectionUtil.incCountMap(conserveds, other);
						// A TFR hit by several lifted pieces is listed and measured once; a
						// TreeSet needs GenePositionInfo to be comparable.
						Set<GenePositionInfo> matchingTFRs = new TreeSet<GenePositionInfo>();
						for (GenePositionInfo transPos : myPos) {
							totalAlignLength += transPos.getLength();
							for (LocatedGene otherTFR : otherTFRs.get(other).getGenesByChr(transPos.getChromosome())) {
								if (otherTFR.getOverlap(transPos) > 0) {
									matchingTFRs.add(otherTFR.getPosition());
									found = true;
								}
							}
						}
						long totalTFRLength = 0;
						for (GenePositionInfo matchingTFR : matchingTFRs) {
							lineStr += matchingTFR.toString() + ";";
							totalTFRLength += matchingTFR.getLength();
						}
						if (found) {
							tfrSpecies.add(other);
							CollectionUtil.incCountMap(matches, other);
						}
						lineStr += "\t" + totalAlignLength;
						lineStr += "\t" + totalTFRLength;
					}
				}					
				bw.write("\t" + consSpecies.size() + "\t" + consSpecies + "\t" + tfrSpecies.size() + "\t" + tfrSpecies);
				// Genomes where the TFR lifts over but lands on no TFR there.
				Set<String> consOnlySpecies = CollectionUtil.getSubtraction(consSpecies, tfrSpecies);
				bw.write("\t" + consOnlySpecies.size() + "\t" + consOnlySpecies);

				bw.write(lineStr + "\n");
			}
		}
		
		bw.close();
		
		for (String other : conserveds.keySet()) {
			System.out.println(other + "\t" + conserveds.get(other) + "\t" + (matches.containsKey(other) ? matches.get(other) : 0));
		}
	}

	/**
	 * Collapses positions to one span per chromosome from lowest start to highest end, bridging
	 * gaps, e.g. chr1 [100,200] and [500,600] give chr1 100–600; output order follows HashMap
	 * iteration, not position.
	 */
	protected AbstractList<GenePositionInfo> unifySegments(AbstractList<GenePositionInfo> poses) {
		Map<String, AbstractList<long[]>> map = new HashMap<String, AbstractList<long[]>>();
		for (GenePositionInfo pos : poses) {
			if (!map.containsKey(pos.getChromosome()))
				map.put(pos.getChromosome(), new ArrayList<long[]>());
			
			map.get(pos.getChromosome()).add(new long[] {pos.getStart(), pos.getEnd()});
		}
		AbstractList<GenePositionInfo> outList = new ArrayList<GenePositionInfo>();
		for (String chr : map.keySet()) { 
			long minChr = Long.MAX_VALUE;
			long maxChr = 0;
			for (long[] interval : map.get(chr)) {
				minChr = Math.min(minChr, interval[0]);
				maxChr = Math.max(maxChr, interval[1]);
			}
			outList.add(new GenePositionInfo(chr, minChr, maxChr, '+'));
		}
		return outList;
	}
	
	/**
	 * Merges overlapping positions per chromosome into disjoint intervals, keeping the gaps
	 * between them; every output interval has orientation '+', whatever the input strand was.
	 */
	protected AbstractList<GenePositionInfo> reduceMatching(AbstractList<GenePositionInfo> poses) {
		Map<String, AbstractList<long[]>> map = new HashMap<String, AbstractList<long[]>>();
		for (GenePositionInfo pos : poses) {
			if (!map.containsKey(pos.getChromosome()))
				map.put(pos.getChromosome(), new ArrayList<long[]>());
			
			map.get(pos.getChromosome()).add(new long[] {pos.getStart(), pos.getEnd()});
		}
		AbstractList<GenePositionInfo> outList = new ArrayList<GenePositionInfo>();
		for (String chr : map.keySet()) { 
			AbstractList<long[]> intervals = new ArrayList<long[]>();
			LincUtils.unifyRegions(intervals, map.get(chr));
			for (long[] interval : intervals)
				outList.add(new GenePositionInfo(chr, interval[0], interval[1], '+'));
		}
		return outList;
	}

	/**
	 * Chooses a mode from the first argument: none runs combineFiles; "find_TFRs" takes species,
	 * repeat directory, chromosome-size file and gap file and writes species.TFR.bed with a
	 * 5,000-base minimum; "find_repeats" runs analyze on the repeat table and then on the
	 * tandem-repeat table; "analyze_global" computes locus-level repeat totals; any other value is
	 * read as the six parameters of analyzeOverlapWithTFRs.
	 */
	public static final void main(String[] args) throws IOException {
		LincRNARepeatAnalysis script = new LincRNARepeatAnalysis();
		if (args.length == 0) {
			script.combineFiles();
			return;
		}
		if (args[0].equals("find_TFRs")) {
			String species = args[1];
			String repeatDir = args[2];
			String chromSizeFile = args[3];
			String gapFile = args[4];
			Species spec = AnalyzeDevelopmentalTFs.getSpeciesByKey(species);
			// Assembly gaps and tandem repeats are passed as regions to subtract from each gap's
			// length.
			script.computeTransposonFreeRegions(script.loadChrLengths(chromSizeFile),
					loadRepeats(repeatDir + species + ".repeats.txt.gz", CompressionType.GZIP, false),
					species + ".TFR.bed", 5000, LocatedGeneDb.generateDbFromCoords(spec, gapFile),
					loadRepeats(repeatDir + species + ".trf.txt.gz", CompressionType.GZIP, false)
					);
		} else if (args[0].equals("find_repeats")) {
			String species = args[1];
			String repeatDir = args[2];
			String chromSizeFile = args[3];
			String outDir = args[4];
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(AnalyzeDevelopmentalTFs.getSpeciesByKey(species));
			LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(AnalyzeDevelopmentalTFs.getSpeciesByKey(species));
			LocatedGeneDb reconstructed = AnalyzeDevelopmentalTFs.loadReconstructedCoding(species);
			script.analyze(lincs, genes, reconstructed, repeatDir + species + ".repeats.txt.gz", chromSizeFile, outDir + species + ".repeatReport", false);
			script.analyze(lincs, genes, reconstructed, repeatDir + species + ".trf.txt.gz", chromSizeFile, outDir + species + ".trfReport", true);
		} else if (args[0].equals("analyze_global")) {
			String species = args[1];
			String repeatDir = args[2];
			String chromSizeFile = args[3];
			String outDir = args[4];
			String genomes = null;
			if (args.length > 5)
				genomes = args[5];
			
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(AnalyzeDevelopmentalTFs.getSpeciesByKey(species));
			LocatedGeneDb reconstructed = AnalyzeDevelopmentalTFs.loadReconstructedCoding(species);
			LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(AnalyzeDevelopmentalTFs.getSpeciesByKey(species));
			System.out.println(genes.size() + " coding genes");
			Set<String> dubiousGenes = null;
			if (genomes != null) {
				// When a sixth argument is given it is passed as both inputs to
				// identifyDubiousEnsemblGenes; otherwise the two ensData files for the species are
				// used.
				dubiousGenes = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, genomes, genomes);
			} else {
				dubiousGenes = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, "ensData/" + species + ".ensData1.txt", "ensData/" + species + ".ensData2.txt");
			}
			System.out.println(dubiousGenes.size() + " dubious");
			// Flagged genes are removed and the rest reduced to CDS exons before the coding
			// statistics are computed.
			genes.removeAllIDs(dubiousGenes);
			genes = genes.extractCDSExonsOnly();
			System.out.println(genes.size() + " with CDS");
			// The three runs use different ID columns and separators: "ID" and "IDs" split on the
			// regex for "$$$", and "ENSTs" split on '|'.
			script.analyzeGlobalRepeatStats(species, species + ".combinedTable.txt", "ID", "\\$\\$\\$", lincs, repeatDir + species + ".repeats.txt.gz", chromSizeFile, outDir + species + ".lincRNA.repeatGlobal.txt");
			script.analyzeGlobalRepeatStats(species, species + ".combinedTable.txt.codingExp.txt", "IDs", "\\$\\$\\$", reconstructed, repeatDir + species + ".repeats.txt.gz", chromSizeFile, outDir + species + ".rcoding.repeatGlobal.txt");
			script.analyzeGlobalRepeatStats(species, species + ".combinedTable.txt.codingExp.txt", "ENSTs", "\\|", genes, repeatDir + species + ".repeats.txt.gz", chromSizeFile, outDir + species + ".cds.repeatGlobal.txt");
		} else {
			script.analyzeOverlapWithTFRs(args[0], args[1], args[2], args[3], args[4], Integer.parseInt(args[5]));
		}
		
		if (args.length == 0) {
			script.combineFiles();
			return;
		}
		
		
	}

	/**
	 * Chooses which of a repeat's three labels getAllGroupings, getWithGrouping and getGroup group
	 * by.
	 */
	protected enum RepeatGrouping {
		NAME, FAMILY, CLASS
	}
	
}

/*
 * Holds genomic peaks indexed by chromosome and by fixed-size bins of the start coordinate, so
 * overlap, proximity and upstream searches scan only the bins near a query instead of every peak.
 * Peaks enter through addPeak, either one at a time, from a collection, or from the tab-separated
 * and gzip readers. Every query reads the same nested map together with the flat allPeaks set.
 * Overlap methods compare two collections and return either the matched sets or new collections
 * built with constructFromSet. evaluateAgainstGeneDB sorts peaks into category sets by gene
 * coordinates, and the getters expose those sets afterwards; computeOverlap likewise stores its
 * result for getOverlaps.
 */
package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;
import edu.mitetix.compbio.util.Strings;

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
import java.util.TreeMap;

public class PeakCollection {

	/**
	 * Selects the match test applied to each pair of peaks in getOverlappingPeaks.
	 */
	public static enum PeakOverlapType { SUMMIT_IN_REGION, REGION_OVERLAP, DISTANCE_BETWEEN_SUMMITS };
	public static enum PeakLocation { TSS, TSS_COVER, EXTENDED_PROMOTER, EXON, INTRON, INTERGENIC, OTHER };
	/**
	 * Width of a bin in bases; a peak goes into bin start / binSize, so a start of 2,345,678 lands
	 * in bin 2, and neighbouring-bin searches cover about three megabases around a query.
	 */
	public static final long binSize = 1000000;
	/**
	 * These category sets are cleared and refilled by each evaluateAgainstGeneDB call, and they
	 * stay empty until the first one.
	 */
	protected HashSet<Peak> peaksInExons = new HashSet<Peak>();
	protected HashSet<Peak> peaksInIntrons = new HashSet<Peak>();
	protected HashSet<Peak> peaksInCorePromoter = new HashSet<Peak>();
	protected HashSet<Peak> peaksInExtendedPromoter = new HashSet<Peak>();
	protected HashSet<Peak> peaksClose = new HashSet<Peak>();
	/**
	 * Maps chromosome name to bin number to the peaks whose start falls in that bin; the TreeMap
	 * keeps chromosomes in name order, which fixes the order of every loop over chromosomes.
	 */
	protected Map<String, Map<Long, AbstractList<Peak>>> peaks = new TreeMap<String, Map<Long, AbstractList<Peak>>>();
	/**
	 * Flat copy of the same peaks; being a set, it counts a peak added twice only once, while its
	 * bin list holds it twice.
	 */
	protected Set<Peak> allPeaks = new HashSet<Peak>();
	/**
	 * Holds the two-element result of the last computeOverlap call (matched peaks of this
	 * collection, then of the other one); it is null until that call.
	 */
	protected Set<Peak>[] ovs = null;
	
	public PeakCollection() {
		
	}
	public PeakCollection(Collection<Peak> peaks) {
		for (Peak peak : peaks) {
			addPeak(peak);
		}
		
	}
	public Set<Peak>[] getOverlaps() {
		return ovs;
		
	}
	public Set<String> getChrNames() {
		return peaks.keySet();
	}
	/**
	 * Returns null for a chromosome with no peaks.
	 */
	public Map<Long, AbstractList<Peak>> getChrMap(String chr) {
		return peaks.get(chr);
	}
	public Set<Peak> getAllPeaks() {
		return allPeaks;
		
	}
	/**
	 * Both indexes are updated together because counts and fractions use allPeaks, while every
	 * positional search uses the binned map.
	 */
	public void addPeak(Peak p) {
		String chr = p.getPos().getChromosome();
		Map<Long, AbstractList<Peak>> binMap = peaks.get(chr);
		if (binMap == null) {
			binMap = new HashMap<Long, AbstractList<Peak>>();
			peaks.put(chr, binMap);
		}
		long bin = p.getPos().getStart() / binSize;
		AbstractList<Peak> list = binMap.get(bin);
		if (list == null) {
			list = new ArrayList<Peak>();
			binMap.put(bin, list);
		}
		list.add(p);
		allPeaks.add(p);
	}
	/**
	 * Counts bin-list entries rather than set members, so it can exceed getPeakCount when the same
	 * peak was added more than once.
	 */
	public int recountPeaks() {
		int count = 0;
		for (String chr : peaks.keySet()) {
			for (long bin : peaks.get(chr).keySet()) {
				count += peaks.get(chr).get(bin).size();
			}
		}
		return count;
	}
	/**
	 * For each peak here, tests every peak of the other collection on the same chromosome in bins
	 * bin-1 to bin+1. Index 0 of the result holds this collection's peaks with at least one match,
	 * and index 1 holds the matched peaks of the other collection.
	 */
	public Set<Peak>[] getOverlappingPeaks(PeakCollection others, double minPeakOverlap, PeakOverlapType overType) {	
		Set<Peak> outPeaks1 = new HashSet<Peak>();
		Set<Peak> outPeaks2 = new HashSet<Peak>();
		int outCount = 0;
		for (String chr : CollectionUtil.getOverlap(peaks.keySet(), others.peaks.keySet())) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.get(chr); 
			Map<Long, AbstractList<Peak>> otherChrMap = others.peaks.get(chr);
			for(long bin : chrMap.keySet() ) {
				for (Peak p1 : chrMap.get(bin)) {
					// With REGION_OVERLAP a pair matches when the shared length exceeds the
					// fraction of either peak: fraction 0.5, lengths 400 and 1000 and overlap 250
					// give thresholds 200 and 500, and 250 > 200 matches.
					double thres1 = minPeakOverlap * p1.getPos().getLength();
					boolean matched = false;
					// compare against the same bin and its two neighbours
					for (long oBin = bin - 1; oBin <= bin + 1; oBin++) {
						if (otherChrMap.containsKey(oBin)) {
							for (Peak p2 : otherChrMap.get(oBin)) {
								switch (overType) {
								case REGION_OVERLAP:
								{
									long overlap = p1.getPos().getOverlap(p2.getPos());
									double thres2 = minPeakOverlap * p2.getPos().getLength();
									if ((overlap > thres1) || (overlap > thres2)) {
										outPeaks2.add(p2);
										matched = true;
									}
								}
									break;
								// The summit of this peak must fall inside the other peak, both
								// ends inclusive; minPeakOverlap plays no part here.
								case SUMMIT_IN_REGION:
									if ((p1.getSummitPos() >= p2.getStart()) && (p1.getSummitPos() <= p2.getEnd())) {
										outPeaks2.add(p2);
										matched = true;
									}
									break;
								// Here minPeakOverlap is read as a distance in bases: summits at
								// 5,000 and 5,150 match when it is above 150.
								case DISTANCE_BETWEEN_SUMMITS:
									long dist = Math.abs(p1.getSummitPos() - p2.getSummitPos());
									if (dist < minPeakOverlap) {
										outPeaks2.add(p2);
										matched = true;
									}
									break;
								}
							}
						}
					}
					// A peak is counted once however many partners it matched, since the partner
					// loop keeps going after the first hit so that every partner reaches
					// outPeaks2.
					if (matched) {
						outPeaks1.add(p1);
						outCount ++;
					}
				}
			}
		}
		Set<Peak>[] o = new Set[2];
		o[0] = outPeaks1;
		o[1] = outPeaks2;
		return o;
	}
	
	/**
	 * Keeps, in a new collection, the peaks of this collection that getOverlappingPeaks did not
	 * match; the other collection's matched set is not used.
	 */
	public PeakCollection subtractOverlap(PeakCollection others, double minPeakOverlap, PeakOverlapType overType) {
		PeakCollection outPeaks = new PeakCollection();
		
		Set<Peak> ovPeaks = getOverlappingPeaks(others, minPeakOverlap, overType) [0];
		int outCount = 0;
		for (String chr : peaks.keySet()) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.get(chr); 
			for(long bin : chrMap.keySet() ) {
				for (Peak p1 : chrMap.get(bin)) {
					if (!ovPeaks.contains(p1)) {
						outPeaks.addPeak(p1);
						outCount ++;
					}
				}
			}
		}
		return outPeaks;
	}
	/**
	 * Returns true as soon as any peak in the query's bin or its two neighbours shares at least
	 * one base with pos; no overlap fraction applies here.
	 */
	public boolean containsOverlapping(GenePositionInfo pos) {
		if (!peaks.containsKey(pos.getChromosome())) {
			return false;
		}
		
		long myBin = pos.getStart() / binSize;
		for (long bin = myBin - 1; bin <= myBin + 1; bin++) {
			if (peaks.get(pos.getChromosome()).containsKey(bin)) {
				for (Peak peak : peaks.get(pos.getChromosome()).get(bin)) {
					if (peak.getPos().getOverlap(pos) > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Builds a new collection holding only this collection's matched peaks, under the same
	 * matching rules as getOverlappingPeaks.
	 */
	public PeakCollection getOverlap(PeakCollection others, double minPeakOverlap, PeakOverlapType overType) {
		Set<Peak> ovPeaks = getOverlappingPeaks(others, minPeakOverlap, overType) [0];
		return constructFromSet(ovPeaks);
	}
	/**
	 * Keeps a peak when its summit (start plus relative summit offset) lies within minDist of a
	 * gene body on the same chromosome: a gene at 10,000 to 20,000 with minDist 2,000 keeps a
	 * summit at 8,500.
	 */
	public PeakCollection getCloseToGenes(LocatedGeneDb geneDB, int minDist) {
		// This local shadows the field of the same name, so the set filled by
		// evaluateAgainstGeneDB stays untouched.
		Set<Peak> peaksClose = new HashSet<Peak>();
		for (String chr : peaks.keySet()) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.get(chr);
			for (LocatedGene gene : geneDB.getGenesByChr(chr)) {
				
				long startBin = gene.getStart() / binSize;
				long endBin = gene.getEnd() / binSize; 
				// Bins span the whole gene plus one on each side, so peaks starting up to a bin
				// before or after the gene are reached.
				for (long bin = startBin - 1; bin <= endBin + 1; bin++) {
					AbstractList<Peak> list = chrMap.get(bin);
					if (list != null) {
						for (Peak peak : list) {
							long summit = peak.getPos().getStart() + peak.getSummitRelative();
							if ((summit >= gene.getStart() - minDist) && (summit <= gene.getEnd() + minDist)) {
								peaksClose.add(peak);
							}
						}
					}
				}
			}
		}
		return constructFromSet(peaksClose);
	}
	/**
	 * Goes through addPeak so the result is binned exactly like a collection built peak by peak.
	 */
	public static PeakCollection constructFromSet(Collection<Peak> set) {
		PeakCollection out = new PeakCollection();
		int outCount = 0;
		for (Peak peak : set) {
			out.addPeak(peak);
			outCount++;
		}
		return out;
	}
	/**
	 * Returns the matched count here, that count over this collection's size, and the other side's
	 * matched count over its size; an empty collection gives 0.0 / 0.0, which is NaN. The sets are
	 * also kept in ovs.
	 */
	public double[] computeOverlap(PeakCollection others, double minPeakOverlap, PeakOverlapType overType) {
		ovs = getOverlappingPeaks(others, minPeakOverlap, overType);
		return new double[] {ovs[0].size(), ((double)ovs[0].size() / (double)allPeaks.size()), ((double)ovs[1].size() / (double)others.getPeakCount())}; 
	}
	
	public int getPeakCount() {
		return allPeaks.size();
	}
	/**
	 * Collects values and peaks in the same order so that rank indices map back to peaks, then
	 * reads the ranks from last to first, reversing the order sortWithRanks produces.
	 */
	public AbstractList<Peak> sortByScore(Peak.PeakValue val) throws IOException   {
		AbstractList<Double> score = new ArrayList<Double>();
		AbstractList<Peak> list = new ArrayList<Peak>();
		for (Peak peak : allPeaks) {
			score.add(peak.getValue(val));
			list.add(peak);
		}
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(score));
		AbstractList<Peak> outList = new ArrayList<Peak>();
		for (int k = ranks.length - 1; k >= 0; k--) {
			outList.add(list.get(ranks[k]));
		}
		return outList;
		
	}
	
	/**
	 * Measures distance to the orientation-dependent start point: the start coordinate on '+', the
	 * end coordinate otherwise; interest 2,300 against a '-' gene ending at 2,000 gives 300.
	 */
	public static long computeDistanceToPositon(long interest, GenePositionInfo pos) {
		return (pos.getOrientation() == '+') ? 
				Math.abs(interest - pos.getStart()) :  
					Math.abs(interest - pos.getEnd());
	}

	/**
	 * Checks how many peaks lie in the close proximity to the genes,
	 * i.e. in core or extended promoters, exons, introns or other regions inside the gene.
	 * @return percentages of peaks and genes in each category, followed by the number of peaks in exons
	 */
	public double[] evaluateAgainstGeneDB(LocatedGeneDb geneDB, GeneDivisions div,
			boolean weighted, boolean allowPromoter, boolean excludeFirstExon) {
		// Summits closer than this many bases to the gene's start point count as core promoter;
		// the extended promoter runs from here up to 5,000.
		final int tssDist = 300;
		// Clearing first means each call reflects only the given gene database and flags.
		peaksInExons.clear();
		peaksInIntrons.clear();
		peaksInCorePromoter.clear();
		peaksInExtendedPromoter.clear();
		peaksClose.clear();
		
		Set<String> gClose = new HashSet<String>();
		Set<String> gCorePromoter = new HashSet<String>();
		// Chromosomes without peaks are never looked up in geneDB, and a peak is tested once per
		// nearby gene, so it can enter several sets before the removals below.
		for (String chr : peaks.keySet()) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.get(chr);
			for (LocatedGene gene : geneDB.getGenesByChr(chr)) {
				
				long tss = (gene.getOrientation() == '+') ?
					gene.getStart() : gene.getEnd();
				long startBin = gene.getStart() / binSize;
				long endBin = gene.getEnd() / binSize; 
				for (long bin = startBin - 1; bin <= endBin + 1; bin++) {
					AbstractList<Peak> list = chrMap.get(bin);
					if (list != null) { 
						for (Peak peak : list) {
							long summit = peak.getPos().getStart() + peak.getSummitRelative();
							long promoterToSummit = computeDistanceToPositon(summit, gene.getPosition());
							// A peak is core promoter when the gene's start point lies inside the
							// peak or the summit is under 300 bases from it; both cases need
							// allowPromoter.
							if (allowPromoter && 
									((tss >= peak.getStart() && tss <= peak.getEnd()) ||
									(promoterToSummit < tssDist))) {
								peaksInCorePromoter.add(peak);
								if (div != null) {
									div.core.add(gene.getIdentifier());
									div.close.add(gene.getIdentifier());
								}
								gClose.add(gene.getIdentifier());
								gCorePromoter.add(gene.getIdentifier());
							} else {
								// Extended promoter counts for this gene only if no other gene on
								// the chromosome overlaps the peak, holds the summit within 300
								// bases of its body, or has a start point closer than half the
								// current distance: at 4,000 bases, another start 1,500 away wins
								// because 1,500 < 2,000.
								if (allowPromoter && (promoterToSummit >= tssDist) && (promoterToSummit < 5000)) {
									boolean anotherCloser = false;
									for (LocatedGene otherGene : geneDB.getGenesByChr(chr)) {
										if (!otherGene.getIdentifier().equals(gene.getIdentifier())) {
											if (peak.getPos().getOverlap(otherGene.getPosition()) > 0 ||
													(peak.getSummitPos() >= otherGene.getStart() - tssDist && peak.getSummitPos() <= otherGene.getEnd() + tssDist)) {
												anotherCloser = true;
												break;
											}
											
											long otherTSS = (otherGene.getOrientation() == '+') ? 
													otherGene.getStart() : 
														otherGene.getEnd();
											if ((Math.abs(summit - otherTSS) < promoterToSummit / 2)) {
												anotherCloser = true;
												break;
											}
										}
									}
									if (!anotherCloser) {
										peaksInExtendedPromoter.add(peak);
										gClose.add(gene.getIdentifier());
										if (div != null) {
											div.extended.add(gene.getIdentifier());
										}
									}
								}
								else {
									// summit lies inside the gene body
									if ((summit >= gene.getStart()) && (summit <= gene.getEnd())) {
										peaksClose.add(peak);
										gClose.add(gene.getIdentifier());
									}
								}
							}	
							// Exon status is checked for every peak-gene pair whatever the
							// promoter outcome; 1 adds an exon hit, 2 an intron hit, and any other
							// value adds nothing.
							int exonStatus = PeakUtilities.checkPeakInExons(peak, gene, excludeFirstExon);
							switch (exonStatus) {
							case 1: // peak in exon
								peaksInExons.add(peak);
								if (div != null) {
									div.exons.add(gene.getIdentifier());
								}
								break;
							case 2: // peak in intron
								if (div != null) {
									div.intron.add(gene.getIdentifier());
								}
								peaksInIntrons.add(peak);
								break;
							}
						}
					}
				}
			}
		}
		// div.close already holds the core genes; adding gClose brings in the extended and
		// gene-body genes too.
		if (div != null) {
			div.close.addAll(gClose);
		}
		// The removals set a precedence so each peak ends in at most one category: core, then
		// extended, then exon, then intron, then gene body.
		peaksInExtendedPromoter.removeAll(peaksInCorePromoter);
		peaksInExons.removeAll(peaksInCorePromoter);
		peaksInExons.removeAll(peaksInExtendedPromoter);
		peaksInIntrons.removeAll(peaksInExons);
		peaksInIntrons.removeAll(peaksInCorePromoter);
		peaksInIntrons.removeAll(peaksInExtendedPromoter);
		peaksClose.removeAll(peaksInExons);
		peaksClose.removeAll(peaksInCorePromoter);
		peaksClose.removeAll(peaksInExtendedPromoter);
		peaksClose.removeAll(peaksInIntrons);
		
		// Each percentage divides a category's getTotalScore by the total over allPeaks, so peaks
		// near no gene still count in the denominator; gene percentages divide by the size of
		// geneDB.
		double totalW = PeakUtilities.getTotalScore(allPeaks, weighted);
		double fracInExons = 100.0 * PeakUtilities.getTotalScore(peaksInExons, weighted) / totalW; 
		double fracInIntrons = 100.0 * PeakUtilities.getTotalScore(peaksInIntrons, weighted) / totalW;
		double fracInCorePromoter = 100.0 * PeakUtilities.getTotalScore(peaksInCorePromoter, weighted) / totalW;
		double fracInExtendedPromoter= 100.0 * PeakUtilities.getTotalScore(peaksInExtendedPromoter, weighted) / totalW;
		double fracClose = 100.0 * PeakUtilities.getTotalScore(peaksClose, weighted) / totalW;
		double fracGenesClose = 100.0 * gClose.size() / geneDB.size();
		double fracGenesPromoter = 100.0 * gCorePromoter.size() / geneDB.size();
		// Order: percentages of core, extended, exon, intron and gene-body peaks, then the
		// percentages of genes near any peak and of genes with a core-promoter peak, then the exon
		// peak count.
		return new double[] {fracInCorePromoter, fracInExtendedPromoter, fracInExons, 
				fracInIntrons, fracClose, fracGenesClose, fracGenesPromoter,peaksInExons.size()};
		
	}
	/**
	 * Skips leading lines that start with '#', discards the next line too, and then skips rows
	 * whose second column is "start" or whose first column starts with '#'. Rows that
	 * loadFromMCSLine turns into null are dropped. Peaks whose FDR is NaN are kept; others need an
	 * FDR of at most maxFDR.
	 */
	public static PeakCollection readMACS(String filename, double maxFDR, StringManipulator chrManip, boolean hasFDR) throws IOException {
		PeakCollection out = new PeakCollection();
		BufferedReader br = OutputUtilities.openInput(filename);
		String line = br.readLine();
		while (line.charAt(0) == '#') {
			line = br.readLine();
		}
		line = br.readLine();
		// Token buffer of 20 slots, reused for every line and filled by splitIntoBuffer.
		String[] toks = new String[20];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (!toks[1].equals("start") && 
					(toks[0].charAt(0) != '#')) {
				Peak peak = Peak.loadFromMCSLine(toks, chrManip, hasFDR);
				if (peak != null) {
					if (Double.isNaN(peak.getFdr()) || (peak.getFdr() <= maxFDR)) {
						out.addPeak(peak);
					}
				}
			}
			line = br.readLine();
		}
		br.close();
		System.out.println("Finished reading " + String.format("%,d", out.getPeakCount()) + " peaks from " + filename);
		return out;
	}
	/**
	 * Writes the chromosome, start and end of each peak and skips peaks whose start is not
	 * positive; chromosomes come in name order, but bins follow HashMap order, so lines within a
	 * chromosome need not be sorted.
	 */
	public void writeBed(String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (String chr : peaks.keySet()) {
			Map<Long, AbstractList<Peak>> peakMap = peaks.get(chr);
			for (long bin : peakMap.keySet()) {
				AbstractList<Peak> list = peakMap.get(bin);
				for (Peak peak : list) {
					if (peak.getStart() > 0) {
						bw.write(peak.getPos().getChromosome() + "\t" + peak.getPos().getStart() + "\t" + peak.getPos().getEnd() + "\n");
					}
				}
			}
			
		}
		bw.close();
	}
	/**
	 * Among peaks whose summit lies in [minPos, maxPos] and that start before pos start plus
	 * allowedShift, returns the one with the largest start, or null if none qualifies.
	 */
	protected Peak findLastPeakBeforePos(AbstractList<Peak> peakList, GenePositionInfo pos, long allowedShift, long minPos, long maxPos) {

		long maxInBin = 0;
		Peak maxPeak = null;
		for (Peak peak : peakList) {
			if (peak.getSummitPos() >= minPos && peak.getSummitPos() <= maxPos) {
				if ((peak.getStart() < pos.getStart() + allowedShift) && (peak.getPos().getStart() > maxInBin)) { 
					maxInBin = peak.getPos().getStart();
					maxPeak = peak;
				}
			}
		}
		return maxPeak;
	}
	/**
	 * Mirror of the method above: among summit-filtered peaks that end after pos end minus
	 * allowedShift, returns the one with the smallest start, or null.
	 */
	protected Peak findFirstPeakAfterPos(AbstractList<Peak> peakList, GenePositionInfo pos, long allowedShift, long minPos, long maxPos) {
		long minInBin = Long.MAX_VALUE;
		Peak minPeak = null; 
		for (Peak peak : peakList) {
			if (peak.getSummitPos() >= minPos && peak.getSummitPos() <= maxPos) {
				if ((peak.getEnd() > pos.getEnd() - allowedShift) && (peak.getStart() < minInBin)) { 
					minInBin = peak.getPos().getStart();
					minPeak = peak;
				}
			}
		}
		return minPeak;
	}
	/**
	 * Candidates are filtered as in findLastPeakBeforePos and ranked by end through sortWithRanks,
	 * then read from the last rank backwards for up to npeaks peaks; with 5 candidates and npeaks
	 * 2, ranks 4 and 3 are taken.
	 */
	protected AbstractList<Peak> findLastPeaksBeforePos(AbstractList<Peak> peakList, GenePositionInfo pos, long allowedShift, long minPos, long maxPos, int npeaks) {
		AbstractList<Peak> candPeaks = new ArrayList<Peak>();
		AbstractList<Long> candPoses = new ArrayList<Long>();
		for (Peak peak : peakList) {
			if (peak.getSummitPos() >= minPos && peak.getSummitPos() <= maxPos) {
				if ((peak.getStart() < pos.getStart() + allowedShift)) { 
					candPeaks.add(peak);
					candPoses.add(peak.getEnd());
				}
			}
		}
		int ranks[] = VecCalc.sortWithRanks(ListCalc.getLongArr(candPoses));
		AbstractList<Peak> maxPeaks = new ArrayList<Peak>();
		for (int k = ranks.length - 1; k >= Math.max(0, ranks.length - npeaks); k--) {
			maxPeaks.add(candPeaks.get(ranks[k]));
		}
		return maxPeaks;
	}
	/**
	 * Downstream counterpart: candidates end after pos end minus allowedShift, are ranked by
	 * start, and up to npeaks are taken from the first rank onward.
	 */
	protected AbstractList<Peak> findFirstPeaksAfterPos(AbstractList<Peak> peakList, GenePositionInfo pos, long allowedShift, long minPos, long maxPos, int npeaks) {
		AbstractList<Peak> candPeaks = new ArrayList<Peak>();
		AbstractList<Long> candPoses = new ArrayList<Long>();
		for (Peak peak : peakList) {
			if (peak.getSummitPos() >= minPos && peak.getSummitPos() <= maxPos) {
				if ((peak.getEnd() > pos.getEnd() - allowedShift)) { 
					candPeaks.add(peak);
					candPoses.add(peak.getStart());
				}
			}
		}
		int ranks[] = VecCalc.sortWithRanks(ListCalc.getLongArr(candPoses));
		AbstractList<Peak> minPeaks = new ArrayList<Peak>();
		for (int k = 0; k <= Math.min(ranks.length - 1, npeaks - 1); k++) {
			minPeaks.add(candPeaks.get(ranks[k]));
		}
		return minPeaks;
	}
	/**
	 * Single-peak form of findClosestUpStreamPeaks; returns null when that list is empty.
	 */
	public Peak findClosestUpStreamPeak(GenePositionInfo pos, long allowedShift, long minPos, long maxPos) {
		AbstractList<Peak> list = findClosestUpStreamPeaks(pos, allowedShift, minPos, maxPos, 1); 
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		else {
			return null;
		}
	}
	/**
	 * On '+' it walks bins downward from the query's start bin to bin 0, taking peaks before the
	 * position; otherwise it walks upward to the highest occupied bin, taking peaks after it.
	 * Peaks are appended bin by bin until nPeaks are collected, so nearer bins fill the list
	 * first.
	 */
	public AbstractList<Peak> findClosestUpStreamPeaks(GenePositionInfo pos, long allowedShift, long minPos, long maxPos, int nPeaks) {
		AbstractList<Peak> myPeaks = new ArrayList<Peak>();
		Map<Long, AbstractList<Peak>> chrMap = peaks.get(pos.getChromosome());
		if (chrMap == null) {
			return myPeaks;
		}
		
		// An unknown chromosome, or a non-'+' start past the last occupied bin, yields an empty
		// list, not null.
		long maxBin = 0;
		for (long bin : chrMap.keySet()) {
			if (bin > maxBin) {
				maxBin = bin;
			}
		}
		long firstBin = pos.getStart() / binSize;
		if (firstBin > maxBin && pos.getOrientation() != '+') {
			return myPeaks;
		}
		long lastBin = (pos.getOrientation() == '+') ? 0 : maxBin;
		long binStep = (pos.getOrientation() == '+') ? -1 : 1;
		// The stop test uses != lastBin + binStep so that the end bin itself (0 or maxBin) is
		// still visited.
		for (long bin = firstBin; bin != lastBin + binStep; bin += binStep) {
			if (chrMap.containsKey(bin)) {
				AbstractList<Peak> binPeaks = null;
				if (pos.getOrientation() == '+') {
					binPeaks = findLastPeaksBeforePos(chrMap.get(bin), pos, allowedShift, minPos, maxPos, nPeaks);
				}
				else
				{
					binPeaks = findFirstPeaksAfterPos(chrMap.get(bin), pos, allowedShift, minPos, maxPos, nPeaks);
				}
				for (int k = 0; k < binPeaks.size(); k++) {
					myPeaks.add(binPeaks.get(k));
					if (myPeaks.size() == nPeaks) {
						return myPeaks;
					}
				}
			}
		}
		return myPeaks;
	}
	/**
	 * Unlike findClosestUpStreamPeaks, the result comes from a single bin, holding up to npeaks
	 * peaks, even when fewer than npeaks qualify there.
	 */
	public AbstractList<Peak> findClosestUpStreamPeaka(GenePositionInfo pos, long allowedShift, long minPos, long maxPos, int npeaks) {
		Map<Long, AbstractList<Peak>> chrMap = peaks.get(pos.getChromosome());
		if (chrMap == null) {
			return null;
		}
		long maxBin = 0;
		for (long bin : chrMap.keySet()) {
			if (bin > maxBin) {
				maxBin = bin;
			}
		}
		if (chrMap == null) {
			return null;
		}
		else if (pos.getOrientation() == '+') {
			// Returns the peaks of the first bin reached that has qualifying peaks, or null if
			// none does or the chromosome is unknown.
			for (long bin = pos.getStart() / binSize; bin >=0 ; bin--) {
				if (chrMap.containsKey(bin)) {
					AbstractList<Peak> maxPeaks = findLastPeaksBeforePos(chrMap.get(bin), pos, allowedShift, minPos, maxPos, npeaks);
					if (maxPeaks != null && !maxPeaks.isEmpty()) {
						return maxPeaks;
					}
				}
			}
			return null;
		}
		else {
			for (long bin = pos.getStart() / binSize; bin <= maxBin; bin++) {
				if (chrMap.containsKey(bin)) {
					AbstractList<Peak> minPeaks = findFirstPeaksAfterPos(chrMap.get(bin), pos, allowedShift, minPos, maxPos, npeaks);
					if (minPeaks != null && !minPeaks.isEmpty()) {
						return minPeaks;
					}
				}
			}
			return null;
		}
	}
	/**
	 * Reads a gzip tab file, skips its first line, and turns each row into a '+' peak from columns
	 * 0 to 2; with thres 0 every row is kept, otherwise column 4, parsed as an integer, must be at
	 * least thres.
	 */
	public static PeakCollection readConservedSegments(String filename, int thres) throws IOException {
		PeakCollection out = new PeakCollection();
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		line = br.readLine();
		String[] toks = new String[5];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (thres == 0 || (Integer.parseInt(toks[4]) >= thres)) {
				Peak peak = new Peak(new GenePositionInfo(toks[0], Long.parseLong(toks[1]), Long.parseLong(toks[2]), '+'));
				out.addPeak(peak);
			}
			line = br.readLine();
		}
		br.close();
		System.out.println("Read " + String.format("%,d", out.getPeakCount()) + " conserved regions as peaks");
		return out;
	}

	/**
	 * Returns the live set from the last evaluateAgainstGeneDB call; it is empty before any call.
	 */
	public Set<Peak> getPeaksInExons() {
		return peaksInExons;
	}
	public Set<Peak> getPeaksInCorePromoter() {
		return peaksInCorePromoter;
	}
	public Set<Peak> getPeaksInExtendedPromoter() {
		return peaksInExtendedPromoter;
	}
	public Set<Peak> getPeaksClose() {
		return peaksClose;
	}
}

/*
 * Static helpers over Peak collections: gathering chromosome names, classifying a peak against a
 * gene's exons, summarising a metric, and grouping peaks either by distance or by merging
 * overlaps. Both grouping methods compare chromosomes first and rely on Peak start, end and summit
 * positions.
 */
package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class PeakUtilities {
	public static Set<String> getChrs(PeakCollection[] peakCols) {
		Set<String> chrs = new HashSet<String>();
		for (PeakCollection peakCol : peakCols) {
			chrs.addAll(peakCol.getChrNames());
		}
		return chrs;	
	}
	
	public static int checkPeakInExons(Peak peak, LocatedGene gene, boolean excludeFirstExon) {
		int firstInd = 0, lastInd = gene.sizeExons();
		// The first exon in transcription order is index 0 on '+' and the last index on '-', so
		// that is the one left out.
		if (excludeFirstExon) {
			firstInd = gene.getOrientation() == '+' ? 1 : 0;
			lastInd = gene.getOrientation() == '+' ? gene.getExons().size() : gene.getExons().size()-1;
		}
		
		for (int exonInd = firstInd ; exonInd < lastInd ; exonInd++) {
			long[] exon = gene.getExons().get(exonInd);
			if (peak.getPos().getOverlap(exon[0], exon[1]) > 0)
				return 1;
			// A summit inside the gap between the previous exon's end and this exon's start
			// returns 2; an exon overlap found first returns 1.
			if (exonInd > 0) {
				long[] prevExon = gene.getExons().get(exonInd-1);
				if (peak.getSummitPos() >= prevExon[1] && peak.getSummitPos() < exon[0])
					return 2;
			}
		}
		return 0;
	}

	static public double getMaxValue(Collection<Peak> peaks, Peak.PeakValue type) {
		AbstractList<Double> vals = new ArrayList<Double>();
		for (Peak peak : peaks)
			vals.add(peak.getValue(type));
		return VecCalc.getMax(ListCalc.getFloatArr(vals));
	}

	static public double getAverageValue(Collection<Peak> peaks, Peak.PeakValue type) {
		AbstractList<Double> vals = new ArrayList<Double>();
		for (Peak peak : peaks)
			vals.add(peak.getValue(type));
		return VecCalc.average(ListCalc.getFloatArr(vals));
	}

	/**
	 * Weighted sums the scores; otherwise this simply counts the peaks.
	 */
	static public double getTotalScore(Collection<Peak> peaks, boolean weighted) {
		double totalW = 0;
		for (Peak peak : peaks) {
			if (weighted)
				totalW += peak.getScore();
			else
				totalW += 1;
		}
		return totalW;
	}
	
	/**
	 * A single greedy pass in input order: each peak joins the first cluster holding a
	 * same-chromosome peak whose gap to it is under dist, judged in summit order. Example with
	 * dist 500: a peak at 100-200 and a later-summit peak at 600-700 have a gap of 400, so they
	 * join. Peaks with equal summits never match each other. Clusters are never merged later, so
	 * input order changes the result.
	 */
	static public AbstractList<Set<Peak>> clusterPeaks(Collection<Peak> peaks, int dist) {
		AbstractList<Set<Peak>> peakClusters = new ArrayList<Set<Peak>>();
		
		for (Peak peak : peaks) {
			boolean newCluster = true;
			for (Set<Peak> cluster : peakClusters) {
				for (Peak otherPeak : cluster) {
					if (peak.getPos().getChromosome().equals(otherPeak.getPos().getChromosome()) &&
						((peak.getSummitPos() > otherPeak.getSummitPos() && peak.getStart()-otherPeak.getEnd()<dist) ||
					     (peak.getSummitPos() < otherPeak.getSummitPos() && otherPeak.getStart()-peak.getEnd()<dist)))
					{
						cluster.add(peak);
						newCluster = false;
						break;
					}
				}
				if (!newCluster)
					break;
			}
			if (newCluster) {
				Set<Peak> cluster = new TreeSet<Peak>();
				cluster.add(peak);
				peakClusters.add(cluster);
			}
		}
		return peakClusters;
	}

	static public AbstractList<Peak> clusterPeaks(Collection<Peak> peaks) {
		// overlapping peaks are merged; the merged peak keeps the values of the heaviest one
		AbstractList<Peak> list = new ArrayList<Peak>(peaks);
		boolean foundMerge;
		do {
			foundMerge = false;
			outerLoop: 
			for (int i = 0 ; i < list.size() ; i++) {
				Peak p1 = list.get(i);
				for (int j = i+1; j < list.size(); j++) {
					Peak p2 = list.get(j);
					if (!p1.getPos().getChromosome().equals(p2.getPos().getChromosome()))
						continue;				
					if (p1.getPos().getOverlap(p2.getPos())>0) {
						Peak newPeak = null;
						if (p1.getScore() > p2.getScore())
							newPeak = new Peak(p1);
						else
							newPeak = new Peak(p2);

						newPeak.setPos(new GenePositionInfo(list.get(i).getPos().getChromosome(), Math.min(p1.getStart(), p2.getStart()), Math.max(p1.getEnd(), p2.getEnd()), '+'));
						
						list.set(i, newPeak);
						list.remove(j);
						foundMerge = true;
						// After a merge, indices shift, so the scan restarts. Each pass merges one
						// pair, and the loop ends only when no overlapping pair remains. A tie in
						// score keeps p2's values.
						break outerLoop; // can take only one pair at a time
					}
				}
			}
		} while (foundMerge);
		
		return list;
		
	}

}

/*
 * Groups poly-A end clusters with the start positions linked to them into strand-specific domains,
 * then writes them as BED rows or one tab-separated line. generateDomains turns each end cluster
 * into a range, merges overlapping ranges and builds one domain per group. reduceBelowFraction can
 * then drop weakly supported ends before writing. starts and ends are hash sets, so their
 * iteration order is unspecified.
 */
package edu.mitetix.compbio.rna;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class PutativeDomain {
	protected char strand='?';
    /**
     * Arrays hash by identity, so start arrays with equal contents stay distinct until
     * removeRedundancy.
     */
    protected Set<long[]> starts=new HashSet<long[]>();
    protected Set<Set<PolyARead>> ends = new HashSet<Set<PolyARead>>();
	
	protected long totalPolyAs=0;


	public long getTotalPolyAs() {
		return totalPolyAs;
	}


	public void setTotalPolyAs(long totalPolyAs) {
		this.totalPolyAs = totalPolyAs;
	}


	public PutativeDomain(Set<PolyARead> end, AbstractList<long[]> starts,
			char strand) {
		super();
		this.starts.addAll(starts);
		this.ends.add(end);
		this.strand = strand;
	}


	/**
	 * Keeps one end per PolyARead.getMaxPeak value and one start per element 0; set iteration
	 * order decides which survives. The list copies shrink alongside the sets, and j advances only
	 * when nothing was removed, so the element shifted into slot j is still checked.
	 */
	public void removeRedundancy() {
		AbstractList<Set<PolyARead>> endList=new ArrayList<Set<PolyARead>>(ends);
		for (int i=0; i<endList.size(); i++) {
			for (int j=i+1; j<endList.size(); ) {
				if (PolyARead.getMaxPeak(endList.get(i))==PolyARead.getMaxPeak(endList.get(j))) {
					ends.remove(endList.get(j));
					endList.remove(j);
				} else {
					j++;
				}
			}
		}
		
		AbstractList<long[]> startList=new ArrayList<long[]>(starts);
		for (int i=0; i<startList.size(); i++) {
			for (int j=i+1; j<startList.size(); ) {
				if (startList.get(i)[0]==startList.get(j)[0]) {
					starts.remove(startList.get(j));
					startList.remove(j);
				} else {
					j++;
				}
			}
		}
	}


	public void addStart(long[] peak) {
		starts.add(peak);
	}


	public void addEnd(Set<PolyARead> end) {
		ends.add(end);
	}


	public void addStarts(Collection<long[]> starts) {
		this.starts.addAll(starts);
	}


	/**
	 * Drops ends whose read total is below frac times the largest, e.g. frac 0.1 with maximum 200
	 * drops ends under 20 reads.
	 */
	public void reduceBelowFraction(float frac) {
		double maxScore=0;
		int maxReads=0;
		for (Set<PolyARead> end: ends) {
			int reads=PolyARead.getTotalReads(end);
			if (reads>maxReads) {
				maxReads=reads;
			}
		}
		
		for (Iterator<Set<PolyARead>> j=ends.iterator(); j.hasNext(); ) {
			Set<PolyARead> end=j.next();
			if (PolyARead.getTotalReads(end)<frac*maxReads) {
				j.remove();
			}
		}
	}

	/**
	 * TreeMap keys sort rows by GenePositionInfo, and pairs with an equal key keep only the last
	 * row.
	 */
	public void writeBED(BufferedWriter bw, long minLen) throws IOException {
		SortedMap<GenePositionInfo, String[]> rowMap=new TreeMap<GenePositionInfo, String[]>();
		for (long[] start: starts) {
			for (Iterator<Set<PolyARead>> j=ends.iterator(); j.hasNext(); ) {
				Set<PolyARead> endPoint=j.next();
             
				String chr=endPoint.iterator().next().pos.getChromosome();
				// On '+' the peak must lie at least minLen past the start, on '-' before it; '+'
				// with start 100, peak 600, minLen 200 gives 500 and is kept. The default strand
				// '?' is never filtered.
				if (strand=='+' && PolyARead.getMaxPeak(endPoint)-start[0]<minLen ||
						strand=='-' && start[0]-PolyARead.getMaxPeak(endPoint)<minLen)
					continue;
				long end=PolyARead.getMaxPeak(endPoint);
				long startPos=Math.min(start[0], end);
				long endPos=Math.max(start[0], end);
				rowMap.put(new GenePositionInfo(chr, startPos, endPos, strand), 
						new String[]{chr, String.valueOf(startPos), String.valueOf(endPos),
						chr+":"+start[0]+"-"+end+"|"+PolyARead.getTotalReads(endPoint),"1000", String.valueOf(strand)});
			}
		}
      
		for (GenePositionInfo pos: rowMap.keySet()) {
			String[] row=rowMap.get(pos);
			bw.write(row[0]);
			for (int k=1; k<row.length; k++) {
				bw.write("\t"+row[k]);
			}
			bw.write("\n");
		}
	}

	/**
	 * Needs a non-empty first end set and start arrays of length three or more.
	 */
	public void writeLine(BufferedWriter bw) throws IOException {
		String chr=ends.iterator().next().iterator().next().pos.getChromosome();
		bw.write(chr+"\t");
		for (long[] peak : starts) {
			bw.write(peak[0]+"|"+peak[2]+";");
		}
		bw.write("\t");
      
		for (long[] peak : starts) {
			bw.write(peak[1]+";");
		}
      
		bw.write("\t");
		for (Iterator<Set<PolyARead>> j=ends.iterator(); j.hasNext(); ) {
			Set<PolyARead> endPoint=j.next();
			bw.write(PolyARead.getMaxPeak(endPoint)+"|"+PolyARead.getTotalReads(endPoint)+";");
		}
      
		bw.write("\t"+totalPolyAs);
      
		bw.write("\t"+strand+"\n");
	}

	/**
	 * Gives the start coordinate on '+' and the end coordinate otherwise.
	 */
	protected static long getPeak5End(Peak peak, char strand) {
		return strand=='+' ? peak.getStart() : peak.getEnd(); 
	}

	/**
	 * strandind 0 means plus.
	 */
	protected static long getPeak5End(Peak peak, int strandind) {
		return strandind==0 ? peak.getStart() : peak.getEnd(); 
	}


	public static AbstractList<PutativeDomain> generateDomains(
			Map<Set<PolyARead>, AbstractList<long[]>> chrStrandMap, int strandind) {
     
		Map<long[], Set<PolyARead>> range2end=new HashMap<long[], Set<PolyARead>>();
		AbstractList<Set<long[]>> clusters=new ArrayList<Set<long[]>>();
		AbstractList<long[]> cRanges=new ArrayList<long[]>();
		for (Set<PolyARead> endCluster: chrStrandMap.keySet()) {
			long endPeakPoint=PolyARead.getMaxPeak(endCluster);
			long furthestPoint=endPeakPoint;
			// Range runs from the peak to its farthest start, first on ties: peak 1000 with starts
			// 800 and 1300 gives [1000,1300].
			for (long[] promPoint: chrStrandMap.get(endCluster)) {
				long d1=Math.abs(promPoint[0]-endPeakPoint);
				
				if (d1 > Math.abs(furthestPoint-endPeakPoint)) {
					furthestPoint=promPoint[0];
				}
			}
			
			long[] range=new long[]{Math.min(endPeakPoint, furthestPoint), Math.max(endPeakPoint, furthestPoint)};
			range2end.put(range, endCluster);
			clusters.add(Collections.singleton(range));
			// The range array is an identity key in range2end, so cRanges gets a copy that merging
			// can widen.
			cRanges.add(new long[]{range[0], range[1]});
		}
		
		// merge clusters with overlapping ranges until no overlaps remain
		boolean foundMerge;
		do {
			foundMerge=false;
			
			for (int i=0; i<clusters.size(); i++) {
				long[] r1=cRanges.get(i);
				for (int j=i+1; j<clusters.size(); j++) {
					long[] r2=cRanges.get(j);
					// Closed intervals: [100,200] and [200,300] merge.
					if (r2[1]>=r1[0] && r2[0]<=r1[1]) {
						cRanges.get(i)[0]=Math.min(r1[0], r2[0]);
						cRanges.get(i)[1]=Math.max(r1[1], r2[1]);
						clusters.set(i,CollectionUtil.getUnion(clusters.get(i), clusters.get(j)));
						foundMerge=true;
						cRanges.remove(j);
						clusters.remove(j);
						j--;
					}
				}
				// A widened range may now overlap earlier clusters, so the scan restarts; it ends
				// after a pass with no merge.
				if (foundMerge)
					break;
			}
		} while (foundMerge);
		
		AbstractList<PutativeDomain> domainList=new ArrayList<PutativeDomain>();
		for (Set<long[]> cluster: clusters) {
			PutativeDomain domain=null;
			for (long[] range: cluster) {
				Set<PolyARead> end=range2end.get(range);
				if (domain==null) {
					domain=new PutativeDomain(end, chrStrandMap.get(end), strandind==0 ? '+' : '-');
				} else {
					domain.addEnd(end);
					domain.addStarts(chrStrandMap.get(end));
				}
			}
			domain.removeRedundancy();
			domainList.add(domain);
		}
		
		return domainList;
	} 

}

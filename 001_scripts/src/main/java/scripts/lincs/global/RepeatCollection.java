/*
 * Stores genomic repeats by chromosome and then by a one-megabase bin of each repeat's midpoint,
 * and sums them up by name, family or class. Readers and the summary methods all walk getChrNames,
 * getBins and getReps in that order. getWithGrouping fills a new collection with the same
 * RepeatInfo objects, so changes such as relative strand show through both.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class RepeatCollection {

	/**
	 * Shared by all instances; a later repeat with the same family overwrites the stored class.
	 */
	public static Map<String, String> familyToClass = new HashMap<String, String>();
	
	/**
	 * Chromosome name, then bin number, then the repeats whose midpoint falls in that bin.
	 */
	Map<String, Map<Long, AbstractList<RepeatInfo>>> reps;
	
	RepeatCollection() {
		reps = new HashMap<String, Map<Long,AbstractList<RepeatInfo>>>();
	}
	
	public void addRepeat(String chr, long start, long end, char orient, String repName, String repClass, String repFamily) {
		addRepeat(new RepeatInfo(new GenePositionInfo(chr, start, end, orient), repName, repClass, repFamily));
		// Only this overload records the family-to-class pair; repeats added as RepeatInfo
		// objects, including those from getWithGrouping, leave the map unchanged.
		familyToClass.put(repFamily, repClass);
	}
	
	public RepeatInfo addRepeat(RepeatInfo rep) {
		String chr = rep.getChr();
		long start = rep.getStart();
		long end = rep.getEnd();
		Map<Long, AbstractList<RepeatInfo>> chrMap = reps.get(chr);
		if (chrMap == null){
			chrMap = new HashMap<Long, AbstractList<RepeatInfo>>();
			reps.put(chr, chrMap);
		}
		// Integer division gives floor(midpoint / 1,000,000): start 1,500,000 and end 2,700,000
		// sum to 4,200,000, which yields bin 2, matching midpoint 2,100,000.
		long bin = (start+end)/(2*1000000);
		AbstractList<RepeatInfo> list = chrMap.get(bin);
		if (list == null){
			list = new ArrayList<RepeatInfo>();
			chrMap.put(bin, list);
		}
		list.add(rep);
		return rep;
	}
	
	public Set<String> getChrNames() {
		return reps.keySet();
	}
	
	public Set<Long> getBins(String chr) {
		// The chromosome must already hold repeats, otherwise reps.get returns null here.
		return reps.get(chr).keySet();
	}
	
	/**
	 * Returns the stored list itself, so edits through it change the collection; an unknown
	 * chromosome or bin yields the immutable empty list.
	 */
	public List<RepeatInfo> getReps (String chr, long bin) {
		if (reps.containsKey(chr) && reps.get(chr).containsKey(bin))
			return reps.get(chr).get(bin);
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Per group of the given type: [0] repeat count, [1] summed length, [2] count whose relative
	 * strand is 1. Keys are sorted by group name.
	 */
	public SortedMap<String, long[]> getAllGroupings(LincRNARepeatAnalysis.RepeatGrouping type) {
		SortedMap<String, long[]> outMap = new TreeMap<String, long[]>();
		for (String chr : getChrNames()) {
			for (long bin : getBins(chr)) {
				for (RepeatInfo rep : getReps(chr, bin)) {
					String key = rep.getGroup(type);
					if (!outMap.containsKey(key))
						outMap.put(key, new long[3]);
					outMap.get(key)[0]++;
					outMap.get(key)[1]+=rep.getLength();
					// Relative strand starts at 0 and changes only through setRelativeStrand, so
					// this counts only repeats marked 1.
					if (rep.getRelativeStrand() == 1)
						outMap.get(key)[2]++;
				}
			}
		}
		return outMap;		
	}
	
	public SortedMap<String, long[]> getAllFamilies() {
		SortedMap<String, long[]> outMap = new TreeMap<String, long[]>();
		for (String chr : getChrNames()) {
			for (long bin : getBins(chr)) {
				for (RepeatInfo rep : getReps(chr, bin)) {
					if (!outMap.containsKey(rep.repFamily))
						outMap.put(rep.repFamily, new long[3]);
					outMap.get(rep.repFamily)[0]++;
					outMap.get(rep.repFamily)[1]+=rep.getLength();
					if (rep.getRelativeStrand() == 1)
						outMap.get(rep.repFamily)[2]++;
				}
			}
		}
		return outMap;		
	}
	
	/**
	 * Keeps only two slots, count and summed length, with no strand count.
	 */
	public SortedMap<String, long[]> getAllClasses() {
		SortedMap<String, long[]> outMap = new TreeMap<String, long[]>();
		for (String chr : getChrNames()) {
			for (long bin : getBins(chr)) {
				for (RepeatInfo rep : getReps(chr, bin)) {
					if (!outMap.containsKey(rep.repClass))
						outMap.put(rep.repClass, new long[2]);
					outMap.get(rep.repClass)[0]++;
					outMap.get(rep.repClass)[1]+=rep.getLength();
				}
			}
		}
		return outMap;		
	}
	
	/**
	 * Matching uses exact, case-sensitive equals; the new collection bins each repeat with the
	 * same formula, so bins match this one.
	 */
	public RepeatCollection getWithGrouping(String name, LincRNARepeatAnalysis.RepeatGrouping type) {
		RepeatCollection out = new RepeatCollection();
		for (String chr : getChrNames()) {
			for (long bin : getBins(chr)) {
				for (RepeatInfo rep : getReps(chr, bin)) {
					switch (type) {
					case NAME:
						if (rep.getRepName().equals(name))
							out.addRepeat(rep);
						break;
					case FAMILY:
						if (rep.getRepFamily().equals(name))
							out.addRepeat(rep);
						break;
					case CLASS:
						if (rep.getRepClass().equals(name))
							out.addRepeat(rep);
						break;
					}
				}
			}			
		}
		return out;
	}
	
}

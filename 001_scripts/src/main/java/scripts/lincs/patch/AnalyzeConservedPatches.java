package scripts.lincs.patch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.ScriptBase;

/**
 * Sequence utilities for conserved patches: ungapped matching of a patch, with mismatches,
 * along a transcript or read, and GC content.
 */
public class AnalyzeConservedPatches extends ScriptBase {

	/**
	 * Slides each patch along seq without gaps. A placement may run over either end of seq, but
	 * at least minLen bases must be aligned; placements with at most maxMM mismatches over the
	 * aligned bases are hits. Where hits overlap, the one with fewer mismatches is kept (the
	 * earlier one on a tie).
	 * 
	 * Returns {best mismatch count (Integer, 100 when there is no hit), start of the first hit
	 * (Integer, -1 when none), start of the last hit (Integer, -1 when none), text of seq matched
	 * by the best hit ("" when none), SortedMap from hit start to {mismatches, hit end}, SortedMap
	 * from hit start to a map of patch position to the base that seq has there}. Positions are
	 * 0-based and hit ends exclusive; comparison ignores case.
	 */
	public static Object[] findBestMatch(String seq, String[] patches, int minLen, int maxMM) {
		String upperSeq = seq.toUpperCase();
		SortedMap<Integer, int[]> hitMap = new TreeMap<Integer, int[]>();
		SortedMap<Integer, Map<Integer, Character>> mismatchMap = new TreeMap<Integer, Map<Integer, Character>>();
		for (String patch : patches) {
			String upperPatch = patch.toUpperCase();
			// offset is where patch position 0 falls in seq; it may be negative or run past the end.
			for (int offset = minLen - upperPatch.length(); offset <= upperSeq.length() - minLen; offset++) {
				int from = Math.max(0, -offset);
				int to = Math.min(upperPatch.length(), upperSeq.length() - offset);
				if (to - from < minLen)
					continue;
				Map<Integer, Character> mismatches = new HashMap<Integer, Character>();
				for (int i = from; i < to && mismatches.size() <= maxMM; i++) {
					if (upperPatch.charAt(i) != upperSeq.charAt(offset + i))
						mismatches.put(i, seq.charAt(offset + i));
				}
				if (mismatches.size() > maxMM)
					continue;
				int hitStart = offset + from;
				int hitEnd = offset + to;
				addHit(hitMap, mismatchMap, hitStart, hitEnd, mismatches);
			}
		}
		if (hitMap.isEmpty())
			return new Object[] {100, -1, -1, "", hitMap, mismatchMap};

		int bestStart = hitMap.firstKey();
		for (int hit : hitMap.keySet()) {
			if (hitMap.get(hit)[0] < hitMap.get(bestStart)[0])
				bestStart = hit;
		}
		return new Object[] {hitMap.get(bestStart)[0], hitMap.firstKey(), hitMap.lastKey(),
				seq.substring(bestStart, hitMap.get(bestStart)[1]), hitMap, mismatchMap};
	}

	private static void addHit(SortedMap<Integer, int[]> hitMap, SortedMap<Integer, Map<Integer, Character>> mismatchMap,
			int hitStart, int hitEnd, Map<Integer, Character> mismatches) {
		List<Integer> overlapping = new ArrayList<Integer>();
		for (int other : hitMap.keySet()) {
			int[] otherHit = hitMap.get(other);
			if (other >= hitEnd || otherHit[1] <= hitStart)
				continue;
			if (otherHit[0] <= mismatches.size())
				return;
			overlapping.add(other);
		}
		for (int other : overlapping) {
			hitMap.remove(other);
			mismatchMap.remove(other);
		}
		hitMap.put(hitStart, new int[] {mismatches.size(), hitEnd});
		mismatchMap.put(hitStart, mismatches);
	}

	/**
	 * Fraction of G and C bases (either case) in seq, between 0 and 1; NaN for an empty
	 * sequence.
	 */
	public static double computeGCContent(String seq) {
		int gc = 0;
		for (char c : seq.toUpperCase().toCharArray()) {
			if (c == 'G' || c == 'C')
				gc++;
		}
		return (double) gc / seq.length();
	}
}

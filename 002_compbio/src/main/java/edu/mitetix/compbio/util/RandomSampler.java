package edu.mitetix.compbio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Draws random subsets and random indices without replacement.
 */
public class RandomSampler {

	private static final Random _rand = new Random();

	/**
	 * Draws size distinct elements of the collection uniformly at random. A size larger than the
	 * collection throws IllegalArgumentException.
	 */
	public static <T> Set<T> drawSubset(Collection<? extends T> items, int size) {
		ArrayList<T> list = new ArrayList<T>(items);
		if (size > list.size())
			throw new IllegalArgumentException("Cannot draw " + size + " elements out of " + list.size());
		Set<T> res = new HashSet<T>();
		// Partial Fisher-Yates: the first size positions end up holding the sample.
		for (int k = 0; k < size; k++) {
			int j = k + _rand.nextInt(list.size() - k);
			T tmp = list.get(j);
			list.set(j, list.get(k));
			list.set(k, tmp);
			res.add(tmp);
		}
		return res;
	}

	/**
	 * Fills indices with distinct random indices in [0, n), one per slot. More slots than n throws
	 * IllegalArgumentException.
	 */
	public static void drawRandomIndices(int n, int[] indices) {
		if (indices.length > n)
			throw new IllegalArgumentException("Cannot draw " + indices.length + " indices out of " + n);
		boolean[] used = new boolean[n];
		for (int k = 0; k < indices.length; k++)
			indices[k] = drawRandomIndex(used);
	}

	/**
	 * Draws a random index whose entry in used is false, marks it used and returns it. When all are
	 * used, IllegalArgumentException is thrown.
	 */
	public static int drawRandomIndex(boolean[] used) {
		int free = 0;
		for (boolean u : used)
			if (!u)
				free++;
		if (free == 0)
			throw new IllegalArgumentException("All " + used.length + " indices are used");
		int pick = _rand.nextInt(free);
		for (int k = 0; k < used.length; k++) {
			if (!used[k] && pick-- == 0) {
				used[k] = true;
				return k;
			}
		}
		throw new IllegalStateException("No free index found");
	}
}

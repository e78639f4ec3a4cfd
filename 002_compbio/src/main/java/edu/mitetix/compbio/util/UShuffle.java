package edu.mitetix.compbio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Shuffles a sequence while keeping the count of every k-let (uShuffle). The (k-1)-lets are the
 * vertices of a multigraph whose edges are the k-lets of the sequence; a random Eulerian walk from
 * the first to the last (k-1)-let, drawn through a random arborescence of last exits, spells the
 * shuffled sequence.
 */
public class UShuffle {

	private Random _rand = new Random();

	/**
	 * Sets the random generator used by the following shuffles, e.g. a seeded one for repeatable
	 * output.
	 */
	public void set_randfunc(Random rand) {
		_rand = rand;
	}

	/**
	 * Writes into t a random sequence of length l with the same k-let counts as the first l
	 * characters of s. k = 1 keeps the letter counts only; k &gt;= l copies s.
	 */
	public void shuffle(char[] s, char[] t, int l, int k) {
		if (k >= l || l <= 1) {
			System.arraycopy(s, 0, t, 0, l);
			return;
		}
		if (k <= 1) {
			System.arraycopy(s, 0, t, 0, l);
			for (int i = l - 1; i > 0; i--) {
				int j = _rand.nextInt(i + 1);
				char tmp = t[i];
				t[i] = t[j];
				t[j] = tmp;
			}
			return;
		}

		// Vertices are the distinct (k-1)-lets; each k-let adds an edge from the (k-1)-let at
		// position i to the one at position i+1.
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		int nVert = l - k + 2;
		int[] vertAt = new int[nVert];
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < nVert; i++) {
			String v = new String(s, i, k - 1);
			Integer id = index.get(v);
			if (id == null) {
				id = names.size();
				index.put(v, id);
				names.add(v);
			}
			vertAt[i] = id;
		}
		int n = names.size();
		ArrayList<ArrayList<Integer>> edges = new ArrayList<ArrayList<Integer>>();
		for (int v = 0; v < n; v++)
			edges.add(new ArrayList<Integer>());
		for (int i = 0; i < nVert - 1; i++)
			edges.get(vertAt[i]).add(vertAt[i + 1]);

		// Random arborescence towards the last vertex (Wilson's loop-erased random walks): every
		// other vertex gets the index of its last exit edge.
		int root = vertAt[nVert - 1];
		boolean[] inTree = new boolean[n];
		int[] nextEdge = new int[n];
		inTree[root] = true;
		for (int v = 0; v < n; v++) {
			int u = v;
			while (!inTree[u]) {
				nextEdge[u] = _rand.nextInt(edges.get(u).size());
				u = edges.get(u).get(nextEdge[u]);
			}
			u = v;
			while (!inTree[u]) {
				inTree[u] = true;
				u = edges.get(u).get(nextEdge[u]);
			}
		}

		// Shuffle the exits of each vertex, keeping the tree edge last.
		for (int v = 0; v < n; v++) {
			ArrayList<Integer> list = edges.get(v);
			int m = list.size();
			if (m == 0)
				continue;
			if (v != root) {
				Integer last = list.get(nextEdge[v]);
				list.set(nextEdge[v], list.get(m - 1));
				list.set(m - 1, last);
				m--;
			}
			for (int i = m - 1; i > 0; i--) {
				int j = _rand.nextInt(i + 1);
				Integer tmp = list.get(i);
				list.set(i, list.get(j));
				list.set(j, tmp);
			}
		}

		// Walk from the first vertex, taking the exits in order.
		int[] used = new int[n];
		int u = vertAt[0];
		String first = names.get(u);
		for (int i = 0; i < k - 1; i++)
			t[i] = first.charAt(i);
		for (int i = k - 1; i < l; i++) {
			u = edges.get(u).get(used[u]++);
			t[i] = names.get(u).charAt(k - 2);
		}
	}
}

package edu.mitetix.compbio.graph.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.cover.algo.MCSCFinderConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SteinerTreeForDegasTest {

	/**
	 * Terminals 0, 1 and the pair 2-3 all touch node 5; terminal 4 lies 3 steps from 5 (5-7-8-4) but
	 * only 2 from the pair (3-6-4). Node 5 joins the three near trees, and 6 then joins 4 to them.
	 */
	@Test
	public void farTreeIsJoinedThroughItsOwnNearestNode() {
		int[][] adj = {{5}, {5}, {5, 3}, {2, 6}, {6, 8}, {0, 1, 2, 7}, {3, 4}, {5, 8}, {7, 4}};
		int[][] dirs = new int[adj.length][];
		for (int k = 0; k < adj.length; k++)
			dirs[k] = new int[adj[k].length];
		SteinerTreeForDegas steiner = new SteinerTreeForDegas(new MCSCFinderConfiguration(), null,
				new int[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8}});
		Set<Integer> tree = steiner.findSteinerTree(new FastMaskedGraph(adj, dirs),
				new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), null);
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)), tree);
	}
}

/*
 * Checks FastArticulationPoints on a triangle and on two triangles that share one node.
 */
package edu.mitetix.compbio.graph.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.graph.FastMaskedGraph;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FastArticulationPointsTest {

	/**
	 * Wraps an adjacency list in a FastMaskedGraph, with a direction array sized like each
	 * neighbour list, makes every node active and returns the articulation points found.
	 */
	private static Set<Integer> articulationPoints(int[][] adjList) {
		int[][] directions = new int[adjList.length][];
		Set<Integer> all = new HashSet<Integer>();
		for (int k = 0; k < adjList.length; k++) {
			directions[k] = new int[adjList[k].length];
			all.add(k);
		}
		FastArticulationPoints fap = new FastArticulationPoints(new FastMaskedGraph(adjList, directions));
		// Every node is active, so the whole graph is searched.
		fap.setActive(all);
		return fap.calculate();
	}

	@Test
	public void cyclesHaveOnlyTheSharedNodeAsArticulationPoint() {
		// Triangle 0-1-2: removing any node leaves the others connected.
		assertEquals(Collections.emptySet(), articulationPoints(new int[][] {{1, 2}, {0, 2}, {0, 1}}));
		// Two triangles 0-1-2 and 2-3-4 sharing node 2.
		assertEquals(Collections.singleton(2),
				articulationPoints(new int[][] {{1, 2}, {0, 2}, {0, 1, 3, 4}, {2, 4}, {2, 3}}));
	}
}

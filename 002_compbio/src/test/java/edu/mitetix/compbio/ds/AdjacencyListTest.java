package edu.mitetix.compbio.ds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdjacencyListTest {

	/**
	 * With symmetry on, both directions of an edge keep one distance.
	 */
	@Test
	public void updatedEdgeHasOneDistanceBothWays() {
		AdjacencyList adj = new AdjacencyList();
		adj.addAdj("a", "b", 0.2f);
		adj.addAdj("b", "a", 0.7f);
		assertEquals(0.7f, adj.getSim("a", "b"), 0f);
		assertEquals(0.7f, adj.getSim("b", "a"), 0f);

		adj.setSim("a", "b", 0.4f);
		assertEquals(0.4f, adj.getSim("b", "a"), 0f);
	}
}

/*
 * Checks that SpringsAndGravity follows the graph model set with setGraphModel. After the only
 * edge a-b is removed from the graph, a and b are no longer reported as adjacent, without setting
 * the model again.
 */
package edu.mitetix.compbio.med.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;

import org.junit.Test;

/**
 * Neighbours as seen by the springs-and-gravity layout.
 */
public class SpringsAndGravityTest {

	/** Nodes whose only edge was removed are no longer neighbours. */
	@Test
	public void removedEdgeEndsAdjacency() {
		Graph graph = new Graph("g");
		Node a = graph.createNode("a", new Point(10, 10), null);
		Node b = graph.createNode("b", new Point(60, 10), null);
		Edge e = graph.createEdge("e", a, b, false, null, null);
		SpringsAndGravity layout = new SpringsAndGravity();
		layout.setGraphModel(graph);
		assertTrue(layout.getAdjacentNodes(a).contains(b));

		graph.removeEdge(e);
		assertFalse(layout.getAdjacentNodes(a).contains(b));
	}
}

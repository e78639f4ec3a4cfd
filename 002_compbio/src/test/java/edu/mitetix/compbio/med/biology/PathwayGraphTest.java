package edu.mitetix.compbio.med.biology;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Point;

import org.junit.Test;

/**
 * Adding components to a PathwayGraph.
 */
public class PathwayGraphTest {

	/** An add that fails leaves the graph usable for the next add on the same thread. */
	@Test
	public void addAfterAFailedAddStillWorks() {
		PathwayGraph graph = new PathwayGraph("g");
		try {
			graph.addPathwayComponent(new PathwayComponent() {
				public String getID() { return "neither node nor edge"; }
			}, new Point(10, 10));
			fail("an unsupported component type is refused");
		} catch (IllegalArgumentException expected) {
		}
		assertNotNull(graph.addPathwayComponent(
				LexicographicPathwayComponentsComparatorTest.protein("TP53", Species.H_SAPIENS),
				new Point(10, 10)));
	}
}

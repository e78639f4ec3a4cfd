package edu.mitetix.compbio.med.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Graphs written to and read back from a stream.
 */
public class GraphTest {

	/** A graph read back from a stream takes new nodes and has a marked set. */
	@Test
	public void readBackGraphIsUsable() throws Exception {
		Graph graph = new Graph("g");
		graph.createNode("a", new Point(10, 10), null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(graph);
		out.close();
		Graph copy = (Graph) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		copy.createNode("b", new Point(40, 10), null);
		assertEquals(2, copy.getNodes().size());
		assertNotNull(copy.getMarkedGraphComponents());
	}
}

package edu.mitetix.compbio.med.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saving a graph canvas as PNG leaves the canvas as it was.
 */
public class GraphCanvasTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GraphCanvas canvas() {
		Graph graph = new Graph("g");
		graph.createNode("a", new Point(10, 10), null);
		return new GraphCanvas(graph);
	}

	/** savePNGExternal draws with margins of 20 but keeps the canvas's own margins. */
	@Test
	public void externalPngKeepsTheMargins() throws Exception {
		GraphCanvas canvas = canvas();
		canvas.savePNGExternal(new File(tmp.getRoot(), "g.png").getPath(), 1, 0, 0, 100, 100);
		assertEquals(100, canvas.getXMargins());
		assertEquals(50, canvas.getYMargins());
	}

	/** A PNG that cannot be written leaves the canvas at its normal size. */
	@Test
	public void failedPngKeepsTheScale() {
		GraphCanvas canvas = canvas();
		Dimension before = canvas.getPreferredSize();
		try {
			canvas.savePNGSchema(new File(new File(tmp.getRoot(), "missing"), "g.png").getPath());
			fail("a file in a missing folder is not written");
		} catch (IOException expected) {
		}
		assertEquals(before, canvas.getPreferredSize());
	}
}

/*
 * Builds a small undirected network of a triangle, a path and a square, and checks which
 * interactors ArticulationPoints reports as cutting it.
 */
package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ArticulationPointsTest {

	/**
	 * Triangle A-B-C, a path C-D-E and a square E-F-G-H-E: only C, D and E cut the graph.
	 */
	@Test
	public void cyclesAreNotCutByTheirMembers() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("s", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		String[][] edges = { {"A", "B"}, {"B", "C"}, {"C", "A"}, {"C", "D"}, {"D", "E"},
				{"E", "F"}, {"F", "G"}, {"G", "H"}, {"H", "E"} };
		for (String[] e : edges)
			im.addInteractionSource(e[0], e[1], src, false, "-");

		ArticulationPoints aps = new ArticulationPoints(im);
		// All nodes are marked active before calculate, so the whole graph is analysed.
		aps.setActive(im.getNodes());
		// C links the triangle to the path, D lies inside the path, and E links the path to the
		// square; removing any other node leaves the graph connected.
		assertEquals(new HashSet<String>(Arrays.asList("C", "D", "E")),
				InteractionMap.getIdentifiers(aps.calculate()));
	}
}

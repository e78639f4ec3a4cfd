package edu.mitetix.compbio.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.graph.algo.ClusteringCoefficient;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Connectivity within a node subset, as the module finders ask it: paths may not pass through
 * nodes outside the subset nor cross ignored edges; direction does not matter.
 */
public class GraphUtilitiesTest {

	@Test
	public void componentsOfASubset() {
		InteractionMap im = new InteractionMap("path");
		InteractionSource src = new InteractionSource("s", "1", InteractionType.PROTEIN_DNA, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", src, true, "-");
		im.addInteractionSource("C", "B", src, true, "-");
		Interaction cd = im.addInteractionSource("C", "D", src, true, "-");

		Set<Interactor> all = im.getNodes();
		assertEquals(1, GraphUtilities.getConnectedComponents(im, all, null).size());
		assertTrue(GraphUtilities.areConnected(im, all));
		// Without B the path A-B-C-D falls apart into {A} and {C, D}.
		Set<Interactor> noB = im.getInteractors(Arrays.asList("A", "C", "D"));
		assertEquals(2, GraphUtilities.getConnectedComponents(im, noB, null).size());
		assertFalse(GraphUtilities.areConnected(im, noB));
		// Ignoring the edge C-D cuts D off.
		assertEquals(new HashSet<Set<String>>(Arrays.asList(new HashSet<String>(Arrays.asList("A", "B", "C")),
				Collections.singleton("D"))), ids(GraphUtilities.getConnectedComponents(im, all, Collections.singleton(cd))));
	}

	/**
	 * An undirected interaction is stored in one direction only; a triangle stored round the
	 * cycle A-B, B-C, C-A is still a clique, of clustering coefficient 1.
	 */
	@Test
	public void clusteringCoefficientOfATriangleStoredRoundTheCycle() {
		InteractionMap im = new InteractionMap("triangle");
		InteractionSource src = new InteractionSource("s", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", src, false, "-");
		im.addInteractionSource("B", "C", src, false, "-");
		im.addInteractionSource("C", "A", src, false, "-");

		ClusteringCoefficient cc = new ClusteringCoefficient();
		cc.setGraph(im);
		assertEquals(1.0, cc.computeCoefficient(), 0);
	}

	private static Set<Set<String>> ids(Iterable<Set<Interactor>> comps) {
		Set<Set<String>> out = new HashSet<Set<String>>();
		for (Set<Interactor> comp : comps)
			out.add(InteractionMap.getIdentifiers(comp));
		return out;
	}
}

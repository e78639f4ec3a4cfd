/*
 * Checks that InteractionsPanel.setSelectedNodes selects, in the InteractionPerspectiveView it
 * wraps, the graph nodes of the given interactors. The map holds one edge A-B, and the set holds
 * both interactors.
 */
package edu.mitetix.compbio.interaction.view.graph;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.med.graph.Node;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class InteractionsPanelTest {

	/** Selecting an interactor selects the one graph node that shows it. */
	@Test
	public void setSelectedNodesSelectsTheNodesOfTheGivenInteractors() {
		InteractionMap im = new InteractionMap("net");
		im.addInteractionSource("A", "B",
				new InteractionSource("s", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-"), false, "-");
		Interactor a = im.getInteractor("A");
		SimpleInteractorSet is = new SimpleInteractorSet(im, "set",
				new HashSet<Interactor>(Arrays.asList(a, im.getInteractor("B"))));
		InteractionPerspectiveView view = new InteractionPerspectiveView("view", im, is);
		// Only the set and the view are supplied; the other constructor arguments are null, and
		// this selection path works without them.
		InteractionsPanel panel = new InteractionsPanel(null, is, view, null, null, null);

		panel.setSelectedNodes(Collections.singleton(a));

		Set selected = view.getSelectedGraphComponents();
		assertEquals(1, selected.size());
		// Each graph node carries the interactor it shows as its user data, which is how the
		// selected node is matched back to A.
		assertEquals(a, ((Node) selected.iterator().next()).getUserData());
	}
}

/*
 * Checks how InteractionPerspectiveView reacts to SubsetEvents from the interactor set it shows.
 * The fields build a map with one edge A-B, a set holding both interactors, and a view over that
 * set. JUnit creates a new instance for each test method, so every test starts from this fresh
 * state. The tests send the events by hand, changing the set first where the event reports a
 * change.
 */
package edu.mitetix.compbio.interaction.view;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.SimpleInteractorSet;
import edu.mitetix.compbio.interaction.SubsetEvent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class InteractionPerspectiveViewTest {

	private final InteractionMap im = new InteractionMap("net");
	/**
	 * The edge A-B is added first, so the next lines can look up interactors A and B by name.
	 */
	private final Interaction ab = im.addInteractionSource("A", "B",
			new InteractionSource("s", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-"), false, "-");
	private final Interactor a = im.getInteractor("A");
	private final SimpleInteractorSet is = new SimpleInteractorSet(im, "set",
			new HashSet<Interactor>(Arrays.asList(a, im.getInteractor("B"))));
	private final InteractionPerspectiveView view = new InteractionPerspectiveView("view", im, is);

	/** Add events for an interactor and an interaction already shown leave one node each and one edge. */
	@Test
	public void repeatedAddEventsKeepOneNodeAndEdge() {
		view.interactorAdded(new SubsetEvent(this, is, a));
		view.interactionAdded(new SubsetEvent(this, is, ab));
		assertEquals(2, view.getNodes().size());
		assertEquals(1, view.getEdges().size());
	}

	/** An interactor removed and added again gets its edge back on the next update. */
	@Test
	public void reAddedInteractorGetsItsEdgeBack() {
		// The set is changed before the matching event is sent, so the view sees the set already
		// in its new state.
		is.removeNode(a);
		view.interactorRemoved(new SubsetEvent(this, is, a));
		assertEquals(0, view.getEdges().size());
		is.addNode(a);
		view.interactorAdded(new SubsetEvent(this, is, a));
		// The edge count is checked only after this update event, not after the add event alone.
		view.interactionsUpdated(new SubsetEvent(this, is));
		assertEquals(1, view.getEdges().size());
	}
}

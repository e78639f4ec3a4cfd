package edu.mitetix.compbio.med.biology;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A pathway graph with hidden components' events handler. The handler keeps
 * track on "hidden component" listeners, such that they are able to receive
 * notifications that components were being hidden from the graph, rather than
 * removed completely.
 * 
 * @see PathwayGraphWithHiddenComponents
 */
public class PathwayGraphWithHiddenComponentsEventsHandler extends
		PathwayGraphEventsHandler {

	/**
	 * A list of listeners to "pathway graph with hidden components" events.
	 */
	private Set _pgwhcListeners = new HashSet();

	/**
	 * Add a pathway graph listener to this graph
	 * 
	 * @param pgl
	 *            the pathway graph listener to add
	 */
	public void addPathwayGraphListener(PathwayGraphListener pgl) {
		super.addPathwayGraphListener(pgl);

		// Every listener gets add and remove events; only listeners of the hidden-components type
		// are also put in the second set.
		if (pgl instanceof PathwayGraphWithHiddenComponentsListener)
			_pgwhcListeners.add(pgl);
	}

	/**
	 * Remove a pathway graph listener from this graph
	 * 
	 * @param pgl
	 *            the pathway graph listener to remove
	 */
	public void removePathwayGraphListener(PathwayGraphListener pgl) {
		super.removePathwayGraphListener(pgl);
		// Removal is applied to both sets; removing a listener that was never in the second set
		// has no effect there.
		_pgwhcListeners.remove(pgl);
	}

	/**
	 * Notify all listeners that a pathway component has been hidden.
	 * 
	 * @param pge
	 *            the event representing the hiding.
	 */
	public void componentHidden(PathwayGraphEvent pge) {
		Iterator i = null;

		/*
		 * Iterate over a copy of the listeners' set in order to prevent
		 * concurrent modification
		 */
		Set s = new HashSet(_pgwhcListeners);

		// A listener removed during this loop still receives the current hiding event, since the
		// snapshot already holds it.
		for (i = s.iterator(); i.hasNext();) {
			PathwayGraphWithHiddenComponentsListener pgwhcl = (PathwayGraphWithHiddenComponentsListener) i
					.next();
			pgwhcl.componentHidden(pge);
		}
	}
}

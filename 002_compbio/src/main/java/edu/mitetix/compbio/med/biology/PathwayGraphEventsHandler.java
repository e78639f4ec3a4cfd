package edu.mitetix.compbio.med.biology;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A pathway graph's events handler.
 * 
 * @see PathwayGraph
 */
public class PathwayGraphEventsHandler {

	/**
	 * The listeners to events to this pathway graph
	 */
	private Set _listeners = new HashSet();

	/**
	 * Add a pathway graph listener to this graph
	 * 
	 * @param pgl
	 *            the pathway graph listener to add
	 */
	public void addPathwayGraphListener(PathwayGraphListener pgl) {
		// Listeners are held in a hash set, so a listener added twice is registered once, and the
		// order of notification is not defined.
		_listeners.add(pgl);
	}

	/**
	 * Remove a pathway graph listener from this graph
	 * 
	 * @param pgl
	 *            the pathway graph listener to remove
	 */
	public void removePathwayGraphListener(PathwayGraphListener pgl) {
		_listeners.remove(pgl);
	}

	/**
	 * Notify all listeners that a pathway component has been added.
	 * 
	 * @param pge
	 *            the event representing this pathway graph event.
	 */
	public void componentAdded(PathwayGraphEvent pge) {
		Iterator i = null;

		/*
		 * Iterate over a copy of the listeners' set in order to prevent
		 * concurrent modification
		 */
		Set s = new HashSet(_listeners);

		// A listener added or removed by a callback does not change this notification, since the
		// snapshot was taken before the loop.
		for (i = s.iterator(); i.hasNext();) {
			PathwayGraphListener pgl = (PathwayGraphListener) i.next();
			pgl.componentAdded(pge);
		}
	}

	/**
	 * Notify all listeners that a pathway component has been removed.
	 * 
	 * @param pge
	 *            the event representing this pathway graph event.
	 */
	public void componentRemoved(PathwayGraphEvent pge) {
		Iterator i = null;

		/*
		 * Iterate over a copy of the listeners' set in order to prevent
		 * concurrent modification
		 */
		Set s = new HashSet(_listeners);

		for (i = s.iterator(); i.hasNext();) {
			PathwayGraphListener pgl = (PathwayGraphListener) i.next();
			pgl.componentRemoved(pge);
		}
	}
}

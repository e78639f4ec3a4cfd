package edu.mitetix.compbio.med.com.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A basic implementation of the {@link ChangeSource} functionality. This
 * implementation may be used by other classes in order to avoid additional
 * implementation of {@link ChangeSource} basic functionality. The
 * implementation notifies all listeners about each change event fired.
 * 
 * @see ChangeSource
 * @see ChangeListener
 */
public class ChangeSourceImpl {

	/**
	 * A list of change listeners
	 */
	private Set _listeners = new HashSet();

	/**
	 * Add a listener to change events
	 */
	public void addChangeListener(ChangeListener cl) {
		// A hash set: a listener added twice is notified once per event, and one removal
		// unregisters it.
		_listeners.add(cl);
	}

	/**
	 * Remove a listener from change events
	 */
	public void removeChangeListener(ChangeListener cl) {
		_listeners.remove(cl);
	}

	/**
	 * Notify all listeners about a change
	 * 
	 * @param e
	 *            the change event
	 */
	public void fireChangeEvent(ChangeEvent e) {
		Iterator i = null;

		/*
		 * Iterate over a copy of the listeners' set in order to prevent
		 * concurrent modification
		 */
		Set s = new HashSet(_listeners);

		// Listeners added or removed by a callback take effect only from the next event; the order
		// of calls is not defined.
		for (i = s.iterator(); i.hasNext();) {
			ChangeListener cl = (ChangeListener) i.next();
			cl.changeOccurred(e);
		}
	}
}

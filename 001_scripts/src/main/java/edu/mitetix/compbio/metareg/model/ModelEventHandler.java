/*
 * Passes each model event on to every registered listener, with one dispatch method per
 * ModelListener callback. Listeners are kept in a hash set, so a listener added twice is called
 * only once, and the order of calls is unspecified.
 */
package edu.mitetix.compbio.metareg.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handler of fired model events.
 */
public class ModelEventHandler {
	/**
	 *	The stored model listeners
	 */
	private Set _listeners = new HashSet();


	public ModelEventHandler() {
	}

	public void addModelListener(ModelListener ml) {
		_listeners.add(ml);
	}

	public void removeModelListener(ModelListener ml) {
		_listeners.remove(ml);
	}

	public void variableAdded(ModelEvent me) {
		// Looping over a copy lets a listener add or remove listeners during its callback without
		// a ConcurrentModificationException; such changes apply from the next event.
		Set s = new HashSet(_listeners);
		for (Iterator i = s.iterator(); i.hasNext();) {
			ModelListener cl = (ModelListener)i.next();
			cl.variableAdded(me);
		}
	}

	public void variableRemoved(ModelEvent me) {
		Set s = new HashSet(_listeners);
		for (Iterator i = s.iterator(); i.hasNext();) {
			ModelListener ml = (ModelListener)i.next();
			ml.variableRemoved(me);
		}
	}

	public void variablePropertiesUpdated(ModelEvent me) {
		Set s = new HashSet(_listeners);
		for (Iterator i = s.iterator(); i.hasNext();) {
			ModelListener ml = (ModelListener)i.next();
			ml.variablePropertiesUpdated(me);
		}
	}

	public void variableLogicUpdated(ModelEvent me) {
		Set s = new HashSet(_listeners);
		for (Iterator i = s.iterator(); i.hasNext();) {
			ModelListener ml = (ModelListener)i.next();
			ml.variableLogicUpdated(me);
		}
	}

	/**
	 * Model fires this with a null variable, so listeners cannot use getVariable here.
	 */
	public void feedbackSetUpdated(ModelEvent me) {
		Set s = new HashSet(_listeners);
		for (Iterator i = s.iterator(); i.hasNext();) {
			ModelListener ml = (ModelListener)i.next();
			ml.feedbackSetUpdated(me);
		}
	}
}

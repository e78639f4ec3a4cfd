/*
 * Sends subset events out to registered SubsetListeners: each event method calls the same-named
 * method on every listener, passing the event unchanged. Listeners live in a HashSet, so a
 * listener added twice is called once and the call order is not fixed. Only interactorAdded and
 * interactorsUpdated loop over a copy of the set; the other methods loop over the live set, so a
 * listener must not add or remove listeners inside those callbacks or the iterator throws
 * ConcurrentModificationException.
 */
package edu.mitetix.compbio.interaction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles the listeners and generates event messages
 */
public class SubsetEventHandler {
    /**
     * Membership follows the listeners' equals and hashCode.
     */
    private Set<SubsetListener> _listeners = new HashSet<SubsetListener> ();

    /**
     * Adding a listener already present has no effect.
     */
    public void addSubsetListener(SubsetListener sl) {
	_listeners.add(sl);
    }

    /**
     * Removing a listener that was never added is ignored.
     */
    public void removeSubsetListener(SubsetListener sl) {
	_listeners.remove(sl);
    }

    /* Event generators */

    public void interactorSelected(SubsetEvent me) {
	// A listener that throws stops delivery to the listeners not yet reached.
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactorSelected(me);
	}
    }

    public void interactionSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactionSelected(me);
	}
    }

    public void subsetAdded(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.subsetAdded(me);
	}
    }

    public void subsetRemoved(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.subsetRemoved(me);
	}
    }

    public void subsetSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.subsetSelected(me);
	}
    }

    public void functionSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.functionSelected(me);
	}
    }

    public void functionsUpdated(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.functionsUpdated(me);
	}
    }

    public void tfSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.tfSelected(me);
	}
    }

    public void tfsUpdated(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.tfsUpdated(me);
	}
    }

    public void pathwaySelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.pathwaySelected(me);
	}
    }

    public void domainSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.domainSelected(me);
	}
    }

    public void interactionSourceSelected(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactionSourceSelected(me);
	}
    }

    public void interactorAdded(SubsetEvent me) {
	// Iterates a snapshot, so a listener may register or unregister listeners during this
	// callback; such changes apply from the next event.
	for (Iterator<SubsetListener> i = (new HashSet<SubsetListener> (_listeners)).iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactorAdded(me);
	}
    }

    public void interactorRemoved(SubsetEvent me) {
	// Unlike interactorAdded, this walks the live set.
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactorRemoved(me);
	}
    }

    public void interactorsUpdated(SubsetEvent me) {
	// Iterates a snapshot, as interactorAdded does.
	for (Iterator<SubsetListener> i = (new HashSet<SubsetListener>(_listeners)).iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactorsUpdated(me);
	}
    }

    public void interactionAdded(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactionAdded(me);
	}
    }

    public void interactionRemoved(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactionRemoved(me);
	}
    }

    public void interactionsUpdated(SubsetEvent me) {
	for (Iterator<SubsetListener> i = _listeners.iterator(); 
	     i.hasNext(); ) { 
	    SubsetListener sl = i.next();
	    sl.interactionsUpdated(me);
	}
    }

}

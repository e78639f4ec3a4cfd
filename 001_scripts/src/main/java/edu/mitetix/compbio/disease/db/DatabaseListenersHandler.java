package edu.mitetix.compbio.disease.db;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * this class implements the handling of listeners
 * both adds listeners and issues the appropriate method for each listener
 */
public class DatabaseListenersHandler {

	/**
	 * A HashSet, so adding the same listener twice has no effect and the call order is
	 * unspecified.
	 */
	private Set _listeners;

	// constructor for the listeners handler
	
	public DatabaseListenersHandler() {
		_listeners = new HashSet();
	}

	// add a listener to the handler
	
	public void addDatabaseListener(DatabaseListener dl) {
		_listeners.add(dl);
	}

	/** 
	 * Remove a listener from the list of listeners
	  */
	public void removeDatabaseListener(DatabaseListener dl) {
		_listeners.remove(dl);
	}

	//filter changed event (for all listeners)
	public void filterChanged(DatabaseEvent de) {
		Iterator i;
		DatabaseListener dl;

		// Iterating a copy lets listeners add or remove listeners during a callback without
		// ConcurrentModificationException. Such changes apply from the next event on. An exception
		// from one listener stops the rest.
		Set s = new HashSet(_listeners);
		i = s.iterator();
		while (i.hasNext()) {
			dl = (DatabaseListener) i.next();
			dl.filterChanged(de);
		}
	}
	

	//insert object event (for all listeners)
	public void objectInserted(DatabaseEvent de) {
		Iterator i;
		DatabaseListener dl;

		Set s = new HashSet(_listeners);
		i = s.iterator();
		while (i.hasNext()) {
			dl = (DatabaseListener) i.next();
			dl.objectInserted(de);
		}

	}

	//change object event (for all listeners)
	public void objectChanged(DatabaseUpdateEvent de) {
		Iterator i;
		DatabaseListener dl;

		Set s = new HashSet(_listeners);
		i = s.iterator();
		while (i.hasNext()) {
			dl = (DatabaseListener) i.next();
			dl.objectUpdated(de);
		}

	}

	//delete object event (for all listeners)
	public void objectDeleted(DatabaseEvent de) {
		Iterator i;
		DatabaseListener dl;

		Set s = new HashSet(_listeners);
		i = s.iterator();
		while (i.hasNext()) {
			dl = (DatabaseListener) i.next();
			dl.objectDeleted(de);
		}

	}

}

/*
 * Keeps PathwayComponents in a TreeSet ordered by LexicographicPathwayComponentsComparator and
 * exposes them by position as a Swing list model. Each successful add or remove notifies
 * collection listeners, then serialization listeners, then list-data listeners with the element's
 * sorted index. A null or unchanged add or remove notifies no one. Index lookups walk the set from
 * its start, so their cost grows with its size. Serialization writes only the set, and the
 * listener handlers are created anew and empty on read.
 */
package edu.mitetix.compbio.med.biology;

import edu.mitetix.compbio.med.util.event.CollectionEvent;
import edu.mitetix.compbio.med.util.event.CollectionListener;
import edu.mitetix.compbio.med.util.event.CollectionListenersHandler;
import edu.mitetix.compbio.med.util.event.SerializationEvent;
import edu.mitetix.compbio.med.util.event.SerializationListener;
import edu.mitetix.compbio.med.util.event.SerializationListenersHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * The PathwayComponentsList class represents a list (sorted set) of PathwayComponents.
 * <P>
 * In order to support the ListModel interface, the class extends the default implementation
 * of AbstractListModel.
 * @see edu.mitetix.compbio.med.biology.PathwayGraph
 */

public class PathwayComponentsList extends AbstractListModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Duplicates are decided by the comparator, not by equals: two distinct objects of the same
	 * class with the same symbol or ID, ignoring case (and, for proteins, the same species), count
	 * as one, and the second add returns false.
	 */
	private SortedSet _set = new TreeSet(new LexicographicPathwayComponentsComparator());
	// The listeners handlers are transient and are allocated again when objects of this class
	// are deserialized.
	private transient CollectionListenersHandler _clHandler = new CollectionListenersHandler();
	private transient SerializationListenersHandler _slHandler = new SerializationListenersHandler();
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		_slHandler.objectWritten(new SerializationEvent(this, out));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// defaultReadObject leaves the transient handlers null, so both are recreated before
		// objectRead fires; listeners registered before writing are not carried over.
		_clHandler = new CollectionListenersHandler();
		_slHandler = new SerializationListenersHandler();
		_slHandler.objectRead(new SerializationEvent(this, in));
	}

	/**
	 * Null is rejected here because the comparator throws ClassCastException on a null element.
	 */
	public boolean add(PathwayComponent pc) {
		if(pc == null) {
			return false;
		} else if(_set.add(pc)){
			// If we're here then the set has changed.
			// Tell it to listeners:
			_clHandler.objectAdded(new CollectionEvent(this, pc));
			_slHandler.objectChanged(new SerializationEvent(this));
			// The index is taken after insertion so it gives the sorted position: adding a Protein
			// to a list holding one SignalingMolecule and one Regulation reports index 1 (class
			// ranks 1, 2, 6).
			fireIntervalAdded(this, getIndex(pc), getIndex(pc));
			return true;
		}
		return false;
	}
	
	public boolean remove(PathwayComponent pc) {
		// The index must be read before removal, because afterwards the element is no longer found
		// and getIndex would return -1.
		int index = getIndex(pc);
		if(_set.remove(pc)) {
			// If we're here then the set has changed.
			// Tell it to listeners:
			_clHandler.objectRemoved(new CollectionEvent(this, pc));
			_slHandler.objectChanged(new SerializationEvent(this));
			fireIntervalRemoved(this, index, index);
			return true;
		}
		return false;
	}
	
	// Get the index of a PathwayComponent in this set.
	private int getIndex(PathwayComponent pc) {
		if(pc == null)
			return -1;
		int count = 0;
		for(Iterator i = _set.iterator(); i.hasNext(); count++) {
			// This walk matches by equals, while the set matches by the comparator; -1 means null
			// or not found.
			if(pc.equals(i.next())) {
				return count;
			}
		}
		return -1;
	}
	
	public Set getAllRegulations(PathwayComponent pc) {
		Set result = new HashSet();
		for(Iterator i = _set.iterator(); i.hasNext();) {
			Object temp = i.next();
			if(!(temp instanceof Regulation))
				continue;
			Regulation r = (Regulation)temp;
			// Ends are matched by identity, so an equal but distinct object finds nothing and the
			// result is empty.
			if(pc == r.getFirstPathwayComponent() || pc == r.getSecondPathwayComponent())
				result.add(r);
		}
		return result;
	}
	
	public Set getAllAssociations(PathwayComponent pc) {
		Set result = new HashSet();
		for(Iterator i = _set.iterator(); i.hasNext();) {
			Object temp = i.next();
			if(!(temp instanceof Association))
				continue;
			Association r = (Association)temp;
			// Ends are matched by identity here as well.
			if(pc == r.getFirstPathwayComponent() || pc == r.getSecondPathwayComponent())
				result.add(r);
		}
		return result;
	}
	
	public boolean contains(PathwayComponent pc) {
		return _set.contains(pc);
	}
	
	//Implementation of ListModel interface
	public int getSize() {
		return _set.size();
	}
	
	public int size() {
		return _set.size();
	}
	
	public Object getElementAt(int index) {
		// Valid indexes run from 0 to size-1; with three elements, index 3 throws.
		if(index < 0 || index >= _set.size()) {
			throw new IllegalArgumentException("Illegal index.");
		}
		int count = 0;
		for(Iterator i = _set.iterator(); i.hasNext(); count++) {
			if(count == index) {
				return i.next();
			}
			i.next();
		}
		throw new IllegalStateException("This line should not be reached.");
	}
	
	public Iterator iterator() {
		return _set.iterator();
	}
	
	public void addCollectionListener(CollectionListener cl) {
		_clHandler.addCollectionListener(cl);
	}
	
	public void removeCollectionListener(CollectionListener cl) {
		_clHandler.removeCollectionListener(cl);
	}
	
	public void addSerializationListener(SerializationListener sl) {
		_slHandler.addSerializationListener(sl);
	}

	public void removeSerializationListener(SerializationListener sl) {
		_slHandler.removeSerializationListener(sl);
	}

}

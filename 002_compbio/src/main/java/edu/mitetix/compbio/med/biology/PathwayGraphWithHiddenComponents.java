package edu.mitetix.compbio.med.biology;

import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.util.event.SerializationEvent;
import edu.mitetix.compbio.med.util.event.SerializationListener;

import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A pathway graph with the option to hide components, while still keeping them
 * as part of the graph. When a component is hidden, it is moved to a dedicated
 * list of hidden components, and removed from the pathway component lists of
 * this graph.
 * <p>
 * Listeners to events to this graph receive notifications when components are
 * hidden in addition to regular "add" and "remove" events.
 * 
 * @see PathwayGraph
 * @see PathwayGraphListener
 * @see PathwayGraphWithHiddenComponentsListener
 * @see PathwayGraphWithHiddenComponentsEventsHandler
 */
public class PathwayGraphWithHiddenComponents extends PathwayGraph implements
		Serializable, SerializationListener {

	/**
	 * Default class SUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The list of components hidden from the pathway graph
	 * 
	 * @serial
	 */
	private PathwayComponentsList _hiddenPathwayComponents = new PathwayComponentsList();

	/**
	 * Create a new pathway graph with hidden components.
	 * 
	 * @param name
	 *            the name of this graph.
	 */
	public PathwayGraphWithHiddenComponents(String name) {
		// The hidden list reports its changes to this graph, and objectChanged passes them on as
		// changes of this graph's serialized state.
		super(name);

		_hiddenPathwayComponents.addSerializationListener(this);
	}

	/**
	 * Write this graph to a stream
	 * 
	 * @param out
	 *            the stream to write to
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Read this graph from a stream
	 * 
	 * @param in
	 *            the stream to read from
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// The constructor does not run when an object is read from a stream, so the registration
		// it makes must be repeated after reading.
		in.defaultReadObject();

		// Listen again to changes in the hidden components list
		_hiddenPathwayComponents.addSerializationListener(this);
	}

	/**
	 * Get a list of the components hidden from the graph.
	 * 
	 * @return the list of hidden components.
	 */
	public PathwayComponentsList getHiddenPathwayComponents() {
		return _hiddenPathwayComponents;
	}

	/**
	 * Check if a pathway component has been hidden from the graph.
	 * 
	 * @param pc
	 *            the component to look for.
	 * @return true iff the component has been hidden.
	 */
	public boolean isHidden(PathwayComponent pc) {
		return _hiddenPathwayComponents.contains(pc);
	}

	/**
	 * Check if a pathway component is showing in this graph.
	 * 
	 * @param pc
	 *            the component to look for.
	 * @return true iff the component appears in this graph
	 */
	public boolean isShowing(PathwayComponent pc) {
		// This calls the superclass check, which looks only at the showing lists; contains in this
		// class also counts hidden components.
		return super.contains(pc);
	}

	/**
	 * Check if a pathway component is associated with this graph, either
	 * showing or hidden.
	 * 
	 * @param pc
	 *            the component to look for.
	 * @return true iff the component is showing or hidden in this graph
	 */
	public boolean contains(PathwayComponent pc) {
		return isHidden(pc) || isShowing(pc);
	}

	/**
	 * Add a pathway component to this graph.
	 * 
	 * @param pc
	 *            the component to add.
	 * @return the graph component representing the pathway component in this
	 *         graph, or null if the component is hidden.
	 */
	protected GraphComponent doAddPathwayComponent(PathwayComponent pc,
			Point location) {
		// Adding a hidden component does not show it again: it stays in the hidden list and null
		// is returned.
		if (_hiddenPathwayComponents.contains(pc))
			return null;

		return super.doAddPathwayComponent(pc, location);
	}

	/**
	 * Remove a pathway component from this graph.
	 * 
	 * @param pc
	 *            the component to remove.
	 * @return true iff the component was located and removed
	 */
	protected boolean doRemovePathwayComponent(PathwayComponent pc) {
		// A hidden component is never also in the showing lists, so removing it only touches the
		// hidden list.
		if (_hiddenPathwayComponents.contains(pc))
			return _hiddenPathwayComponents.remove(pc);

		return super.doRemovePathwayComponent(pc);
	}

	/**
	 * Hide a pathway component from this graph.
	 * 
	 * @param pc
	 *            the pathway component to hide.
	 */
	public void hidePathwayComponent(PathwayComponent pc) {
		// Blocking while the component moves from the showing lists to the hidden list lets both
		// steps produce at most one change notification, sent below only if any was held back.
		blockSerializationEventsNotification();

		try {
			if (doHidePathwayComponent(pc)) {
				// The cast relies on the handler having been created by addPathwayGraphListener in
				// this class; with no listeners there is no handler and no event.
				if (_pgeHandler != null) {
					((PathwayGraphWithHiddenComponentsEventsHandler) _pgeHandler)
							.componentHidden(new PathwayGraphEvent(this, pc));
				}
			}
		} finally {
			if (unblockSerializationEventsNotification() > 0) {
				objectSerializationChanged();
			}
		}
	}

	/**
	 * Hide a pathway component from this graph, without issuing an event.
	 * 
	 * @param pc
	 *            the pathway component to hide.
	 * @return true iff the component was hidden
	 */
	protected boolean doHidePathwayComponent(PathwayComponent pc) {
		// Null and already hidden components give false, so hiding the same component twice fires
		// only one event.
		if (pc == null || _hiddenPathwayComponents.contains(pc))
			return false;

		// The result is ignored, so a component that was not showing is still added to the hidden
		// list.
		super.doRemovePathwayComponent(pc);

		if (!_hiddenPathwayComponents.add(pc))
			throw new IllegalStateException(
					"Problems adding pathway component to hidden components list.");

		return true;
	}

	/**
	 * Add a listener to events to this graph
	 * 
	 * @param pgl
	 *            the listener to add
	 */
	public void addPathwayGraphListener(PathwayGraphListener pgl) {
		// The handler is created before delegating, so that it is of the subclass type that
		// componentHidden needs.
		if (_pgeHandler == null) {
			_pgeHandler = new PathwayGraphWithHiddenComponentsEventsHandler();
		}

		super.addPathwayGraphListener(pgl);
	}

	/*
	 * @see edu.mitetix.compbio.med.util.event.SerializationListener#objectChanged(edu.mitetix.compbio.med.util.event.SerializationEvent)
	 */
	public void objectChanged(SerializationEvent e) {
		objectSerializationChanged();
	}

	/* @see edu.mitetix.compbio.med.util.event.SerializationListener#objectRead(edu.mitetix.compbio.med.util.event.SerializationEvent) */
	public void objectRead(SerializationEvent e) {
	}

	/* @see edu.mitetix.compbio.med.util.event.SerializationListener#objectWritten(edu.mitetix.compbio.med.util.event.SerializationEvent) */
	public void objectWritten(SerializationEvent e) {
	}

}

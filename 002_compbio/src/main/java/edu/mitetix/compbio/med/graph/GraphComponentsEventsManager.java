package edu.mitetix.compbio.med.graph;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * The GraphComponentsEventsManager class keeps the registered node and edge listeners and dispatches
 * graph component events to them.
 * 
 */
class GraphComponentsEventsManager {

	/**
	 * Vectors allow duplicates: a listener added twice is notified twice, and one remove drops
	 * only the first copy. Listeners are called in registration order.
	 */
	Vector _nodeListeners = new Vector();

	Vector _edgeListeners = new Vector();

	/**
	 * Add a new node Listener
	 * 
	 * @param nl
	 *            NodeListener
	 */
	public void addNodeListener(NodeListener nl) {
		// Null listeners are ignored, so dispatch never meets a null entry.
		if (nl != null) {
			_nodeListeners.addElement(nl);
		}
	}

	// Edge release events are not dispatched to the listeners.
	public void notifyEdgeReleased(EdgeEvent ee) {
	}

	/**
	 * An exception thrown by one listener stops delivery to the rest.
	 */
	public void notifyNodeReleased(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		// The Vector enumeration is not fail-fast. A listener added or removed during dispatch
		// changes which listeners the loop reaches instead of causing an exception.
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodeReleased(ne);
		}

	}

	/**
	 * Remove node Listener
	 * 
	 * @param nl
	 *            NodeListener
	 */
	public void removeNodeListener(NodeListener nl) {
		// Removal compares with equals and drops only the first matching entry.
		if (nl != null) {
			_nodeListeners.removeElement(nl);
		}
	}

	/**
	 * Add edge Listener
	 * 
	 * @param el
	 *            EdgeListener
	 */
	public void addEdgeListener(EdgeListener el) {
		if (el != null) {
			_edgeListeners.addElement(el);
		}
	}

	/**
	 * Remove edge Listener
	 * 
	 * @param el
	 *            EdgeListener
	 */
	public void removeEdgeListener(EdgeListener el) {
		if (el != null) {
			_edgeListeners.removeElement(el);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ne
	 *            NodeEvent
	 */
	void notifyNodeEntered(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodeEntered(ne);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ne
	 *            NodeEvent
	 */
	void notifyNodeExited(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodeExited(ne);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ne
	 *            NodeEvent
	 */
	void notifyNodeDragged(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodeDragged(ne);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ne
	 *            NodeEvent
	 */
	void notifyNodeDoubleClicked(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodeDoubleClicked(ne);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ne
	 *            NodeEvent
	 */
	void notifyNodePopupMenuRequested(NodeEvent ne) {
		if (_nodeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _nodeListeners.elements();
		while (en.hasMoreElements()) {
			NodeListener nl = (NodeListener) en.nextElement();
			nl.nodePopupMenuRequested(ne);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ee
	 *            EdgeEvent
	 */
	void notifyEdgeEntered(EdgeEvent ee) {
		// Edge events go only to edge listeners, and node events only to node listeners.
		if (_edgeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _edgeListeners.elements();
		while (en.hasMoreElements()) {
			EdgeListener nl = (EdgeListener) en.nextElement();
			nl.edgeEntered(ee);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ee
	 *            EdgeEvent
	 */
	void notifyEdgeExited(EdgeEvent ee) {
		if (_edgeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _edgeListeners.elements();
		while (en.hasMoreElements()) {
			EdgeListener nl = (EdgeListener) en.nextElement();
			nl.edgeExited(ee);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ee
	 *            EdgeEvent
	 */
	void notifyEdgeDragged(EdgeEvent ee) {
		if (_edgeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _edgeListeners.elements();
		while (en.hasMoreElements()) {
			EdgeListener nl = (EdgeListener) en.nextElement();
			nl.edgeDragged(ee);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ee
	 *            EdgeEvent
	 */
	void notifyEdgeDoubleClicked(EdgeEvent ee) {
		if (_edgeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _edgeListeners.elements();
		while (en.hasMoreElements()) {
			EdgeListener nl = (EdgeListener) en.nextElement();
			nl.edgeDoubleClicked(ee);
		}
	}

	/**
	 * 
	 * Method used by the graph canvas to notify system on the occpurance of this event
	 * 
	 * @param ee
	 *            EdgeEvent
	 */
	void notifyEdgePopupMenuRequested(EdgeEvent ee) {
		if (_edgeListeners.isEmpty()) {
			return;
		}
		Enumeration en = _edgeListeners.elements();
		while (en.hasMoreElements()) {
			EdgeListener nl = (EdgeListener) en.nextElement();
			nl.edgePopupMenuRequested(ee);
		}
	}

}

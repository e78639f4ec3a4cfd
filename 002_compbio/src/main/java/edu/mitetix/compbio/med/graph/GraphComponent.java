package edu.mitetix.compbio.med.graph;

import java.awt.Point;
import java.util.HashSet;
import java.util.Set;

/**
 * GraphComponent class is an abastract class for the two graph component classes - Node and Edge.
 * 
 */
public abstract class GraphComponent {

	/** name - The name of the graph component. */
	protected String _name;

	/** _userData - space to put your own thing in. */
	protected Object _userData;

	/** _edges - All edges connected to the graph component. */
	protected Set _edges = new HashSet();

	/** The edges for which the graph component is the destination. */
	protected Set _incomingEdges = new HashSet();

	/** The edges for which the graph component is the source. */
	protected Set _outgoingEdges = new HashSet();

	/**
	 * Set the name of the graph component.
	 * 
	 * @param newName
	 *            The new name of the graph component.
	 */
	public void setName(String newName) {
		_name = newName;
	}

	/**
	 * Get the name of the component.
	 * 
	 * @return the graph component's name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Method getUserData - Get user data
	 * 
	 * @return Object - the userData.
	 */
	public Object getUserData() {
		return _userData;
	}

	/**
	 * Method setUserData - set user data
	 * 
	 * @param ud
	 *            - userdata
	 */
	public void setUserData(Object ud) {
		_userData = ud;
	}

	/**
	 * Remove the given edge from this GraphComponent.
	 * 
	 * @param e
	 *            The Edge to be removed from the GraphComponent.
	 */
	public boolean removeEdge(Edge e) {
		// The first component is treated as the source and the second as the destination. An edge
		// from this component to itself is handled only on the outgoing side. An edge not attached
		// here throws IllegalArgumentException.
		if (e.getFirstGraphComponent() == this) {
			return removeOutgoingEdge(e);
		} else if (e.getSecondGraphComponent() == this) {
			return removeIncomingEdge(e);
		} else {
			throw new IllegalArgumentException("Edge received does not have this as a component.");
		}

	}

	/**
	 * Method getConnectingEdges - Get all edges connected to this GraphComponent
	 * 
	 * @return Set
	 */
	public Set getConnectingEdges() {
		// Returns the field itself, so callers that change the set change this component's edges.
		return _edges;
	}

	/**
	 * Method addEdge adds already existing edge to node edge list.
	 * 
	 * @param e
	 *            Edge
	 */
	public void addEdge(Edge e) {
		// Follows the same source and destination rule as removeEdge. The sets ignore duplicates,
		// so adding the same edge again is harmless.
		if (e.getFirstGraphComponent() == this) {
			addOutgoingEdge(e);
		} else if (e.getSecondGraphComponent() == this) {
			addIncomingEdge(e);
		} else {
			throw new IllegalArgumentException("Edge received does not have this as a component.");
		}
	}

	/**
	 * Add Edge e as an incoming edge of the graph component.
	 * 
	 * @param e
	 *            The edge to be added as an incoming edge.
	 */
	public void addIncomingEdge(Edge e) {
		// _edges is kept as the union of incoming and outgoing edges, and every add and remove
		// updates both sets.
		_incomingEdges.add(e);
		_edges.add(e);
	}

	/**
	 * Add Edge e as an outgoing edge of the graph component.
	 * 
	 * @param e
	 *            The edge to be added as an outgoing edge.
	 */
	public void addOutgoingEdge(Edge e) {
		_outgoingEdges.add(e);
		_edges.add(e);
	}

	/**
	 * Remove Edge e from the graph components incoming edges and from the connected edges.
	 * Throws IllegalStateException if e is not an incoming edge.
	 * 
	 * @param e
	 *            The edge to be removed.
	 */
	public boolean removeIncomingEdge(Edge e) {
		// Removing an edge that is not incoming throws IllegalStateException instead of returning
		// false, so the return value is always true.
		if (_incomingEdges.remove(e) == false) {
			throw new IllegalStateException("Something wrong with outgoing edge deletion");
		}
		_edges.remove(e);
		return true;
	}

	/**
	 * Remove Edge e from the graph components outgoing edges and from the connected edges.
	 * Throws IllegalStateException if e is not an outgoing edge.
	 * 
	 * @param e
	 *            The edge to be removed.
	 */
	public boolean removeOutgoingEdge(Edge e) {
		if (_outgoingEdges.remove(e) == false) {
			throw new IllegalStateException("Something wrong with outgoing edge deletion");
		}

		_edges.remove(e);
		return true;
	}

	/*-------------------------------------------------------------------*
	 *
	 *              abstract and set/get methods
	 * 
	 *-------------------------------------------------------------------*/

	/**
	 * Get the location of the graph component
	 * 
	 * @return The graph component's location
	 */
	public abstract Point getLocation();

	/**
	 * Set the location of the graph component
	 * 
	 * @param location
	 *            The location to be set for the graph component
	 */
	public abstract void setLocation(Point location);

	/**
	 * Method getIncomingEdges. Get incoming edges
	 * 
	 * @return Set incoming edges set
	 */
	public Set getIncomingEdges() {
		return _incomingEdges;
	}

	/**
	 * Method getOutgoingEdges. Get outgoing edges
	 * 
	 * @return Set outgoing edges set
	 */
	public Set getOutgoingEdges() {
		return _outgoingEdges;
	}

}

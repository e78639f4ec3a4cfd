package edu.mitetix.compbio.med.graph;

/**
 * An interface implemented by objects providing the required
 * methods needed to react to events from specific edges.
 *
 */
public interface EdgeListener {

	/**
	 * Called whenever the mouse cursor enters a specific edge.
	 *
	 * @param edgeEvent an edge event containing the edge involved in the event
	 */
	public void edgeEntered(EdgeEvent edgeEvent);

	/**
	 * Called whenever the mouse cursor exits a specific edge.
	 *
	 * @param edgeEvent an edge event containing the edge involved in the event
	 */
	public void edgeExited(EdgeEvent edgeEvent);

	/**
	 * Called whenever the mouse is being dragged while the cursor is
	 * in an edge.
	 *
	 * @param edgeEvent an edge event containing the edge involved in the event
	 */
	public void edgeDragged(EdgeEvent edgeEvent);

	/**
	 * Called whenever a double click is performed within a specific edge.
	 *
	 * @param edgeEvent an edge event containing the edge involved in the event
	 */
	public void edgeDoubleClicked(EdgeEvent edgeEvent);

	/**
	 * Called whenever a popup menu trigger event is performed within a specific edge.
	 *
	 * @param edgeEvent an edge event containing the edge involved in the event
	 */
	public void edgePopupMenuRequested(EdgeEvent edgeEvent);
}

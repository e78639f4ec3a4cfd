/*
 * Callbacks for pointer activity on one node: entering, leaving, dragging, releasing,
 * double-clicking and requesting a popup menu.
 */
package edu.mitetix.compbio.med.graph;

public interface NodeListener {
    abstract public void nodeEntered(NodeEvent ne);
    abstract public void nodeExited(NodeEvent ne);
    abstract public void nodeDragged(NodeEvent ne);
    abstract public void nodeDoubleClicked(NodeEvent ne);
    abstract public void nodePopupMenuRequested(NodeEvent ne);
    abstract public void nodeReleased(NodeEvent ne);
}

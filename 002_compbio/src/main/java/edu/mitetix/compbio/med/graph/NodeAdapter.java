/*
 * Implements every NodeListener callback as a no-op, so a subclass can override only the events it
 * needs.
 */
package edu.mitetix.compbio.med.graph;

public class NodeAdapter implements NodeListener {
	public void nodeEntered(NodeEvent e) { }
	public void nodeExited(NodeEvent e) { }
	public void nodeDragged(NodeEvent e) { }
	public void nodeDoubleClicked(NodeEvent e) { }
	public void nodePopupMenuRequested(NodeEvent e) { }
    public void nodeReleased(NodeEvent ne) { }
}

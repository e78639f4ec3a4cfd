package edu.mitetix.compbio.med.graph;

/**
 * An empty implementation of <code>EdgeListener</code> interface
 * that can be extended by other classes requiring only some of
 * the <code>EdgeListener</code> methods to be implemented.
 *
 */
public class EdgeAdapter implements EdgeListener {
	/**
	 * Every callback is empty, so subclasses override only the events they need.
	 */
	public void edgeEntered(EdgeEvent edgeEvent) {}
	public void edgeExited(EdgeEvent edgeEvent) {}
	public void edgeDragged(EdgeEvent edgeEvent) {}
	public void edgeDoubleClicked(EdgeEvent edgeEvent) {}
	public void edgePopupMenuRequested(EdgeEvent edgeEvent) {}
}

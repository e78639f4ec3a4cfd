package edu.mitetix.compbio.med.graph;

/**
* A listener for Graph that deals with selections of its GraphComponent
* objects.
*/
public interface GraphSelectionListener extends GraphListener {
	/**
	 * Reached for types 31 to 36. Types 0 and 30 arrive as graphChanged.
	 */
	public abstract void graphNodeSelected (GraphEvent e);
	public abstract void graphNodeUnselected (GraphEvent e);
	public abstract void graphEdgeSelected (GraphEvent e);
	public abstract void graphEdgeUnselected (GraphEvent e);
}

package edu.mitetix.compbio.med.graph;

/**
* A listener for Graph that deals with selections of its GraphComponent
* objects.
*/
public interface GraphSelectionListener extends GraphListener {
	/**
	 * Reached for types 30 to 36. Types 0, 30 and 31 all arrive at graphNodeSelected.
	 */
	public abstract void graphNodeSelected (GraphEvent e);
	public abstract void graphNodeUnselected (GraphEvent e);
	public abstract void graphEdgeSelected (GraphEvent e);
	public abstract void graphEdgeUnselected (GraphEvent e);
}

package edu.mitetix.compbio.med.graph;

/**
* A listener for a Graph that deals with moves and dimensions of its 
* GraphComponents.
*/
public interface GraphLayoutListener extends GraphListener {
	/**
	 * GraphEventsManager calls these for types 21 to 25 in this order. Types 0 and 20 arrive as
	 * graphChanged.
	 */
	public abstract void graphNodeMoved (GraphEvent e);
	public abstract void graphNodeLocationLocked (GraphEvent e);
	public abstract void graphNodeLocationUnlocked (GraphEvent e);
	public abstract void graphEdgeMoved (GraphEvent e);
	public abstract void graphDimensionChanged (GraphEvent e);
}

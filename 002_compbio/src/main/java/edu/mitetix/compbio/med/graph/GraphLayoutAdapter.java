/*
 * Gives every GraphLayoutListener callback and graphChanged an empty body, so a subclass overrides
 * only the layout events it cares about and ignores the rest.
 */
package edu.mitetix.compbio.med.graph;

public class GraphLayoutAdapter implements GraphLayoutListener {

	//GraphLayoutListener methods:	
	public  void graphNodeMoved (GraphEvent e) {
	}
	
	public void graphNodeLocationLocked (GraphEvent e) {
	}
	
	public void graphNodeLocationUnlocked (GraphEvent e) {
	}
	
	public void graphEdgeMoved (GraphEvent e) {
	}
	
	/**
	 * GraphEventsManager calls this for event type 25.
	 */
	public void graphDimensionChanged (GraphEvent e) {
	}
	//GraphLayoutListener methods - end
	
	//GraphListener methods:
	public void graphChanged(GraphEvent e) {
	}
	//GraphListener methods - end
}

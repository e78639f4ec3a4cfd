package edu.mitetix.compbio.med.graph;

/**
 * Every selection callback and graphChanged are empty, so subclasses override only what they
 * handle.
 */
public class GraphSelectionAdapter implements GraphSelectionListener {

	//GraphSelectionListener methods:	
	public void graphNodeSelected (GraphEvent e) {
	}
	
	public void graphNodeUnselected (GraphEvent e) {
	}
	
	public void graphEdgeSelected (GraphEvent e) {
	}
	
	public void graphEdgeUnselected (GraphEvent e) {
	}
	//GraphSelectionListener methods - end
	
	//GraphListener methods:
	public void graphChanged(GraphEvent e) {
	}
	//GraphListener methods - end
}

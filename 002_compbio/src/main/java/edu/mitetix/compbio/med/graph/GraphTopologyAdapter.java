/*
 * Gives every GraphTopologyListener callback and graphChanged an empty body, so a subclass
 * overrides only the topology events it needs.
 */
package edu.mitetix.compbio.med.graph;

public class GraphTopologyAdapter implements GraphTopologyListener {

	//GraphTopologyListener methods:	
	public void graphNodeAdded (GraphEvent e) {
	}
	
	public void graphNodeRemoved (GraphEvent e) {	
	}
	
	public void graphEdgeAdded (GraphEvent e) {		
	}
	
	public void graphEdgeRemoved (GraphEvent e) {	
	}
	
	/**
	 * GraphEventsManager calls this for event type 17, and the method below for type 18.
	 */
	public void graphEdgeFirstGCChanged (GraphEvent e) {	
	}
	
	public void graphEdgeSecondGCChanged (GraphEvent e) {	
	}
	//GraphTopologyListener methods - end
	
	//GraphListener methods:
	public void graphChanged(GraphEvent e) {	
	}
	//GraphListener methods - end
}

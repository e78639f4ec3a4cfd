package edu.mitetix.compbio.med.graph;

/**
* A general listener for a Graph.
*/
public interface GraphListener {
	
	/**
	* Invoked when any change occurs in a Graph object.
	* Should notice that the entire graph has changed.
	* This method should not perform changes on the Graph object.
	*/
	public abstract void graphChanged(GraphEvent e);
}

/*
 * Listens for node and edge events on a sub-network view and reacts only to popup requests,
 * passing the node or edge to the frame's menu methods; all other events are ignored.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgeEvent;
import edu.mitetix.compbio.med.graph.EdgeListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;

/**
 * Controller for interactions frames (i.e. sub-network representations)
 */
public class InteractionsFrameController implements NodeListener, EdgeListener {
	private InteractionsFrame _frame = null;
	
	public InteractionsFrameController(InteractionsFrame f) {
		_frame = f;
	}
	
	public void nodeDoubleClicked(NodeEvent e) {}
	
	/**
	 * The event's source node is handed to the frame, which forwards it to its panel's node popup.
	 */
	public void nodePopupMenuRequested(NodeEvent e) {
		Node n = e.getSource();
		_frame.popupNodeMenu(n);
	}
	
	public void nodeDragged(NodeEvent e) {}
	
	public void nodeEntered(NodeEvent e) {}
	
	public void nodeExited(NodeEvent e) {}
	
	public void nodeReleased(NodeEvent e) {}
	
	public void edgeDoubleClicked(EdgeEvent e) {}
	
	public void edgePopupMenuRequested(EdgeEvent e) {
		Edge ed = e.getSource();
		_frame.popupEdgeMenu(ed);
	}
	
	public void edgeExited(EdgeEvent e) {}
	
	public void edgeEntered(EdgeEvent e) {}
	
	public void edgeDragged(EdgeEvent e) {}
}

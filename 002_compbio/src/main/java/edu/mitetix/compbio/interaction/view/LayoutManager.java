package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.gui.graph.NodePaintingFrame;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.layout.GraphLayoutThread;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;

import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LayoutManager {

	/**
	 * A null value means the graph is registered but has no running thread, which is why isRunning
	 * tests the value and not the key.
	 */
	private HashMap _layoutsMap = new HashMap();	// Graph to GraphLayoutThread reference

	public GraphLayoutThread getLayoutThread( Graph graph ) {
		return (GraphLayoutThread)_layoutsMap.get(graph);
	}

	/**
	 * Indicates if the layout is in the process of running
	 */
	public boolean isRunning(Graph graph){
		if (_layoutsMap.get(graph) != null){
			return true;
		}
		else{
			return false;
		}
	}

	/** registers the graph with no running layout thread */
	public void manageGraph( Graph graph ) {
		_layoutsMap.put( graph, null );
	}

	public boolean prepareForShutdown() {
		return true;
	}

	public void shutDown() {
		System.out.println("LayoutManager is quitting...");
		stopAllLayoutThreads();
	}

	public void startLayoutThread(Graph ipv, Set ignoredEdges, NodePaintingFrame npf) {
		stopLayoutThread(ipv);
		// stopAllLayoutThreads also clears the map, so at most one layout thread runs and other
		// graphs stop being registered. This graph is re-added below.
		stopAllLayoutThreads();

		GraphLayoutThread layoutThread = new SpringsAndGravityWithClasses(null);

		// coinciding nodes can wreak havoc with the layout calculations, so shift them
		// by a random number, up to 30 pixels in each direction.
		spreadGraph(ipv);

		layoutThread.setFrame(npf);
		layoutThread.setGraphModel(ipv);
		layoutThread.start();

		_layoutsMap.put( ipv, layoutThread );

	}


	/** if a node has the same location as the first node or the previous node,
	 * shift it by an integral number of pixels in the X and Y directions
	 */
	public static void spreadGraph(Graph graph) {
		Iterator i = graph.getNodes().iterator();
		if (graph.getNodes().isEmpty()) {
			return;
		}
		// Only the first and previous nodes are compared, and a shift can be 0, so coinciding
		// nodes may remain. The point returned by getLocation is changed in place.
		Point firstP = ((Node)i.next()).getLocation();
		Point prevP = firstP;
		while (i.hasNext()) {
			Point nextP = ((Node)i.next()).getLocation();
			if (nextP.equals(firstP) || nextP.equals(prevP)) {
				// add a random shift
				int randX = (int)(Math.random() * 30.0);
				int randY = (int)(Math.random() * 30.0);
				nextP.setLocation(nextP.getX() + randX, nextP.getY() + randY);
			}
			prevP = nextP;
		}
	}

	public boolean hasDirectedEdges(Graph g) {
		Iterator i = g.getEdges().iterator();
		while (i.hasNext()) {
			Edge e = (Edge)i.next();
			if (e.isDirected()) {
				return true;
			}
		}
		return false;
	}

	public void stopAllLayoutThreads(){
		Graph graph;
		// stopLayoutThread only overwrites existing keys, which does not change the map's
		// structure, so this iteration stays valid.
		Iterator i = _layoutsMap.keySet().iterator();
		while (i.hasNext()){
			graph = (Graph)i.next();
			if (_layoutsMap.get(graph) != null) {
				stopLayoutThread(graph);
			}
		}
		_layoutsMap.clear();
	}

	public void stopLayoutThread(Graph graph) {
		GraphLayoutThread layoutThread = (GraphLayoutThread)_layoutsMap.get(graph);
		if ( layoutThread == null ) {
			return;
		}
		layoutThread.stopRunning();
		try {
			// Waits at most 3 seconds. The entry is cleared even if the thread has not finished.
			layoutThread.join(3000);
		}
		catch ( Exception e ) {
			System.err.println("*** While waiting for layout thread to join: " + e);
		}
		// Keeps the graph registered with no thread.
		_layoutsMap.put(graph, null);
	}

	public void unmanageGraph(Graph graph) {
		stopLayoutThread(graph);
		_layoutsMap.remove(graph);
	}
}

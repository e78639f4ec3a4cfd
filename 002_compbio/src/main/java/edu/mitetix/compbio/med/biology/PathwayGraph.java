package edu.mitetix.compbio.med.biology;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.util.event.SerializationEvent;
import edu.mitetix.compbio.med.util.event.SerializationListener;
import edu.mitetix.compbio.med.util.event.SerializationListenersHandler;

import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The PathwayGraph class represents a Pathway graph consisting of PathwayComponent objects.
 * It encapsulates a graph model.
 */
public class PathwayGraph implements Serializable {
	private static final long serialVersionUID = 1L;
	// Model of the pathway graph
	protected Graph _graphModel;
	// Cache of the PathwayComponents mapping to their graph components
	private transient Map _PCToGCMapping = new HashMap();
	// Cache of the NodePathwayEdges that we have currently in this graph
	private transient Set _NodePathwayEdges = new HashSet();
	// Graph event handler.
	protected transient PathwayGraphEventsHandler _pgeHandler = null;
	// Serialization listeners handler. Supplies means for listening.
	private transient SerializationListenersHandler _slHandler = new SerializationListenersHandler();
	// Serialization event handler. It listens to the graph model's change events and
	// passes them on to the local Serialization listeners, unless notification is blocked.
	private transient SerializationEventsHandler _seHandler = new SerializationEventsHandler();
	
	/**
	 * Constructor of PathwayGraph instances. Accepts a name resembling the content of the
	 * graph.
	 * @param name name of the PathwayGraph to be constructed. If null - assigned default name.
	 */
	public PathwayGraph(String name) {
		_graphModel = new Graph(name == null ? "New Pathway graph" : name);
		// Change events from the model reach this object's serialization listeners through
		// _seHandler.
		_graphModel.addSerializationListener(_seHandler);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		_slHandler.objectWritten(new SerializationEvent(this, out));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Caches are rebuilt before objectRead fires, so listeners see a usable graph.
		resetCaches();
		_slHandler = new SerializationListenersHandler();
		_seHandler = new SerializationEventsHandler();
		// The transient handler is not restored, so a new one must be registered on the model.
		_graphModel.addSerializationListener(_seHandler);
		_slHandler.objectRead(new SerializationEvent(this, in));
	}

	/**
	 * Every graph component's user data is taken to be a PathwayComponent. A PathwayEdge held by a
	 * Node is recorded as placed as a node.
	 */
	private void resetCaches() {
		_PCToGCMapping = new HashMap();
		_NodePathwayEdges = new HashSet();
		Set graphComponents = _graphModel.getGraphComponents();
		for(Iterator i = graphComponents.iterator(); i.hasNext();) {
			GraphComponent gc = (GraphComponent)i.next();
			PathwayComponent pc = (PathwayComponent)gc.getUserData();
			_PCToGCMapping.put(pc, gc);
			if(gc instanceof Node) {
				if(pc instanceof PathwayEdge) {
					_NodePathwayEdges.add(pc);
				}
			}
		}
	}
	
	/**
	 * Retrieve the graph model of the specific graph.
	 * @return the graph model of the specific graph.
	 */
	public Graph getGraphModel() {
		return _graphModel;
	}

	/**
	 * Add a PathwayComponent to the graph on an optional location.
	 * @param pc PathwayComponent to be added to the graph.
	 * @param location location to place the GraphComponent of the corresponding PathwayComponent.
	 * This argument is used only if the PathwayComponent is placed in the graph as a node.
	 * @return the graph component corresponding to the given PathwayComponent. If the specific
	 * PathwayComponent is already contained in the graph this method returns its corresponding
	 * GraphComponent.
	 */
	public GraphComponent addPathwayComponent(PathwayComponent pc, Point location) {
		GraphComponent gc;
		// While blocked, model change events on this thread are only counted. Blocking twice on
		// one thread throws IllegalStateException.
		_seHandler.blockChangeNotification();
		try {
			gc = doAddPathwayComponent(pc, location);
			if(gc != null && _pgeHandler != null) {
				_pgeHandler.componentAdded(new PathwayGraphEvent(this, pc));
			}
		} finally {
			// One aggregated change event fires for the whole operation, and only if the model
			// reported at least one change.
			if(_seHandler.unblockChangeNotification() > 0) {
				_slHandler.objectChanged(new SerializationEvent(this));
			}
		}
		// An already contained component returns its existing graph component rather than null.
		if(gc == null && _PCToGCMapping.containsKey(pc)) {
			gc = (GraphComponent)_PCToGCMapping.get(pc);
		}
		return gc;
	}

	protected GraphComponent doAddPathwayComponent(PathwayComponent pc, Point location) {
		PathwayComponent firstPC, secondPC;
		GraphComponent firstGC, secondGC;
		GraphComponent gc;

		// Null means nothing was added, and no componentAdded event fires.
		if(pc == null || _PCToGCMapping.containsKey(pc)) {
			// The PathwayComponent is already contained in this graph.
			return null;
		}

		if(pc instanceof PathwayNode) {
			// Just add the Node.
			gc = createGraphNode(pc, location);
		} else if(pc instanceof PathwayEdge) {
			PathwayEdge temp = (PathwayEdge)pc;
			firstPC = temp.getFirstPathwayComponent();
			secondPC = temp.getSecondPathwayComponent();
			// Search for associated GraphComponents of firstPC & secondPC.
			firstGC = (GraphComponent)_PCToGCMapping.get(firstPC);
			secondGC = (GraphComponent)_PCToGCMapping.get(secondPC);
			// Without both ends in the graph the PathwayEdge is placed as a node.
			if(firstGC == null || secondGC == null) {
				gc = createGraphNode(pc, location);
			} else {
				gc = createGraphEdge(pc, firstGC, secondGC);
			}
		} else {
			throw new IllegalArgumentException("Untreated PathwayComponent type: " + pc);
		}
		// Any newly added component may be the missing end of edges that were placed as nodes.
		convertNodePathwayEdgesToEdges(pc);
		return gc;
	}

	private void convertNodePathwayEdgesToEdges(PathwayComponent pc) {
		// Iterates a copy because each conversion removes entries from _NodePathwayEdges.
		Set tempNodePathwayEdges = new HashSet(_NodePathwayEdges);
		PathwayEdge npe;
		PathwayComponent firstPC;
		PathwayComponent secondPC;
		for(Iterator i = tempNodePathwayEdges.iterator(); i.hasNext();) {
			npe = (PathwayEdge)i.next();
			firstPC = npe.getFirstPathwayComponent();
			secondPC = npe.getSecondPathwayComponent();
			// Conversion happens when pc is one end and the other end is already mapped. For
			// example, edge X between A and B, added before B, sits as a node; adding B turns X
			// into an edge.
			if(pc.equals(firstPC) && _PCToGCMapping.containsKey(secondPC) ||
					pc.equals(secondPC) && _PCToGCMapping.containsKey(firstPC)) {
				// Convert this NodePathwayEdge to an edge in the graph.
				convertNodePathwayEdgeToEdge((Node)_PCToGCMapping.get(npe),
					(GraphComponent)_PCToGCMapping.get(firstPC),
					(GraphComponent)_PCToGCMapping.get(secondPC));
			}
		}
	}

	/**
	 * Edges that target the node are retargeted to the new edge before the node is removed.
	 */
	private Edge convertNodePathwayEdgeToEdge(Node n, GraphComponent firstGC, GraphComponent secondGC) {
		Edge e = createGraphEdge((PathwayComponent)n.getUserData(), firstGC, secondGC);
		Edge ce;
		// The iterator is re-fetched each round because retargeting changes the node's connecting
		// edges. The loop ends only when none remain.
		for(Iterator it = n.getConnectingEdges().iterator(); it.hasNext(); it = n.getConnectingEdges().iterator()) {
			ce = (Edge)it.next();
			// A node-placed edge may only be the target of other edges. Any edge leaving it aborts
			// with an exception.
			if(!n.equals(ce.getSecondGraphComponent()))
				throw new IllegalStateException("NodePathwayEdge must be and can only be the target of the other edge.");
			_graphModel.changeEdgeSecondGC(ce, e);
		}
		// The mapping now points to the new edge, so removing n leaves that mapping intact.
		removeGraphComponent(n);
		return e;
	}

	/**
	 * removes a PathwayComponent from the graph.
	 * @param pc PathwayComponent to be removed. If not contained in the graph, nothing happens.
	 */
	public void removePathwayComponent(PathwayComponent pc) {
		_seHandler.blockChangeNotification();
		try {
			if(doRemovePathwayComponent(pc) && _pgeHandler != null) {
				_pgeHandler.componentRemoved(new PathwayGraphEvent(this, pc));
			}
		} finally {
			if(_seHandler.unblockChangeNotification() > 0) {
				_slHandler.objectChanged(new SerializationEvent(this));
			}
		}
	}

	protected boolean doRemovePathwayComponent(PathwayComponent pc) {
		if(pc == null || !_PCToGCMapping.containsKey(pc)) {
			return false;
		}
		GraphComponent gc = (GraphComponent)_PCToGCMapping.get(pc);
		Edge e;
		// Each round removes or converts one connecting edge, so the iterator is re-fetched until
		// gc has none left.
		for(Iterator i = gc.getConnectingEdges().iterator(); i.hasNext(); i = gc.getConnectingEdges().iterator()) {
			e = (Edge)i.next();
			// An edge that other edges attach to is not dropped with its end. It is turned back
			// into a node at its location.
			if(!e.getConnectingEdges().isEmpty()) {
				// Convert this EdgePathwayEdge to a node
				convertEdgePathwayEdgeToNode(e, e.getLocation());
			} else {
				removeGraphComponent(e);
			}
		}
		// removeGraphComponent throws on failure, so reaching here returns true.
		return removeGraphComponent(gc);
	}
	
	private Node convertEdgePathwayEdgeToNode(Edge e, Point location) {
		Node n = createGraphNode((PathwayComponent)e.getUserData(), location);
		Edge ce;
		// Re-fetched each round since retargeting empties the edge's connecting edges one by one.
		for(Iterator it = e.getConnectingEdges().iterator(); it.hasNext(); it = e.getConnectingEdges().iterator()) {
			ce = (Edge)it.next();
			if(!e.equals(ce.getSecondGraphComponent()))
				throw new IllegalStateException("EdgePathwayEdge must be and can only be the target of the other edge.");
			_graphModel.changeEdgeSecondGC(ce, n);
		}
		// The new node is already mapped, so removing e leaves pc mapped to the node.
		removeGraphComponent(e);
		return n;
	}
	
	protected Node createGraphNode(PathwayComponent pc, Point location) {
		// Create graph component.
		Node temp;
		String name = pc.getID();
		if(pc instanceof PathwayNode)
			name = ((PathwayNode)pc).getSymbol();
		if((temp = _graphModel.createNode(name, location, pc)) == null) {
			throw new IllegalStateException("Problems creating node.");
		}
		// This replaces any previous mapping for pc, which the conversions rely on before removing
		// the old component.
		_PCToGCMapping.put(pc, temp);
		if(pc instanceof PathwayEdge) {
			_NodePathwayEdges.add(pc);
		}
		return temp;
	}
	
	protected Edge createGraphEdge(PathwayComponent pc, GraphComponent firstGC, GraphComponent secondGC) {
		Edge temp;
		if((temp = _graphModel.createEdge(pc.getID(), firstGC, secondGC, true, null, pc)) == null) {
			throw new IllegalStateException("Problems creating node.");
		}
		_PCToGCMapping.put(pc, temp);
		return temp;
	}
	
	// Quickly remove a GraphComponent from the graph.
	protected boolean removeGraphComponent(GraphComponent gc) {
		// A null or failed removal throws instead of returning false.
		if(gc != null && _graphModel.removeGraphComponent(gc)) {
			PathwayComponent pc = (PathwayComponent)gc.getUserData();
			// This is checked by identity so that removing a replaced node or edge does not unmap
			// its replacement.
			if(_PCToGCMapping.get(pc) == gc)
				_PCToGCMapping.remove(pc);
			if(gc instanceof Node) {
				if(pc instanceof PathwayEdge) {
					_NodePathwayEdges.remove(pc);
				}
			}
			return true;
		} else {
			throw new IllegalStateException("Problems removing graph component " + gc + ".");
		}
	}

	/**
	 * Retrieves an Edge of this graph by its primitive PathwayComponent.
	 * @param pc the PathwayComponent corresponding to the searched Edge.
	 * @return the Edge corresponding to the PathwayComponent. null if that PathwayComponent isn't
	 * found in this graph.
	 */
	public Edge getEdgeByPathwayComponent(PathwayComponent pc) {
		Object temp = _PCToGCMapping.get(pc);
		return (temp == null || !(temp instanceof Edge)) ? null : (Edge)temp;
	}
	
	/**
	 * Retrieves a Node of this graph by its primitive PathwayComponent.
	 * @param pc the PathwayComponent corresponding to the searched Node.
	 * @return the Node corresponding to the PathwayComponent. null if that PathwayComponent isn't
	 * found in this graph.
	 */
	public Node getNodeByPathwayComponent(PathwayComponent pc) {
		Object temp = _PCToGCMapping.get(pc);
		return (temp == null || !(temp instanceof Node)) ? null : (Node)temp;
	}
	
	/**
	 * Retrieves a GraphComponent of this graph by its primitive PathwayComponent.
	 * @param pc the PathwayComponent corresponding to the searched GraphComponent.
	 * @return the GraphComponent corresponding to the PathwayComponent. null if that PathwayComponent isn't
	 * found in this graph.
	 */
	public GraphComponent getGraphComponentByPathwayComponent(PathwayComponent pc) {
		Object temp = _PCToGCMapping.get(pc);
		return temp == null ? null : (GraphComponent)temp;
	}
	
	/**
	 * Retrieve a set containing all the PathwayComponents contained in the graph.
	 * @return a set containing all the PathwayComponents contained in the graph.
	 */
	public Set getAllPathwayComponents() {
		// This is the live key set of the cache, so it reflects later additions and removals.
		return _PCToGCMapping.keySet();
	}
	
	/**
	 * Retrieve a set containing all the PathwayNodes contained in the graph.
	 * @return a set containing all the PathwayNodes contained in the graph.
	 */
	public Set getAllPathwayNodes() {
		Set result = new HashSet();
		Set pcs = _PCToGCMapping.keySet();
		for(Iterator i = pcs.iterator(); i.hasNext();) {
			Object temp = i.next();
			if(temp instanceof PathwayNode) {
				result.add(temp);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve a set containing all the PathwayEdges contained in the graph.
	 * @return a set containing all the PathwayEdges contained in the graph.
	 */
	public Set getAllPathwayEdges() {
		Set result = new HashSet();
		Set pcs = _PCToGCMapping.keySet();
		for(Iterator i = pcs.iterator(); i.hasNext();) {
			Object temp = i.next();
			if(temp instanceof PathwayEdge) {
				result.add(temp);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve a set containing all the NodePathwayEdges contained in the graph.
	 * @return a set containing all the NodePathwayEdges contained in the graph.
	 */
	public Set getNodePathwayEdges() {
		Set result = new HashSet();
		// Computed from the model's nodes, not from the _NodePathwayEdges cache.
		Set nodes = _graphModel.getNodes();
		for(Iterator i = nodes.iterator(); i.hasNext();) {
			Object temp = ((Node)i.next()).getUserData();
			if(temp instanceof PathwayEdge) {
				result.add(temp);
			}
		}
		return result;
	}

	/**
	 * Retrieve a set containing all the EdgePathwayEdges contained in the graph.
	 * @return a set containing all the EdgePathwayEdges contained in the graph.
	 */
	public Set getEdgePathwayEdges() {
		Set result = new HashSet();
		Set edges = _graphModel.getEdges();
		for(Iterator i = edges.iterator(); i.hasNext();) {
			Object temp = ((Edge)i.next()).getUserData();
			if(temp instanceof PathwayEdge) {
				result.add(temp);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve a set containing all the associations contained in the graph and involving some
	 * particular Node.
	 * @param n the Node from which all the associating edges emanate.
	 * @return a set containing all the associations contained in the graph and involving the
	 * input Node.
	 */
	public Set getAllAssociations(Node n) {
		Set result = new HashSet();
		for(Iterator i = n.getConnectingEdges().iterator(); i.hasNext();) {
			Edge e = (Edge)i.next();
			Object userData = e.getUserData();
			if(userData instanceof Association) {
				result.add(userData);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve a set containing all the regulations contained in the graph and involving some
	 * particular GraphComponent.
	 * @param gc the GraphComponent from which all the regulating edges emanate.
	 * @return a set containing all the regulations contained in the graph and involving the
	 * input GraphComponent.
	 */
	public Set getAllRegulations(GraphComponent gc) {
		Set result = new HashSet();
		for(Iterator i = gc.getConnectingEdges().iterator(); i.hasNext();) {
			Edge e = (Edge)i.next();
			Object userData = e.getUserData();
			if(userData instanceof Regulation) {
				result.add(userData);
			}
		}
		return result;
	}

	/**
	 * Check whether a specific PathwayComponent is contained in this pathway.
	 * @param pc PathwayComponent to check upon.
	 * @return <code>true</code> if this pathway contains a GraphComponent which refers to
	 * the given PathwayComponent. Otherwise returns <code>false</code>
	 */
	public boolean contains(PathwayComponent pc) {
		return _PCToGCMapping.containsKey(pc);
	}

	// Serialization methods.
	public void addSerializationListener(SerializationListener sl) {
		_slHandler.addSerializationListener(sl);
	}

	public void removeSerializationListener(SerializationListener sl) {
		_slHandler.removeSerializationListener(sl);
	}

	/**
	 * Goes through _seHandler so that these changes are counted while blocked, just like model
	 * changes.
	 */
	protected void objectSerializationChanged() {
		_seHandler.objectChanged(new SerializationEvent(this));
	}

	protected void blockSerializationEventsNotification() {
		_seHandler.blockChangeNotification();
	}

	protected int unblockSerializationEventsNotification() {
		return _seHandler.unblockChangeNotification();
	}

	// Pathway graph Event methods.
	public void addPathwayGraphListener(PathwayGraphListener pgl) {
		// Created lazily, and as a transient field it is null after deserialization. Component
		// events fire only once a listener has been added since then.
		if(_pgeHandler == null) {
			_pgeHandler = new PathwayGraphEventsHandler();
		}
		_pgeHandler.addPathwayGraphListener(pgl);
	}

	public void removePathwayGraphListener(PathwayGraphListener pgl) {
		if(_pgeHandler != null) {
			_pgeHandler.removePathwayGraphListener(pgl);
		}
	}

	/**
	 * Blocking is per thread. Events from a blocked thread are only counted, while other threads'
	 * events pass straight to _slHandler.
	 */
	private class SerializationEventsHandler implements SerializationListener {
		// Number of changes counted per blocking thread. Accessed only through synchronized methods.
		private Map _threadsMapping = new HashMap();
		
		private synchronized void blockChangeNotification() {
			Thread currentThread = Thread.currentThread();
			// Nested blocking on one thread is not allowed.
			if(_threadsMapping.containsKey(currentThread)) {
				throw new IllegalStateException("Illegal thread handling.");
			}
			_threadsMapping.put(currentThread, new Integer(0));
		}
		
		private synchronized int unblockChangeNotification() {
			Thread currentThread = Thread.currentThread();
			// Unblocking on a thread that never blocked fails with NullPointerException when the
			// missing count is unboxed.
			int nChanges = ((Integer)_threadsMapping.get(currentThread)).intValue();
			_threadsMapping.remove(currentThread);
			return nChanges;
		}
		
		public synchronized void objectChanged(SerializationEvent e) {
			Thread currentThread = Thread.currentThread();
			Integer nChanges = (Integer)_threadsMapping.get(currentThread);
			// The event was generated by some 'child' graph so we put it to the higher level and mark
			// thread-specific data in the _threadsMapping map.
			if(nChanges == null) {
				// No blocking, pass the event.
				_slHandler.objectChanged(new SerializationEvent(PathwayGraph.this));
			} else {
				// Blocking pending. Increment the number of events while blocking.
				_threadsMapping.put(currentThread, new Integer(nChanges.intValue() + 1));
			}
		}
		
		public void objectRead(SerializationEvent e) {
			// Nothing to do here.
		}
		
		public void objectWritten(SerializationEvent e) {
			// Nothing to do here.
		}
	}
}

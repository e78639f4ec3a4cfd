package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.util.event.SerializationEvent;
import edu.mitetix.compbio.med.util.event.SerializationListener;
import edu.mitetix.compbio.med.util.event.SerializationListenersHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Graph holds Nodes and the Edges connecting them, together with the
 * current selection and the bounds of the node locations.
 */
public class Graph
        implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected String name;
    /**
     * Each component is stored as both key and value, so the key set is the membership set and
     * lookups rely on the components' equals and hashCode.
     */
    protected Map nodes = new HashMap();
    protected Map edges = new HashMap();
    /**
     * Selection and marks are transient, so they are not written with the graph.
     */
    protected transient Set selectedGraphComponents = new HashSet();
    protected transient Set _markedGraphComponents = new HashSet();
    
    /**
     * At most one component at a time; auto-layout must not move it.
     */
    protected transient GraphComponent handledByUser = null;
    protected transient boolean holdAutoLayoutFlag = false;
    /**
     * Caches the extreme node coordinates and must be kept in step with every node add, remove and
     * move.
     */
    protected transient BoundsManager myBounds = new BoundsManager();
    protected transient GraphEventsManager eventsManager = new GraphEventsManager();
    protected transient SerializationListenersHandler _slHandler = new SerializationListenersHandler();

    public Graph(String s) {
        name = (s == null) ? "New Graph" : s;
    }

    /**
     * Auto-layout is held while the fields are written so node locations stay as written;
     * serialization listeners hear of the write only after it completes.
     */
    private void writeObject(java.io.ObjectOutputStream out)
            throws IOException {
        setHoldAutoLayoutFlag(true);
        out.defaultWriteObject();
        // A plain flag, so this also ends any hold a caller had set before the write.
        setHoldAutoLayoutFlag(false);
        _slHandler.objectWritten(new SerializationEvent(this, out));
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Transient fields are null after default reading, and each one is recreated below before
        // use.
        in.defaultReadObject();
        // Rebuild the transient state
        selectedGraphComponents = new HashSet();
        _markedGraphComponents = new HashSet();
        handledByUser = null;
        holdAutoLayoutFlag = false;
        // Must exist before the bounds loop below, which always fires a bounds event through it.
        eventsManager = new GraphEventsManager();
        myBounds = new BoundsManager();
        // Runs after the nodes are restored, because the cached extremes start at the empty-graph
        // sentinels.
        myBounds.recalcBoundsFullLoop();
        _slHandler = new SerializationListenersHandler();
        _slHandler.objectRead(new SerializationEvent(this, in));
    }

    /**
     * Called by mutators of serialized state; selection and lock changes do not call it.
     */
    protected void objectChanged() {
        _slHandler.objectChanged(new SerializationEvent(this));
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
        objectChanged();
    }

    /**
     * Rejects a null location because the bounds cache reads its x and y.
     */
    public Node createNode(String name, Point location, Object userData) {
        if (location == null) {
            throw new IllegalArgumentException("Cannot receive null location.");
        }
        Node n = new Node(name, location, userData);
        synchronized (this) {
            // Only the map insertion is locked; the bounds update and events run outside the lock.
            addNode(n);
        }
        // May shift the whole graph if the new node pushes the upper-left corner out of range, so
        // the event reports the node's location as read back from the node.
        myBounds.recalcBoundsNodeCreated(n);
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                11, n, n.getLocation()));
        objectChanged();
        return n;
    }
    
    /**
     * Low-level insertion only: no bounds update, events or objectChanged, and re-adding an equal
     * node still leaves one entry.
     */
    public void addNode( Node n ) {
    	nodes.put( n, n );
    }

    /**
     * Does not link the edge to its endpoints, update bounds or notify; createEdge does the
     * linking.
     */
    public void addEdge( Edge e ) {
    	edges.put( e, e );
    }
    
    /**
     * Endpoints may be nodes or edges. Throws IllegalStateException unless both are already in
     * this graph.
     */
    public Edge createEdge(String name, GraphComponent gc1, GraphComponent gc2,
            boolean dir, Point location, Object userData) {
        Edge e;
        synchronized (this) {
            // Checked under the same lock as removeNode's edge check, so an endpoint cannot be
            // removed between this check and the linking below.
            if (!contains(gc1) || !contains(gc2)) {
                throw new IllegalStateException(
                        "Cannot create edge without both components existing in the graph.");
            }
            if (location == null) {
                e = new Edge(name, gc1, gc2, dir, userData);
            } else {
                e = new Edge(name, gc1, gc2, dir, location, userData);
            }
            addEdge(e);
            // gc1 always gets the outgoing link and gc2 the incoming one, whatever dir says.
            gc1.addOutgoingEdge(e);
            gc2.addIncomingEdge(e);
        }
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                15, e));
        objectChanged();
        return e;
    }

    /**
     * Null returns false; a subtype other than Node or Edge throws.
     */
    public boolean removeGraphComponent(GraphComponent gc) {
        if (gc == null) {
            return false;
        }
        if (gc instanceof Node) {
            return removeNode((Node) gc);
        } else if (gc instanceof Edge) {
            return removeEdge((Edge) gc);
        }
        throw new IllegalArgumentException("Unhandled type of GraphComponent: "+gc);
    }


    public boolean removeNode(Node n) {
        synchronized (this) {
            if (!contains(n)) {
                return false;
            }
            // Attached edges must be removed first; this refuses with an exception rather than
            // returning false.
            if (n.getConnectingEdges().size() != 0) {
                throw new IllegalStateException(
                        "Cannot remove node while it has connecting edges.");
            }
            // Removed from the map before the bounds update so a full rescan no longer counts it.
            if (nodes.remove(n) == null) {
                return false;
            }
        }
        // If it was selected - remove it from selected components (and alert listeners)
        if (selectedGraphComponents.contains(n)) {
            selectedGraphComponents.remove(n);
            // Inform listeners
            eventsManager.notifyGraphListeners(new GraphEvent(this,
                    32, n));
        }
        // Clear so the graph keeps no user-held reference to a removed node.
        if (handledByUser == n) {
            handledByUser = null;
        }
        // Captured for the removal event sent after the bounds update.
        Point oldLocation = n.getLocation();
        myBounds.recalcBoundsNodeRemoved(n);
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                12, n, oldLocation));
        objectChanged();
        return true;
    }

    /**
     * Edges can have edges attached to them, since endpoints are GraphComponents; those must be
     * removed first.
     */
    public boolean removeEdge(Edge e) {
        synchronized (this) {
            if (!contains(e)) {
                return false;
            }
            if (e.getConnectingEdges().size() != 0) {
                throw new IllegalStateException(
                        "Cannot remove edge while it has connecting edges.");
            }
            // Endpoint links are cut before the map removal.
            e.getFirstGraphComponent().removeOutgoingEdge(e);
            e.getSecondGraphComponent().removeIncomingEdge(e);
            if (edges.remove(e) == null) {
                return false;
            }
        }
        // If it was selected - remove it from selected components (and alert listeners)
        if (selectedGraphComponents.contains(e)) {
            selectedGraphComponents.remove(e);
            // Inform listeners
            eventsManager.notifyGraphListeners(new GraphEvent(this,
                    36, e));
        }
        if (handledByUser == e) {
            handledByUser = null;
        }
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                16, e));
        objectChanged();
        return true;
    }

    /**
     * Change the graph component of the edge that represent the source of the edge to the new gc received. 
     * @param e the edge whose source needs to be changed
     * @param gc the new source graph component
     * @return <code>true</code> if the operation is successful, <code>false</code> otherwise.
     */
    public boolean changeEdgeFirstGC(Edge e, GraphComponent gc) {
        // Never returns false: invalid input throws. Passing the current source unlinks and
        // relinks it and still fires the event.
        GraphComponent oldGC;

        synchronized (this) {
            if (!contains(e) || !contains(gc)) {
                throw new IllegalArgumentException(
                        "Cannot change edge source: illegal graph components received.");
            }
            oldGC = e.getFirstGraphComponent();
            oldGC.removeOutgoingEdge(e);
            e.setFirstGraphComponent(gc);
            gc.addOutgoingEdge(e);
        }
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                17, e, oldGC, gc));
        objectChanged();
        return true;
    }

    /**
     * Change the graph component of the edge that represent the target of the edge to the new gc received. 
     * @param e the edge whose target needs to be changed
     * @param gc the new target graph component
     * @return <code>true</code> if the operation is successful, <code>false</code> otherwise.
     */
    public boolean changeEdgeSecondGC(Edge e, GraphComponent gc) {
        // Same contract as changeEdgeFirstGC, applied to the incoming side.
        GraphComponent oldGC;

        synchronized (this) {
            if (!contains(e) || !contains(gc)) {
                throw new IllegalArgumentException(
                        "Cannot change edge source: illegal graph components received.");
            }
            oldGC = e.getSecondGraphComponent();
            oldGC.removeIncomingEdge(e);
            e.setSecondGraphComponent(gc);
            gc.addIncomingEdge(e);
        }
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                18, e, oldGC, gc));
        objectChanged();
        return true;
    }

    /**
     * Return a Set containing the nodes of the graph.
     *
     * @return a (copy of a) Set of the nodes of the graph.
     */
    public Set getNodes() {
        // A copy, so callers may iterate while the graph changes; order follows the HashMap, not
        // insertion.
        return new LinkedHashSet(nodes.keySet());
    }

    /**
     * Return a Set containing the edges of the graph.
     *
     * @return a (copy of a) Set of the edges of the graph.
     */
    public Set getEdges() {
        return new LinkedHashSet(edges.keySet());
    }

    /**
     * Return a Set containing all the graph components of the graph.
     *
     * @return a new Set of the graph components of the graph.
     * The set is empty if there are no nodes or edges in the graph.
     */
    public Set getGraphComponents() {
    	Set temp = new HashSet( );
    	// Both maps are read under one lock so nodes and edges come from the same moment.
    	synchronized ( this ) {
    		temp.addAll(nodes.keySet());
    		temp.addAll(edges.keySet());
    	}
        return temp;
    }

    /**
     * Retrieve all the currently selected graph components in the graph.
     *
     * @return the selected graph components
     */
    public Set getSelectedGraphComponents() {
        // Returns the live set, not a copy: changes made through it send no events.
        return selectedGraphComponents;
    }

    /**
     * Return only the selected nodes from the set of currently selected graph components.
     *
     * @return a new Set containing only the selected nodes in the graph
     */
    public Set getSelectedNodes() {
        Set s = new HashSet();
        Iterator i = selectedGraphComponents.iterator();
        while (i.hasNext()) {
            GraphComponent gc = (GraphComponent) i.next();
            if (gc instanceof Node) {
                s.add(gc);
            }
        }
        return s;
    }

    /**
     * Return only the selected edges from the set of currently selected graph components.
     *
     * @return a new Set containing only the selected edges in the graph
     */
    public Set getSelectedEdges() {
        Set s = new HashSet();
        Iterator i = selectedGraphComponents.iterator();
        while (i.hasNext()) {
            GraphComponent gc = (GraphComponent) i.next();
            if (gc instanceof Edge) {
                s.add(gc);
            }
        }
        return s;
    }

    /**
     * Add a node to the graph's list of selected items.
     *
     * @param n a Node to add to the graph's list of selected items
     */
    public void addToSelectedGraphComponents(Node n) {
        // Nulls and repeated adds are ignored without an event. Codes 31 and 32 are the node
        // select and deselect events, 35 and 36 the edge ones.
        if (n == null || selectedGraphComponents.contains(n)) {
            return;
        }
        selectedGraphComponents.add(n);
        eventsManager.notifyGraphListeners(new GraphEvent(this, 31, n));
    }

    /**
     * Add an edge to the graph's list of selected items.
     *
     * @param e an Edge to add to the graph's list of selected items
     */
    public void addToSelectedGraphComponents(Edge e) {
        if (e == null || selectedGraphComponents.contains(e)) {
            return;
        }
        selectedGraphComponents.add(e);
        eventsManager.notifyGraphListeners(new GraphEvent(this, 35, e));
    }

    /**
     * Add Selected GraphComponents to the graph's list of selected items.
     *
     * @param s a Set of GraphComponents (Nodes and Edges) to add to the graph's list of selected items
     */
    public void addToSelectedGraphComponents(Set s) {
        // No type or membership check; one batch event (30) is sent even when nothing changed or
        // the set is empty.
        if (s == null) {
            return;
        }
        Iterator i = s.iterator();
        while (i.hasNext()) {
            selectedGraphComponents.add(i.next());
        }
        // Batch Notification
        eventsManager.notifyGraphListeners(new GraphEvent(this, 30));
    }

    /**
     * Remove a node from the graph's list of selected items.
     *
     * @param n a Node to remove from the graph's list of selected items
     */
    public void removeFromSelectedGraphComponents(Node n) {
        if (n == null || !selectedGraphComponents.contains(n)) {
            return;
        }
        selectedGraphComponents.remove(n);
        eventsManager.notifyGraphListeners(new GraphEvent(this, 32, n));
    }

    /**
     * Remove an edge from the graph's list of selected items.
     *
     * @param e an Edge to remove from the graph's list of selected items
     */
    public void removeFromSelectedGraphComponents(Edge e) {
        if (e == null || !selectedGraphComponents.contains(e)) {
            return;
        }
        selectedGraphComponents.remove(e);
        eventsManager.notifyGraphListeners(new GraphEvent(this, 36, e));
    }

    /**
     * Remove Selected GraphComponents from the graph's list of selected items.
     *
     * @param s a Set of GraphComponents (Nodes and Edges) to remove from the graph's list of selected items
     */
    public void removeFromSelectedGraphComponents(Set s) {
        if (s == null) {
            return;
        }
        Iterator i = s.iterator();
        while (i.hasNext()) {
            selectedGraphComponents.remove(i.next());
        }
        // Batch Notification
        eventsManager.notifyGraphListeners(new GraphEvent(this, 30));
    }

    /**
     * Should be used as XOR, if current Graph Component exists in the selected items set remove it,
     * if not then add it.
     *
     * @param gc a new GraphComponent to be XORed to the graph's list of selected items
     */
    public void xorToSelectedGraphComponents(GraphComponent gc) {
        // A component that is neither Node nor Edge is toggled without any event.
        if (gc == null) {
            return;
        }
        if (selectedGraphComponents.contains(gc)) {
            selectedGraphComponents.remove(gc);
            if (gc instanceof Node) {
                eventsManager.notifyGraphListeners(new GraphEvent(this, 32, (Node) gc));
            } else if (gc instanceof Edge) {
                eventsManager.notifyGraphListeners(new GraphEvent(this, 36, (Edge) gc));
            }
        } else {
            selectedGraphComponents.add(gc);
            if (gc instanceof Node) {
                eventsManager.notifyGraphListeners(new GraphEvent(this, 31, (Node) gc));
            } else if (gc instanceof Edge) {
                eventsManager.notifyGraphListeners(new GraphEvent(this, 35, (Edge) gc));
            }
        }
    }

    /**
     * XOR all the Graph Components in the new Selected Graph Components Set received to the graph's
     * list of selected items.
     *
     * @param s a Set of new GraphComponents to be XORed to the graph's list of selected items
     */
    public void xorToSelectedGraphComponents(Set s) {
        if (s == null) {
            return;
        }
        // Toggles each element independently; a single batch event covers the whole set.
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (selectedGraphComponents.contains(o)) {
                selectedGraphComponents.remove(o);
            } else {
                selectedGraphComponents.add(o);
            }
        }
        // Batch Notification
        eventsManager.notifyGraphListeners(new GraphEvent(this, 30));
    }


    /**
     * Set all the new Selected Graph Components Set received as the graph's
     * list of selected items.
     *
     * @param s a Set of new GraphComponents to be set as the graph's list of selected items
     */
    public void setSelectedGraphComponents(Set s) {
        // A null set clears the selection and still fires the batch event.
        selectedGraphComponents.clear();
        if (s != null) {
            selectedGraphComponents.addAll(s);
        }
        // Batch Notification
        eventsManager.notifyGraphListeners(new GraphEvent(this, 30));
    }

    /**
     * Returns all the currently marked graph components inside the graph.
     *
     * @return all the currently marked graph components.
     */
    public Set getMarkedGraphComponents() {
        // Live reference; null if null was last passed to setMarkedGraphComponents.
        return _markedGraphComponents;
    }

    /**
     * Set the marked graph components in the graph.
     *
     * @param markedGraphComponents the nodes and edges to set as marked in the graph.
     */
    public void setMarkedGraphComponents(Set markedGraphComponents) {
        // Stores the caller's set itself, so later changes to it show through.
        _markedGraphComponents = markedGraphComponents;
    }

    /**
     * Hold the auto-layout procedures from being able to move graph components.
     *
     * @param b a flag that gets set to the holdAutoLayoutFlag.
     */
    public void setHoldAutoLayoutFlag(boolean b) {
        // A plain flag, not a count: any call with false ends every hold, and shiftGraph and
        // writeObject both end by clearing it.
        holdAutoLayoutFlag = b;
    }

    /**
     * Sets a graph component to be controlled solely by the user, thus prohibiting automatic operations
     * like auto-layouts from changing this specific graph component.
     * Only a single graph component can be set to be controlled by the user.
     *
     * @param gc the graph component to be handled by the user.
     */
    public void setHandledByUser(GraphComponent gc) {
        // Replaces any earlier component; null clears it.
        handledByUser = gc;
    }

    /**
     * Checks whether it's allowed for a node to be handled by a layout algorithm.
     * Will return <code>false</code> for the node that is assigned to be controlled by the
     * user, for a locked node, for a null node or while auto-layout is on hold. The return value
     * will be <code>true</code> in any other case.
     *
     * @param n the node to be checked for automatic handling.
     * @return <code>true</code> if the node is allowed to be moved by an auto-layout algorithm,
     *         <code>false</code> if any other automatic layout algorithm on this node should be disabled.
     */
    public boolean allowNodeAutoLayout(Node n) {
        if (holdAutoLayoutFlag || n == null) {
            return false;
        }
        if (n == handledByUser || n.getLocationLock() == true) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether it's allowed for an edge to be handled by a layout algorithm.
     * Will return <code>false</code> for the edge that is assigned to be controlled by the
     * user, for a null edge or while auto-layout is on hold. The return value
     * will be <code>true</code> in any other case.
     *
     * @param e the edge to be checked for automatic handling.
     * @return <code>true</code> if the edge is allowed to be moved by an auto-layout algorithm,
     *         <code>false</code> if any other automatic layout algorithm on this edge should be disabled.
     */
    public boolean allowEdgeAutoLayout(Edge e) {
        if (holdAutoLayoutFlag || e == null) {
            return false;
        }
        if (e == handledByUser) {
            return false;
        }
        return true;
    }

    /**
     * The new location is read back from the node because the bounds update may shift the whole
     * graph after the set.
     */
    public void setAndNotifyNodeLocation(Node n, Point newLocation) {
        Point oldLocation = n.getLocation();
        setNodeLocation(n, newLocation);
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                21, n,
                oldLocation, n.getLocation()));
    }

    /**
     * Sends no graph event; use setAndNotifyNodeLocation when listeners must hear of the move.
     */
    public void setNodeLocation(Node n, Point newLocation) {
        n.setLocation(newLocation);
        myBounds.recalcBoundsNodeMoved(n);
        objectChanged();
    }

    /**
     * Fires event 22 on lock and 23 on unlock, but does not call objectChanged.
     */
    public void lockNodeLocation(Node n, boolean b) {
        // Nothing to do if both equal
        if (n.getLocationLock() == b) {
            return;
        }
        n.setLocationLock(b);
        if (b) {
            // Inform listeners
            eventsManager.notifyGraphListeners(new GraphEvent(this,
                    22, n));
        } else {
            // Inform listeners
            eventsManager.notifyGraphListeners(new GraphEvent(this,
                    23, n));
        }
    }

    /**
     * Edge locations are not part of the graph bounds, so there is no bounds update here.
     */
    public void setEdgeLocation(Edge e, Point newLocation) {
        Point oldLocation = e.getLocation();
        e.setLocation(newLocation);
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this,
                24, e, oldLocation, newLocation));
        objectChanged();
    }

    /**
     * Tests whether the graph contains a specific node.
     *
     * @param n node to check if its contained in this graph
     * @return true if the node is contained in this graph
     */
    public synchronized boolean contains(Node n) {
        return nodes.containsKey(n);
    }

    /**
     * Tests whether the graph contains a specific edge.
     *
     * @param e edge to check if its contained in this graph
     * @return true if the edge is contained in this graph
     */
    public synchronized boolean contains(Edge e) {
        return edges.containsKey(e);
    }

    /**
     * Tests whether the graph contains a specific graph component.
     *
     * @param gc graph component to check if its contained in this graph
     * @return true if the graph component is contained in this graph
     */
    public boolean contains(GraphComponent gc) {
        // Null returns false; each known subtype goes to its synchronized overload, and anything
        // else throws.
        if (gc == null) {
            return false;
        }
        if (gc instanceof Node) {
            return contains((Node) gc);
        } else if (gc instanceof Edge) {
            return contains((Edge) gc);
        }
        throw new IllegalArgumentException("Unhandled type of GraphComponent: "+gc);
    }

    /**
     * Return the graph's size defined by the maximal X and Y coordinates of all the nodes in the graph.
     *
     * @return a Rectangle defining the Graph boundaries
     */
    public Rectangle getGraphArea() {
        // Always anchored at the origin; empty graph gives 0x0. E.g. nodes at (100,50) and
        // (300,200) give (0,0,300,200).
        Point lowerRight = myBounds.getLowerRightCorner();
        Rectangle area = new Rectangle(0, 0, lowerRight.x, lowerRight.y);
        return area;
    }

    /**
     * Return the graph's net size defined by the maximal and minimal X and Y coordinates of all the nodes in the graph.
     *
     * @return a Rectangle defining the Graph's net boundaries
     */
    public Rectangle getGraphNetArea() {
        Point upperLeft = myBounds.getUpperLeftCorner();
        Point lowerRight = myBounds.getLowerRightCorner();
        // Same nodes give (100,50,200,150); an empty graph gives (0,0,0,0).
        Rectangle area = new Rectangle(upperLeft.x, upperLeft.y, lowerRight.x - upperLeft.x, lowerRight.y - upperLeft.y);
        return area;
    }

    /**
     * Return the graph's size defined by the maximal X and Y coordinates of all the nodes in the graph.
     *
     * @return a Dimension the size of the Graph
     */
    public Dimension getGraphDimension() {
        Point lowerRight = myBounds.getLowerRightCorner();
        return new Dimension(lowerRight.x, lowerRight.y);
    }

    /**
     * Shifts the entire graph by the received width and height.
     * Warning - this method loops over all the nodes and on a large graph
     * may take a long time to finish.
     *
     * @param width  the required shift in the X coordinate
     * @param height the required shift in the Y coordinate
     */
    public void shiftGraph(int width, int height) {
        // Auto-layout is held so no layout moves nodes mid-shift.
        setHoldAutoLayoutFlag(true);
        // Clamped so the upper-left corner stays within 0..X_MARGINS and 0..Y_MARGINS; e.g.
        // smallest x 10 with width -50 becomes -10.
        Dimension shiftSize = myBounds.checkShiftValues(width, height);
        synchronized (this) {
        	Iterator iter = nodes.keySet().iterator();
            while (iter.hasNext()) {
                Node temp = (Node) iter.next();
                Point loc = new Point(temp.getLocation());
                loc.translate(shiftSize.width, shiftSize.height);
                // Set directly rather than through setNodeLocation so bounds are rebuilt once
                // after the loop.
                temp.setLocation(loc);
            }
        }
        // Revalidates bounds and may re-enter shiftGraph; the clamp above leaves the corner in
        // range, so that nested check finds nothing to shift.
        myBounds.recalcBoundsFullLoop();
        setHoldAutoLayoutFlag(false);
        // Inform listeners
        eventsManager.notifyGraphListeners(new GraphEvent(this, 20));
        objectChanged();
    }

    /**
     * Return all the nodes that have the same name as the received node name.
     * The returned set is empty if no nodes with that name exist.
     *
     * @param name the name of the node we are looking for
     * @return a Set containing all the nodes with that name
     */
    public Set getNodeByName(String name) {
        Set result = new HashSet();
        synchronized (this) {
            Iterator iter = nodes.keySet().iterator();
            while (iter.hasNext()) {
                Node temp = (Node) iter.next();
                if (temp.getName().equals(name)) {
                    result.add(temp);
                }
            }
            return result;
        }
    }

    /**
     * Return all the nodes that have the same user data as the received data object.
     * If the received userdata object is null, the nodes without user data are returned.
     * The returned set is empty if no such nodes exist.
     *
     * @param userdata the user data (role) of the node we are looking for
     * @return a Set containing all the nodes with that user data
     */
    public Set getNodeByUserData(Object userdata) {
        // Compares by equals, not identity; null matches only nodes with no user data.
        Set result = new HashSet();
        synchronized (this) {
	        if (userdata == null) {
	            Iterator iter = nodes.keySet().iterator();
	            while (iter.hasNext()) {
	                Node temp = (Node) iter.next();
	                if (temp.getUserData() == null) {
	                    result.add(temp);
	                }
	            }
	        } else {
	            Iterator iter = nodes.keySet().iterator();
	            while (iter.hasNext()) {
	                Node temp = (Node) iter.next();
	                Object tempUserData = temp.getUserData();
	                if (tempUserData != null && tempUserData.equals(userdata)) {
	                    result.add(temp);
	                }
	            }
	        }
        }
        return result;
    }

    /**
     * Return all the edges that have the same name as the received edge name.
     * The returned set is empty if no edges with that name exist.
     *
     * @param name the name of the edge we are looking for
     * @return a Set containing all the edges with that name
     */
    public Set getEdgeByName(String name) {
        Set result = new HashSet();
        synchronized (this) {
            Iterator iter = edges.keySet().iterator();
            while (iter.hasNext()) {
                Edge temp = (Edge) iter.next();
                if (temp.getName().equals(name)) {
                    result.add(temp);
                }
            }
            return result;
        }
    }

    /**
     * Return all the edges that have the same user data as the received data object.
     * If the received userdata object is null, the edges without user data are returned.
     * The returned set is empty if no such edges exist.
     *
     * @param userdata the user data (role) of the edge we are looking for
     * @return a Set containing all the edges with that user data
     */
    public Set getEdgeByUserData(Object userdata) {
        Set result = new HashSet();
        synchronized (this) {
	        if (userdata == null) {
	            Iterator iter = edges.keySet().iterator();
	            while (iter.hasNext()) {
	                Edge temp = (Edge) iter.next();
	                if (temp.getUserData() == null) {
	                    result.add(temp);
	                }
	            }
	        } else {
	            Iterator iter = edges.keySet().iterator();
	            while (iter.hasNext()) {
	                Edge temp = (Edge) iter.next();
	                Object tempUserData = temp.getUserData();
	                if (tempUserData != null && tempUserData.equals(userdata)) {
	                    result.add(temp);
	                }
	            }
	        }
        }
        return result;
    }

    /**
     * Direction is ignored. An endpoint that is an edge is skipped, and n itself is removed so a
     * self-loop does not list it.
     */
    public Set getAdjacentNodes(Node n) {
        Set result = new HashSet();
        synchronized (this) {
        	Iterator i = n.getConnectingEdges().iterator();
            while (i.hasNext()) {
                Edge tempE = (Edge) i.next();
                GraphComponent tempGC = tempE.getOtherGraphComponent(n);
                if (tempGC instanceof Node) {
                    result.add(tempGC);
                }
            }
        }
        result.remove(n);
        return result;
    }

    public void addGraphListener(GraphListener gl) {
        eventsManager.addGraphListener(gl);
    }

    public void removeGraphListener(GraphListener gl) {
        eventsManager.removeGraphListener(gl);
    }

    public void addSerializationListener(SerializationListener sl) {
        _slHandler.addSerializationListener(sl);
    }

    public void removeSerializationListener(SerializationListener sl) {
        _slHandler.removeSerializationListener(sl);
    }


    // Inner class controlling this specific graph's bounds
    protected class BoundsManager {
        // Maximal allowed coordinates of the graph's upper left corner
        protected static final int X_MARGINS = 1024;
        protected static final int Y_MARGINS = 768;

        // Define how many pixels to shift the graph at a time during automatic shifting
        protected static final int X_SHIFT_SIZE = 5;
        protected static final int Y_SHIFT_SIZE = 5;

        /**
         * Each extreme keeps the node that holds it, so changes to other nodes need no rescan.
         * With no nodes the values stay at the MAX/MIN sentinels and the nodes are null.
         */
        protected int smallestXValue = Integer.MAX_VALUE;
        protected Node smallestXNode = null;
        protected int largestXValue = Integer.MIN_VALUE;
        protected Node largestXNode = null;
        protected int smallestYValue = Integer.MAX_VALUE;
        protected Node smallestYNode = null;
        protected int largestYValue = Integer.MIN_VALUE;
        protected Node largestYNode = null;

        /**
         * Only widens the bounds; a new node can never shrink them.
         */
        void recalcBoundsNodeCreated(Node n) {
            boolean boundsChanged = false;
            Point loc = n.getLocation();
            if (loc.x < smallestXValue) {
                smallestXValue = loc.x;
                smallestXNode = n;
                boundsChanged = true;
            }
            if (loc.y < smallestYValue) {
                smallestYValue = loc.y;
                smallestYNode = n;
                boundsChanged = true;
            }
            if (loc.x > largestXValue) {
                largestXValue = loc.x;
                largestXNode = n;
                boundsChanged = true;
            }
            if (loc.y > largestYValue) {
                largestYValue = loc.y;
                largestYNode = n;
                boundsChanged = true;
            }
            if (boundsChanged) {
                validateGraphBounds();
            }
        }

        void recalcBoundsNodeRemoved(Node n) {
            // A non-extreme node leaving cannot change any bound. Must run after the node left the
            // map so the rescan omits it.
            if ((smallestXNode == n) || (largestXNode == n) ||
                    (smallestYNode == n) || (largestYNode == n)) {
                recalcBoundsFullLoop();
            }
        }

        void recalcBoundsNodeMoved(Node n) {
            // Moving inward can hand the extreme to another node: e.g. the smallest-x node moves
            // from 10 to 40 while another sits at 20, and only a full scan finds 20.
            Point loc = n.getLocation();
            // if the moved node held an extreme position and moved inwards
            if ((n == smallestXNode && loc.x > smallestXValue) || (n == largestXNode && loc.x < largestXValue) ||
                    (n == smallestYNode && loc.y > smallestYValue) || (n == largestYNode && loc.y < largestYValue)) {
                // have to do a full loop
                recalcBoundsFullLoop();
            } else {
                // All will be fine - just check against current values
                boolean boundsChanged = false;
                // Moving outward or staying put keeps the cached extremes exact, so comparing is
                // enough.
                if (loc.x < smallestXValue) {
                    smallestXValue = loc.x;
                    smallestXNode = n;
                    boundsChanged = true;
                }
                if (loc.y < smallestYValue) {
                    smallestYValue = loc.y;
                    smallestYNode = n;
                    boundsChanged = true;
                }
                if (loc.x > largestXValue) {
                    largestXValue = loc.x;
                    largestXNode = n;
                    boundsChanged = true;
                }
                if (loc.y > largestYValue) {
                    largestYValue = loc.y;
                    largestYNode = n;
                    boundsChanged = true;
                }
                if (boundsChanged) {
                    validateGraphBounds();
                }
            }
        }

        /**
         * Results go to locals first, so the cache is written only after the whole scan.
         */
        void recalcBoundsFullLoop() {
            int sy = Integer.MAX_VALUE;
            int sx = Integer.MAX_VALUE;
            int ly = Integer.MIN_VALUE;
            int lx = Integer.MIN_VALUE;
            Node nly = null;
            Node nlx = null;
            Node nsy = null;
            Node nsx = null;
            synchronized (Graph.this) {
            	Iterator iter = nodes.keySet().iterator();
	            while (iter.hasNext()) {
	                Node temp = (Node) iter.next();
	                Point loc = new Point(temp.getLocation());
	                if (loc.x < sx) {
	                    sx = loc.x;
	                    nsx = temp;
	                }
	                if (loc.y < sy) {
	                    sy = loc.y;
	                    nsy = temp;
	                }
	                if (loc.x > lx) {
	                    lx = loc.x;
	                    nlx = temp;
	                }
	                if (loc.y > ly) {
	                    ly = loc.y;
	                    nly = temp;
	                }
	            }
            }
            smallestXValue = sx;
            smallestXNode = nsx;
            smallestYValue = sy;
            smallestYNode = nsy;
            largestXValue = lx;
            largestXNode = nlx;
            largestYValue = ly;
            largestYNode = nly;
            // May shift the graph, which re-enters this method through shiftGraph.
            validateGraphBounds();
        }

        public Point getUpperLeftCorner() {
            // With no nodes the sentinels would give meaningless coordinates, so report the
            // origin.
            if (nodes.size() == 0) {
                return new Point(0, 0);
            } else {
                return new Point(smallestXValue, smallestYValue);
            }
        }

        public Point getLowerRightCorner() {
            if (nodes.size() == 0) {
                return new Point(0, 0);
            } else {
                return new Point(largestXValue, largestYValue);
            }
        }


        public void validateGraphBounds() {
            // Fires the bounds event (25) on every call, even when no shift is needed or the graph
            // is empty.
            if (nodes.size() > 0) {
                while (smallestXValue < 0 || smallestXValue > X_MARGINS ||
                        smallestYValue < 0 || smallestYValue > Y_MARGINS) {
                    // E.g. smallest (-20, 100): the auto step (5, 5) is clamped to (20, 5), so one
                    // pass puts the corner at (0, 105); an axis already in range still drifts up
                    // to 5 pixels toward the centre.
                    Dimension shift = calcAutoShiftValues();
                    shiftGraph(shift.width, shift.height);
                }
            }
            // Inform listeners that all bounds are valid
            eventsManager.notifyGraphListeners(new GraphEvent(Graph.this, 25));
        }

        public Dimension calcAutoShiftValues() {
            // Target is the centre of the margin box, (512, 384); each axis steps at most 5 pixels
            // toward it. E.g. smallest x 500 gives 12, capped to 5; smallest x 510 gives exactly
            // 2.
            int width = (X_MARGINS / 2) - smallestXValue;
            int height = (Y_MARGINS / 2) - smallestYValue;
            if (Math.abs(width) > X_SHIFT_SIZE) {
                if (width > 0) {
                    width = X_SHIFT_SIZE;
                } else {
                    width = -X_SHIFT_SIZE;
                }
            }
            if (Math.abs(height) > Y_SHIFT_SIZE) {
                if (height > 0) {
                    height = Y_SHIFT_SIZE;
                } else {
                    height = -Y_SHIFT_SIZE;
                }
            }
            return new Dimension(width, height);
        }

        public Dimension checkShiftValues(int width, int height) {
            // E.g. smallest x 1000 with width 100 gives 24, leaving the corner on the 1024 margin;
            // smallest x 2000 with width -5 gives -976.
            if ((smallestXValue + width) < 0) {
                width = -smallestXValue;
            }
            if ((smallestXValue + width) > X_MARGINS) {
                width = X_MARGINS - smallestXValue;
            }
            if ((smallestYValue + height) < 0) {
                height = -smallestYValue;
            }
            if ((smallestYValue + height) > Y_MARGINS) {
                height = Y_MARGINS - smallestYValue;
            }
            return new Dimension(width, height);
        }

        /**
         * Debug output to standard out only.
         */
        protected void printBounds() {
            System.out.println("*** Lowest Nodes ***");
            System.out.println("X = " + smallestXValue + " for " + smallestXNode);
            System.out.println("Y = " + smallestYValue + " for " + smallestYNode);
            System.out.println("*** Largest Nodes ***");
            System.out.println("X = " + largestXValue + " for " + largestXNode);
            System.out.println("Y = " + largestYValue + " for " + largestYNode);
        }

    } // End of BoundsManager Inner Class
}

/*
 * Stores an undirected graph as a map from each node to a map of its neighbours and their edge
 * data. Every edge is written into both end maps, so adding, removing and querying can start from
 * either end. Nodes must exist before edges join them, and removing a node also clears its entries
 * from its neighbours' maps.
 */
package edu.mitetix.compbio.graph;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LightGraph  implements GraphInterface {
    /**
     * The key is a node and the value is a HashMap from neighbour to edge data.
     */
    protected HashMap<Object,Object> _map = new HashMap<Object,Object>();

    public LightGraph() {
    }
    public LightGraph(Graph graph) {
        // Nodes are added before any edge, because addEdge throws when either end is missing.
        for (Object o : graph.getNodes())
            addNode(o);
        for (Iterator j = graph.getEdges().iterator(); j.hasNext(); ) {
            Edge e = (Edge)j.next();
            addEdge(e.getFirstGraphComponent(), e.getSecondGraphComponent(), e.getUserData());
        }
    }

    public void addNode(Object node) {
        // Re-adding an existing node keeps its map, so its edges stay listed at both ends.
        if (!_map.containsKey(node))
            _map.put(node, new HashMap());
    }

    public boolean containsNode(Object node) {
        return _map.containsKey(node);
    }

    /**
     * Each neighbour's back-entry is removed before the node's own map is dropped, so no map keeps
     * pointing at the node.
     */
    public void removeNode(Object node) {
        Map neis = (Map)_map.get(node);
        for (Iterator i = neis.keySet().iterator(); i.hasNext(); ) {
            Map ns = (Map)_map.get(i.next());
            ns.remove(node);
        }
        _map.remove(node);
    }

    public int sizeNodes() {
        return _map.size();
    }

    public int getDegree(Object node) {
        return ((Map)_map.get(node)).size();
    }

    /**
     * Adding the same pair again replaces the data at both ends rather than adding a second edge.
     */
    public void addEdge(Object node1, Object node2, Object data) {
        if (_map.containsKey(node1) && _map.containsKey(node2)) {
            ((Map)_map.get(node1)).put(node2, data);
            ((Map)_map.get(node2)).put(node1, data);
        } else {
            throw new IllegalStateException("One of the edge nodes does not exist");
        }
    }

    public void removeEdge(Object node1, Object node2) {
        if (_map.containsKey(node1) && _map.containsKey(node2)) {
            ((Map)_map.get(node1)).remove(node2);
            ((Map)_map.get(node2)).remove(node1);
        } else {
            throw new IllegalStateException("One of the edge nodes does not exist");
        }
    }

    /**
     * The key set is a live view of the neighbour map, so it changes as edges are added or
     * removed.
     */
    public Set getAdjacentNodes(Object node) {
        return ((Map)_map.get(node)).keySet();

    }

    public Collection getNodes() {
        return _map.keySet();
    }

    public Object getEdgeData(Object node1, Object node2) {
        return ((Map)_map.get(node1)).get(node2);
    }

    /**
     * Counts the entries in every neighbour map and halves the total, since each edge is listed at
     * both ends; for example, edges a-b and b-c give 1 + 2 + 1 = 4 entries and 2 edges.
     */
    public int sizeEdges() {
        int count = 0;
        for (Iterator i = getNodes().iterator(); i.hasNext(); ) {
            Object n1 = i.next();
            for (Iterator j = getAdjacentNodes(n1).iterator(); j.hasNext(); ) {
                j.next();
                count++;
            }
        }
        return count/2;
    }

    /**
     * An absent first node gives false instead of an exception.
     */
    public boolean containsEdge(Object obj1, Object obj2) {
        if (!_map.containsKey(obj1))
            return false;
        Map m = (Map)_map.get(obj1);
        return m.containsKey(obj2);
    }


}

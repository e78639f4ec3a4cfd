/*
 * Graph of Interactor nodes and Interaction edges that also keeps two lists addressed by each
 * object's getIndex value, so nodes and edges can be fetched directly by id. addInteractor and
 * addInteraction pad these lists with nulls up to the index and then place the object, while the
 * inherited addEdge is blocked so that every edge passes through that indexing. Lookups by id read
 * the lists, while counts, iterators and membership checks use the base graph's node and edge
 * maps. Degree and adjacency queries go through each interactor's own edge lists.
 */
package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InteractionGraph extends Graph {
    
    /**
     * Position i holds the object whose index is i, and null fills any gaps; since the Interaction
     * constructor numbers from 1, position 0 of the edge list stays null unless setIndex(0) was
     * used.
     */
    protected ArrayList<Interactor> _nodeByIndex;
    protected ArrayList<Interaction> _edgeByIndex;
    
    public InteractionGraph(String name) {
        super(name);
        _nodeByIndex = new ArrayList<Interactor>();
        _edgeByIndex = new ArrayList<Interaction>();
    }
    
    public void addInteractor(Interactor i) {
        addNode(i);
        
        // Pads with nulls until the index fits; for example, with an empty list and index 3 it
        // adds four nulls, and then position 3 is set.
        while (_nodeByIndex.size() <= i.getIndex()) {
            _nodeByIndex.add(null);
        }
        // Any earlier interactor stored at this position is replaced in the list.
        _nodeByIndex.set(i.getIndex(), i);
    }
    
    public void addInteraction(Interaction i) {
        while (_edgeByIndex.size() <= i.getIndex())
            _edgeByIndex.add(null);
        // Calls the base method directly, because the override below throws.
        super.addEdge(i);
        _edgeByIndex.set(i.getIndex(), i);
    }
    
    /**
     * Overridden to throw so that no edge can enter the graph without also being placed in
     * _edgeByIndex.
     */
    public void addEdge(Edge e) {
        throw new IllegalStateException("Use AddInteraction!");
    }
    
    /**
     * An id past the list end throws IndexOutOfBoundsException, and an id that falls on a gap
     * yields null.
     */
    public Interactor[] getInteractors(int[] ids)  {
        Interactor[] out = new Interactor[ids.length];
        for (int k = 0; k < ids.length; k++)
            out[k] = _nodeByIndex.get(ids[k]);
        return out;
    }
    
    public Interaction[] getInteractions(int[] ids) {
        Interaction[] out = new Interaction[ids.length];
        for (int k = 0; k < ids.length; k++)
            out[k] = _edgeByIndex.get(ids[k]);
        return out;
    }
    
    public int sizeInteractors() {
        return nodes.size();
    }
    
    /**
     * Loops over the graph's nodes and counts those contained in the given collection, so nodes
     * outside the graph are never counted.
     */
    public int sizeInteractors(Collection nodes) {
        int count = 0;
        for (Iterator i = nodesIterator(); i.hasNext();)
            if (nodes.contains(i.next()))
                count++;
        return count;
    }
    
    public int sizeInteractions() {
        return edges.size();
    }
    
    public Iterator<Interaction> getEdgeIterator() {
        return edgesIterator();
    }
    
    public Interactor getInteractor(int node_id) {
        return _nodeByIndex.get(node_id);
    }
    
    public Interaction getInteraction(int edge_id) {
        return _edgeByIndex.get(edge_id);
    }
    
    /**
     * Checks both endpoints' connecting edges, comparing by identity.
     */
    public boolean isInteractionPresent(Interactor node1, Interactor node2) {
        GraphComponent gc;
        Interaction edge;
        for (Iterator i = node1.getConnectingEdges().iterator(); i.hasNext();) {
            edge = (Interaction)i.next();
            gc = edge.getOtherGraphComponent(node1);
            if (gc == node2)
                return true;
        }
        
        for (Iterator i = node2.getConnectingEdges().iterator(); i.hasNext();) {
            edge = (Interaction)i.next();
            gc = edge.getOtherGraphComponent(node2);
            if (gc == node1)
                return true;
        }
        
        return false;
    }
    
    public int getNodeCount() {
        return super.getNodes().size();
    }
    
    public int getEdgeCount() {
        return super.getEdges().size();
    }
    
    public Iterator<Interactor> nodesIterator() {
        return nodes.keySet().iterator();
    }
    
    public List<Interactor> nodesList() {
        return new LinkedList<Interactor>(nodes.keySet());
    }
    
    /**
     * Collects the non-null positions in ascending order, for example [2, 5] when only indices 2
     * and 5 are filled. If the list has fewer non-null entries than the node map, the remaining
     * slots stay 0.
     */
    public int[] getNodeIndicesArray() {
        int[] out = new int[nodes.size()];
        int count = 0;
        for (int k = 0; k < _nodeByIndex.size() && count < out.length; k++) {
            if (_nodeByIndex.get(k) != null)
                out[count++] = k;
        }
        return out;
    }
    
    public Iterator<Interaction> edgesIterator() {
        return edges.keySet().iterator();
    }
    
    public List<Interaction> edgesList() {
        return new LinkedList<Interaction>(edges.keySet());
    }
    
    public int[] getEdgeIndicesArray() {
        int[] out = new int[edges.size()];
        int count = 0;
        for (int k = 0; k < _edgeByIndex.size() && count < out.length; k++) {
            if (_edgeByIndex.get(k) != null)
                out[count++] = k;
        }
        return out;
    }
    
    /**
     * For each distinct chosen interactor, it adds every connecting edge whose other end is also
     * chosen. An edge between two chosen nodes is therefore found from both ends; for example, ids
     * {1, 2} joined by edge 7 put 7 into the list twice.
     */
    public int[] getConnectingEdgeIndicesArray(int[] node_ids) {
        List<Integer> outList = new LinkedList<Integer>();
        
        Interactor[] ints = getInteractors(node_ids);
        HashSet<Interactor> intHash = new HashSet<Interactor> (Arrays.asList(ints));
        
        for (Iterator<Interactor> i = intHash.iterator(); i.hasNext();) {
            Interactor n = i.next();
            for (Iterator j = n.getConnectingEdges().iterator(); j.hasNext();) {
                Interaction inter = (Interaction)j.next();
                if (intHash.contains(inter.getOtherGraphComponent(n))) {
                    outList.add(Integer.valueOf(inter.getIndex()));
                }
            }
        }
        
        return Utilities.getIntArray(outList);
    }
    
    /**
     * Always throws, whatever the arguments.
     */
    public int[] getEdgeIndicesArray(int arg0, int arg1, boolean arg2) {
        throw new IllegalStateException("Depricated Method");
    }
    
    public int getInDegree(Interactor node) {
        return getInDegree(node, true);
    }
    
    public int getInDegree(int node_id) {
        return getInDegree(getInteractor(node_id));
    }
    
    /**
     * The flag is not used; the result is just the size of the incoming edge list, and
     * getOutDegree works the same way.
     */
    public int getInDegree(Interactor n, boolean count_undirected_edges) {
        return n.getIncomingEdges().size();
    }
    
    public int getInDegree(int node_id, boolean count_undirected_edges) {
        return getInDegree(getInteractor(node_id), count_undirected_edges);
    }
    
    public int getOutDegree(Interactor node) {
        return getOutDegree(node, true);
    }
    
    public int getOutDegree(int node_id) {
        return getOutDegree(getInteractor(node_id));
    }
    
    public int getOutDegree(Interactor node, boolean count_undirected_edges) {
        return node.getOutgoingEdges().size();
    }
    
    public int getOutDegree(int node_id, boolean count_undirected_edges) {
        return getOutDegree(getInteractor(node_id), count_undirected_edges);
    }
    
    
    /**
     * Throws for a node outside the graph, while getDegree(int) makes no such check.
     */
    public int getDegree(Interactor node) {
        if (!nodes.keySet().contains(node))
            throw new IllegalStateException("The node is not in the graph");
        
        return node.getConnectingEdges().size();
    }
    
    public int getDegree(int node_id) {
        return getInteractor(node_id).getConnectingEdges().size();
    }
    
    public int getIndex(Interactor node) {
        return node.getIndex();
    }
    
    public Interactor getNode(int node_id) {
        return getInteractor(node_id);
    }
    
    public Interaction getEdge(int edge_id) {
        return getInteraction(edge_id);
    }
    
    public int getEdgeSourceIndex(int edge_id) {
        return ((Interactor)getInteraction(edge_id).
                getFirstGraphComponent()).getIndex();
    }
    
    public int getEdgeTargetIndex(int edge_id) {
        return ((Interactor)getInteraction(edge_id).
                getSecondGraphComponent()).getIndex();
    }
    
    public boolean isEdgeDirected(int edge_id) {
        return getInteraction(edge_id).isDirected();
    }
    
    /**
     * Scans the endpoint with fewer edges; for example, if n1 has 10 edges and n2 has 2, only n2's
     * edges are read. The test ignores direction, since the other endpoint is taken either way.
     */
    public boolean edgeExists(Interactor n1, Interactor n2) {
        
        Interactor sourceNode = n1;
        Interactor targetNode = n2;
        
        if (n1.getConnectingEdges().size() > n2.getConnectingEdges().size()) {
            sourceNode = n2;
            targetNode = n1;
        }
        
        for (Iterator<Interaction> i = sourceNode.getConnectingEdges().iterator(); i.hasNext();) {
            Interaction e = i.next();
            if (e.getOtherGraphComponent(sourceNode) == targetNode)
                return true;
        }
        
        return false;
    }
    
    /**
     * Same scan as edgeExists, but it returns the first matching edge, or null when none is found.
     */
    public Interaction getInteraction(Interactor n1, Interactor n2) {
        
        Interactor sourceNode = n1;
        Interactor targetNode = n2;
        
        if (n1.getConnectingEdges().size() > n2.getConnectingEdges().size()) {
            sourceNode = n2;
            targetNode = n1;
        }
        
        for (Iterator<Interaction> i = sourceNode.getConnectingEdges().iterator(); i.hasNext();) {
            Interaction e = i.next();
            if (e.getOtherGraphComponent(sourceNode) == targetNode)
                return e;
        }
        
        return null;
    }
    
}

package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of an "articulation graph" - a graph in which outgoing
 * and incoming edges between two nodes are contracted into an undirected edge.
 */
public class ArticulationGraph {

    private int[][] _adjList;
    private Interactor[] _nodes = null;

    public ArticulationGraph(InteractionMap im) {
        // Arrays are indexed by Interactor.getIndex(). Every index below sizeInteractors is
        // expected to hold a node, because the second loop looks up its neighbors.
        _nodes = new Interactor[im.sizeInteractors()];
        Iterator<Interactor> nit = im.nodesIterator();
        while (nit.hasNext()) {
            Interactor n = nit.next();
            _nodes[n.getIndex()] = n;
        }

        _adjList = new int[_nodes.length][];
        for (int k = 0; k < _adjList.length; k++) {
            Interactor n = _nodes[k];
            Set neis = im.getAdjacentNodes(n);
            Iterator i = neis.iterator();
            _adjList[k] = new int[neis.size()];
            int count = 0;
            while (i.hasNext()) {
                Interactor nei = (Interactor) i.next();                
                // Neighbors are stored as indices into _nodes.
                _adjList[k][count++] = nei.getIndex();
            }
        }
    }

    /**
     * Returns the nodes in this graph
     * @return 
     */
    public Interactor[] get_nodes() {
        // Returns the internal array itself, so any changes callers make to it are seen here.
        return _nodes;
    }
   
    /**
     * Returns the neighbors of a given interactor.
     * @param ind
     * @return 
     */
    public int[] getNeis(int ind) {
        return _adjList[ind];
    }
}

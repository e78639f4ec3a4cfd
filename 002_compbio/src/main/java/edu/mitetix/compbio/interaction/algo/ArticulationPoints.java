package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.graph.GraphInterface;
import edu.mitetix.compbio.graph.LightGraph;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class implementing algirthm for prediciton of positions within connected
 * components that their failure results in the disconnecting of the sub-graph.
 * These articulation points are detected:
 * 1. When a non-root node has a DFS child whose low value is not below the
 *    node's discovery time.
 * 2. When the DFS root has more than one child.
 */
public class ArticulationPoints {

    // Verticed indices
    private int[] _dVals = null;
    private int[] _fVals = null;
    private int[] _lowVals = null;
    private int[] _pred = null;
    // Counting time in the DFS.
    private int _timeCount;
    // Counting the number of nodes visited within the DFS.
    private int _nodeCount;
    // the articulation graph
    private ArticulationGraph _artGraph = null;
    // The DFS tree graph
    private GraphInterface _treeGraph;
    private Interactor[] _nodes = null;
    private boolean[] _used;
    private int _usedCount = 0;
    private int[] _colors;
    // Per node, the position in its neighbour array from which to look for the next unseen child.
    private int[] _nextNei;
    private InteractionMap _im;

    /**
     * The constructor. Requires the interaction map to derive articulation
     * graph.
     * @param im
     */
    public ArticulationPoints(InteractionMap im) {
        this._im = im;
        _nodes = new Interactor[im.sizeInteractors()];
        _colors = new int[im.sizeInteractors()];
        _nextNei = new int[im.sizeInteractors()];
        Iterator<Interactor> i = im.nodesIterator();
        while (i.hasNext()) {
            Interactor n = i.next();
            _nodes[n.getIndex()] = n;
        }

        // _used must exist before the ArticulationGraph is built, because that constructor writes
        // to it.
        _used = new boolean[im.sizeInteractors()];
        // Building the graph marks every node active and sets _usedCount to the node count.
        // setActive narrows this afterwards.
        _artGraph = new ArticulationGraph(im);
        _dVals = new int[im.sizeInteractors() + 1];
        _fVals = new int[im.sizeInteractors() + 1];
        _lowVals = new int[im.sizeInteractors() + 1];
        _pred = new int[im.sizeInteractors() + 1];
        
    }

    /**
     * Adding a node to the candidates. Like a "mark".
     * @param n
     */
    public void activateNode(Interactor n) {
        if (!_used[n.getIndex()]) {
            _usedCount++;
        }
        // Idempotent: _usedCount changes only when the flag actually flips.
        _used[n.getIndex()] = true;

    }

    /**
     * Returns active nodes as a set.
     * @return 
     */
    public Set getActiveNodes() {
        HashSet outSet = new HashSet();
        for (int k = 0; k < _nodes.length; k++) {
            // Assumes every slot of _nodes holds a node.
            if (_used[_nodes[k].getIndex()]) {
                outSet.add(_nodes[k]);
            }
        }
        return outSet;
    }

    /**
     * Removing the node from the candidates.
     * @param n
     */
    public void deactivateNode(Interactor n) {
        
        if (_used[n.getIndex()]) {
            _usedCount--;
        }
        _used[n.getIndex()] = false;

    }

    /**
     * Calculates the articulation points. 
     * @return 
     */
    public Set<Interactor> calculate() {
        // Lows start at Integer.MAX_VALUE because the DFS only lowers them by taking minimums.
        clearLows();
        boolean connected = calculateDFS();
        // Fails unless a single DFS from the first active node reaches every active node.
        if (!connected) {
            throw new IllegalStateException("The articulation points algorithm expects connected components");
        }
        Set<Interactor> outSet = new HashSet<Interactor>();

        for (int i = 0; i < _used.length; i++) {
            if (_used[i]) {
                Interactor n = _nodes[i];
                // If it has a predeccesor, it is an AP only if it has a DFS child
                // whose low value is not below its discovery time.
                if (_pred[i] != -1) {
                    // Tree edges are undirected, so the parent also appears among the neighbors.
                    // Only nodes whose predecessor is i are children.
                    for (Iterator j = _treeGraph.getAdjacentNodes(n).iterator(); j.hasNext();) {
                        Interactor nei = (Interactor) j.next();
                        int pred = _pred[nei.getIndex()];
                        if (pred != i) {
                            continue;
                        }
                        int low = _lowVals[nei.getIndex()];
                        int dval = _dVals[i];
                        if (low >= dval) {
                            outSet.add(n);
                            break;
                        }
                    }
                    // If there is no preccesor this is an AP only if it has 2 children.
                } else {
                    // The root has no parent edge, so its tree degree equals its number of
                    // children.
                    if (_treeGraph.getDegree(n) > 1) {
                        outSet.add(n);
                    }
                }
            }
        }
        return outSet;
    }

    /* -- Algorithm ingridients -- */
    
    /**
     * Calculating articulation points istelf
     * @return 
     */
    private boolean calculateDFS() {
         // Initilize - just restart the DFS tree graph, clear all colors, time counters etc.
         _treeGraph = new LightGraph();
         _timeCount = 0;
         _nodeCount = 0;
         for (int k = 0; k < _colors.length; k++) {
            _colors[k] = 0;
        }        
        int start = -1;
        for (int count = 0; (start == -1 && count < _used.length); count++) {
            if (_used[count]) {
                start = count;
                break;
            }
        }
        // With no active node there is nothing to search, and the result is empty.
        if (start == -1) {
            return true;
        }
        _treeGraph.addNode(_nodes[start]);
        _pred[start] = -1;
        // A node is pushed only while its color is 0, so each node is pushed at most once and one
        // slot per node suffices.
        int[] stack = new int[_colors.length];
        stack[0] = start;
        _colors[start] = 1;
        int stackpos = 1;
        while (stackpos > 0) {
            stackpos = visit(stack, stackpos);
        }
        if (_nodeCount == _usedCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Visit the node. 
     * @param stack
     * @param stackpos
     * @return 
     */
    private int visit(int[] stack, int stackpos) {
          
        // strange stack termination rule, but works
        int ind = stack[stackpos - 1];
        // Colors: 0 is unseen, 1 is pushed but not yet discovered, 4 is discovered but not
        // finished, and 2 is finished. A node stays on the stack while its children are
        // processed, one at a time, and is finished when it reaches the top in color 4 with no
        // unseen neighbour left.
        if (_colors[ind] == 1) {
            // Discovery and finish each take one tick, so n visited nodes use times 0 to 2n-1.
            _dVals[ind] = _timeCount++;
            // The node is left on the stack, and each visit pushes its next child or finishes it.
            _colors[ind] = 4;
            _nextNei[ind] = 0;
        }
        if (_colors[ind] == 4) {
            int[] neis = _artGraph.getNeis(ind);
            // Neighbours before the cursor are already seen or inactive. Colours never return to 0
            // during a search, so they need not be checked again.
            for (int k = _nextNei[ind]; k < neis.length; k++) {
                int nei = neis[k];
                if (_used[nei] && _colors[nei] == 0) {
                    _pred[nei] = ind;
                    _treeGraph.addNode(_nodes[nei]);
                    _treeGraph.addEdge(_nodes[ind], _nodes[nei], null);
                    _colors[nei] = 1;
                    stack[stackpos++] = nei;
                    _nextNei[ind] = k + 1;
                    return stackpos;
                }
            }
            for (int k = 0; k < neis.length; k++) {
                int nei = neis[k];
                if (_used[nei]) {
                    // Finished DFS children pass on their low value. Other active neighbors, except
                    // the parent, pass on their discovery time.
                    if (_colors[nei] == 2 && _pred[nei] == ind) {
                        if (_lowVals[nei] < _lowVals[ind]) {
                            _lowVals[ind] = _lowVals[nei];
                        }
                    } else if (nei != _pred[ind]) {
                        if (_dVals[nei] < _lowVals[ind]) {
                            _lowVals[ind] = _dVals[nei];
                        }
                    }
                }
            }
            _colors[ind] = 2;
            _fVals[ind] = _timeCount++;
            // Counts finished nodes. This count is compared with _usedCount to detect a
            // disconnected active set.
            _nodeCount++;
            stackpos--;
            return stackpos;
        }

        throw new IllegalStateException("Illegal color seen in DFS");
    }

    /**
     * Sets active nodes in the graph - internal used array.
     * @param nodes
     */
    public void setActive(Collection<Interactor> nodes) {

        Arrays.fill(_used, false);
        for (Interactor n:nodes) {
            _used[n.getIndex()] = true;
        }
        // The count is taken from the collection's size, so the collection should hold no
        // duplicates.
        _usedCount = nodes.size();
    }  
    
    /**
     * Intilization for the lowest levels.
     */
    private void clearLows() {
        for (int k = 0; k < _lowVals.length; k++) {
            _lowVals[k] = Integer.MAX_VALUE;
        }
    }

    /**
     * An embedded class representing the undirected graph (Usually the undirected
     * graph is better represented implicit of the underlying graph.)
     */
    private class ArticulationGraph {

        private int[][] _adjList;

        public ArticulationGraph(InteractionMap im) {
            _usedCount = 0;
            _adjList = new int[_nodes.length][];
            for (int k = 0; k < _adjList.length; k++) {
                if (!_used[k]) {
                    _usedCount++;
                    _used[k] = true;
                }
                Interactor n = _nodes[k];
                Set neis = im.getAdjacentNodes(n);
                Iterator i = neis.iterator();
                _adjList[k] = new int[neis.size()];
                int count = 0;
                while (i.hasNext()) {
                    Interactor nei = (Interactor) i.next();
                    _adjList[k][count++] = nei.getIndex();
                }
            }
        }

        public int[] getNeis(int ind) {
            return _adjList[ind];
        }
    }
}

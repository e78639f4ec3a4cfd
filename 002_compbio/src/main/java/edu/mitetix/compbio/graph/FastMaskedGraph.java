/*
 * Holds a graph over integer node indices as arrays: one neighbour row per node, a parallel
 * direction row, an optional parallel weight row, and a per-node active flag that masks nodes out
 * without rebuilding the arrays. Rows are built from an InteractionMap, with hub nodes left out as
 * hidden, or adopted from raw arrays. Every neighbour, direction and weight accessor first checks
 * the active flag. The traversals (distances, bounded components, module searches) read only
 * active nodes and share one colour array as their visited marks. The two shuffle methods rewire
 * edges or swap node labels in place for randomised copies, which the copy constructor can supply.
 */
package edu.mitetix.compbio.graph;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FastMaskedGraph {

  /**
   * Row k lists the indices of k's neighbours; an undirected edge appears in both end rows, and
   * the rows of hub nodes are left null.
   */
  private int[][] _adjList;
  /**
   * Parallel to _adjList: 1 when the node is the first component of a directed edge, -1 when it is
   * the second, and 0 when the edge is undirected.
   */
  private int[][] _directions;
  private int size;
  /**
   * Active mask: false for hubs and for nodes switched off; getNeis, getDirections, getWeights and
   * areConnected throw on an inactive index.
   */
  private boolean _used[];
  private Interactor[] _nodes;
  /**
   * Scratch marks for traversals, 0 for unreached and 1 for reached; each search clears it first,
   * so two searches cannot run interleaved.
   */
  private int[] _colors; //defines connected
  /**
   * Stays null unless the graph was built with useWeights; otherwise parallel to _adjList.
   */
  private float[][] _weights = null;

  
  /**
   * The given arrays are adopted by reference, not copied. Every node starts active but has no
   * Interactor, so getActiveNodes returns an empty array, isConsistent checks nothing, and
   * getWeights throws.
   */
  public FastMaskedGraph(int[][] adjList, int[][] directions) {
    size = adjList.length;
    _used = new boolean[size];
    _colors = new int[size];
    _adjList = new int[size][];
    _directions = new int[size][];
    _nodes = new Interactor[size];
    for(int k=0;k<size;k++) {
      _used[k] = true;
      _nodes[k] = null;
    }
    _adjList = adjList;
    _directions = directions;
  }

  public FastMaskedGraph(InteractionMap im) {
    this(im, false, new HashSet());
  }

  public FastMaskedGraph(InteractionMap im, Collection<Interactor> hubs) {
    this(im, false, hubs);
  }

  public FastMaskedGraph(InteractionMap im, Set<Interaction> usedEdges) {
    this(im, false, new HashSet());
  }

  /**
   * Only the rows of active nodes are cloned; inactive rows stay null in the copy, so reactivating
   * them there makes getNeis return null. The Interactor objects themselves are shared with the
   * source.
   */
  public FastMaskedGraph(FastMaskedGraph fmg) {

    size = fmg.size;
    _nodes = fmg._nodes.clone();
    _used = fmg._used.clone();
    _colors = fmg._colors.clone();
    _adjList = new int[fmg._adjList.length][];
    _directions = new int[fmg._adjList.length][];
    if(fmg._weights != null)
      _weights   = new float[fmg._weights.length][];
    for (int k=0; k<_adjList.length; ++k) {
      if(_used[k]) {
        _adjList[k] = fmg._adjList[k].clone();
        _directions[k] = fmg._directions[k].clone();
        if(_weights != null) _weights[k] = fmg._weights[k].clone();
      }
    }
  }

  /**
   * Each node's getIndex must fall in 0..size-1, since it is used directly as the array slot.
   */
  public FastMaskedGraph(InteractionMap im, boolean useWeights, Collection<Interactor> hubs) {
    size = im.getNodes().size();
    _used = new boolean[size];
    _colors = new int[size];
    _adjList = new int[size][];
    _directions = new int[size][];
    if(useWeights)
      _weights = new float[size][];
    _nodes = new Interactor[size];

    for(Interactor n: im.getNodes()) {
      // A hub is hidden: its flag is false and its rows stay null.
      if (hubs.contains(n)) {
        _used[n.getIndex()]=false;
        _nodes[n.getIndex()] = null;
        continue;
      }

      int k = n.getIndex();
      _used[k]=true;
      _nodes[k] = n;

      Set<Interaction> edges = n.getConnectingEdges();
      //this is counting the number of valid neis
      int numNeis = 0;
      // The first pass counts the non-hub neighbours so the rows can be allocated at their exact
      // length before the second pass fills them in the same order.
      for(Interaction e: edges) {
        Interactor nei = (Interactor)e.getOtherGraphComponent(n);
        if(hubs.contains(nei)) continue;

        numNeis++;
      }
      _adjList[k] = new int[numNeis];
      _directions[k] = new int[numNeis];
      int count = 0;
      for(Interaction e: edges) {
        Interactor nei = (Interactor)e.getOtherGraphComponent(n);
        if(hubs.contains(nei)) continue;
        _adjList[k][count] = nei.getIndex();
        _directions[k][count] = 0;
        // For a directed edge A to B, A's row stores 1 at B's position and B's row stores -1 at
        // A's position.
        if(e.isDirected()) {
          if(e.getFirstGraphComponent() == n) _directions[k][count] = 1;
          else _directions[k][count] = -1;
        }
        if(useWeights)
          _weights[k][count] = e.getConfidence();
        count++;
      }
    }
  }

  public Interactor getNode(int index) {
    return _nodes[index];
  }

  public int sizeNodes() {
    return size;
  }

  public Interactor[] getNodes() {
    return _nodes;
  }

  public Interactor[] getActiveNodes() {
    ArrayList<Interactor> arr = new ArrayList<Interactor>();
    for(int i = 0; i < _nodes.length; i++) {
      if(_nodes[i] != null && _used[i]) arr.add(_nodes[i]);
    }
    Interactor[] out = new Interactor[arr.size()];
    arr.toArray(out);
    return out;
  }

  /**
   * Each edge between two active nodes is listed once at each end, so one edge gives two row
   * entries and 2/2 = 1.
   */
  public int sizeEdges() {

    int count = 0;
    for(int i=0;i<size;i++) {
      if(_used[i]) count += _adjList[i].length;
    }
    return count/2;
  }

  public void clearColors() {
    for(int k=0;k<_colors.length;k++) {
      _colors[k] = 0;
    }
  }



  /**
   * The mask is cleared first, so only the given nodes end up active. A hidden node is marked
   * active before the exception is thrown, and the nodes before it stay marked.
   */
  public void setActive(Collection<Interactor> nodes) {

    Arrays.fill(_used,false);

    for(Interactor n: nodes) {
      _used[n.getIndex()]=true;
      if(_nodes[n.getIndex()]==null) {
        throw new IllegalStateException("Activating a hidden node");
      }
    }
  }


  /**
   * No hidden-node check is needed, since deactivating is always allowed.
   */
  public void inactivate(Collection<Interactor> nodes) {

    for(Interactor n: nodes) {
      _used[n.getIndex()]=false;
    }
  }


  public void activate(Collection<Interactor> nodes) {

      for(Interactor n: nodes) {
          _used[n.getIndex()]=true;
          if(_nodes[n.getIndex()]==null) {
              throw new IllegalStateException("Activating a hidden node");
          }
      }
  }


  /**
   * The caller's array becomes the mask itself, so later writes to it change which nodes are
   * active.
   */
  public void setActive(boolean[] used) {
    _used = used;
  }

  public void setAllActive() {
          for(int k=0;k<_used.length;k++) {
                  _used[k] = true;
          }
  }


  /**
   * Returns the stored row itself, so writing into it changes the graph.
   */
  public int[] getNeis(int ind) {
    if(_used[ind] == false) throw new IllegalStateException("Accessing inactivated node");

    return _adjList[ind];
  }


  public int[] getDirections(int ind) {
    if(_used[ind] == false) throw new IllegalStateException("Accessing inactivated node");

    return _directions[ind];
  }

  public float[] getWeights(int ind) {

    if(_weights == null) throw new IllegalStateException("Weights not generated for this graph!");

    if(_used[ind] == false) throw new IllegalStateException("Accessing inactivated node");

    return _weights[ind];
  }

  /**
   * Each edge array is {source, target, position of source in target's row, position of target in
   * source's row}. The edges source1-target1 and source2-target2 become source1-target2 and
   * source2-target1, and every node keeps its degree.
   */
  public void shuffle(int[] edge1, int[] edge2) {

    int source1 = edge1[0];
    int target1 = edge1[1];
    int source2 = edge2[0];
    int target2 = edge2[1];

    // find indices
    int pos1 = edge1[3]; // position of target1 in adj of source1
    int pos2 = edge1[2]; // position of source1 in adj of target1
    int pos3 = edge2[3]; // position of target2 in adj of source2
    int pos4 = edge2[2]; // position of source2 in adj of target2

    // For example, edges 0-1 and 2-3 become 0-3 and 2-1: node 0's slot for 1 now holds 3, and node
    // 3's slot for 2 now holds 0.
    _adjList[source1][pos1] = target2;
    _adjList[target2][pos4] = source1;

    _adjList[target1][pos2] = source2;
    _adjList[source2][pos3] = target1;

    // swap directions accordingly
    int tempDir = _directions[target1][pos2];
    _directions[target1][pos2] = _directions[target2][pos4];
    _directions[target2][pos4] = tempDir;
  }

  /**
   * Each round swaps the rows of two random active nodes and then repoints the neighbours'
   * back-references, so the graph's shape is kept but the labels move.
   */
  public void shuffleLabels(int numPermutations) {

    for(int i = 0; i < numPermutations; i++) {

      int n1 = -1;
      int n2 = -1;

      // Retries until it draws two distinct active nodes, so at least two must be active for this
      // loop to end.
      do {
        n1 = (int)(Math.random()*size);
        n2 = (int)(Math.random()*size);
      } while((n1 == n2) || !_used[n1] || !_used[n2]);

      // swaps adjacency lists
      int[] tmpAdjList = _adjList[n1];
      _adjList[n1] = _adjList[n2];
      _adjList[n2] = tmpAdjList;
      int[] tmpDirections = _directions[n1];
      _directions[n1] = _directions[n2];
      _directions[n2] = tmpDirections;
      if(_weights != null) {
        float[] tmpWeights = _weights[n1];
        _weights[n1] = _weights[n2];
        _weights[n2] = tmpWeights;
      }

      // change references to swapped nodes in neighbors
      // n1 neighbors
      for(int j = 0; j < _adjList[n1].length; j++) {
        if(_adjList[n1][j] != n1) {
          int neighbor = _adjList[n1][j];
          for(int k = 0; k < _adjList[neighbor].length; k++) {
            if(_adjList[neighbor][k] == n2) {
              _adjList[neighbor][k] = n1;
              break;
            }
          }
        } else { // swap self-references
          _adjList[n1][j] = n2;
        }
      }
      // n2 neighbors
      for(int j = 0; j < _adjList[n2].length; j++) {
        if(_adjList[n2][j] != n2) {
          int neighbor = _adjList[n2][j];
          for(int k = 0; k < _adjList[neighbor].length; k++) {
            if(_adjList[neighbor][k] == n1) {
              _adjList[neighbor][k] = n2;
              break;
            }
          }
        } else { // swap self-references
          _adjList[n2][j] = n1;
        }
      }
    }
  }

  /**
   * Checks symmetry only: every neighbour of each node with an Interactor must list that node
   * back. The first failure is printed and stops the check.
   */
  public boolean isConsistent() {

    for(Interactor node: _nodes) {
      if(node==null) continue;

      int index = node.getIndex();
      for(int neighbor: _adjList[index]) {
        boolean containsCurr = false;
        for(int nextNeighbor:_adjList[neighbor]) {
          if(nextNeighbor == index) {
            containsCurr = true;
            break;
          }
        }

        if(!containsCurr) {
          System.out.println("Inconsistent because adjList of " + neighbor + " doesn't contain: " + index);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Binary-searches the sorted array for toDel, which must be present. It then shifts entries one
   * step toward toDel's slot until toAdd fits, so the array stays sorted with toDel replaced.
   */
  public static void findAndReplace(int[] arr, int toDel, int toAdd) {

    int toDelIndex = -1;
    int low = 0;
    int high = arr.length;
    int midpoint = -1;

    while(true) {
      midpoint = (low + high) / 2;

      if(arr[midpoint] == toDel) {
        toDelIndex = midpoint;
        break;
      } else if(arr[midpoint] < toDel) {
        low = midpoint;
      } else {
        high = midpoint;
      }
    }

    // check where to add new element and shift accordingly
    if(toAdd < toDel) {
      int i;
      for(i = toDelIndex; i >= 0 && arr[i] >= toAdd; i--) {
        if(i > 0) arr[i] = arr[i-1];
      }
      if(i == -1) arr[0] = toAdd;
      else arr[i + 1] = toAdd;
    } else {
      int i;
      for(i = toDelIndex; i < arr.length && arr[i] <= toAdd; i++) {
        if(i < arr.length - 1) arr[i] = arr[i+1];
      }
      if(i == arr.length) arr[arr.length-1] = toAdd;
      else arr[i - 1] = toAdd;
    }
  }

  public int findIndex(int[] list, int value) {

    for(int k=0;k<list.length;k++) {
      if(list[k] == value) return k;
    }
    return -1;
  }

  public int getDegree(int ind) {
    return _adjList[ind].length;
  }

  public boolean areConnected(int ind1, int ind2) {
    if(_used[ind1] == false || _used[ind2] == false) throw new IllegalStateException("Accessing inactivated node");

    for(int nei: _adjList[ind1]) {
      if(nei == ind2) return true;
    }
    return false;
  }


  /**
   * The diameter counts visited levels: with diameter 2 the result is the start and its direct
   * active neighbours, since depth 1 < 2 but depth 2 is not.
   */
  public int[] getConnectedComponent(int startNode, int diameter) {

    DiameteredConnectedComponentFinder ddcf = new DiameteredConnectedComponentFinder();
    return ddcf.find(startNode, diameter, true);
  }

  public int[] getDistancesFromNode(int startNode) {

    DistancesFinder df = new DistancesFinder();
    return df.find(startNode);
  }

  /**
   * This is a breadth-first search that only steps onto nodes in the module; the start node gets
   * distance 0 even when it is outside the module, and unreached nodes stay -1.
   */
  public int[] getDistancesFromNodeUsingModule(int startNode, Set<Integer> module) {

    int[] distances = new int[size];
    Arrays.fill(distances, -1);

    Set<Integer> currLevel = new HashSet<Integer>();
    currLevel.add(startNode);
    Set<Integer> nextLevel = new HashSet<Integer>();
    int level = 0;
    Set<Integer> visited = new HashSet<Integer>();

    while(!currLevel.isEmpty()) {
      for(int current: currLevel) {
        // A node can be queued from several nodes of the same level, so only its first visit sets
        // its distance.
        if(visited.contains(current)) continue;
        visited.add(current);

        assert(distances[current] == -1);
        distances[current] = level;

        // BFS from within the module! Only nodes within the module should be visited
        for (int neighbor: getNeis(current)) {
          if (module.contains(neighbor)) nextLevel.add(neighbor);
        }
      }

      level++;
      currLevel = nextLevel;
      nextLevel = new HashSet<Integer>();
    }

    return distances;
  }

  /**
   * Returns false as soon as a non-empty level lies beyond the diameter. For example, the module
   * path a-b-c from a with diameter 1 reaches c at level 2 > 1, so the result is false.
   */
  public boolean isWithinDiameter(int startNode, Set<Integer> module, int diameter) {

    Set<Integer> currLevel = new HashSet<Integer>();
    currLevel.add(startNode);
    Set<Integer> nextLevel = new HashSet<Integer>();
    int level = 0;
    Set<Integer> visited = new HashSet<Integer>();

    while(!currLevel.isEmpty()) {

      if(level > diameter) return false;

      for(int current: currLevel) {
        visited.add(current);

        // BFS from within the module! Only nodes within the module should be visited
        for (int neighbor: getNeis(current)) {
          if (module.contains(neighbor) && !visited.contains(neighbor) && !currLevel.contains(neighbor)) {
            nextLevel.add(neighbor);
          }
        }
      }

      level++;
      currLevel = nextLevel;
      nextLevel = new HashSet<Integer>();
    }

    return true;
  }

  /**
   * Each uncovered index starts an unbounded search, and every node it returns is marked covered
   * so it cannot start a new component.
   */
  public int[][] getConnectedComponents() {

    DiameteredConnectedComponentFinder dccf = new DiameteredConnectedComponentFinder();
    boolean[] covered = new boolean[size];
    AbstractList<int[]> outList = new ArrayList<int[]>();
    int spot = 0;
    clearColors();

    while (true) {
      while (spot < size && covered[spot]) {spot++;}
      if(spot == size) break;

      // An inactive start node is skipped by visit, so it yields an empty component that is still
      // added to the result.
      int[] comp = dccf.find(spot, Integer.MAX_VALUE, false);
      outList.add(comp);
      for(int k=0;k<comp.length;k++) {
        covered[comp[k]] = true;
      }
      spot++;
    }

    int[][] out = new int[outList.size()][];
    outList.toArray(out);
    return out;
  }

  ////////////////////////////////////////////////////////////////////////////
  ////////////////// PRIVATE CLASSES: CONNECTED COMPONENTS ///////////////////
  ////////////////////////////////////////////////////////////////////////////

  private class DiameteredConnectedComponentFinder {

    /**
     * visit marks the reached nodes in _colors, and then the marked indices are collected in
     * ascending order into an array sized by the count that visit returns.
     */
    public int[] find(int start, int diameter, boolean clearColors) {

      // colors are always cleared, regardless of the flag
      clearColors();
      int size = visit(start, diameter);
      int[] out = new int[size];
      int count = 0;

      for(int k=0; k < _colors.length; k++) {
        if(_colors[k] > 0) {
          out[count++] = k;
        }
      }

      return out;
    }

    /**
     * A breadth-first queue with a parallel list of depths; nodes are coloured when queued, so
     * each one enters the queue at most once.
     */
    private int visit(int start, int left) {

      int ind = -1;
      int visited = 0;
      AbstractList<Integer> stack = new ArrayList<Integer>();
      stack.add(start);
      AbstractList<Integer> depths = new ArrayList<Integer>();
      depths.add(0);

      // The lists are read as a FIFO queue from head, so popping costs no shifting.
      int head = 0;
      // A limit of 0 or less visits nothing and returns 0.
      while(head < stack.size() && left > 0) {
        ind = stack.get(head);
        int depth = depths.get(head);
        head++;

        if(_used[ind]==false) continue;

        _colors[ind]=1;
        visited++;

        int[] neis = getNeis(ind);
        for(int k=0; k < neis.length; k++) {
          int nei = neis[k];
          // A neighbour is queued only while depth + 1 < left, so with left = 3 the nodes at depth
          // 2 are still visited but their neighbours are not.
          if(_used[nei]==true && _colors[nei]==0 && depth + 1 < left) {
            _colors[nei]=1;
            stack.add(nei);
            depths.add(depth + 1);
          }
        }
      }

      return visited;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  ///////////////////// PRIVATE CLASSES: SHORTEST PATHS //////////////////////
  ////////////////////////////////////////////////////////////////////////////

  private class DistancesFinder {

    private int[] _dists;
    private int[] _level;
    private int[] _next;
    private int _levelSize=0;
    private int _nextSize=0;

    /**
     * Level-by-level breadth-first search over active nodes; each node's distance is the index of
     * the level it is first queued in, and unreached nodes keep -1.
     */
    public int[] find(int start) {

      clearColors();
      _dists = new int[size];
      _level = new int[size];
      _next = new int[size];

      for(int k=0; k <_dists.length;k++) _dists[k] = -1;
      _dists[start]=0;
      _level[_levelSize++]=start;

      _colors[start] = 1;
      int l=0;
      while(_levelSize>0) {
        for(int k=0; k < _levelSize; k++) {
          _dists[_level[k]] = l;
          int[] neis = getNeis(_level[k]);

          for(int j=0;j<neis.length; j++) {
            int nei = neis[j];
            if(_used[nei]==true && _colors[nei]==0) {
              _colors[nei]=1;
              _next[_nextSize++] = nei;
            }
          }
        }
        // The level and next buffers are swapped rather than reallocated, and the next buffer is
        // reset by its count alone.
        _levelSize = _nextSize;

        int[] temp = _level;
        _level = _next;
        _next = temp;
        _nextSize = 0;
        l++;
      }

      return _dists;
    }
  }

  /**
   * True for hub nodes and for nodes switched off by the active mask.
   */
  public boolean isHidden(int ind) {
    return (!_used[ind]);
  }

  public String toString() {
    return "FastMaskedGraph with " + sizeNodes() + " nodes and " + sizeEdges() + " edges.";
  }

}

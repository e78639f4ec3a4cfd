/*
 * Runs as a layout thread over one graph. calculateLayout builds, for each connected component, a
 * separate layout graph, sorts its nodes into layers and fixes the component's bounding box. run
 * then repeatedly turns that structure into target points through relocateNodes, and moves each
 * original node that has a target and allows auto layout a bounded step toward it. The arrays
 * _graphModel, _layers, _layerPos and _boundaries share one component index, and two maps link
 * original nodes and layout nodes in both directions. calculateLayout must finish before
 * relocateNodes reads this state; both synchronize on this object, as do the waiting and waking of
 * the animation loop.
 */
package edu.mitetix.compbio.layout;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.algo.MaxCut;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphTopologyListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.med.layout.GraphLayoutThread;

import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 Lays out each connected component in layers, bottom-up from its sinks.
 Maximal connected 3-cores are collapsed into symbolic nodes, and nodes that hang
 on a single undirected edge are placed on a circle around their neighbour.
 The nodes are then moved step by step towards their computed positions.
*/

public class HierarchicalLayout extends GraphLayoutThread
                                implements GraphTopologyListener,NodeListener
{
  /**
   * Read by the animation loop without taking the lock; stopRunning clears it and notifies so a
   * waiting loop sees the change.
   */
  private volatile boolean keepRunningFlag = true;
  /**
   * One layout graph per connected component, holding symbolic core nodes and copies of the
   * remaining nodes.
   */
  private Graph[] _graphModel;
  private Graph _origGraph;
  private Rectangle [] _boundaries = null;
  /**
   * Per component, the list of layers, each an AbstractList[2] from divideLayer; index 0 is the
   * top layer and the last index holds the sinks.
   */
  private AbstractList [] _layers = null;
  /**
   * Per component, one Point per layer; only its y is used, and x is fixed at 100.
   */
  private AbstractList [] _layerPos = null;
  /**
   * Layout node -> set of its already placed neighbours in lower layers, for all components.
   * Rebuilt for each layout.
   */
  private Map _node2below = null;
  /**
   * Every SymbolicNode created, across all components, whose location is reset to its members'
   * center after each animation step.
   */
  private Set _cores = null;
  private Map _symb2node = null;  // Copy node in the layout graph -> node in the original graph
  private Map _node2symb = null; // Node in the original graph -> its copy or symbolic core node
  /**
   * Leaf original node -> the original node it hangs on; _centers holds the reverse, center ->
   * name-sorted set of its leaves.
   */
  private Map _radials = null;
  private Map _centers = null;
  /**
   * Edges skipped when finding cores, copying edges and choosing radial leaves.
   */
  private Set _ignoredEdges = new HashSet();

  /**
   * LAYER_LEVEL_D is both the row offset between the two parts of the bottom layer and, times 5,
   * the vertical gap between layers.
   */
  private static final int
    TOP_MARGIN = 20,
    LEFT_MARGIN = 25,
    MAX_WIDTH = 800,
    LAYER_LEVEL_D = 30;

  /**
   * Upper bound, in pixels, on the movement per axis in one animation step.
   */
  private static int LARGEST_STEP = 8;

  /**
   * Registering as a graph listener makes every topology change rerun calculateLayout.
   */
  public HierarchicalLayout(Graph graph)
  {
    _origGraph = graph;
    graph.addGraphListener(this);
  }

  /**
   * Stored as given and read only by the next calculateLayout, so the current layout keeps using
   * the old set until a rebuild.
   */
  public void setIgnoredEdges(Set ignored)
  {
    _ignoredEdges = ignored;
  }

  /**
   * Synchronized so notify holds the monitor and wakes a run loop blocked in wait().
   */
  public synchronized void stopRunning()
  {
    keepRunningFlag = false;
    notify();
  }

  /**
   * Moves nodes toward their targets in small steps every 10 ms. Once the sums of absolute remaining
   * offsets round to zero, the thread waits until nodeReleased wakes it.
   */
  public void run() {
    calculateLayout();

    // _layerPos has one entry per connected component.
    System.out.println("Calculated layout for " + _layerPos.length + " components");
    // Maps each original node to its target Point.
    Map pos = relocateNodes();
    while(keepRunningFlag)
    {
        Iterator en = _origGraph.getNodes().iterator();
        BigDecimal
            totalHorizontalForce = new BigDecimal(0),
            totalVerticalForce = new BigDecimal(0);
        while(en.hasNext()) {
            Node
                n = (Node)en.next();
            if(!keepRunningFlag) break;
            if(!_origGraph.allowNodeAutoLayout(n))  continue;
            Point
                currentLocation = n.getLocation();
            Point
                p = (Point)pos.get(n);
            // Nodes without a computed target stay where they are.
            if(p == null) continue;
            Point
                newLocation = calcNewLocation(n, p);

            // Sums the distance still left to each target after this step; both sums are zero only
            // when every considered node already sits on its target.
            totalVerticalForce = totalVerticalForce.add(new BigDecimal(Math.abs(p.getY() - newLocation.getY())));
            totalHorizontalForce = totalHorizontalForce.add(new BigDecimal(Math.abs(p.getX() - newLocation.getX())));

            if(!newLocation.equals(currentLocation) && _origGraph.allowNodeAutoLayout(n))
            {
                _origGraph.setNodeLocation(n, newLocation);
            }
        }
        totalHorizontalForce = totalHorizontalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        totalVerticalForce = totalVerticalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        if( totalHorizontalForce.doubleValue() == 0 && totalVerticalForce.doubleValue() == 0 )
        {
            try
            {
              synchronized(this)
              {
                // keepRunningFlag is checked again under the lock; because stopRunning is also
                // synchronized, its notify cannot slip in between this check and wait().
                if(keepRunningFlag) wait();
              }
            } catch( InterruptedException e1 )
            {
              e1.printStackTrace();
            }
        }

        // The 10 ms pause paces the animation.
        try{sleep(10);}catch(Exception e){}
        // Targets are recomputed after every step because upper-layer x positions average the
        // current positions of their lower neighbours, which have just moved.
        updateSymbolicPositions();
        pos = relocateNodes();
    }

    // Cleared under the lock; afterwards calculateLayout returns at once because _origGraph is
    // null.
    synchronized(this)
    {
      _graphModel = null;
      _origGraph = null;
    }
    System.out.println("Springs and gravity ends...");
  }

  /**
   * The first loop copies each original node's location to its layout node; a core member writes
   * to its shared SymbolicNode. The second loop therefore has to run afterwards, replacing those
   * overwritten values with each core's center.
   */
  private synchronized void updateSymbolicPositions()
{
    Iterator i = _node2symb.keySet().iterator();
    while(i.hasNext())
    {
       Node n = (Node)i.next();
       Node symb = (Node)_node2symb.get(n);
       symb.setLocation(n.getLocation());
    }
    i = _cores.iterator();
    while(i.hasNext())
    {
        SymbolicNode core = (SymbolicNode)i.next();
        core.setLocation(core.calculateCenter());
    }
}

  /**
   * Spreads layer y values evenly over the component's height, e.g. 3 layers with height 300 give
   * interval 150 and y = top, top+150, top+300. A single layer sits at mid-height.
   */
  private AbstractList computeLayerPositions(int layerCount, int con)
  {
       ArrayList
            outList = new ArrayList();
       int
            spread = _boundaries[con].height;
       if(layerCount == 0) return outList;
       if(layerCount == 1)
       {
          outList.add(new Point(100, _boundaries[con].y + spread/2));
          return outList;
       }
       int
            interval = spread/(layerCount - 1);
       for(int k=0; k<layerCount; k++)
           outList.add(new Point(100, _boundaries[con].y + interval*k));
       return outList;
  }

  /**
   * A node's target x is the integer average x of its lower neighbours recorded in _node2below,
   * and its y is the layer y; a node with no such neighbours keeps its current location. Positions
   * are emitted in part order, which calculateLayoutNodes relies on to pair them with nodes.
   */
  private AbstractList computeNodePositions(AbstractList [] layer, Point layerPos, int layerNumber)
  {
      // In normal layers the locations of the nodes in the layer can be computed according to the
      // locations of their adjacent nodes in the layer beneath them.
      ArrayList
        outList = new ArrayList();
      for(int k=0; k<layer.length; k++)
      {
        Iterator nodeIter = layer[k].iterator();
        while(nodeIter.hasNext())
        {
          Node
            n = (Node)nodeIter.next();
          Set
            children = (Set)_node2below.get(n);
          if(children == null || children.isEmpty())
              outList.add(n.getLocation());
          else
          {
            int
              sumX = 0;
            Iterator childIter = children.iterator();
            while(childIter.hasNext())
            {
                Node
                    child = (Node)childIter.next();
                if(child instanceof Node)
                  sumX += child.getLocation().x;
                else
                  sumX += ((SymbolicNode)child).calculateCenter().x;
            }
            outList.add(new Point(sumX/children.size(), layerPos.y));
          }
        }
      }
      return outList;
  }

  /**
   * Used for the bottom layer. Each part k gets its own row at yBottom + 30k, centered on the
   * layer y, and its nodes are spaced evenly across the width; e.g. width 100 with 4 nodes gives
   * interval 25 and x offsets 12, 37, 62, 87.
   */
  private AbstractList computeNodePositionsEqualSpread(AbstractList[] layer, Point layerPos, int con)
{
      ArrayList
          outList = new ArrayList();
      int
          yBottom = layerPos.y - (LAYER_LEVEL_D*(layer.length-1))/2;
      for(int k=0; k<layer.length; k++)
      {
          int spread = _boundaries[con].width;
          // An empty part adds no positions, matching calculateLayoutNodes, which reads no entry
          // for it.
          if(layer[k].size() == 0) continue;
          if(layer[k].size() == 1)
          {
              // A lone node is centered horizontally and placed on the layer y, not on its part's
              // row.
              outList.add(new Point(_boundaries[con].x + spread/2, layerPos.y));
              continue;
          }
          int
            interval = spread/layer[k].size();
          for(int j=0; j<layer[k].size(); j++)
              outList.add(new Point(_boundaries[con].x + interval/2 + interval*j, yBottom + LAYER_LEVEL_D * k));
      }
      return outList;
}

/**
 * Divisor of the movement in calcNewLocation; with 1 the full remaining distance is taken before
 * clamping.
 */
private int calcNodeMass(Node n)
{
    return 1;
}

  /**
   * From (0,0) toward target (20,-3) the x move 20 clamps to 8 and the y move stays -3, giving
   * (8,-3).
   */
  private Point calcNewLocation( Node n, Point p )
  {
    Point currentLoc = n.getLocation();
    int nodeMass = calcNodeMass(n);
    int xMovement = (int)(( p.getX() - n.getLocation().getX() ) / nodeMass);
    if(Math.abs(xMovement) > LARGEST_STEP) xMovement = xMovement > 0 ? LARGEST_STEP : -LARGEST_STEP;
    int yMovement = (int)(( p.getY() - n.getLocation().getY() ) / nodeMass);
    if(Math.abs(yMovement) > LARGEST_STEP) yMovement = yMovement > 0 ? LARGEST_STEP : -LARGEST_STEP;

    int newX = currentLoc.x + xMovement;
    int newY = currentLoc.y + yMovement;
    return new Point(newX, newY);
  }

  /**
   * Synchronized and rebuilt from scratch on every call, so the thread and listener callbacks
   * never see half-built arrays.
   */
  public synchronized void calculateLayout()
  {
    if(_origGraph == null) return;
    _node2below = new HashMap();
    generateSymbolicGraph();
    generateRadials();
    // For each connected component, we calculate its layers
    int
      prevX = 0;
    for(int con=0; con<_graphModel.length; con++)
    {
      AbstractList
        sinkLayer = GraphUtilities.computeSinks(_graphModel[con], true);
      // 'layedOut' contains all nodes already layed out
      _layers[con] = new ArrayList();
      AbstractList
          curLayer = sinkLayer;
      HashSet
        layedOut = new HashSet();
      layedOut.addAll(sinkLayer);

      while(!curLayer.isEmpty())
      {
            // Inserting at index 0 puts the sinks last and each later, higher layer above them.
            _layers[con].add(0, divideLayer(curLayer, con));
            // Stops when no remaining node qualifies; nodes never placed in a layer get no target,
            // which the println below reports.
            curLayer = computeNextLayer(layedOut, con);
      }
      orderLayersByPrevLayer(con);
      calculateBounds(_layers[con], con);
      _boundaries[con].y = TOP_MARGIN;
      _boundaries[con].x = LEFT_MARGIN + prevX;
      // Components sit side by side, 30 pixels apart; with a first width of 100, component 0
      // starts at x 25, prevX becomes 155 and component 1 starts at 180.
      prevX = _boundaries[con].x + _boundaries[con].width + 30;
      _layerPos[con] = computeLayerPositions(_layers[con].size(), con);
      System.out.println(layedOut.size() + " layed out out of " + _graphModel[con].getNodes().size());
    }
  }

/**
 * Synchronized with calculateLayout so it never reads a layout that is partly rebuilt.
 */
private synchronized Map relocateNodes()
{
  HashMap outMap = new HashMap();
  for(int con=0; con<_graphModel.length; con++)
  {
    for(int k=_layers[con].size()-1; k>=0; k--)
    {
        AbstractList[]
          layerNodes = (AbstractList[])_layers[con].get(k);
        Map
          locations = calculateLayoutNodes(layerNodes, _layerPos[con], k, con);
        Iterator i = locations.keySet().iterator();
        while(i.hasNext())
        {
          Node
            n = (Node)i.next();
          if(n instanceof SymbolicNode)
          {
            SymbolicNode
              sn = (SymbolicNode)n;
            // A core's target point is expanded by the SymbolicNode into targets for its member
            // nodes.
            outMap.putAll(sn.getLayout((Point)locations.get(n)));
          }
          else  // 1-1 relation (no composition)
              outMap.put(_symb2node.get(n), locations.get(n));
        }
    }
    // Radial leaves are placed around their center's target, so the center has to be in outMap
    // first.
    outMap.putAll(calculateRadialNodes(outMap));
  }
  // Shifts the Point objects in outMap in place.
  adjustBorders(outMap, LEFT_MARGIN, TOP_MARGIN);
  return outMap;
}

  /**
   * Flattens the layer parts in order and pairs them by index with the position list; the bottom
   * layer uses equal spread and the other layers use neighbour averages.
   */
  private HashMap calculateLayoutNodes(AbstractList[] layerNodes, AbstractList layerPos, int layerNumber, int conNumber)
  {
    HashMap
      outMap = new HashMap();
    AbstractList
      nodePoses = null;
    if(layerNumber == _layers[conNumber].size()-1)
      nodePoses = computeNodePositionsEqualSpread(layerNodes, (Point)layerPos.get(layerNumber), conNumber);
    else
      nodePoses= computeNodePositions(layerNodes, (Point)layerPos.get(layerNumber), layerNumber);
    int
        count=0;
    for(int j=0; j<layerNodes.length; j++)
        for(int k=0; k<layerNodes[j].size(); k++)
           outMap.put(layerNodes[j].get(k), nodePoses.get(count++));
    return outMap;
  }

  /**
   * A node joins the next layer when each of its outgoing directed edges ends at an already placed
   * node; incoming directed edges and undirected edges never exclude it. Placed undirected
   * neighbours and directed targets become its lower neighbours. layedOut is updated only after
   * the scan, so nodes in the same layer never count as each other's lower neighbours.
   */
  private AbstractList computeNextLayer(Collection layedOut, int con)
{
    AbstractList
      outList = new ArrayList();
    Iterator
      candidateIter = _graphModel[con].getNodes().iterator();

    while(candidateIter.hasNext())
    {
      Node
        n = (Node)candidateIter.next();
      if(layedOut.contains(n)) continue;
      boolean
        isBad = false;
      // Name-ordered, so neighbours with equal names count once.
      Set
          neisBelow = new TreeSet(new NodeComparator());
      Iterator
        eIter = n.getConnectingEdges().iterator();
      while(eIter.hasNext())
      {
        Edge
          e = (Edge)eIter.next();
        Node
          second = (Node)e.getSecondGraphComponent();
        if(e.isDirected() && e.getFirstGraphComponent() == n && layedOut.contains(second))
        {
          neisBelow.add(second);
          continue;
        }
        if(e.isDirected() && e.getSecondGraphComponent() == n)
          continue;
        if(e.isDirected())
        {
          isBad = true;
          break;
        }
        if(layedOut.contains(e.getOtherGraphComponent(n)))
            neisBelow.add(e.getOtherGraphComponent(n));
      }
      if(isBad) continue;
      _node2below.put(n, neisBelow);
      outList.add(n);
    }
    layedOut.addAll(outList);
    return outList;
}

  /**
   * Height is (layers-1)*150, and width is the widest layer's minimum width but at least 100
   * (MAX_WIDTH/8).
   */
  private void calculateBounds(AbstractList layers, int con)
{
    _boundaries[con] = new Rectangle();
    _boundaries[con].height = (layers.size() - 1)* LAYER_LEVEL_D * 5;

    int
      maxLayerSize = MAX_WIDTH/8;
    Iterator
        i = layers.iterator();
    while(i.hasNext())
    {
        AbstractList[]
            layer = (AbstractList[])i.next();
        int size = computeMinLayerWidth(layer);
        if(size > maxLayerSize)
            maxLayerSize = size;
    }
    _boundaries[con].width = maxLayerSize;
}

  /**
   * Sums node widths within each part (40 per plain node) and returns the largest part sum capped
   * at 800; e.g. three plain nodes and a core 70 wide give 190.
   */
  private int computeMinLayerWidth(AbstractList[] layer)
{
      int
          maxWidth = 0;
      for(int k=0; k<layer.length; k++)
      {
          int width = 0;
          for(int j=0; j<layer[k].size(); j++)
          {
            width += getSymbNodeWidth((Node)layer[k].get(j));
          }
          if(width > maxWidth)
            maxWidth = width;
      }

      return maxWidth > MAX_WIDTH ? MAX_WIDTH : maxWidth;
}

  private void recomputeLayerOrder()
  {
      for(int con=0; con<_graphModel.length; con++)
      {
          Iterator
              i = _layers[con].iterator();
          while(i.hasNext())
          {
              AbstractList[]
                  layer = (AbstractList[])i.next();
              recomputeLayerOrder(layer);
          }
      }
  }

  /**
   * Reorders each part by current x; equal x keys are bumped by 5 until free, e.g. x values 10,
   * 10, 15 become keys 10, 15, 20.
   */
  private void recomputeLayerOrder(AbstractList[] layer)
{
    TreeMap
        sortedNodes = new TreeMap();
    for(int k=0; k<layer.length; k++)
    {
        sortedNodes.clear();
        Iterator
            i = layer[k].iterator();
        while(i.hasNext())
        {
            Node
                n=  (Node)i.next();
            int
                xPos = n.getLocation().x;
            while(sortedNodes.keySet().contains(xPos)) xPos += 5;
            sortedNodes.put(xPos, n);
        }
        layer[k].clear();
        layer[k].addAll(sortedNodes.values());
    }
}

  /**
   * Sums the y locations of all nodes in this layer and returns their average
   * @param layer - A layer of the graph
   * @return - the average y location of nodes in the layer
   */
  private int recomputeLayerYpos(AbstractList[] layer)
{
      TreeMap
        sortedNodes = new TreeMap();
    int
      Ysum = 0,
      count = 0;
      for(int k=0; k<layer.length; k++)
      {
        Iterator
            i = layer[k].iterator();
        while(i.hasNext())
        {
            Node
                n = (Node)i.next();
            Ysum += n.getLocation().y;
            count++;
        }
      }
     // Integer average; a layer whose parts are all empty divides by zero and throws
     // ArithmeticException.
     return Ysum/count;
}

/**
 * Layer k is ordered by layer k-1, the layer above it, working from the top down.
 */
private void orderLayersByPrevLayer(int con)
{
    for(int k=1; k<_layers[con].size(); k++)
    {
        AbstractList[]
            thisLayer = (AbstractList[])_layers[con].get(k),
            prevLayer = (AbstractList[])_layers[con].get(k-1);
        orderLayerByPrevLayer(thisLayer, prevLayer);
    }
}

  /**
   * Walks the upper layer's nodes in order and collects their lower neighbours that lie in this
   * layer, each once. In each part, the reached nodes move to the end in that order and unreached
   * nodes stay in front. E.g. with uppers [A,B], A->{x,y}, B->{x,z} and part [x,z,w], the part
   * becomes [w,x,z].
   */
  private void orderLayerByPrevLayer(AbstractList[] thisLayerParts, AbstractList[] prevLayerParts)
{
    HashSet
        done = new HashSet();
    AbstractList
        thisLayer = new ArrayList(),
        prevLayer = new ArrayList();
    for(int k=0; k<thisLayerParts.length; k++)
    {
        thisLayer.addAll(thisLayerParts[k]);
        prevLayer.addAll(prevLayerParts[k]);
    }
    int layerSize = thisLayer.size();
    ArrayList
        orderedLayer = new ArrayList();
    Iterator prevIter = prevLayer.iterator();
    while(prevIter.hasNext())
    {
        Set
            children = (Set)_node2below.get(prevIter.next());
        if(children == null) continue;
        Iterator childIter = children.iterator();
        while(childIter.hasNext())
        {
            Node
                child = (Node)childIter.next();
            if(!done.contains(child) && thisLayer.contains(child))
            {
                done.add(child);
                orderedLayer.add(child);
                // This break leaves only the inner loop; the outer loop keeps going but adds
                // nothing more.
                if(done.size() == layerSize)
                    break;
            }
        }
    }
    for(int k=0; k<thisLayerParts.length; k++)
    {
        ArrayList
            part = new ArrayList(orderedLayer);
        part.retainAll(thisLayerParts[k]);
        thisLayerParts[k].removeAll(done);
        thisLayerParts[k].addAll(part);
    }
}

  private void generateSymbolicGraph()
  {
    AbstractList
      connected = GraphUtilities.getConnectedComponents(_origGraph);

    _symb2node = new HashMap();
    _node2symb = new HashMap();

    _graphModel = new Graph[connected.size()];
    _layers = new ArrayList[connected.size()];
    _layerPos = new ArrayList[connected.size()];
    _boundaries = new Rectangle[connected.size()];
    // Cores are found once on the whole original graph.
    AbstractList
      cores = GraphUtilities.findMaximalConnectedNCores(_origGraph, 3, true, _ignoredEdges);
    _cores = new HashSet();
    for(int con=0; con<_graphModel.length; con++)
    {
        _graphModel[con] = new Graph("Layout graph for " + _origGraph.getName());
        Set
          conNodes = (Set)connected.get(con);

        // Puts the symbolic nodes in the graph model
        Iterator
          i = cores.iterator();
        while(i.hasNext())
        {
          Set
            oCore = (Set)i.next(),
            core = new TreeSet(new NodeComparator());
          core.addAll(oCore);
          Node
            firstNode = (Node)core.iterator().next();
          // A core is assigned to the component that contains its first member in name order.
          if(!conNodes.contains(firstNode))
              continue;
            SymbolicNode
            sn = new SymbolicNode(core, LayoutUtilities.computeCenter(core));
          Iterator j = core.iterator();
          while(j.hasNext())
          {
              Node
                  member = (Node)j.next();
              _node2symb.put(member, sn);
              // Removing core members leaves only the free nodes of the component in conNodes.
              conNodes.remove(member);
          }
          _cores.add(sn);
          _graphModel[con].addNode(sn);
        }

        // Put the free nodes in the graph
        i = conNodes.iterator();
        while(i.hasNext())
        {
            Node
              n = (Node)i.next();

            // The copy starts at the original's location, and the two maps let targets be carried
            // back to the original.
            Node
              newNode = new Node("Copy of " + n.getName(), n.getLocation(), null);
            _symb2node.put(newNode, n);
            _node2symb.put(n, newNode);
            _graphModel[con].addNode(newNode);
        }

        // Now copies the edges to the new model-graph
        i = _origGraph.getEdges().iterator();
        while(i.hasNext())
        {
            Edge
                e = (Edge)i.next();
            if(_ignoredEdges.contains(e)) continue;
            Node
                origN1 = (Node)e.getFirstGraphComponent(),
                origN2 = (Node)e.getSecondGraphComponent(),
                newN1 = (Node)_node2symb.get(origN1),
                newN2 = (Node)_node2symb.get(origN2);

            // Edges inside one core map to the same symbolic node and are dropped.
            if(newN1 == null || newN2 == null || newN1 == newN2) continue;
            // An edge is not copied when areConnected already reports its ends linked, so several
            // core-member edges to one node collapse into one.
            if(GraphUtilities.areConnected(_graphModel[con], newN1, newN2, true)) continue;
            Edge
                newEdge = new Edge(e.getName(), newN1, newN2, e.isDirected(), null);
            // Both endpoints get the edge because computeNextLayer reads getConnectingEdges on
            // layout nodes.
            newN1.addEdge(newEdge);
            newN2.addEdge(newEdge);
            _graphModel[con].addEdge(newEdge);
        }
    }
  }

  /**
   * A plain node whose original has exactly one connecting edge, undirected and not ignored,
   * becomes a radial leaf of its neighbour and is removed from the layout graph. The node list is
   * copied first so removal does not disturb iteration.
   */
  public void generateRadials()
  {
    _radials = new HashMap();
    _centers = new HashMap();
    for(int con=0; con<_graphModel.length; con++)
    {
        Iterator i = new LinkedList(_graphModel[con].getNodes()).iterator();
        while(i.hasNext())
        {
            Node
                n = (Node)i.next();
            if(n instanceof SymbolicNode) continue;
            Node
                origN = (Node)_symb2node.get(n);
            if(origN == null) continue;
            if(origN.getConnectingEdges().size()!=1) continue;
            Edge
                e = (Edge)origN.getConnectingEdges().iterator().next();
            if(_ignoredEdges.contains(e) || e.isDirected()) continue;
            // The node is connected via a single undirected edge
            Node
                center = (Node)e.getOtherGraphComponent(origN);
            // Stops two leaves joined only to each other from becoming each other's radials; the
            // first one visited becomes the radial and the other stays in the layers.
            if(_radials.containsKey(center)) continue;
            _radials.put(origN, center);
            if(!_centers.containsKey(center)) _centers.put(center, new TreeSet(new NodeComparator()));
            ((Set)_centers.get(center)).add(origN);
            GraphUtilities.removeNode(_graphModel[con], n);
        }
    }
  }

  /**
   * Lays each center's leaves on a circle of radius 20 times the leaf count, starting straight
   * above the center; e.g. 3 leaves sit 60 pixels away at -90, 30 and 150 degrees. Centers without
   * a target are skipped.
   */
  public Map calculateRadialNodes(Map locations)
  {
      HashMap
          outMap = new HashMap();
      CircularLayout
        circ = new CircularLayout(20);
      Map
          poses = new HashMap();

      Iterator i = _centers.keySet().iterator();
      while(i.hasNext())
      {
        Node
          center = (Node)i.next();
        if(!locations.containsKey(center)) continue;
        Set
          radials = (Set)_centers.get(center);
        outMap.putAll(circ.doLayout(radials, (Point)locations.get(center)));
      }
      return outMap;
  }

  /**
   * Splits one layer into the two parts filled by findMaxCutQuick.
   */
  private AbstractList[] divideLayer(AbstractList layer, int con)
{
    AbstractList [] outList = new AbstractList[2];
    MaxCut
        mc = new MaxCut();
    outList[0] = new ArrayList();
    outList[1] = new ArrayList();
    mc.findMaxCutQuick(_graphModel[con], layer, outList[0], outList[1]);
    return outList;
}

  private int getSymbNodeWidth(Node symb)
{
    if(symb instanceof SymbolicNode)
        return ((SymbolicNode)symb).getWidth();
    return 40;
}

  /**
   * Orders by name, so nodes with equal names are treated as one element in the TreeSets that use
   * this comparator.
   */
  private class NodeComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Node
            n1 = (Node)o1,
            n2 = (Node)o2;
        return n1.getName().compareTo(n2.getName());
    }
}
/**
   * Checks if any of the internal points are not in the desired limit.
   * If so, it moves all points so that at least one point is in the limit.
   *
   * @param finalPos - A map of the final position for each node in the graph
   * @param leftBorder - Minimal x value (positioned like in the layout)
   * @param topBorder - Minimal y value (positioned like in the layout)
   */
  private void adjustBorders(Map finalPos, int leftBorder, int topBorder)
{
  int
      shiftX = 0,
      shiftY = 0;
  Iterator
      i = finalPos.values().iterator();

  while(i.hasNext())
  {
    Point
        p = (Point)i.next();
    if(leftBorder-p.x > shiftX)
      shiftX = leftBorder-p.x;
    if(topBorder-p.y > shiftY)
      shiftY = topBorder-p.y;
  }
  // Shifts only right or down, e.g. a minimum x of 10 against the left border 25 moves every point
  // by 15.
  if(shiftX > 0 || shiftY > 0)
  {
    i = finalPos.values().iterator();
    while(i.hasNext())
    {
      Point
          p = (Point)i.next();
      p.x += shiftX;
      p.y += shiftY;
    }
  }
}
  /**
   * Each topology change rebuilds the whole layout; the animation loop uses it at its next
   * relocateNodes call.
   */
  public void graphNodeAdded(GraphEvent e)
{
    calculateLayout();
}

  public void graphNodeRemoved(GraphEvent e)
{
    calculateLayout();
}

  public void graphEdgeAdded(GraphEvent e)
{
    calculateLayout();
}

  public void graphEdgeRemoved(GraphEvent e)
{
    calculateLayout();
}

  public void graphEdgeFirstGCChanged(GraphEvent e)
  {
    calculateLayout();
  }

  public void graphEdgeSecondGCChanged(GraphEvent e)
  {
    calculateLayout();
  }

  /**
   * Does not trigger a new layout.
   */
  public void graphChanged(GraphEvent e)
{
    int
        k = 0;
}

  public void nodeEntered(NodeEvent e) {
  }

  public void nodeExited(NodeEvent e) {
  }

  public void nodeDragged(NodeEvent e) {
  }

  public void nodeDoubleClicked(NodeEvent e) {
  }

  public void nodePopupMenuRequested(NodeEvent e) {
  }

  /**
   * Wakes the run loop from its settled wait so nodes move back toward their targets.
   */
  public void nodeReleased(NodeEvent ne)
  {
    synchronized(this)
    {
      notify();
    }
  }
}

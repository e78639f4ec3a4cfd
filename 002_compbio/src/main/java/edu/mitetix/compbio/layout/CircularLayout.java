package edu.mitetix.compbio.layout;

import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CircularLayout
{
  private int
    _radius = 50;

  // -------------------------- Constructor --------------------------
  public CircularLayout(int radius)
  {
        _radius = radius;
  }

  /**
   * Places nodes evenly on a circle in iteration order, the first straight above the centre. The
   * radius grows with the count, so 3 nodes with _radius 20 sit 60 px out, 120 degrees apart.
   */
  public Map doLayout(Collection nodes, Point center)
  {
    Map
      outMap = new HashMap();
    int
      x,
      y,
      count = nodes.size();
    // An empty collection returns an empty map before anything is divided by the count.
    if(count == 0) return outMap;
    double
      radius = _radius * count,
      aInterval = Math.PI*2/(double)count,
      aCurrent = -Math.PI/2;  // start at angle 270 degrees (up)
    Iterator i = nodes.iterator();
    while(i.hasNext())
    {
      Node
          n = (Node)i.next();
      x = (int)(center.x + radius*Math.cos(aCurrent));
      y = (int)(center.y + radius*Math.sin(aCurrent));
      outMap.put(n, new Point(x,y));
      aCurrent += aInterval;
    }
    return outMap;
  }

  /**
   * The radius we would use for the circular layout given a particular number of objects
   * @param n - number of objects in the layout
   * @return - The radius to use
   */
  public int getRadius(int n)
  {
    // Matches the radius doLayout uses for n nodes.
    return _radius * n;
  }
}

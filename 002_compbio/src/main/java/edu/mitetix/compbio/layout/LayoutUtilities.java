/*
 * Returns the integer centroid of the nodes' locations, truncating the averages; an empty
 * collection throws ArithmeticException from the division.
 */
package edu.mitetix.compbio.layout;

import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;

public class LayoutUtilities
{
  public static Point
    computeCenter(Collection nodes)
  {
    int
        sumX = 0,
        sumY = 0;
    Iterator
        i = nodes.iterator();
    while(i.hasNext()) {
        Node
            n = (Node)i.next();
        sumX += n.getLocation().x;
        sumY += n.getLocation().y;
    }
    int
        x = sumX/nodes.size(),
        y = sumY/nodes.size();
    return new Point(x, y);
  }
}

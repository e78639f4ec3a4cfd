/*
 * Static geometry helpers for layout code. They reverse an edge while keeping both endpoints'
 * incoming and outgoing edge sets in step, test whether two edges (or an edge and a node) cross,
 * clip a line at a node's rectangle border, swap node positions, and count crossings between two
 * nodes' edges. The edge-crossing test builds on calcIntersection, which turns each edge into a
 * segment that runs between the borders of its two end nodes rather than between their centres.
 */
package edu.mitetix.compbio.med.layout;

import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.GraphComponent;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Utility class for various layout functions
 */
public class LayoutUtilities {

    /**
     * Shared stateless instance, so one comparator can be reused across sorts.
     */
    public static Comparator nameComparator = new NameComparator();

    /**
     * Reverses the direction of an edge
     */
    public static void reverseEdge(Edge e) {
        // Both ends are read before any setter runs, because the swap overwrites them. Each
        // component then moves the edge between its incoming and outgoing sets, so its adjacency
        // bookkeeping matches the new direction.
        GraphComponent first = e.getFirstGraphComponent();
        GraphComponent second = e.getSecondGraphComponent();
        e.setFirstGraphComponent(second);
        second.removeIncomingEdge(e);
        second.addOutgoingEdge(e);
        e.setSecondGraphComponent(first);
        first.removeOutgoingEdge(e);
        first.addIncomingEdge(e);
    }

    /**
     * Indicates if two edges crossing each other
     */
    public static boolean intersects(Edge e1, Edge e2) {
        // Edges whose end is another edge have no node rectangle to clip against, so they are
        // never counted as crossing.
        if (e1.getFirstGraphComponent() instanceof Edge ||
            e1.getSecondGraphComponent() instanceof Edge ||
            e2.getFirstGraphComponent() instanceof Edge ||
            e2.getSecondGraphComponent() instanceof Edge)
            return false;

        // Each end is clipped where the line from the edge's location toward that node's centre
        // meets the node border. A null means the edge location lies inside the node, and then no
        // crossing is reported.
        Point loc1 = calcIntersection(((Node)e1.getFirstGraphComponent()).getNodeArea(), e1.getLocation());
        Point loc2 = calcIntersection(((Node)e1.getSecondGraphComponent()).getNodeArea(), e1.getLocation());

        if (loc1 != null && loc2 != null) {
            Line2D line1 = new Line2D.Double(loc1, loc2);
            Point loc3 = calcIntersection(((Node)e2.getFirstGraphComponent()).getNodeArea(), e2.getLocation());
            Point loc4 = calcIntersection(((Node)e2.getSecondGraphComponent()).getNodeArea(), e2.getLocation());
            if (loc3 != null && loc4 != null) {
                Line2D line2 = new Line2D.Double(loc3, loc4);
                return line1.intersectsLine(line2);
            }
        }

        return false;
    }

    /**
     * Calculate the crossing point of an edge and a node border
     */
    public static Point calcIntersection(Rectangle r, Point p) {
        Point tbPoint = null;
        Point lrPoint = null;

        // Outcode 0 means p is inside or on r, so there is no border crossing to return.
        int outcode = r.outcode(p);
        if (outcode == 0)
            return null;

        // When p is level with the centre horizontally or vertically, the slope below would be
        // zero or undefined, so the border point is returned directly.
        Point frameCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);
        if (p.x == frameCenter.x) {
            if (p.y < frameCenter.y)
                return new Point(p.x, r.y);
            else
                return new Point(p.x, r.y + r.height);
        } else if (p.y == frameCenter.y) {
            if (p.x < frameCenter.x)
                return new Point(r.x, p.y);
            else
                return new Point(r.x + r.width, p.y);
        }

        // The line from p through the centre is intersected with the top or bottom line and with
        // the left or right line, depending on which sides p is beyond.
        double slope = (double)(frameCenter.y - p.y) / (frameCenter.x - p.x);
        if ((outcode & Rectangle.OUT_TOP) != 0)
            tbPoint = new Point((int)((r.y - p.y) / slope) + p.x, r.y);
        else if ((outcode & Rectangle.OUT_BOTTOM) != 0)
            tbPoint = new Point((int)((r.y + r.height - p.y) / slope) + p.x, r.y + r.height);

        if ((outcode & Rectangle.OUT_LEFT) != 0)
            lrPoint = new Point(r.x, (int)(slope * (r.x - p.x)) + p.y);
        else if ((outcode & Rectangle.OUT_RIGHT) != 0)
            lrPoint = new Point(r.x + r.width, (int)(slope * ((r.x + r.width) - p.x)) + p.y);

        if (tbPoint == null)
            return lrPoint;

        if (lrPoint == null)
            return tbPoint;

        // When both candidates exist, the one farther from p is the one actually on the border;
        // the nearer one lies on an extended side. Example: r=(0,0,100,50) and p=(-50,-5) give
        // slope 0.3, a top candidate of (-34,0) with distSq 281, and a left candidate of (0,10)
        // with distSq 2725, so (0,10) is returned.
        double tbDist = p.distanceSq(tbPoint);
        double lrDist = p.distanceSq(lrPoint);

        return tbDist > lrDist ? tbPoint : lrPoint;
    }

    /**
     * Swap the locations of two nodes
     */
    public static void swap(Node n1, Node n2) {
        Point temp = n1.getLocation();
        n1.moveTo(n2.getLocation());
        n2.moveTo(temp);
    }

    static class NameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Any non-Node argument compares as equal. Nodes must have non-null user data, because
            // its toString is dereferenced.
            if (!(o1 instanceof Node) || !(o2 instanceof Node))
                return 0;

            Node n1 = (Node) o1;
            Node n2 = (Node) o2;
            return n1.getUserData().toString().compareTo(n2.getUserData().toString());
        }
    }

    /**
     * Counts the crossings between all edges of two nodes
     *
     * @param n1 Node1
     * @param n2 Node2
     */
    public static int countEdgeCrossings(Node n1, Node n2) {
        Set edges1 = n1.getConnectingEdges();
        Set edges2 = n2.getConnectingEdges();

        int numOfCrossings = 0;

        // Every edge of n1 is tested against every edge of n2, so the cost is the product of the
        // two set sizes.
        for (Iterator iter = edges1.iterator(); iter.hasNext();) {
            Edge e1 = (Edge) iter.next();
            for (Iterator iterator = edges2.iterator(); iterator.hasNext();) {
                Edge e2 = (Edge) iterator.next();
                if (intersects(e1, e2))
                    numOfCrossings++;
            }
        }

        return numOfCrossings;
    }

    /**
     * Indicates if an edge crosses a node (one of the edge ends should be out of the
     * bounds of the node)
     *
     */
    public static boolean intersects(Node n, Edge e) {
        GraphComponent gc1 = e.getFirstGraphComponent();
        // Unlike the edge-edge test, this uses the endpoint locations themselves, without clipping
        // at the node borders.
        Point e1 = gc1.getLocation();

        GraphComponent gc2 = e.getSecondGraphComponent();
        Point e2 = gc2.getLocation();

        Line2D.Double l = new Line2D.Double(e1, e2);
        Rectangle r = n.getNodeArea();

        // Rectangle.intersectsLine is also true when the segment lies wholly inside the rectangle.
        return r.intersectsLine(l);
    }

}

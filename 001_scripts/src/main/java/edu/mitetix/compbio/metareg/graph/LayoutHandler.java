/*
 * Rearranges the currently selected nodes of a pathway graph: it locks their positions, aligns
 * them on one edge, or spreads them evenly along an axis. Each public method first copies the
 * selection while synchronized on the pathway, then computes new points from the node locations
 * and writes them back through the graph model's setNodeLocation. Alignment uses the extreme x or
 * y of the selection. Distribution sorts the nodes with the axis comparators, and the horizontal
 * case also pulls node widths from the view's NodePainter through the Application, so that the
 * gaps between node edges come out equal.
 */
package edu.mitetix.compbio.metareg.graph;

import edu.mitetix.compbio.med.biology.PathwayGraph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodePainter;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.awt.Point;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LayoutHandler   {

    /**
     * Values accepted by alignSelectedNodes; each one names the side whose extreme coordinate all
     * selected nodes are moved to.
     */
    public static final int ALIGN_TOP   = 0;
    public static final int ALIGN_BOTTOM = 1;
    public static final int ALIGN_LEFT  = 2;
    public static final int ALIGN_RIGHT = 3;

    /**
     * Values accepted by distributeSelectedNodes; they do not overlap the ALIGN_ values.
     */
    public static final int HORIZONTAL_AXIS = 10;
    public static final int VERTICAL_AXIS = 11;

    /**
     * Read only by distributeHorizontally, to reach the view's NodePainter for node widths.
     */
    private Application _applic;

    LayoutHandler(Application applic) {
        _applic = applic;
    }

    public void lockNodeLocation(Node n, PathwayGraph pathway, boolean isLocked) {
        pathway.getGraphModel().lockNodeLocation(n, isLocked);
    }

    public void lockSelectedNodesLocations(PathwayGraph pathway, boolean isLocked) {
        Set selectedNodes;
        // Copies the selection while holding the pathway's monitor and applies the locks outside
        // it, so the loop walks a stable snapshot even if the selection changes in the meantime.
        synchronized (pathway) {
            selectedNodes = new HashSet(pathway.getGraphModel().getSelectedNodes());
        }

        for (Iterator i = selectedNodes.iterator() ; i.hasNext() ; ) {
            Node temp = (Node) i.next();
            pathway.getGraphModel().lockNodeLocation(temp, isLocked);
        }
    }

    public void alignSelectedNodes(PathwayGraph pathway, int alignDirection) {
        Set selectedNodes;

        synchronized (pathway) {
            selectedNodes = new HashSet(pathway.getGraphModel().getSelectedNodes());
        }

        // An empty selection returns early; otherwise the calcMin and calcMax helpers would hand
        // back their Integer.MAX_VALUE or MIN_VALUE seeds as coordinates.
        if (selectedNodes.size() == 0) {
            return;
        }

        // Example for ALIGN_TOP: nodes at y 40, 10 and 25 all move to y 10 and keep their x.
        switch (alignDirection) {
            case ALIGN_TOP :
                int minY = calcMinY(selectedNodes);
                setYLocation(minY, selectedNodes, pathway);
                break;
            case ALIGN_BOTTOM :
                int maxY = calcMaxY(selectedNodes);
                setYLocation(maxY, selectedNodes, pathway);
                break;
            case ALIGN_LEFT :
                int minX = calcMinX(selectedNodes);
                setXLocation(minX, selectedNodes, pathway);
                break;
            case ALIGN_RIGHT :
                int maxX = calcMaxX(selectedNodes);
                setXLocation(maxX, selectedNodes, pathway);
                break;
            default :
                throw new IllegalArgumentException("Illegal value (" + alignDirection + ") for alignment direction.");
        }

    }

    public void distributeSelectedNodes(PathwayGraph pathway, int axis) {
        Set selectedNodes;

        synchronized (pathway) {
            selectedNodes = new HashSet(pathway.getGraphModel().getSelectedNodes());
        }

        // With two nodes both ends are already fixed, so nothing would move; the check also keeps
        // nodes.size() - 1 from being zero in the spacing divisions.
        if (selectedNodes.size() < 3) {
            return;
        }

        switch (axis) {
            case HORIZONTAL_AXIS :
                distributeHorizontally(selectedNodes, pathway);
                break;
            case VERTICAL_AXIS :
                distributeVertically(selectedNodes, pathway);
                break;
            default :
                throw new IllegalArgumentException("Illegal value (" + axis + ") for spacing axis.");
        }

    }

    /**
     * Smallest x over the nodes; the set must be non-empty, or Integer.MAX_VALUE comes back.
     */
    private int calcMinX(Set nodes) {
        int minX = Integer.MAX_VALUE;

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node temp = (Node) i.next();
            Point p = temp.getLocation();

            minX = Math.min(minX, p.x);
        }

        return minX;
    }

    private int calcMinY(Set nodes) {
        int minY = Integer.MAX_VALUE;

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node temp = (Node) i.next();
            Point p = temp.getLocation();

            minY = Math.min(minY, p.y);
        }

        return minY;
    }

    /**
     * Largest x over the nodes; an empty set yields Integer.MIN_VALUE.
     */
    private int calcMaxX(Set nodes) {
        int maxX = Integer.MIN_VALUE;

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node temp = (Node) i.next();
            Point p = temp.getLocation();

            maxX = Math.max(maxX, p.x);
        }

        return maxX;
    }

    private int calcMaxY(Set nodes) {
        int maxY = Integer.MIN_VALUE;

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node temp = (Node) i.next();
            Point p = temp.getLocation();

            maxY = Math.max(maxY, p.y);
        }

        return maxY;
    }
    /**
     * Moves each node to x = newX and keeps its own y; for example, ALIGN_LEFT with x 30, 80 and
     * 55 puts all three at x 30.
     */
    private void setXLocation(int newX, Set nodes, PathwayGraph pathway) {

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node n = (Node) i.next();

            // node's location may have changed due to node movement as a result
            // of aligned nodes changes.
            Point newLocation = new Point(newX, n.getLocation().y);

            pathway.getGraphModel().setNodeLocation(n, newLocation);
        }
    }

    /**
     * The y counterpart of setXLocation; each node keeps its x.
     */
    private void setYLocation(int newY, Set nodes, PathwayGraph pathway) {

        for (Iterator i = nodes.iterator() ; i.hasNext() ; ){
            Node n = (Node) i.next();

            // node's location may have changed due to node movement as a result
            // of aligned nodes changes.
            Point newLocation = new Point(n.getLocation().x, newY);

            pathway.getGraphModel().setNodeLocation(n, newLocation);
        }
   }

    /**
     * Treats node locations as centres and equalises the gaps between neighbouring node edges,
     * taking widths from the model frame's NodePainter. The pathway must be a Model whose id has a
     * frame in the view manager. Example: centres 100, 150 and 300 with widths 20, 30 and 40 give
     * leftEdge 90, rightEdge 320, a width sum of 90 and a jump of 70. The centres become 100, 195
     * and 300, so both outer nodes stay where they were.
     */
    private void distributeHorizontally(Set nodes, PathwayGraph pathway) {
        ModelID id = ((Model)pathway).getID();
        NodePainter np = _applic.getViewManager().getModelFrame(id).getNodePainter();

        // Because the comparator breaks ties, every selected node survives in the TreeSet, so
        // first() and last() are the outermost nodes.
        TreeSet sortedNodes = new TreeSet(new HorizontalAxisNodeComparator());
        sortedNodes.addAll(nodes);

        Node firstNode = (Node) sortedNodes.first();
        // Left edge of the leftmost node; width / 2 rounds down for odd widths.
        int leftEdge = firstNode.getLocation().x - (np.getMinimumNodeDimension(firstNode).width / 2);

        Node lastNode = (Node) sortedNodes.last();
        // (width + 1) / 2 rounds up, so for an odd width the two halves add back up to the full
        // width.
        int rightEdge = lastNode.getLocation().x +
            ((np.getMinimumNodeDimension(lastNode).width + 1) / 2);


        int jump = calcHorizontalJump(leftEdge, rightEdge, sortedNodes, np);

        // nextEdge holds the left edge of the next node; each step adds that node's width plus one
        // gap.
        int nextEdge = leftEdge;
        for (Iterator i = sortedNodes.iterator() ; i.hasNext() ; ){
            Node n = (Node) i.next();

            int width = np.getMinimumNodeDimension(n).width;
            Point newLocation = new Point(nextEdge + (width / 2), n.getLocation().y);

            pathway.getGraphModel().setNodeLocation(n, newLocation);
            nextEdge += (width + jump);
        }
    }

    /**
     * Spaces node centres evenly on y between the topmost and bottommost node and ignores node
     * heights. Integer division drops the remainder: y 0, 30 and 101 give a jump of 50, so the
     * nodes land at 0, 50 and 100.
     */
    private void distributeVertically(Set nodes, PathwayGraph pathway) {

        TreeSet sortedNodes = new TreeSet(new VerticalAxisNodeComparator());
        sortedNodes.addAll(nodes);

        int minY = ((Node)sortedNodes.first()).getLocation().y;
        int maxY = ((Node)sortedNodes.last()).getLocation().y;

        int nextY = minY;
        int jump = (maxY - minY) / (nodes.size() - 1);

        for (Iterator i = sortedNodes.iterator() ; i.hasNext() ; ){
            Node n = (Node) i.next();

            Point newLocation = new Point(n.getLocation().x, nextY);

            pathway.getGraphModel().setNodeLocation(n, newLocation);
            nextY += jump;
        }
    }

    /**
     * Free space between the outer edges after subtracting all widths, split over size - 1 gaps.
     * It goes negative when the widths exceed the span, and neighbouring nodes then overlap.
     */
    private int calcHorizontalJump(int leftEdge, int rightEdge, Set sortedNodes, NodePainter np) {
        int sum = 0;

        for (Iterator i = sortedNodes.iterator() ; i.hasNext() ; ){
            Node n = (Node) i.next();

            sum += np.getMinimumNodeDimension(n).width;
        }

        return (rightEdge - leftEdge - sum) / (sortedNodes.size() - 1);
    }


    /**
     * A TreeSet treats compare()==0 as a duplicate. Breaking ties by name keeps nodes that share
     * an x; two nodes with the same x and the same name are then ordered by identity.
     */
    private class HorizontalAxisNodeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof Node) && (o2 instanceof Node)) {
                Node n1 = (Node) o1;
                Node n2 = (Node) o2;
                // The primary key is the x coordinate truncated to int.
                int retVal = new Integer((int) ((Node)o1).getLocation().getX()).compareTo(new Integer( (int) ((Node)o2).getLocation().getX() ));

                if (retVal == 0) {
                    retVal = n1.getName().compareTo(n2.getName());
                }

                if (retVal == 0 && n1 != n2) {
                    retVal = (System.identityHashCode(n1) < System.identityHashCode(n2)) ? -1 : 1;
                }

                return retVal;
            } else {
                throw new ClassCastException("Illegal argument. Must receive only Nodes.");
            }
        }
    }

    /**
     * Orders nodes by y the way HorizontalAxisNodeComparator orders them by x; ties fall back to
     * name and then to identity hash, so distinct nodes at the same y both stay in the TreeSet.
     */
    private class VerticalAxisNodeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof Node) && (o2 instanceof Node)) {
                Node n1 = (Node) o1;
                Node n2 = (Node) o2;
                int retVal =  new Integer((int) n1.getLocation().getY()).compareTo(new Integer( (int) n2.getLocation().getY() ));

                if (retVal == 0) {
                    retVal = n1.getName().compareTo(n2.getName());
                }

                if (retVal == 0 && n1 != n2) {
                    retVal = (System.identityHashCode(n1) < System.identityHashCode(n2)) ? -1 : 1;
                }

                return retVal;
            } else {
                throw new ClassCastException("Illegal argument. Must receive only Nodes.");
            }
        }
    }

}

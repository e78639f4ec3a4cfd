/*
 * Force-directed layout in which a spring term pulls each node toward its graph neighbours and an
 * inverse-power repulsion pushes it away from every other node. The summed force, divided by the
 * node's mass and clamped to a few pixels, moves the node one step. Nodes are updated one at a
 * time in place, so later nodes in a pass see the earlier nodes' new positions. run() drives this
 * as a background thread on a live graph and frame until the net force settles or a step cap is
 * reached, while executeOffline() does the same under a caller-given tolerance. The setters
 * register this object as a listener, and topology events clear the adjacency cache.
 */
package edu.mitetix.compbio.med.layout;

import edu.mitetix.compbio.gui.graph.NodePaintingFrame;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphLayoutListener;
import edu.mitetix.compbio.med.graph.GraphTopologyListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SpringsAndGravity is a thread that initiates a layout of the graph models by applying
 * forces on the nodes, as if they were connected by springs and subject to gravity.
 *
 */
public class SpringsAndGravity extends GraphLayoutThread implements GraphLayoutListener, GraphTopologyListener,NodeListener {

    /**
     * Loop flag for run(). It is cleared by stopRunning(), either from outside or when run()
     * itself sees convergence.
     */
    protected boolean  keepRunningFlag = true;
    /**
     * Cache of adjacency sets per node. It is cleared when a node is removed or an edge is added or removed.
     */
    protected Map _adjacentNodes = new HashMap();
    /**
     * Largest per-axis move in pixels that one node may make in one step.
     */
    protected static int LARGEST_STEP = 5;
    /**
     * Multiplier for the summed repulsion, which is tiny before scaling. See calcGravity.
     */
    protected static int GRAVITY_CONSTANT = 20000;
    /**
     * run() caps its passes at this value times the node count.
     */
    protected static int MAX_ITERATIONS_CONSTANT = 5;
    /**
     * When set, run() freezes the x coordinate of every node, and executeOffline() stops shifting
     * the other nodes along x.
     */
    protected boolean constraintX = false;
    protected boolean constraintY = false;
    protected Map forces;

    public SpringsAndGravity() {
        forces = new HashMap();
    }

    public void setFrame(NodePaintingFrame frame) {
       // frame must be non-null, since this object is registered on it as a node listener.
       super.setFrame(frame);
       frame.addNodeListener(this);
    }

    public void setGraphModel(Graph graphModel) {
       super.setGraphModel(graphModel);
       // Registration goes through _graphModel after the superclass stores it, so a null graph is
       // not accepted.
       _graphModel.addGraphListener(this);
    }

    /**
     * Synchronized with the graph listener methods that clear the cache, so a lookup never races a
     * clear.
     */
    protected synchronized Set getAdjacentNodes(Node n) {
        Set s = null;
        // return the cached set if present
        if ((s = (Set)_adjacentNodes.get(n)) != null)
            return s;

        // A cache miss fills lazily from the graph. The cached set stays valid until the next node
        // removal or edge change.
        s = _graphModel.getAdjacentNodes(n);
        _adjacentNodes.put(n, s);
        return s;
    }

    public synchronized void stopRunning() {
        // notifyAll wakes any thread waiting on this object's monitor.
        keepRunningFlag = false;
        notifyAll();
    }

    public void executeOffline(float epsilon, int maxSteps) {
    	int step = 0;

		// Give every node a fixed area
		Iterator iter = _graphModel.getNodes().iterator();
		while (iter.hasNext()) {
			Node n = (Node)iter.next();
			// Every node gets the same 90x45 area before iterating, which also fixes
			// calcNodeMass's width term at 9.
			n.setNodeArea(new Rectangle(0, 0, 90, 45));
		}
		// Minimum x and y that any node may keep after a step.
		final int margin = 20;

        BigDecimal totalHorizontalForce;
        BigDecimal totalVerticalForce;
        do {
	    	Set nodes = _graphModel.getNodes();
	    	totalHorizontalForce = new BigDecimal(0);
	    	totalVerticalForce = new BigDecimal(0);
	        for (Iterator iter1 = nodes.iterator(); iter1.hasNext(); ) {
	            Node n = (Node)iter1.next();
	            Point currentLocation = n.getLocation();

	            Force f = calcForces(n);
	            totalHorizontalForce = totalHorizontalForce.add(new BigDecimal(f.getX()));
	            totalVerticalForce = totalVerticalForce.add(new BigDecimal(f.getY()));

	            Point newLocation = calcNewLocation(n, f);

	            // Shift the other nodes so this one stays inside the margin
	            if (newLocation.x < margin || newLocation.y < margin) {
	            	// If the node would leave the top-left margin, every other node shifts by the
	            	// shortfall on each axis that is not constrained. The node itself is clamped
	            	// below, so relative positions are kept as far as possible.
	            	int xShift = 0;
	            	if (!constraintX) {
	            		xShift = Math.max(0, margin - newLocation.x);
	            	}
	            	int yShift = 0;
	            	if (!constraintY) {
	            		yShift = Math.max(0, margin - newLocation.y);
	            	}
	            	for (Iterator iter2 = nodes.iterator(); iter2.hasNext(); ) {
		                Node n2 = (Node)iter2.next();
		                if (n == n2) continue; // skip current node

		                n2.setLocation(new Point(n2.getLocation().x + xShift, n2.getLocation().y + yShift));
	            	}
	            }
	            // Set the position
        		if (newLocation.x < margin) newLocation.x = margin;
        		if (newLocation.y < margin) newLocation.y = margin;

       			n.setLocation(newLocation);
           }
           // Sums are rounded to two decimals, half-even, before the convergence test.
           totalHorizontalForce = totalHorizontalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
           totalVerticalForce = totalVerticalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
           // A do-while runs at least one pass. With step <= maxSteps it runs at most maxSteps+1
           // passes, since maxSteps=2 stops after step reaches 3.
           ++step;
        } while (((Math.abs(totalHorizontalForce.doubleValue()) >= epsilon) ||
        		(Math.abs(totalVerticalForce.doubleValue()) >= epsilon)) &&
        		step <= maxSteps);
    }

    public void run() {
    	// The cap is computed once from the node count at start, for example 10 nodes give 50
    	// passes. Nodes added later do not raise it.
    	int maxNumberOfSteps = MAX_ITERATIONS_CONSTANT * _graphModel.getNodes().size();
    	int step = 0;

        while (keepRunningFlag) {
            Set nodes = _graphModel.getNodes();
            BigDecimal totalHorizontalForce = new BigDecimal(0);
            BigDecimal totalVerticalForce = new BigDecimal(0);

            for (Iterator iter = nodes.iterator(); iter.hasNext(); )
            {
                Node n = (Node) iter.next();

				// Nodes the graph marks as not auto-laid-out neither move nor add to the net
				// force. They still exert forces on the others.
				if ( !_graphModel.allowNodeAutoLayout(n)) {
					continue;
				}

                Point currentLocation = n.getLocation();

                Force f = calcForces(n);

                totalVerticalForce = totalVerticalForce.add(new BigDecimal(f.getY()));
                totalHorizontalForce = totalHorizontalForce.add(new BigDecimal(f.getX()));

                Point newLocation = calcNewLocation(n, f);

                // Constrained axes keep the current coordinate even though the force on that axis
                // still counted toward the totals.
                if (constraintX) newLocation.x = currentLocation.x;
                if (constraintY) newLocation.y = currentLocation.y;

                // A write and a repaint happen only for a real move. The permission is checked
                // again because it may have changed during the calculation.
                if (!newLocation.equals(currentLocation) && _graphModel.allowNodeAutoLayout(n)) {
                    _graphModel.setNodeLocation(n, newLocation);
                    _frame.repaint();
                }
            }

            totalHorizontalForce = totalHorizontalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            totalVerticalForce = totalVerticalForce.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            ++step;

            // The loop stops once the pass cap is exceeded, or once both rounded net forces are
            // below 0.5 in magnitude.
            if (step > maxNumberOfSteps || (Math.abs(totalHorizontalForce.doubleValue()) < 0.5 && Math.abs(totalVerticalForce.doubleValue()) < 0.5))
                stopRunning();
        }

        // The graph reference is released, so the thread cannot be run again on the same graph
        // without a new setGraphModel.
        _graphModel = null;
        System.out.println("Springs and gravity ends...");
    }

    /**
     * The spring pull has unit stiffness, and the repulsion is scaled up by GRAVITY_CONSTANT
     * before the two are added.
     */
    protected Force calcForces(Node n)
    {
        Force temp = calcStringForces(n);

        Force gravity = calcGravitation(n);
        gravity.multiplyBy(GRAVITY_CONSTANT);
        temp.addForce(gravity);

        return temp;
    }

    protected Force calcStringForces(Node n) {
        Force stringForces = new Force(0.0, 0.0);

    	Point pMyNode = n.getLocation();
        // This reads adjacency directly from the graph rather than through the cached
        // getAdjacentNodes.
        Iterator it = _graphModel.getAdjacentNodes(n).iterator();
        while (it.hasNext()) {
            Node otherNode = (Node)it.next();
            Point pOther = otherNode.getLocation();
            // Each neighbour contributes its full displacement vector, so a neighbour 30 px to the
            // right pulls with +30 on x.
            Force temp = new Force(pOther.x - pMyNode.x, pOther.y - pMyNode.y);
            stringForces.addForce(temp);
        }


        return stringForces;
    }

    protected Force calcGravitation(Node n) {
        Force gravitationalForces = new Force(0.0, 0.0);

        int nodeMass = calcNodeMass(n);
        Point nodeLocation = n.getLocation();

        //forces from all nodes
        Set nodes = _graphModel.getNodes();
        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
            Node otherNode = (Node)iter.next();
            Point otherLocation = otherNode.getLocation();
            // Nodes at exactly the same point are skipped, since they give no direction to push
            // along.
            if (otherNode == n || otherLocation.equals(nodeLocation))
                continue;

            int otherNodeMass = calcNodeMass(otherNode);
            boolean isAdj = false;
            // Adjacent pairs use exponent 2 rather than 2.4 in calcGravity, so a neighbour repels
            // more strongly at the same distance.
            if (getAdjacentNodes(n).contains(otherNode))
                isAdj = true;
            Force temp = calcGravity(nodeMass, n.getLocation(), otherNodeMass, otherNode.getLocation(), isAdj);
            gravitationalForces.addForce(temp);
        }

        return gravitationalForces;
    }

	/**
	 * Calculate the closest point on the edge.
	 *
	 * @param n  node to be checked.
	 * @param e  edge which this node might be "close to"
	 * @return point on body of edge if the input node is within its bounds otherwise null
	 */
	protected Point2D getClosestPoint(Node n, Edge e) {
		Point loc = n.getLocation();

		Point loc1 = e.getFirstGraphComponent().getLocation();
		Point loc2 = e.getSecondGraphComponent().getLocation();

		double X1 = loc1.getX();
		double Y1 = loc1.getY();

		double X2 = loc2.getX()-X1;
		double Y2 = loc2.getY()-Y1;

		double PX = loc.getX()-X1;
		double PY = loc.getY()-Y1;

		// projlen / eLen is the fraction t along the edge, and (x, y) is the foot of the
		// perpendicular from the node. Coincident endpoints make eLen zero.
		double projlen = (PX*X2+PY*Y2)/Math.sqrt(X2*X2+Y2*Y2);
		double eLen = loc2.distance(loc1);
		double factor = projlen / eLen;

		double x = X1+factor*X2;
		double y = Y1+factor*Y2;

		// A null is returned unless the foot lies strictly between the edge's endpoints on both
		// the x and y axes.
		if (X1 <= x && loc2.getX() <= x || X1 >= x && loc2.getX() >= x)
			return null;

		if (Y1 <= y && loc2.getY() <= y || Y1 >= y && loc2.getY() >= y)
			return null;

		Point2D.Double eLoc = new Point2D.Double(x, y);
		return eLoc;
	}

    /**
     * Each edge not attached to n repels it from the closest point on that edge, using mass 1 for
     * the edge and the non-adjacent exponent.
     */
    protected Force calcEdgeRepulsion(Node n)
    {
        //forces from edges
        Force repulsionForces = new Force(0.0, 0.0);
        Point loc = n.getLocation();

        int nodeMass = calcNodeMass(n);
        Set edges = _graphModel.getEdges();
        for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
            Edge e = (Edge)iter.next();

            if (e.getFirstGraphComponent() == n || e.getSecondGraphComponent() == n)
                continue;

            Point2D eLoc = getClosestPoint(n, e);
            if (eLoc == null)
                continue;

            int otherNodeMass = 1;
            Force temp = calcGravity(nodeMass, loc, otherNodeMass, eLoc, false);
            repulsionForces.addForce(temp);
        }

        return repulsionForces;
    }

    // Compute the repulsive force exerted on mass1 at loc1 by mass2 at loc2
    protected Force calcGravity(int mass1, Point2D loc1, int mass2, Point2D loc2, boolean isAdj) {

        double dx = loc2.getX() - loc1.getX();
        double dy = loc2.getY() - loc1.getY();
        double d = Math.sqrt((dx * dx) + (dy * dy));

        // A zero distance is replaced by 10 so the division stays finite.
        if (d == 0) { d = 10; }

        double power = isAdj ? 2.0 : 2.4;
        // Example: masses 5 and 4, with dx=30 and dy=40, give d=50. Adjacent, this is
        // 20/2500=0.008, and with the constant 20000 it becomes (-96,-128) once the components are
        // split out.
        double forceSize = (mass1 * mass2) / Math.pow(d, power);
        double xSize = forceSize * dx / d;
        double ySize = forceSize * dy / d;
        // Negated so the force on mass1 points away from mass2.
        return new Force(-xSize, -ySize);
    }

    protected int calcNodeMass(Node n) {
        // Degree plus a tenth of the area width, so 3 edges and width 90 give a mass of 12. A node
        // with no edges and width under 10 has mass 0.
        return n.getConnectingEdges().size() + n.getNodeArea().width / 10;
    }

    protected Point calcNewLocation(Node n, Force f) {
        Point currentLoc = n.getLocation();
        int nodeMass = calcNodeMass(n);

        // The cast truncates toward zero, then the move is clamped. With mass 12, f.x=100 gives 8
        // clamped to 5, and f.y=-30 gives -2.
        int xMovement = (int) (f.getX() / nodeMass);
        if (Math.abs(xMovement) > LARGEST_STEP) {
                xMovement = (xMovement > 0 ? LARGEST_STEP : -LARGEST_STEP);
        }
        int yMovement = (int) (f.getY() / nodeMass);
        if (Math.abs(yMovement) > LARGEST_STEP) {
                yMovement = (yMovement > 0 ? LARGEST_STEP : -LARGEST_STEP);
        }

        int newX = currentLoc.x + xMovement;
        int newY = currentLoc.y + yMovement;

        return new Point(newX, newY);
    }

    public void graphNodeMoved(GraphEvent e) {
    }

    /**
     * Graph events only notify a single waiter on this monitor. Events that change topology also
     * clear the adjacency cache first.
     */
    public void graphNodeLocationLocked(GraphEvent e) {
		synchronized (this) {
	        notify();
		}
    }

    public void graphNodeLocationUnlocked(GraphEvent e) {
		synchronized (this) {
	        notify();
		}
    }

    public void graphEdgeMoved(GraphEvent e) {
		synchronized (this) {
       	 	notify();
		}
    }

    public void graphDimensionChanged(GraphEvent e) {

    }

    public void graphChanged(GraphEvent e) {
		synchronized (this) {
			notify();
		}
    }

    public void graphNodeAdded(GraphEvent e) {
		synchronized (this) {
			notify();
		}
    }

    public void graphNodeRemoved(GraphEvent e) {
		synchronized (this) {
			// Removing a node can change any node's neighbour set, so the whole cache is dropped
			// rather than one entry.
			_adjacentNodes.clear();
			notify();
		}
    }

    public void graphEdgeAdded(GraphEvent e) {
		synchronized (this) {
			_adjacentNodes.clear();
			notify();
		}
    }

    public void graphEdgeRemoved(GraphEvent e) {
		synchronized (this) {
			_adjacentNodes.clear();
       	 	notify();
		}
    }

    public void graphEdgeFirstGCChanged(GraphEvent e) {
		synchronized (this) {
       	 	notify();
		}
    }

    public void graphEdgeSecondGCChanged(GraphEvent e) {
		synchronized (this) {
       	 	notify();
		}
    }

    public void nodeEntered(NodeEvent e) {
    }

    public void nodeExited(NodeEvent e) {
    }

    public void nodeDragged(NodeEvent e) {
	}

    /**
     * @see edu.mitetix.compbio.med.graph.NodeListener#nodeDoubleClicked(edu.mitetix.compbio.med.graph.NodeEvent)
     */
    public void nodeDoubleClicked(NodeEvent e) {
    }

    /**
     * @see edu.mitetix.compbio.med.graph.NodeListener#nodePopupMenuRequested(edu.mitetix.compbio.med.graph.NodeEvent)
     */
    public void nodePopupMenuRequested(NodeEvent e) {
    }

	/**
	 * @see edu.mitetix.compbio.med.graph.NodeListener#nodeReleased(edu.mitetix.compbio.med.graph.NodeEvent)
	 */
	public void nodeReleased(NodeEvent ne) {
		synchronized (this) {
			notify();
		}
	}
}

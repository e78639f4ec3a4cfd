/*
 * Swing panel that draws a miniature of the whole graph, scaled to fill the panel. It registers
 * with the graph and implements all three specific listener interfaces; every callback just
 * repaints. On each paint, paintComponent records the graph's net-area origin and the ratio of
 * graph size to panel size. getViewLocation uses that mapping for drawing, and
 * getNodeInViewLocation uses it for tooltip hit testing.
 */
package edu.mitetix.compbio.med.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JPanel;

public class GraphSatelliteView extends JPanel implements GraphTopologyListener, GraphLayoutListener, GraphSelectionListener {
	
	private Graph _graphModel;
	/**
	 * Until the first paint, these defaults (origin 0 and divider 10) drive getViewLocation.
	 */
	private int xTopLeft = 0, yTopLeft = 0;
	private double xDivider = 10, yDivider = 10;
	private Color bgColor = Color.white, edgeColor = new Color(0.0f, 0.5f, 0.8f), 
				  nodeColor = new Color(0.2f, 0.0f, 0.5f), selectedNodeColor = new Color(0.0f, 0.8f, 0.3f),
				  lockedNodeFgColor = Color.red;
	private boolean toolTipsFlag;
	
	public GraphSatelliteView (Graph gm) {
		super();
		_graphModel = gm;
		setBackground(bgColor);
		// toolTipsFlag starts false, so this call really changes the state and enables tooltips.
		activateToolTips(true);
		_graphModel.addGraphListener(this);		
	}
	
	
	/**
	 * Any non-null tooltip text, even empty, makes Swing ask getToolTipText(MouseEvent) for the
	 * text; null turns tooltips off.
	 */
	public void activateToolTips (boolean flag) {
		if (toolTipsFlag != flag) {
			toolTipsFlag = flag;
			String ttt = flag? "": null;
			setToolTipText(ttt);
		}
	}
	
	/**
	 * A zero minimum lets layouts shrink the panel completely.
	 */
	public Dimension getMinimumSize () {return new Dimension(0, 0);}
  
	
  /**
   * Shows the name of the node near the cursor, or no tooltip if none lies within 3 pixels.
   */
  public String getToolTipText (MouseEvent e) {
  	Point mouseLocation = e.getPoint();
  	Node n = this.getNodeInViewLocation(mouseLocation);
  	String toolTip = null;
  	if (n != null)  toolTip = n.getName();
  	return toolTip;
  }
  
	
	public void paintComponent (Graphics g) {
		super.paintComponent(g); //required
		Rectangle graphArea = _graphModel.getGraphNetArea();
		Dimension mine = getSize();
		xTopLeft = graphArea.x;
		yTopLeft = graphArea.y;
		// x and y use separate ratios, so the miniature stretches to the panel's shape. Example:
		// an area 2000 wide at x = 500 in a panel 200 wide gives divider 10, so a node at x = 1500
		// is drawn at (1500 - 500) / 10 = 100.
		xDivider = (double)graphArea.width/mine.width;
		yDivider = (double)graphArea.height/mine.height;
		this.drawEdges(g);
		this.drawNodes(g);
	}
	
	
	private void drawNodes (Graphics g) {
		Set nodes = _graphModel.getNodes ();
		Set selectedNodes = _graphModel.getSelectedNodes();
		Node n;
		Point p;
		Iterator iter = nodes.iterator ();
		while (iter.hasNext() != false) {
			n = (Node)iter.next();
			p = this.getViewLocation(n);
			Color nc = nodeColor;
			if (n.getLocationLock())  nc = lockedNodeFgColor;
			g.setColor(nc);
			// Each node is a 3×3 square centred on its point, red if its location is locked.
			// Selected nodes also get two rings around them.
			g.fillRect(p.x - 1, p.y - 1, 3, 3);
			if (selectedNodes.contains(n)) {
				g.setColor(selectedNodeColor);
				g.drawOval(p.x - 4, p.y - 4, 9, 9);
				g.drawOval(p.x - 3, p.y - 3, 7, 7);
			}
		}		
	}
	
	
	private void drawEdges (Graphics g) {
		g.setColor(edgeColor);
		Set edges = _graphModel.getEdges ();
		Edge e;
		Point loc1, loc2;
		Iterator iter = edges.iterator ();
		while (iter.hasNext() != false) {
			e = (Edge)iter.next();
			loc1 = this.getViewLocation (e.getFirstGraphComponent());
			loc2 = this.getViewLocation (e.getSecondGraphComponent());
			g.drawLine(loc1.x, loc1.y, loc2.x, loc2.y);
		}
	}
	
	
	public Point getViewLocation (GraphComponent gc) {
		Point rv = new Point(gc.getLocation());
		rv.x = (int)((rv.x - xTopLeft)/xDivider);
		rv.y = (int)((rv.y - yTopLeft)/yDivider);
		return rv;
	}
	
	
	/**
	 * Returns the node whose view point is nearest to the given point, keeping the first one found
	 * on ties, but only if it lies within 3 pixels; otherwise it returns null.
	 */
	public Node getNodeInViewLocation (Point pointViewLoc) {
		Node temp, node = null;
		double distance = Double.MAX_VALUE;
		Set nodes = _graphModel.getNodes ();
		Iterator iter = nodes.iterator ();
		while (iter.hasNext() != false) {
			temp = (Node)iter.next();
			Point tempViewLoc = this.getViewLocation(temp);
			double tempDistance = tempViewLoc.distance(pointViewLoc);
			if (tempDistance < distance) {
				node = temp;
				distance = tempDistance;
			}
		}
		if ((node != null) && (distance <= 3))  return node;
		return null;
	}
	
	
// GraphTopologyListener methods
	public void graphChanged (GraphEvent e) {
		this.repaint();
	}
		
	public void graphNodeAdded (GraphEvent e) {
		this.repaint();
	}
		
	public void graphNodeRemoved (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeAdded (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeRemoved (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeFirstGCChanged (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeSecondGCChanged (GraphEvent e) {
		this.repaint();
	}
// GraphTopologyListener methods - end

// GraphLayoutListener methods
	public void graphNodeMoved (GraphEvent e) {
		this.repaint();
	}
		
	public void graphNodeLocationLocked (GraphEvent e) {
		this.repaint();
	}
		
	public void graphNodeLocationUnlocked (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeMoved (GraphEvent e) {
		this.repaint();
	}
		
	public void graphDimensionChanged (GraphEvent e) {
		this.repaint();
	}
// GraphLayoutListener methods - end	

// GraphSelectionListener methods
	public void graphNodeSelected (GraphEvent e) {
		this.repaint();
	}
		
	public void graphNodeUnselected (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeSelected (GraphEvent e) {
		this.repaint();
	}
		
	public void graphEdgeUnselected (GraphEvent e) {
		this.repaint();
	}
// GraphSelectionListener methods - end
	
}

/*
 * Paints each node as a filled square whose color shows its state: light gray if selected, red if
 * its location is locked, orange otherwise. initDrawCycle must run after setGraph, because it
 * reads the selected-node set that calcColor consults. Edges attach to the node center, and
 * tooltips show the node's name.
 */
package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Set;

public class SimpleNodePainter implements NodePainter {
	private static final Dimension MINIMUM_DIMENSION = new Dimension(5, 5);
	private static final Color NODE_COLOR = Color.orange;
	private static final Color SELECTED_NODE_COLOR = Color.lightGray;
	private static final Color LOCKED_NODE_COLOR = Color.red;
	
	private Graph _graphModel;
	private Set _selectedNodes;
	private int _xMargins;
	private int _yMargins;
	
	private Graphics _myGraphics = null;
	
	
	public String getToolTipText(Node n, Point pointViewLoc) {
		return n.getName();
	}
	
	public void setGraph(Graph g) {
		_graphModel = g;
	}

	/**
	 * Takes the selected nodes once per draw cycle, so setGraph must already have supplied a
	 * non-null graph.
	 */
	public void initDrawCycle(Graphics g, int x, int y) {
		_myGraphics = g;
		_xMargins = x;
		_yMargins = y;
		_selectedNodes = _graphModel.getSelectedNodes();
	}

	/**
	 * Tests an 11 by 11 square around the center in view coordinates, with inclusive bounds: for
	 * center (10,10) and zero margins, (15,5) is inside and (16,10) is not. The scale is not
	 * applied.
	 */
	public boolean contains(Node n, Point pointViewLoc) {
		Point nodeViewLoc = new Point(n.getLocation());
		nodeViewLoc.translate(_xMargins, _yMargins);
		if (pointViewLoc.x < nodeViewLoc.x - 5 || pointViewLoc.x > nodeViewLoc.x + 5 ||
			pointViewLoc.y < nodeViewLoc.y - 5 || pointViewLoc.y > nodeViewLoc.y + 5		) {
			return false;
		}
		return true;
	}

	/**
	 * A null area becomes the 11 by 11 square centered on the node. Any area is shifted by the
	 * margins, then scaled.
	 */
	public void paintNode(Node n, Rectangle area, int scale) {
		if (area == null) {
			Point nodeModelLoc = n.getLocation();
			area = new Rectangle(nodeModelLoc.x - 5, nodeModelLoc.y - 5, 11, 11);
		}
		Color c = calcColor(n);
		Point nodeAreaViewLoc = new Point(area.x, area.y);
		nodeAreaViewLoc.translate(_xMargins, _yMargins);
		_myGraphics.setColor(c);
		_myGraphics.drawRect(scale*nodeAreaViewLoc.x, scale*nodeAreaViewLoc.y, scale*area.width, scale*area.height);
		_myGraphics.fillRect(scale*nodeAreaViewLoc.x, scale*nodeAreaViewLoc.y, scale*area.width, scale*area.height);
	}
	
	public Point getConnectionPoint(Edge e, Node n) {
		return new Point(n.getLocation());
	}
	
	public Dimension getMinimumNodeDimension(Node n) {
		return MINIMUM_DIMENSION;
	}
	
	private Color calcColor(Node n) {
		// Selection is checked first, so a selected locked node is gray, not red.
		if (_selectedNodes.contains(n)) {
			return SELECTED_NODE_COLOR;
		} else if (n.getLocationLock()) {
			return LOCKED_NODE_COLOR;
		} else {
			return NODE_COLOR;
		}
	}

	public void addChangeListener(ChangeListener cl) {
		// since we have no state... why bother?
	}

	public void removeChangeListener(ChangeListener cl) {
		// since we have no state... why bother?
	}
	
}

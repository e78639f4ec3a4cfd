/*
 * Draws each edge as two straight segments that meet at the edge's own location, and marks that
 * location with a filled circle. initDrawCycle must run first to supply the Graphics and the
 * margins that shift model points to view points. Painting then multiplies view coordinates by the
 * scale. The painter keeps no listeners and ignores the graph model.
 */
package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

public class SimpleEdgePainter implements EdgePainter {
	private static final Color EDGE_COLOR = new Color(0, 0.5f, 0.8f);
	
	int _xMargins;
	int _yMargins;
	Graphics _myGraphics = null; 

	public void setGraph(Graph gm) {
	}

	public void initDrawCycle(Graphics g, int x, int y) {
		_myGraphics = g;
		_xMargins = x;
		_yMargins = y;
	}

	/**
	 * Draws nothing if either end is null; the container's getConnectionPoint returns null when
	 * the edge location lies inside the node's area. The casts below require a Graphics2D.
	 */
	public void paintEdge(Edge e, Point modelConnectionPoint1, Point modelConnectionPoint2, int scale) {
		if (modelConnectionPoint1 == null || modelConnectionPoint2 == null) {
			return;
		}
		Color c = calcColor(e);
		
		Point loc1 = new Point(modelConnectionPoint1);
		loc1.translate(_xMargins, _yMargins);
		
		Point loc2 = new Point(modelConnectionPoint2);
		loc2.translate(_xMargins, _yMargins);

		Point edgeLoc = new Point(e.getLocation());
		edgeLoc.translate(_xMargins, _yMargins);
		
		((Graphics2D)_myGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    ((Graphics2D)_myGraphics).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		((Graphics2D) _myGraphics).setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		_myGraphics.setColor(c);
		_myGraphics.drawLine(scale*loc1.x, scale*loc1.y, scale*edgeLoc.x, scale*edgeLoc.y);
		_myGraphics.drawLine(scale*edgeLoc.x, scale*edgeLoc.y, scale*loc2.x, scale*loc2.y);
		// Circle of diameter 10 centered on the edge location: at (20,30) with scale 1, the oval's
		// box starts at (15,25).
		_myGraphics.fillOval(scale*(edgeLoc.x - 5), scale*(edgeLoc.y - 5), scale*10, scale*10);
	}

	private Color calcColor(Edge e) {
		return EDGE_COLOR;
	}

	/**
	 * The segments are ignored: only points within 5 view units of the edge location count, and
	 * the scale is not applied.
	 */
	public boolean contains(Edge e, Point pointViewLoc) {
		Point edgeViewLoc = new Point(e.getLocation());
		edgeViewLoc.translate(_xMargins, _yMargins);
		if (pointViewLoc.distance(edgeViewLoc) <= 5) {
			return true;
		}
		return false;
	}

	public String getToolTipText(Edge e, Point pointViewLoc) {
		return new StringBuilder("Edge: ").append(e.getName()).toString();
	}

	/**
	 * Connecting to another edge ends at that edge's location.
	 */
	public Point getConnectionPoint(Edge e, Edge connectTo) {
		return connectTo.getLocation();
	}

	public void removeChangeListener(ChangeListener cl) {
		// since we have no state, no need to do anything
	}

	public void addChangeListener(ChangeListener cl) {
		// since we have no state, no need to do anything
	}

}

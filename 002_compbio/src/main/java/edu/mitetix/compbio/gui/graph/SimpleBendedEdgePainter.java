package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.biology.Regulation;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.com.util.DirectedLine;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.EdgePainter;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

import javax.swing.JDialog;

/** 
 * paint an edge connecting two nodes using its medium point.
 * the edge is drawn as two directed line halves meeting at the edge's center,
 * which is marked by a small oval.
 *
 */
public abstract class SimpleBendedEdgePainter implements EdgePainter {
	
	protected static final Color EDGE_LINE_COLOR = new Color(0.0f,0.5f,0.8f);
	protected static final Color EDGE_CENTER_COLOR = new Color(0.0f,0.5f,0.8f);
	/**
	 * Radius in absolute pixels; the oval drawn in paintEdge is 2*radius wide at every scale.
	 */
	protected static final int EDGE_CENTER_RADIUS=1;
	
	protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl(); // provide listener managment.
	protected Graph _graphModel = null;
	protected GraphColorsController _colorsController = null;
	/**
	 * Re-fires colors controller events to this painter's own listeners once it is registered with
	 * a controller.
	 */
	protected GraphColorsControllerChangeListener _colorsControllerListener = new GraphColorsControllerChangeListener();
	
	protected int _xMargins; // how much extra margins is on top of the modelspecific points provided x wise (confusing, I know)
	protected int _yMargins; // how much extra margins is on top of the modelspecific points provided y wise (confusing, I know)
	protected Graphics2D _myGraphics = null;
	
	protected Shape _firstLineHalf;
	protected Shape _secondLineHalf;
	
	/**
	 * Must run before paintEdge and contains in each cycle; g must be a Graphics2D or the cast
	 * throws ClassCastException.
	 */
	public void initDrawCycle(Graphics g, int xMargins, int yMargins) {
		_myGraphics = (Graphics2D) g;
		_xMargins = xMargins;
		_yMargins = yMargins;
	}

	public void paintEdge(Edge e, Point connectionNode1, Point connectionNode2, int scale) {
		if (connectionNode1 == null || connectionNode2 == null)
			return; // can't do a thing.
		// get color
		Color cl = calcLineColor(e);
		Color cc = calcCenterColor(e);
		// Copies, so adding the margins changes neither the caller's points nor the edge's own
		// location.
		Point loc1 = new Point(connectionNode1);
		loc1.translate(_xMargins,_yMargins);
		Point loc2 = new Point(connectionNode2);
		loc2.translate(_xMargins,_yMargins);
		Point center = new Point(e.getLocation());
		center.translate(_xMargins, _yMargins);
		
		// Stores the two halves in fields that the draw calls below read.
		createLineShapes(e,loc1,center,loc2,scale);
		if (_firstLineHalf == null || _secondLineHalf == null)
			return; // nothing to draw for this edge.
		
		_myGraphics.setColor(cl);
		_myGraphics.draw(_firstLineHalf);
		_myGraphics.fill(_firstLineHalf);

		_myGraphics.draw(_secondLineHalf);
		_myGraphics.fill(_secondLineHalf);
		_myGraphics.setColor(cc);
		// The radius is in absolute pixels, so the oval is centered on the scaled center point.
		_myGraphics.fillOval(center.x*scale-getEdgeCenterRadius(), center.y*scale-getEdgeCenterRadius(),
				getEdgeCenterRadius()*2, getEdgeCenterRadius()*2);
	}
	
	protected void createLineShapes(Edge e, Point loc1, Point center, Point loc2, int scale) {
		Object userData = e.getUserData();
		
		if (userData instanceof Association) {
				// Association edges set the fifth argument on the first half; Regulation edges set
				// the sixth on the second half.
				_firstLineHalf = new DirectedLine(loc1.x*scale, loc1.y*scale, center.x*scale, center.y*scale, 5, 0,scale);
				_secondLineHalf = new DirectedLine(center.x*scale, center.y*scale, loc2.x*scale, loc2.y*scale, 0, 0,scale);
		}
		else if (userData instanceof Regulation) {
			_firstLineHalf = new DirectedLine(loc1.x*scale, loc1.y*scale, center.x*scale, center.y*scale, 0, 0,scale);
			// the arrow head of the second half depends on the regulation effect.
			switch (((Regulation)userData).getEffect()) {
				case 1:
					_secondLineHalf = new DirectedLine(center.x*scale, center.y*scale, loc2.x*scale, loc2.y*scale, 0, 1,scale);
					break;
				case 2:
					_secondLineHalf = new DirectedLine(center.x*scale, center.y*scale, loc2.x*scale, loc2.y*scale, 0, 3,scale);
					break;
				default:
					_secondLineHalf = new DirectedLine(center.x*scale, center.y*scale, loc2.x*scale, loc2.y*scale, 0, 2,scale);
					break;
			}
		}	
		else {
			System.err.println("Illegal userData found on edge " + e.toString());
			// Clears both shapes, so shapes left over from a previous edge are not reused.
			_firstLineHalf = _secondLineHalf = null;
		}
	}
	
	protected Color calcLineColor(Edge e) {
		// With no colors controller the fixed default colors are used; otherwise the line takes
		// the controller's background color.
		if (_colorsController == null) return EDGE_LINE_COLOR;
		return _colorsController.getBgColor(e);
	}

	protected Color calcCenterColor(Edge e) {
		if (_colorsController == null) return EDGE_CENTER_COLOR;
		return _colorsController.getFgColor(e);
	}

	
	/**
	 * @return true if the given point 'p' is contained by the edge.
	 *            that is - we should be able to highlight this line from now on
	 * 
	 */
	public boolean contains(Edge e, Point pointViewLoc) {
		Point center = new Point(e.getLocation());
		center.translate(_xMargins,_yMargins);

		// Only the center is hit-tested, within 6 pixels (3*2) in unscaled view coordinates;
		// points on the line halves do not count.
		if ((pointViewLoc.distance(center) <= 3*2))
			return true;
		return false;	
	}

	/**
	 * Get the point from which the edge should be connected to another edge 'connectTo'
	 * that is the edge e is allowed to locate itself relatively to 'connectTo'.
	 * this can get you a point which is intended to be used as a hint for the area allowed
	 * for e as if another edge tells us where exactly from is it connecting to.
	 * can be used when we wish to display multible edges between pairs of nodes.
	 * @return null if no such point can be returned.
	 */
	public Point getConnectionPoint(Edge e, Edge connectTo) {
		return connectTo.getLocation(); // we allow whatever edge tells us.
	}

	/**
	 * no configuration dialog is offered.
	 */
	public JDialog getConfigDialog(Frame f) {
		return null;
	}

	public void addChangeListener(ChangeListener c) {
		_changeSourceImpl.addChangeListener(c);
	}
	public void removeChangeListener(ChangeListener c) {
		_changeSourceImpl.removeChangeListener(c);
	}	
	
	protected void changeOccurred(ChangeEvent e) {
		_changeSourceImpl.fireChangeEvent(e);
	}

	private class GraphColorsControllerChangeListener implements ChangeListener {
		/* (non-Javadoc)
		 * @see edu.mitetix.compbio.med.com.event.ChangeListener#changeOccurred(edu.mitetix.compbio.med.com.event.ChangeEvent)
		 */
		public void changeOccurred(ChangeEvent e) {
			_changeSourceImpl.fireChangeEvent(e);
		}
	}

	/**
	 * which radius should we be using for creating a little oval.
	 * return 0 if we are not intreasted in an oval.
	 * @return value in absolute pixels.
	 */
	protected int getEdgeCenterRadius() { return EDGE_CENTER_RADIUS; }

}

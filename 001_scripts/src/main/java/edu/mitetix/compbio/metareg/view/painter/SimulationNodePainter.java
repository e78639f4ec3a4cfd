/*
 * Paints a node's simulation value as a small coloured box with the value drawn as text, reading
 * perturbation state, values and modes from the model's SimulationManager. initDrawCycle stores
 * the Graphics and margins and clears the stored areas. paintNode then records each node's
 * unscaled view rectangle, and contains and getConnectionPoint read those rectangles back, so both
 * reflect only nodes painted in the current cycle. getConnectionPoint converts a stored rectangle
 * back to model coordinates and clips the edge line at its border through calcIntersection. Change
 * events received by this painter are re-fired to its own listeners.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphTopologyListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.simulation.SimulationEvent;
import edu.mitetix.compbio.metareg.simulation.SimulationListener;
import edu.mitetix.compbio.metareg.simulation.SimulationManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * paints a simulation value of a node, as part of a node painter pipeline.
 */
public class SimulationNodePainter implements AppNodePainter,
		GraphTopologyListener, ChangeListener, SimulationListener {

	/**
	 * Perturbed nodes and nodes that merely have a value get the same 8x5 model-unit box.
	 */
	private static final Dimension VIEWER_DIMENSION = new Dimension(8, 5);
	private static final Dimension EDITOR_DIMENSION = new Dimension(8, 5);
	/**
	 * Offset of the text baseline from the box's top-left corner, applied before scaling.
	 */
	private static final Dimension DIGIT_SHIFT = new Dimension(2, 10);

	private Graph _graphModel = null;
	private Model _model;
	private ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();

	private SimulationManager _simManager;
	/**
	 * Unscaled view rectangles keyed by node, filled by paintNode.
	 */
	private Map _actualNodeAreas = new HashMap();
	private int _xMargins;
	private int _yMargins;
	private Graphics _myGraphics = null;

	public SimulationNodePainter(Model model) {
		// The manager is read once here and reused by every paint call.
		_model = model;
		setComponents();
	}

	private void setComponents() {
		_simManager = _model.getSimulationManager();

	}

	private Color getColor(Node n) {
	    return Color.LIGHT_GRAY;
	}

	/**
	 * Detaching from the old graph first prevents notifications from two graphs at once.
	 */
	public void setGraph(Graph g) {
		if (_graphModel != null)
			_graphModel.removeGraphListener(this);

		_graphModel = g;

		if (_graphModel != null)
			_graphModel.addGraphListener(this);
	}

	public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
		_myGraphics = g;
		_xMargins = xMargin;
		_yMargins = yMargin;
		_actualNodeAreas.clear();
	}

	/**
	 * Perturbed nodes get EDITOR_DIMENSION, nodes with a value get VIEWER_DIMENSION, and null
	 * means no size is required.
	 */
	public Dimension getMinimumNodeDimension(Node n) {
		Variable var = (Variable) n.getUserData();
		if (_simManager.isPerturbed(var))
			return EDITOR_DIMENSION;
		else {
			if (_simManager.getValue(var) != null)
				return VIEWER_DIMENSION;
			else
				return null;
		}
	}

	public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
	    Variable var = (Variable) n.getUserData();
		// The box is centred on the node location, e.g. (40,20) with 8x5 gives (40-4, 20-2) =
		// (36,18); this needs a non-null minimum dimension, so the node must be perturbed or have
		// a value.
		if (modelDrawArea == null) {
		    Dimension drawAreaDimension = getMinimumNodeDimension(n);
			Point drawAreaModelLoc = new Point(n.getLocation());
			int modelDrawAreaX = drawAreaModelLoc.x - drawAreaDimension.width / 2;
			int modelDrawAreaY = drawAreaModelLoc.y - drawAreaDimension.height / 2;
			modelDrawArea = new Rectangle(modelDrawAreaX,
					modelDrawAreaY, drawAreaDimension.width, 
					drawAreaDimension.height);
		} 

		Point viewDrawAreaLoc = new Point(modelDrawArea.x, modelDrawArea.y);
		viewDrawAreaLoc.translate(_xMargins, _yMargins);
		Rectangle viewDrawArea = new Rectangle(viewDrawAreaLoc.x,
		        viewDrawAreaLoc.y, modelDrawArea.width, modelDrawArea.height);

		_myGraphics.setColor(getColor(n));
		// Every coordinate is multiplied by scale at drawing time, e.g. view (36,18) at scale 2 is
		// drawn at (72,36) with size 16x10.
		_myGraphics.drawRect(viewDrawArea.x * scale, viewDrawArea.y * scale,
				viewDrawArea.width * scale, viewDrawArea.height * scale);

		Color bgColor = Color.CYAN;
		Color foreColor = Color.BLACK;
		if (_simManager.getAllModes().length == 0)
			_myGraphics.setColor(Color.RED);

		// With no modes and no perturbation, only a plain cyan box is filled and no text is drawn.
		if (_simManager.getAllModes().length == 0 && !_simManager.isPerturbed(var)) {
			_myGraphics.setColor(bgColor);
			_myGraphics.fillRect(viewDrawArea.x * scale, viewDrawArea.y * scale,
					viewDrawArea.width * scale, viewDrawArea.height * scale);
		} else {
				// Value 0 gives green with black text, 2 gives red with white text, and anything
				// else keeps cyan with black; this branch expects getValue to be non-null.
				if (_simManager.getValue(var).intValue() == 0) {
					bgColor = Color.GREEN;
					foreColor = Color.BLACK;
				} else if (_simManager.getValue(var).intValue() == 2) {
					bgColor = Color.RED;
					foreColor = Color.WHITE;

				} else {
					foreColor = Color.BLACK;
				}
	
			// Font size follows the zoom: 12 at scale 1, 24 at scale 2.
			_myGraphics.setFont(new Font("Serif", Font.PLAIN, 12 * scale));
			_myGraphics.setColor(bgColor);
			_myGraphics.fillRect(viewDrawArea.x * scale, viewDrawArea.y * scale,
					viewDrawArea.width * scale, viewDrawArea.height * scale);

			_myGraphics.setColor(foreColor);
			// E.g. a box at (36,18) at scale 1 puts the baseline at (38,28).
			_myGraphics.drawString(String.valueOf(_simManager.getValue(var)),
			        (viewDrawArea.x+DIGIT_SHIFT.width) * scale,
			        (viewDrawArea.y+DIGIT_SHIFT.height) * scale);
			

		}

		// The stored rectangle is unscaled, so contains compares mouse points against it without
		// the scale factor.
		_actualNodeAreas.put(n, viewDrawArea);
	}

	/**
	 * Returns <code>true</code> if the point specified is in the node
	 * <code>n</code>.
	 * 
	 * @param n
	 * @param pointViewLoc
	 *            a <code>Point</code> in view coordinates (as coming from
	 *            mouse events).
	 */
	public boolean contains(Node n, Point pointViewLoc) {
		if (_myGraphics == null)
			return false;

		Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
		if (viewNodeArea != null && viewNodeArea.contains(pointViewLoc))
			return true;
		else
			return false;
	}
	
	public String getToolTipText(Node n, Point pointViewLoc) {
		return "Simulation value";
	}

	private String toFloatPresentation(float num) {
		String pattern = "0.00";
		NumberFormat nf = NumberFormat.getInstance();
		DecimalFormat df;
		if (nf instanceof DecimalFormat) {
			df = (DecimalFormat) nf;
			df.applyPattern(pattern);
			return df.format(num);
		}
		throw new IllegalStateException("Problems processing float value.");
	}

	public void addChangeListener(ChangeListener cl) {
		_changeSourceImpl.addChangeListener(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		_changeSourceImpl.removeChangeListener(cl);
	}

	public void changeOccurred(ChangeEvent e) {
		_changeSourceImpl.fireChangeEvent(e);
	}

	public void graphChanged(GraphEvent e) {

	}

	public void graphNodeRemoved(GraphEvent e) {

	}

	public void graphNodeAdded(GraphEvent e) {

	}

	public void graphEdgeRemoved(GraphEvent e) {

	}

	public void graphEdgeAdded(GraphEvent e) {

	}

	public void graphEdgeFirstGCChanged(GraphEvent e) {

	}

	public void graphEdgeSecondGCChanged(GraphEvent e) {

	}

	public Point getConnectionPoint(Edge e, Node n) {
		// The node must have been painted in this cycle, because its stored area is read without a
		// null check.
		Rectangle viewDrawArea = (Rectangle) _actualNodeAreas.get(n);
		Point modelDrawAreaLoc = new Point(viewDrawArea.x, viewDrawArea.y);
		// Subtracting the margins undoes the model-to-view shift made in paintNode.
		modelDrawAreaLoc.translate(-_xMargins, -_yMargins);
		Rectangle modelDrawArea = new Rectangle(modelDrawAreaLoc.x,
				modelDrawAreaLoc.y, viewDrawArea.width, viewDrawArea.height);

		Point otherLoc = e.getLocation();
		// The result is null when the other point lies inside the box.
		return calcIntersection(modelDrawArea, otherLoc);
	}

	/**
	 * Return the point of intersection between the rectangle and the line
	 * connecting its center and point <code>p</code>.
	 */
	private Point calcIntersection(Rectangle r, Point p) {
		Point tbPoint = null;
		Point lrPoint = null;

		// The outcode is a bitmask of the sides that p lies beyond; 0 means p is inside.
		int outcode = r.outcode(p);
		// If p is contained within the rectangle, there is no intersection.
		if (outcode == 0)
			return null;

		Point frameCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);
		// find orientation
		if (p.x == frameCenter.x) // vertical line
		{
			if (p.y < frameCenter.y) // line is above the rectangle
				return new Point(p.x, r.y);
			else
				// line is below the rectangle
				return new Point(p.x, r.y + r.height);
		} else if (p.y == frameCenter.y) // horizontal line
		{
			if (p.x < frameCenter.x) // line is to the left of rectangle
				return new Point(r.x, p.y);
			else
				// line is to the right of rectangle
				return new Point(r.x + r.width, p.y);
		} else // skew line
		{
			// Slope of the line from p to the centre; the vertical and horizontal cases above keep
			// the divisor nonzero.
			double a = (frameCenter.y - p.y) / (double) (frameCenter.x - p.x);

			// Solves for the x at which the line reaches the top or bottom edge.
			if ((outcode & Rectangle.OUT_TOP) != 0) // outcode is TOP
				tbPoint = new Point(p.x + (int) ((r.y - p.y) / a), r.y);
			else if ((outcode & Rectangle.OUT_BOTTOM) != 0) // outcode is BOTTOM
				tbPoint = new Point(p.x + (int) ((r.y + r.height - p.y) / a),
						r.y + r.height);

			// Solves for the y at which the line reaches the left or right edge.
			if ((outcode & Rectangle.OUT_LEFT) != 0) // outcode is LEFT
				lrPoint = new Point(r.x, (int) (a * (r.x - p.x)) + p.y);
			else if ((outcode & Rectangle.OUT_RIGHT) != 0) // outcode is RIGHT
				lrPoint = new Point(r.x + r.width, (int) (a
						* (r.x + r.width - p.x))
						+ p.y);
		}
		// When p lies beyond only one pair of sides, a single candidate exists.
		if (tbPoint == null)
			return lrPoint;
		if (lrPoint == null)
			return tbPoint;

		// In a corner region both candidates exist, and the one on the border is the one farther
		// from p. E.g. r=(0,0,10,10) and p=(-5,-15) give a=2, top (2,0) with distance squared 274,
		// and left (0,-5) with 125; (2,0) is chosen.
		double tbDist = p.distanceSq(tbPoint);
		double lrDist = p.distanceSq(lrPoint);
		return (tbDist > lrDist) ? tbPoint : lrPoint;
	}

	public void valuesRecalculated(SimulationEvent ce) {
	}

	public void simModeSelected(SimulationEvent ce) {
	}

}

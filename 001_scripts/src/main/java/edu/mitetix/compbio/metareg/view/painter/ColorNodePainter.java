package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphEvent;
import edu.mitetix.compbio.med.graph.GraphTopologyListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.conditions.ConditionsManager;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.color.IntensityRegulatedColorHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for painters that fill a node rectangle with a subclass-supplied colour. Subclasses cache
 * colours in _nodeColors, which is cleared on change events, condition selection and intensity
 * changes.
 */
public abstract class ColorNodePainter implements
		AppNodePainter, GraphTopologyListener, ChangeListener, ConditionsListener {

	protected static final Dimension MINIMUM_DIMENSION = new Dimension(5, 5);

	protected Graph _graphModel = null;
	/** @invariant graph model => _graphModel == graph model 
	 * @readonly(forClient) */
	
	protected Model _model;
	/** @invariant _model == Metareg Model of the graph model */
	
	protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();
	/** @invariant _changeSourceImpl != null
	 * @readonly(forClient) */
	
	protected ConditionsManager _condManager;
    /** @invariant _condManager == conditions manager associated with _model */

    protected IntensityRegulatedColorHandler _coloringHandler;
    /** @invariant _coloringHandler == coloring handler object */
    
	protected Map/*<Node,Color>*/ _nodeColors = new HashMap();
    /** @invariant _nodeColors maps nodes to colors
     * @readonly(forClient) */
	
	protected Map _actualNodeAreas = new HashMap();
	/** @invariant ( initialized ) ==> _actualNodeAreas == a map that returns for each GraphNode
     * the rectangular area where it is currently painted in the associated graphics object in view
     * coordinates.
     * @readonly(forClient) */

	protected int _xMargins;
	/** @invariant _xMargins == x-margins used for repersenting model coordinates in 
	 * current drawing of the model
     * @readonly(forClient)
	 */
	
	protected int _yMargins;
	/** @invariant _yMargins == y-margins used for repersenting model coordinates in 
	 * current drawing of the model 
     * @readonly(forClient)
	 */

	protected Graphics _myGraphics = null;
	/** @invariant (initialized) ==> _myGraphics == associated Graphics object.
     * @readonly(forClient)
     */

	public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
		_myGraphics = g;
		_xMargins = xMargin;
		_yMargins = yMargin;
		_actualNodeAreas.clear();
	}
	
	/**
	 * Without an area, relies on getMinimumNodeDimension returning a non-null size. A 5x5 size at
	 * (10,10) gives the area (8,8,5,5).
	 */
	public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
		if (modelDrawArea == null) {
			// no area given: center an area of the minimum dimension on the node
			Dimension drawAreaDimension = getMinimumNodeDimension(n);
			
			Point drawAreaModelLoc = new Point(n.getLocation());  
			int modelDrawAreaX = drawAreaModelLoc.x - drawAreaDimension.width/2;
			int modelDrawAreaY = drawAreaModelLoc.y - drawAreaDimension.height/2;
			modelDrawArea = new Rectangle(modelDrawAreaX, modelDrawAreaY,
					drawAreaDimension.width, drawAreaDimension.height);
		}
		
		Point viewDrawAreaLoc = new Point(modelDrawArea.x, modelDrawArea.y);
		viewDrawAreaLoc.translate(_xMargins, _yMargins);
		Rectangle viewDrawArea = new Rectangle(
				viewDrawAreaLoc.x,
				viewDrawAreaLoc.y,
				modelDrawArea.width,
				modelDrawArea.height);
		
		
		// now it is safe to paint on the graphics object
		_myGraphics.setColor(getBorderColor(n));
		// Scale multiplies the view coordinates, margins included, only when drawing. The stored
		// area stays unscaled.
		_myGraphics.drawRect(viewDrawArea.x*scale, viewDrawArea.y*scale, viewDrawArea.width*scale, viewDrawArea.height*scale);
		_myGraphics.setColor(getColor(n));
		_myGraphics.fillRect(viewDrawArea.x*scale, viewDrawArea.y*scale, viewDrawArea.width*scale, viewDrawArea.height*scale);

		_actualNodeAreas.put(n, viewDrawArea);
	}

	public void setColorIntensity(int val){
		//set the color intensity through the coloring handler
		_coloringHandler.setColorIntensity(val);
		// Cached colours were computed with the old intensity.
		_nodeColors.clear();
	}

	/**
	 * Requires the node to have been painted this cycle. Removing the margins gives back the
	 * model-coordinate area.
	 */
	public Point getConnectionPoint(Edge e, Node n) {
		Rectangle viewDrawArea = (Rectangle) _actualNodeAreas.get(n);
		Point modelDrawAreaLoc = new Point(viewDrawArea.x, viewDrawArea.y);
		modelDrawAreaLoc.translate(-_xMargins, -_yMargins);
		Rectangle modelDrawArea = new Rectangle(
				modelDrawAreaLoc.x,
				modelDrawAreaLoc.y,
				viewDrawArea.width,
				viewDrawArea.height);
		Point otherLoc = e.getLocation();
		
		return calcIntersection(modelDrawArea, otherLoc);
	}
	
	/**
	 * Returns where the line from p toward the centre of r crosses r's border, or null when p is
	 * inside. Outcode bits follow Rectangle: 1 left, 2 top, 4 right, 8 bottom.
	 */
	private Point calcIntersection(Rectangle r, Point p) {
		
		Point tbPoint = null;
		Point lrPoint = null;
		int outcode = r.outcode(p);
		if (outcode == 0) {return null; }// means that the point is inside the rectangular
		
		// in case the point is on the same horizontal or vertical as the center of the rectangle, return the proper endpoint
		Point frameCenter = new Point(r.x + r.width/2, r.y + r.height/2);
		// Vertical and horizontal lines are handled first, so the slope below never has a zero
		// denominator.
		if (p.x == frameCenter.x){
			if (p.y < frameCenter.y) return new Point(p.x, r.y);
			else return new Point(p.x, r.y + r.height);
		} else if (p.y == frameCenter.y){
			if (p.x < frameCenter.x) return new Point(r.x, p.y);
			else return new Point(r.x + r.width, p.y);
		}
	
		//else general case
		double slope = (double)(frameCenter.y - p.y)/(frameCenter.x - p.x);
			
		//look for the intersection with a top / bottom frame edge
		if ((outcode & (1<<1)) != 0) {// above
			// Example: r=(0,0,10,10) and p=(20,-10) give centre (5,5) and slope -1. The top edge
			// is then hit at x=(0+10)/-1+20=10, i.e. (10,0).
			tbPoint = new Point((int)((r.y - p.y)/slope) + p.x, r.y);
		} else if ((outcode & (1<<3)) != 0) {// below
			tbPoint = new Point((int)((r.y + r.height - p.y)/slope) + p.x, r.y + r.height);
		}

		//look for the intersection with a left / right frame edge
		if ((outcode & (1)) != 0) {// left
			lrPoint = new Point(r.x, (int)(slope*(r.x - p.x)) + p.y);
		} else if ((outcode & (1<<2)) != 0) {// right
			// In the same example, the right edge gives y=-1*(10-20)-10=0, the same point (10,0).
			lrPoint = new Point(r.x + r.width, (int)(slope*(r.x + r.width - p.x)) + p.y);
		}

		// analize the found intersections and select the farther one, which lies on the frame
		if (tbPoint == null) return lrPoint;
		// When both candidates exist, the nearer one lies on a side's extension outside the
		// rectangle, so the farther one is kept.
		if (lrPoint == null) return tbPoint;
		double tbDist = p.distanceSq(tbPoint);
		double lrDist = p.distanceSq(lrPoint);
		if (tbDist > lrDist) return tbPoint;
		else return lrPoint;
	}

	
	public boolean contains(Node n, Point pointViewLoc) {
		// first, handle the case when graphics object is not ready yet
		if (_myGraphics == null) return false;
		
		Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
		if (viewNodeArea == null) return false;
		if (viewNodeArea.contains(pointViewLoc)) return true;
		else return false;
	}

	
	protected abstract Color getBorderColor(Node n);
	
	/**
	 * Gets the node's color. 
	 */
	protected abstract Color getColor(Node n);

	
	/**
	 * Formats with two decimals in the default locale's separator, e.g. 1.5f gives "1.50". Throws
	 * if the locale's format is not a DecimalFormat.
	 */
	protected String toFloatPresentation(float num){
		final String pattern = "0.00";
		
		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			df.applyPattern(pattern);
			return df.format(num);
		} else throw new IllegalStateException("Problems processing float value.");
	}

	public void addChangeListener(ChangeListener cl) {
		_changeSourceImpl.addChangeListener(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		_changeSourceImpl.removeChangeListener(cl);
	}

	public void changeOccurred(ChangeEvent e) {
		// Colours are dropped before listeners are notified, so a repaint they trigger recomputes
		// them.
		_nodeColors.clear();
		_changeSourceImpl.fireChangeEvent(e);
	}


	public void graphChanged(GraphEvent e) {
	}

	public void graphNodeRemoved(GraphEvent e) {
		// Drops the cached colour of a removed node.
		_nodeColors.remove(e.getNode());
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

	public void conditionSelected(ConditionsEvent ce) {
		_nodeColors.clear();
	}

	public void conditionAdded(ConditionsEvent ce) {
	}

	public void conditionLoadingSessionFinished(ConditionsEvent ce) {
	}

	public void conditionRemoved(ConditionsEvent ce) {
	}

	public void observationAdded(ConditionsEvent ce) {
	}

	public void observationRemoved(ConditionsEvent ce) {
	}

	public void setGraph(Graph graph) {
	}

}

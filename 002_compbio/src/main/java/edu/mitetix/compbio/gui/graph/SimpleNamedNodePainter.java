package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.med.biology.Association;
import edu.mitetix.compbio.med.biology.PathwayNode;
import edu.mitetix.compbio.med.biology.Regulation;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.graph.NodePainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * a simple node painter which is able to hold a colors controller.
 * knows to make sure the title of the node fits in, and surrounds it
 * by a box with colors extracted from the colors controller and paints 
 * the title of the node in the desired color.
 *
 */
public abstract class SimpleNamedNodePainter implements NodePainter {

	// insets one node from its frame
	protected static final int H_INSETS_SIZE = 2;
	protected static final Font NAME_FONT = new Font("Arial",Font.PLAIN,10);
	// the minimum for a node. affects the minimum size of a node as well as get it's minimum size.
	protected static final int MIN_NODE_WIDTH = 20;
	// vertical insets
	protected static final int V_INSETS_SIZE = 0;
	
	/**
	 * When set, the frame grows by 2 pixels each way, the title shifts by 1, and the outline is
	 * drawn in fg instead of bg.
	 */
	protected boolean _addFrame;
	
	protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl(); // provide listener managment.
	protected Graph _graphModel;
	protected int _xMargins; // how much extra margins is on top of the model specific points provided x wise (confusing, I know)
	protected int _yMargins; // how much extra margins is on top of the model specific points provided y wise (confusing, I know)
	protected Graphics _myGraphics = null;
	protected FontMetrics _myFontMetrics;
	protected int _fontAscent;
	protected int _fontHeight;
	/**
	 * Both maps are cleared on every initDrawCycle, since sizes depend on this cycle's font
	 * metrics and areas on its margins.
	 */
	protected Map/* node->Dimension */ _minimumNodeDimensions = new HashMap();
	protected Map/* node->Rectangle */ _actualNodeAreas = new HashMap();
	
	
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.med.graph.NodePainter#setGraph(edu.mitetix.compbio.med.graph.Graph)
	 */
	public void setGraph(Graph gm) {
		_graphModel = gm;
	}

	
	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#initDrawCycle(java.awt.Graphics, int, int)
	 */
	public void initDrawCycle(Graphics g, int xMargins, int yMargins) {
		// Must run before any sizing or painting; all metrics come from g's metrics for NAME_FONT.
		_myGraphics = g;
		_xMargins = xMargins;
		_yMargins = yMargins;
		_minimumNodeDimensions.clear();
		_actualNodeAreas.clear();
 		_myFontMetrics = _myGraphics.getFontMetrics(NAME_FONT);
 		_fontAscent = _myFontMetrics.getMaxAscent();
 		// Max ascent plus max descent gives every title the same height, whatever its letters.
 		_fontHeight = _myFontMetrics.getMaxDescent()+_fontAscent;
	}
	


	public Dimension getMinimumNodeDimension(Node n) {
		Dimension temp = (Dimension)_minimumNodeDimensions.get(n);
		// Cached per node until the next initDrawCycle, so a title change within one cycle is not
		// re-measured.
		if (temp != null) return temp; // switch caching on/off easily - just change this if.
		String nodeTitle = getNodeTitle(n);  // if we don't retrieved the title yet, lets recalculate the minimum frame for that title.
		Dimension titleDimension = calcTitleDimension(nodeTitle);
		Dimension frameDimension = calcFrameDimension(titleDimension);
		_minimumNodeDimensions.put(n,frameDimension);
		return frameDimension;
	}


	/**
	 * @param n the node we'll be displaying
	 * @return the title of the node (from it's userData)
	 * @note assumes we are working under utApp biological graphs.
	 */
	protected String getNodeTitle(Node n) {
		Object userData = n.getUserData();
		if (userData instanceof Association) return "A";
		else if (userData instanceof Regulation) return "R";
		// should be only pathway nodes in the rest of the cases.
		else if (userData instanceof PathwayNode) return ((PathwayNode)userData).getSymbol();

		// Any other user data, null included, is shown as "-".
		return "-";
	}
	
	/**
	 * @param name string containing the node's desired title.
	 * @return the dimension of the frame needed to paint the title.
	 * @note used also in subclasses.
	 */
	protected Dimension calcTitleDimension(String name) {
		int height = _fontHeight;
		int width;
		width = _myFontMetrics.stringWidth(name);
		return new Dimension(width,height);
	}
	
	
	/**
	 * @param titleDimension the paint area we need for the titles of one node.
	 * @return paint area we need for one node, taking in mind the insets and
	 *         also taking in account minimum sizes for the nodes (we don't wish
	 *         to get too small of a node).
	 * @note used also in subclasses.
	 */
	protected Dimension calcFrameDimension(Dimension titleDimension) {
		// Example: a title 12x13 gives width 12+4=16, raised to 20, and height 13; with _addFrame,
		// 18 is raised to 20 and height is 15.
		int height = titleDimension.height
				+ (V_INSETS_SIZE);
		int width = titleDimension.width
				+ H_INSETS_SIZE*2;
		if (_addFrame) {
			height+=2;
			width+=2;
		}
		// make sure we don't go too small.
		if (width < MIN_NODE_WIDTH) width = MIN_NODE_WIDTH;
		return new Dimension(width,height);
	}

	
	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#paintNode(edu.mitetix.compbio.med.graph.Node, java.awt.Rectangle, int)
	 */
	public void paintNode(Node n, Rectangle modelDrawArea,int scale) {
		// get the colors we should be using from the colors controller.
		Color fg = calcFgColor(n);
		Color bg = calcBgColor(n);
		
		// determine needed dimensions - we might be asked to provide our minimum dimensions
		if (modelDrawArea == null) {
			// With no area given, centers the minimum box on the node location, e.g. location
			// (50,40) with 20x13 gives x 40, y 34 (13/2 is 6).
			Dimension drawAreaDimension = getMinimumNodeDimension(n);
			
			Point drawAreaModelLoc = new Point(n.getLocation());
			
			int modelDrawAreaX = drawAreaModelLoc.x - (drawAreaDimension.width/2);
			int modelDrawAreaY = drawAreaModelLoc.y - (drawAreaDimension.height/2);
			modelDrawArea = new Rectangle(modelDrawAreaX,modelDrawAreaY,drawAreaDimension.width,drawAreaDimension.height);
		}
		Point viewDrawAreaLoc = new Point(modelDrawArea.x, modelDrawArea.y);
		viewDrawAreaLoc.translate(_xMargins, _yMargins);
		// need rectangle,
		// preffered to have inter point, but inter point does not have w/h.
		// therefore one redundant copy around here is not a big deal.!
		Rectangle viewDrawArea = new Rectangle(viewDrawAreaLoc.x,viewDrawAreaLoc.y, modelDrawArea.width,modelDrawArea.height);

		// The stored area is in unscaled view coordinates, with margins added but no scale
		// applied.
		n.setNodeArea(viewDrawArea); // set the node's real area (in screen coordinates)
		// clear frame, then draw frame with specific color, the write the title with another color.
		_myGraphics.setColor(bg);
		// Order matters: the fill comes first, then the outline, then the title, so the title is
		// not painted over.
		clearFrame(n,viewDrawArea,scale);
		if (_addFrame) {
			_myGraphics.setColor(fg);
		}
		else {
			// Without a frame the outline is drawn in the fill color, so it blends in.
			_myGraphics.setColor(bg);
		}
		
		drawFrame(n,viewDrawArea,scale);
		
		
		_myGraphics.setColor(fg);
		drawTitle(n,viewDrawArea,scale);
		
		// contains and getConnectionPoint read this area back.
		_actualNodeAreas.put(n,viewDrawArea);
	}
	
	
	/**
	 * @return the color which we should use for painting the title of the node.
	 */
	protected abstract Color calcFgColor(Node n);
	
	/**
	 * @return the background color which we should use for painting the frame of the node.
	 */
	protected abstract Color calcBgColor(Node n);
	
	protected void clearFrame(Node n, Rectangle frame, int scale) {
		// just do a simle fill at the color.
		_myGraphics.fillRect(frame.x*scale, frame.y*scale,frame.width*scale,frame.height*scale);
	}
	
	/**
	 * draw the frame of the node at the given dimension.
	 * @param n the node to draw the border of.
	 * @param frame the absolute area of the frame.
	 */
	protected void drawFrame(Node n, Rectangle frame, int scale) {
		// A simple straight rectangle frame.
		_myGraphics.drawRect(frame.x*scale, frame.y*scale, frame.width*scale, frame.height*scale);
	}
	
	/**
	 * draw the title of the node at the given frame/dimension
	 * @param n the node to display title <n> in it's frame.
	 * @param viewDrawArea the absolute area of the node's frame.
	 */
	protected void drawTitle(Node n, Rectangle viewDrawArea, int scale) {
		Dimension minDimension = getMinimumNodeDimension(n); // previously calculated - should be all set and ready to be buffered.
		// Centers the minimum box in a possibly larger area, e.g. width 40 with minimum 20 puts
		// the text at x+10+2.
		int fontX = viewDrawArea.x + ((viewDrawArea.width - minDimension.width)/2) + H_INSETS_SIZE;
		int fontY = viewDrawArea.y + ((viewDrawArea.height - minDimension.height)/2) + V_INSETS_SIZE + _fontAscent;
		if (_addFrame) { fontX++; fontY++; }
		
		String nodeTitle = getNodeTitle(n);
		
		_myGraphics.setFont(NAME_FONT);
		// Scale moves the text position only; the font size stays the same.
		_myGraphics.drawString(nodeTitle, fontX*scale,fontY*scale);
	}
	
	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#contains(edu.mitetix.compbio.med.graph.Node, java.awt.Point)
	 */
	public boolean contains(Node n, Point pointViewLoc) {
		// Before the first draw cycle nothing is hit.
		if (_myGraphics == null) return false;
		Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
		if ((viewNodeArea != null) && (viewNodeArea.contains(pointViewLoc))) return true;
		return false;
	}

	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#getConnectionPoint(edu.mitetix.compbio.med.graph.Edge, edu.mitetix.compbio.med.graph.Node)
	 */
	public Point getConnectionPoint(Edge e, Node n) {
		// Requires n to have been painted since the last initDrawCycle.
		Rectangle viewDrawArea = (Rectangle) _actualNodeAreas.get(n);
		Point modelDrawAreaLoc = new Point(viewDrawArea.x,viewDrawArea.y);
		// Removes the margins to return to model coordinates, since the edge location is in model
		// coordinates.
		modelDrawAreaLoc.translate(-_xMargins ,-_yMargins);
		Rectangle modelDrawArea = new Rectangle(modelDrawAreaLoc.x,modelDrawAreaLoc.y,viewDrawArea.width,viewDrawArea.height);
		Point otherLoc = e.getLocation();
		return calcIntersection(modelDrawArea,otherLoc);
	}


	/**
	 * Returns the point where the line from p toward r's center crosses r's border, or null when p
	 * is inside r.
	 */
	protected Point calcIntersection(Rectangle r, Point p) {	
		Point tbPoint = null;
		Point lrPoint = null;
		// perform an CS outcode.
		int outcode = r.outcode(p);
		if (outcode == 0)
			// point is inside, connect from center
			return null;
		// the drawing methods now work in absolute coordinates.
		Point frameCenter = new Point(r.x+(r.width/2),r.y+(r.height/2));
		// check if there's something on the line, but that should have happened before giving the outcode.
		if (p.x == frameCenter.x) {
			// line is vertical //
			if (p.y < frameCenter.y) 
				return new Point(p.x,r.y); // straight above
			return new Point(p.x,r.y+r.height); // straight below
		}
		else // if line is vertical, don't evet try checking the slope of it.
		if (p.y == frameCenter.y) {
			// line is horizontal
			if (p.x < frameCenter.x)
				return new Point(r.x,p.y); // straight to the left.
			return new Point(r.x+r.width,p.y); // straight to the right.
		}
		// line is tilted to some angle... (quite likely)
		double slope = (double)(frameCenter.y - p.y) / (double)(frameCenter.x - p.x);
		// what line are we crossing?
			
		// top bottom point (assume we might get one)
		if ((outcode &  Rectangle.OUT_TOP) != 0 ) {
			// Takes x on the line through p where y equals r.y; slope 2 with p 10 above the top
			// gives x = p.x+5.
			tbPoint = new Point((int)((double)(r.y-p.y)/slope)+p.x,r.y);
		}
		else
		if ((outcode &  Rectangle.OUT_BOTTOM) != 0) {
			tbPoint = new Point((int)((double)(r.y+r.height-p.y)/slope)+p.x,r.y+r.height);
		}

		// assume we might get one, anyway
		if ((outcode &  Rectangle.OUT_LEFT) != 0 ) {
			// Takes y on the line through p where x equals r.x.
			lrPoint = new Point(r.x,(int)(slope*(r.x-p.x))+p.y);
		}
		else
		if ((outcode &  Rectangle.OUT_RIGHT) != 0 ) {
			lrPoint = new Point(r.x+r.width,(int)(slope*(r.x+r.width-p.x))+p.y);
		}

		// take the one farther from p; the nearer crossing lies outside the rectangle's side.
		if (tbPoint == null) return lrPoint;
		if (lrPoint == null) return tbPoint;
		
		double tbDist = p.distanceSq(tbPoint);
		double lrDist = p.distanceSq(lrPoint);
		// On equal distances lrPoint is returned.
		if (tbDist>lrDist) return tbPoint;
		return lrPoint;
	}

	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#addChangeListener(edu.mitetix.compbio.med.com.event.ChangeListener)
	 */
	public void addChangeListener(ChangeListener c) {
		_changeSourceImpl.addChangeListener(c);
	}
	/**
	 * @see edu.mitetix.compbio.med.graph.NodePainter#removeChangeListener(edu.mitetix.compbio.med.com.event.ChangeListener)
	 */
	public void removeChangeListener(ChangeListener c) {
		_changeSourceImpl.removeChangeListener(c);
	}	
	
	protected void changeOccurred(ChangeEvent e) {
		_changeSourceImpl.fireChangeEvent(e);
	}

}

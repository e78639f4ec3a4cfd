package edu.mitetix.compbio.med.graph;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Paints a node as a vertical stack of sub painters in list order, optionally inside a one-pixel
 * frame, and caches per-node sizes and areas between changes.
 */
public class VerticalNodePaintersContainer implements NodePainter {

    public static final int DEFAULT_VERTICAL_GAP = 0;
    
    public static final Color NODE_FG_COLOR = new Color(0.2F, 0.0F, 0.5F); // some blue
    public static final Color NODE_BG_COLOR = new Color(215, 215, 255); // grayish blue
    public static final Color FRAME_COLOR = Color.RED;

    protected Graph _graphModel = null;

    protected Graphics _myGraphics = null;
    protected int _xMargins;
    protected int _yMargins;
    
    protected GraphColorsController _colorsController = null;
    protected boolean _addFrame;
    
    protected int _vGap = DEFAULT_VERTICAL_GAP;
    
    protected LinkedList _subNodePainters = new LinkedList();
    
    // Memoization: the following fields keep the information returned by sub painters.
    // The cache is cleaned by the clearCachedCalculations method, 
    // which should be called on any change that may affect the painters collection or any sub painter.
    protected Map _requestedSubDimensions = new HashMap();
    protected Map _actualSubAreas = new HashMap();
    protected Map _minimumNodeDimensions = new HashMap();
    protected Map _actualNodeAreas = new HashMap();

    protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();
    protected SubPaintersChangeListener _subPaintersListener = new SubPaintersChangeListener();
    
    
    public VerticalNodePaintersContainer(boolean addFrame) {
	_addFrame = addFrame;
    }

    
    /* 
     * stores the graph model, passes it on to all sub painters and resets the colors controller.
     * @see NodePainter#setGraph(Graph)
     */
    @Override
    public void setGraph(Graph gm) {
	_graphModel = gm;
	ListIterator i = _subNodePainters.listIterator();
	while (i.hasNext()) {
	    NodePainter np = (NodePainter) i.next();
	    np.setGraph(_graphModel);
	}
	
	// With no colors controller, calcBgColor falls back to the default colors.
	_colorsController = null;
    }

    /* 
     * stores all the references provided and passes them on to all sub painters.
     * @see NodePainter#initDrawCycle(Graphics, int, int)
     */
    @Override
    public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
	_myGraphics = g;
	_xMargins = xMargin;
	_yMargins = yMargin;
	ListIterator i = _subNodePainters.listIterator();
	while (i.hasNext()) {
	    NodePainter np = (NodePainter) i.next();
	    np.initDrawCycle(g, xMargin, yMargin);
	}
    }

    protected void clearCachedCalculations() {
	_requestedSubDimensions.clear();
	_actualSubAreas.clear();
	_minimumNodeDimensions.clear();
	_actualNodeAreas.clear();
    }

    @Override
    public Dimension getMinimumNodeDimension(Node n) {
	Dimension dim = null;

	// Returns the cached size computed for this node since the last cache clear.
	if ((dim = (Dimension) _minimumNodeDimensions.get(n)) != null) {
	    return dim;
	}
	
	LinkedList subDimensions = new LinkedList();
	int nPaintedElements = 0;
	ListIterator i = _subNodePainters.listIterator();
	while (i.hasNext()) {
	    NodePainter np = (NodePainter) i.next();
	    Dimension temp = np.getMinimumNodeDimension(n);
	    subDimensions.addLast(temp);
	    // A null dimension means that painter draws nothing for this node. It gets no row and adds
	    // no gap.
	    if (temp != null) {
		nPaintedElements++;  // counts sub painters that returned a non-null dimension
	    }
	}

	_requestedSubDimensions.put(n, subDimensions);
	
	if (nPaintedElements == 0) {  // performance tip - rather than testing with subDimensions.size(), do this simple test
	    _minimumNodeDimensions.put(n, null);
	    // Stored as null and returned as null, so paintNode skips the node entirely.
	    return null; // no sub painters is the same as sub painters that do not paint 
	}
	
	// else:  
	int maxWidth = 0;
	int sumHeight = 0;
	i = subDimensions.listIterator();
	while (i.hasNext()) {
	    Dimension temp = (Dimension) i.next();
	    if (temp != null) {
		maxWidth = Math.max(maxWidth, temp.width);
		sumHeight += temp.height;
	    }
	}
	// Each gap between painted rows takes vGap + 1 pixels. Rows of 10, 20 and 5 with vGap 0 give
	// 35 + 2 = 37, and a frame adds 2 more for 39.
	sumHeight += (_vGap + 1) * (nPaintedElements - 1);  // gaps between the painted elements

	if (_addFrame) {
	    // The frame takes one pixel on each side; calcSubDrawAreas insets the rows by the same
	    // amount.
	    sumHeight += 2;
	    maxWidth += 2;
	}
	
	dim = new Dimension(maxWidth, sumHeight);
	_minimumNodeDimensions.put(n, dim);
	return dim;
    }

    /*
     * @see edu.mitetix.compbio.med.graph.NodePainter#paintNode(edu.mitetix.compbio.med.graph.Node, java.awt.Rectangle, int)
     */
    @Override
    public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
	Dimension minimumDim = getMinimumNodeDimension(n);
	
	if (minimumDim == null) {
	    // Recording null keeps contains and getToolTipText from matching an area left over from an
	    // earlier paint.
	    setActualNodeArea(n, null);
	    return;  // no sub painters - same as having some painters that have nothing to paint
	}

	// Relies on getMinimumNodeDimension above having filled this entry for n in the same call or
	// an earlier one.
	LinkedList subDimensions = (LinkedList) _requestedSubDimensions.get(n);
	if (subDimensions == null) {
	    return;  // should not happen - the sub dimensions are stored by getMinimumNodeDimension
	}

	// calc at least minimum node drawing area
	if (modelDrawArea == null) {
	    // Without a given area, the minimum size is centered on the node location: location
	    // (100,50) with a 40x30 minimum gives (80,35,40,30).
	    Point center = n.getLocation();
	    int modelDrawAreaX = center.x - minimumDim.width / 2;
	    int modelDrawAreaY = center.y - minimumDim.height / 2;
	    modelDrawArea = new Rectangle(modelDrawAreaX, modelDrawAreaY, minimumDim.width, minimumDim.height);
	}

	// now we have a drawing area, may be even bigger than the minimum.
	// the extra height is distributed among the sub painters.
	
	int extraHeight = modelDrawArea.height - minimumDim.height;

	// The rows are computed in model coordinates, and sub painters receive those, not the
	// view-shifted area.
	LinkedList subDrawAreas = calcSubDrawAreas(modelDrawArea, subDimensions, extraHeight);

	_actualSubAreas.put(n, subDrawAreas);
	
	Rectangle viewDrawArea = calcViewArea(modelDrawArea);
	
	setActualNodeArea(n, viewDrawArea);
	
	Color bg = calcBgColor(n);
	_myGraphics.setColor(bg);
	clearFrame(viewDrawArea, scale);

	if (_addFrame) {
	    Color fc = calcFrameColor(n);
	    _myGraphics.setColor(fc);
	    drawFrame(viewDrawArea, scale);
	}
	
	// now paint the nodes
	ListIterator iPainters = _subNodePainters.listIterator();
	ListIterator iAreas = subDrawAreas.listIterator();
	
	while (iPainters.hasNext()) {
	    NodePainter np = (NodePainter) iPainters.next(); 
	    Rectangle area = (Rectangle) iAreas.next(); 
	    if (area != null) {
		np.paintNode(n, area, scale);
	    }
	}
    }

    /**
     * Stacks the rows top to bottom in painter order. Each row spans the full inner width, and its
     * height is the painter's requested height plus an equal share of extraHeight. The result has
     * one entry per sub painter, null where that painter requested nothing, and paintNode and
     * getToolTipText step through it in parallel with _subNodePainters. For an empty painter list
     * it is empty.
     */
    protected LinkedList calcSubDrawAreas(Rectangle modelDrawArea, LinkedList subDimensions, int extraHeight) {
	if (_subNodePainters == null || _subNodePainters.size() == 0) {
	    return new LinkedList();
	}
	
	int x = modelDrawArea.x;
	int currentY = modelDrawArea.y;
	int width = modelDrawArea.width;

	if (_addFrame) {
	    currentY++;
	    x++;
	    width -= 2;
	}
	
        // count how many sub painters want to paint something (not counting the painters that do nothing)
	int nPaintAreas = 0;
	ListIterator i = subDimensions.listIterator();
	while (i.hasNext()) {
	    if (i.next() != null) {
		nPaintAreas++;
	    }
	}
	
	// calculate the extra space each sub painter gets
	int extraSubHeight = nPaintAreas > 0 ? extraHeight / nPaintAreas : extraHeight;
	
	// to each painter that does something, provide it with a drawing area. 
	LinkedList subDrawAreas = new LinkedList();
	i = subDimensions.listIterator();
	while (i.hasNext()) {
	    Dimension subDimension = (Dimension) i.next();
	    Rectangle subDrawArea = null;
	    if (subDimension == null) {
		subDrawArea = null;
	    }
	    else {
		int currentHeight = subDimension.height + extraSubHeight;
		subDrawArea = new Rectangle(x, currentY, width, currentHeight);
		// Each step is vGap + 1 pixels, which matches the gap term added in
		// getMinimumNodeDimension.
		currentY += currentHeight + _vGap + 1;
	    }
	    subDrawAreas.addLast(subDrawArea);
	}
	return subDrawAreas;
    }
    
    protected Rectangle calcViewArea(Rectangle modelArea) {
	if (modelArea == null) {
	    return null;
	}
	Point viewAreaLoc = new Point(modelArea.x, modelArea.y);
	viewAreaLoc.translate(_xMargins, _yMargins);
	return new Rectangle(viewAreaLoc.x, viewAreaLoc.y, modelArea.width, modelArea.height);
    }
    

    protected Color calcFrameColor(Node n) {
	// Selected nodes get the red frame; others get the default foreground color.
	if (_graphModel.getSelectedGraphComponents().contains(n)) {
	    return FRAME_COLOR;
	}
	else {
	    return NODE_FG_COLOR;
	}
    }
    
    protected Color calcFgColor(Node n) {
	if (_colorsController == null) {
	    return NODE_FG_COLOR;
	}
	else {
	    return _colorsController.getFgColor(n);
	} 
    }

    protected Color calcBgColor(Node n) {
	if (_colorsController == null) {
	    return NODE_BG_COLOR;
	}
	else {
	    return _colorsController.getBgColor(n);
	}
    }

    protected void clearFrame(Rectangle viewFrame, int scale) {
	// Coordinates are in view units and are multiplied by scale only here, at the Graphics call.
	_myGraphics.fillRect(scale * viewFrame.x, scale * viewFrame.y, scale * viewFrame.width, scale * viewFrame.height);
    }
    
    protected void drawFrame(Rectangle viewFrame, int scale) {
	_myGraphics.drawRect(scale * viewFrame.x, scale * viewFrame.y, scale * viewFrame.width - 1, scale * viewFrame.height - 1);
    }


    /*
     * @see edu.mitetix.compbio.med.graph.NodePainter#contains(edu.mitetix.compbio.med.graph.Node, java.awt.Point)
     */
    @Override
    public boolean contains(Node n, Point pointViewLoc) {
	// _myGraphics is set only by initDrawCycle, so before the first draw cycle nothing counts as
	// hit.
	if (_myGraphics == null) {
	    return false;  // all relative units should be initialized... we are probably not painting now.
	}

	// Uses the area recorded by the most recent paintNode, so hit testing reflects the last drawn
	// layout.
	Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
	
	if (viewNodeArea != null && viewNodeArea.contains(pointViewLoc)) {
	    return true;
	}
	
	return false;
    }
    
    /*
     * @see edu.mitetix.compbio.med.graph.NodePainter#getToolTipText(edu.mitetix.compbio.med.graph.Node, java.awt.Point)
     */
    @Override
    public String getToolTipText(Node n, Point pointViewLoc) {
	if (_actualNodeAreas.get(n) == null) {
	    return null;
	}
	
	LinkedList subDrawAreas = (LinkedList) _actualSubAreas.get(n);
	if (subDrawAreas == null) {
	    return null;
	}
	
	ListIterator iAreas = subDrawAreas.listIterator();
	ListIterator iPainters = _subNodePainters.listIterator();
	while (iAreas.hasNext()) {
	    Rectangle modelDrawArea = (Rectangle) iAreas.next(); 
	    // Painter and area lists have the same length while the cache is valid, since every change
	    // to the painter list clears the cache.
	    NodePainter np = (NodePainter) iPainters.next(); 

	    if (modelDrawArea != null) {
		Rectangle viewDrawArea = calcViewArea(modelDrawArea);
		
		if (viewDrawArea.contains(pointViewLoc)) {
		    return np.getToolTipText(n, pointViewLoc);
		}
	    }
	}
	
	return null;
    }
    
    /*
     * @see edu.mitetix.compbio.med.graph.NodePainter#getConnectionPoint(edu.mitetix.compbio.med.graph.Edge, edu.mitetix.compbio.med.graph.Node)
     */
    @Override
    public Point getConnectionPoint(Edge e, Node n) {
	Rectangle viewDrawArea = getActualNodeArea(n);
	if (viewDrawArea == null) {
	    return n.getLocation();  // nothing real painted, just return the center of the node
	}

	// Stored node areas are in view coordinates, so the margins are subtracted to compare against
	// model-space edge locations.
	Point modelDrawAreaLoc = new Point(viewDrawArea.x, viewDrawArea.y);
	modelDrawAreaLoc.translate(-_xMargins, -_yMargins);
	Rectangle modelDrawArea = new Rectangle(modelDrawAreaLoc.x, modelDrawAreaLoc.y, 
		viewDrawArea.width, viewDrawArea.height);
	
	Point otherLoc = e.getLocation();
	
	return calcIntersection(modelDrawArea, otherLoc);
    }
    
    /**
     * find the point on the border of the rectangle r on its intersection with the imaginary line connecting the
     * center of the rectangle and the point location.
     *
     * Returns null if p is inside of r.
     */
    protected Point calcIntersection(Rectangle r, Point p) {
	Point tbPoint = null;
	Point lrPoint = null;
	int outcode = r.outcode(p);

	// An outcode of 0 means p is inside r, so this can return null. getConnectionPoint passes that
	// null on when the edge location falls inside the node.
	if (outcode == 0) {
	    return null; // p is inside of r.. so no line segment... 
	}
	
	Point frameCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);

	// separately handle the case where the p and the frame center have
	// the same x (or y), so the line is either vertical (or horizontal).
	// this will also solve all the problems with a slope of zero.
	if (p.x == frameCenter.x) {
	    if (p.y < frameCenter.y) {  // above the frame center, use the top border
		return new Point(p.x, r.y);
	    }
	    else {    // below the frame center, use the bottom border
		return new Point(p.x, r.y + r.height);
	    }
	}
	else if (p.y == frameCenter.y) {
	    if (p.x < frameCenter.x) {  // left of the frame center, left border
		return new Point(r.x, p.y);
	    }
	    else {    // right of the frame center, the right border
		return new Point(r.x + r.width, p.y);
	    }
	}
	
	// now should be safe to make computations with the slope of the line between
	// p and the center of the frame.
	
	double slope = (double) (frameCenter.y - p.y) / (frameCenter.x - p.x);

	if ((outcode & Rectangle.OUT_TOP) != 0) {  // above
	    tbPoint = new Point(((int) ((r.y - p.y) / slope)) + p.x, r.y);
	}
	else if ((outcode & Rectangle.OUT_BOTTOM) != 0) {  // below
	    tbPoint = new Point(((int) ((r.y + r.height - p.y) / slope)) + p.x, r.y + r.height);
	}
	if ((outcode & Rectangle.OUT_LEFT) != 0) {  // left
	    lrPoint = new Point(r.x, ((int) (slope * (r.x - p.x))) + p.y);
	}
	else if ((outcode & Rectangle.OUT_RIGHT) != 0) {  // right
	    lrPoint = new Point(r.x + r.width, ((int) (slope * (r.x + r.width - p.x))) + p.y);
	}

	
	if (tbPoint == null) {
	    return lrPoint;  // if no top or bottom point, return the left/right point.
	}
	else if (lrPoint == null) {
	    return tbPoint;
	}
	
	// else, we have 2 points. so choose the closest to the center of the frame.
	// - using the square of the distance to avoid unnecessary sqrt's.

	double tbDist = p.distanceSq(tbPoint);
	double lrDist = p.distanceSq(lrPoint);
	
	// Both candidates lie on the line from p to the center. The one farther from p is where the
	// line actually meets the rectangle; the nearer one lies on an edge extended past a corner.
	return (tbDist > lrDist) ? tbPoint : lrPoint;
    }

    public void addNodePainter(NodePainter np, int index) {
	// Out-of-range indexes are clamped, so this never throws for a bad index.
	if (index < 0) {
	    index = 0;
	}
	else if (index > _subNodePainters.size()) {
	    index = _subNodePainters.size();
	}
	
	// The same painter may be added more than once, but it gets the listener only once.
	// removeNodePainter detaches the listener only when the last copy is gone.
	if (!_subNodePainters.contains(np)) {
	    np.addChangeListener(_subPaintersListener);
	}
	
	_subNodePainters.add(index, np);
    
	// Cached dimensions and areas are keyed per node and depend on the painter list, so they are
	// dropped before listeners are told.
	clearCachedCalculations();
	
	_changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
    }
    
    public void removeNodePainter(NodePainter np) {
	if (_subNodePainters.remove(np)) {
	    // remove the painters listener if this was the last removed instance of this painter
	    if (!_subNodePainters.contains(np)) {
		np.removeChangeListener(_subPaintersListener);
	    }
	    
	    clearCachedCalculations();

	    _changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
	}
	// if we got false, we didn't contain the painter
    }
    
    /**
     * @param newGap The vGap to set.
     */
    public void setVGap(int newGap) {
 	if (newGap < 0) {
 	    throw new IllegalArgumentException("VGap cannot have a negative value.");
 	}
 	
 	if (_vGap != newGap) {	// not a null-change
 	    _vGap = newGap;
 	    clearCachedCalculations();
 	    _changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
 	}
    }
 	
 
    @Override
    public void addChangeListener(ChangeListener cl) {
 	_changeSourceImpl.addChangeListener(cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
 	_changeSourceImpl.removeChangeListener(cl);
    }

    protected class SubPaintersChangeListener implements ChangeListener {
   	@Override
   	public void changeOccurred(ChangeEvent e) {
   	    // A change in any sub painter can alter its requested size, so the cache is dropped and
   	    // the sub painter's own event is re-fired to this container's listeners.
   	    clearCachedCalculations();
   	    _changeSourceImpl.fireChangeEvent(e);
   	}
       }
       

    /**
     * @return Returns the actualNodeArea.
     */
    public Rectangle getActualNodeArea(Node n) {
        return (Rectangle) _actualNodeAreas.get(n);
    }
    /**
     * @param actualNodeArea The actualNodeArea to set.
     */
    public void setActualNodeArea(Node n, Rectangle actualNodeArea) {
        _actualNodeAreas.put(n, actualNodeArea);
    }

    
}

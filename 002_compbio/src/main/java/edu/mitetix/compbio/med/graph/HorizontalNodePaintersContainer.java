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
 * a class to allow drawing of several node painters side by side in one area - coded as one object!
 */
public class HorizontalNodePaintersContainer implements NodePainter {
    /**
     * Even with a gap of 0, adjacent sub areas are one pixel apart, because the layout always adds
     * _hGap + 1.
     */
    public static final int DEFAULT_HORIZONTAL_GAP = 0;
    public static final Color NODE_FG_COLOR = new Color(0.2f, 0.0f, 0.5f);
    public static final Color NODE_BG_COLOR = new Color(215, 215, 255);
    protected Graph _graphModel = null;
    protected Graphics _myGraphics = null;

    protected int _xMargins;
    protected int _yMargins;

    protected boolean _addFrame;
    protected int _hGap = DEFAULT_HORIZONTAL_GAP;
    /**
     * List order is the left-to-right order in which the sub painters are laid out and painted.
     * The same painter may appear more than once.
     */
    protected LinkedList _subNodePainters = new LinkedList();

    // keys: nodes, values: lists of the Dimension each sub node painter
    // requested (null where the sub painter paints nothing).
    protected Map _requestedSubDimensions = new HashMap();

    // keys: nodes, values: lists of the Rectangle areas that each sub node
    // painter gets to draw in (in model coordinates).
    protected Map _actualSubAreas = new HashMap();

    // keys: nodes, values of class Dimension: how much space the node needs.
    // a null value means nothing is painted for the node at all.
    protected Map _minimumNodeDimensions = new HashMap();

    // keys: nodes, values of class Rectangle: the area the node was painted in
    // (in view coordinates).
    protected Map _actualNodeAreas = new HashMap();
    protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();
    /**
     * Clears the per-node caches and passes the change on whenever any sub painter reports a
     * change.
     */
    protected SubPaintersChangeListener _subPaintersListener = new SubPaintersChangeListener();

    public HorizontalNodePaintersContainer(boolean addFrame) {
        _addFrame = addFrame;
    }

    public void setGraph(Graph gm) {
        _graphModel = gm;
        ListIterator i = _subNodePainters.listIterator();
        while (i.hasNext()) {
            NodePainter np = (NodePainter) i.next();
            np.setGraph(gm);
        }
    }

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

    /**
     * Must be called whenever the sub painters or the gap change, since every cached size and area
     * depends on them.
     */
    protected void clearCachedCalculations() {
        _requestedSubDimensions.clear();
        _actualSubAreas.clear();
        _minimumNodeDimensions.clear();
        _actualNodeAreas.clear();
    }

    /**
     * Cached per node. Example: sub sizes 5x5 and 10x8, gap 0, with frame: width 5+10+1+2 = 18,
     * height 8+2 = 10.
     */
    public Dimension getMinimumNodeDimension(Node n) {
        Dimension dim = null;
        if ((dim = (Dimension) _minimumNodeDimensions.get(n)) != null) {
            return dim;
        }
        // not found - need to create it.
        LinkedList subDimensions = new LinkedList();
        int nPaintedElements = 0;
        ListIterator i = _subNodePainters.listIterator();
        while (i.hasNext()) {
            NodePainter np = (NodePainter) i.next();
            Dimension temp = np.getMinimumNodeDimension(n);
            subDimensions.addLast(temp);
            if (temp != null) {
                nPaintedElements++;
            }
        }
        // Stored even when entries are null, so paintNode can match sizes to painters by position.
        _requestedSubDimensions.put(n, subDimensions);
        if (nPaintedElements == 0) {
            // we don't paint anything for n.
            _minimumNodeDimensions.put(n, null);
            return null;
        }
        // if we get here, we have something non-null in subdimensions. calculate.
        int maxHeight = 0;
        int sumWidth = 0;
        i = subDimensions.listIterator();
        while (i.hasNext()) {
            Dimension temp = (Dimension) i.next();
            if (temp != null) {
                maxHeight = Math.max(maxHeight, temp.height);
                sumWidth += temp.width;
            }
        }
        // One gap plus one pixel between each pair of painted elements. Painters that returned
        // null take no space.
        sumWidth += (_hGap + 1) * (nPaintedElements - 1);
        // The frame takes one pixel on each side.
        if (_addFrame) {
            sumWidth += 2;
            maxHeight += 2;
        }
        dim = new Dimension(sumWidth, maxHeight);
        _minimumNodeDimensions.put(n, dim);
        return dim;
    }

    public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
        // Must run first: it fills _requestedSubDimensions, which is read just below.
        Dimension minimumDim = getMinimumNodeDimension(n);
        if (minimumDim == null) {
            _actualNodeAreas.put(n, null);
            return; // undrawable.
        }
        LinkedList subDimensions = (LinkedList) _requestedSubDimensions.get(n);
        if (subDimensions == null) {
            return;
        }
        // Example: center (100,50) and minimum 18x10 give the area (91,45,18,10).
        if (modelDrawArea == null) {
            // modelDrawArea will be centered, per minimum dimension around node center.
            Point center = n.getLocation();
            int modelDrawAreaX = center.x - minimumDim.width / 2;
            int modelDrawAreaY = center.y - minimumDim.height / 2;
            modelDrawArea = new Rectangle(modelDrawAreaX, modelDrawAreaY, minimumDim.width, minimumDim.height);
        }

        // Negative when the given area is smaller than the minimum, which then shrinks each sub
        // area.
        int extraWidth = modelDrawArea.width - minimumDim.width;
        LinkedList subDrawAreas = calcSubDrawAreas(modelDrawArea, subDimensions, extraWidth);
        _actualSubAreas.put(n, subDrawAreas);
        Rectangle viewDrawArea = calcViewArea(modelDrawArea);
        // Remembered so contains() and getConnectionPoint() can use the area from the last paint.
        _actualNodeAreas.put(n, viewDrawArea);

        Color bg = calcBgColor(n);
        _myGraphics.setColor(bg);
        // The background is filled before the frame and the sub painters so they draw on top of
        // it.
        clearFrame(viewDrawArea, scale);

        if (_addFrame) {
            Color fg = calcFgColor(n);
            _myGraphics.setColor(fg);
            drawFrame(viewDrawArea, scale);
        }

        // subDrawAreas has exactly one entry per sub painter, so both iterators advance together.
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
     * splits the draw area horizontally among the sub node painters. each painting
     * sub painter gets its requested width plus an equal share of the extra width,
     * and the full height of the area (inside the frame, if any).
     */
    protected LinkedList calcSubDrawAreas(Rectangle modelDrawArea, LinkedList subDimensions, int extraWidth) {
        if (_subNodePainters == null || _subNodePainters.size() == 0) {
            return new LinkedList();
        }
        int currentX = modelDrawArea.x;
        int y = modelDrawArea.y;
        int height = modelDrawArea.height;
        if (_addFrame) {
            currentX++;
            y++;
            height -= 2;
        }
        // NOTE: sub painters whose requested dimension was null get a null area and are not drawn.
        int nPaintAreas = 0;
        ListIterator i = subDimensions.listIterator();
        while (i.hasNext()) {
            if (i.next() != null) {
                nPaintAreas++;
            }
        }
        // Integer division leaves the remainder unused on the right. Example: 7 extra pixels over
        // 3 areas gives each 2, leaving 1.
        int extraSubWidth = nPaintAreas > 0 ? extraWidth / nPaintAreas : extraWidth;

        Rectangle subDrawArea;
        LinkedList subDrawAreas = new LinkedList();
        i = subDimensions.listIterator();
        while (i.hasNext()) {
            Dimension subDimension = (Dimension) i.next();
            if (subDimension == null) {
                subDrawArea = null;
            } else {
                int currentWidth = subDimension.width + extraSubWidth;
                subDrawArea = new Rectangle(currentX, y, currentWidth, height);
                // Must match the spacing used in getMinimumNodeDimension, or the sub areas
                // overflow the node area.
                currentX += currentWidth + _hGap + 1; // one extra pixel between sub areas
            }
            subDrawAreas.addLast(subDrawArea);
        }
        return subDrawAreas;
    }

    /**
     * Model to view is a shift by the margins; the size stays the same.
     */
    protected Rectangle calcViewArea(Rectangle modelArea) {
        if (modelArea == null) return null;
        Point viewAreaLoc = new Point(modelArea.x, modelArea.y);
        viewAreaLoc.translate(_xMargins, _yMargins);
        return new Rectangle(viewAreaLoc.x, viewAreaLoc.y, modelArea.width, modelArea.height);
    }

    protected Color calcFgColor(Node n) {
        return NODE_FG_COLOR;
    }

    protected Color calcBgColor(Node n) {
        return NODE_BG_COLOR;
    }

    /**
     * Scale multiplies both the position and the size.
     */
    protected void clearFrame(Rectangle viewFrame, int scale) {
        _myGraphics.fillRect(scale * viewFrame.x, scale * viewFrame.y, scale * viewFrame.width, scale * viewFrame.height);
    }

    protected void drawFrame(Rectangle viewFrame, int scale) {
        _myGraphics.drawRect(scale * viewFrame.x, scale * viewFrame.y, scale * viewFrame.width - 1, scale * viewFrame.height - 1);
    }

    /**
     * Only the area recorded by the last paintNode counts. Returns false before any draw cycle has
     * started.
     */
    public boolean contains(Node n, Point pointViewLoc) {
        if (_myGraphics == null) {
            return false;
        }
        Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
        if (viewNodeArea != null && viewNodeArea.contains(pointViewLoc)) {
            return true;
        }
        return false;
    }

    /**
     * The tooltip comes from the first sub painter whose area holds the point.
     */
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

        Rectangle modelDrawArea;
        while (iAreas.hasNext()) {
            modelDrawArea = (Rectangle) iAreas.next();
            NodePainter np = (NodePainter) iPainters.next();
            if (modelDrawArea != null) {
                // sub areas are kept in model coordinates; the point is in view coordinates.
                Rectangle viewDrawArea = calcViewArea(modelDrawArea);
                if (viewDrawArea.contains(pointViewLoc)) {
                    return np.getToolTipText(n, pointViewLoc);
                }
            }
        }
        return null;
    }

    /**
     * A node that was never painted, or painted as nothing, connects at its location.
     */
    public Point getConnectionPoint(Edge e, Node n) {
        Rectangle viewDrawArea = (Rectangle) _actualNodeAreas.get(n);
        if (viewDrawArea == null) {
            return n.getLocation();
        }

        // this is a view rectangle, with view location. we want it in model terms,
        // so change location of point.
        Point modelDrawAreaLoc = new Point(viewDrawArea.x, viewDrawArea.y);
        modelDrawAreaLoc.translate(-_xMargins, -_yMargins);
        Rectangle modelDrawArea = new Rectangle(modelDrawAreaLoc.x, modelDrawAreaLoc.y, viewDrawArea.width, viewDrawArea.height);

        Point otherLoc = e.getLocation(); // model coords as well.
        return calcIntersection(modelDrawArea, otherLoc);
    }

    // intersection of the rectangle's border with the line from the point to the rectangle's center.
    // returns null if the point is inside the rectangle.
    protected Point calcIntersection(Rectangle r, Point p) {
        Point tbPoint = null;
        Point lrPoint = null;
        int outcode;
        outcode = r.outcode(p);
        if (outcode == 0) {
            // the point is inside the rectangle.
            return null;
        }
        Point frameCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);
        if (p.x == frameCenter.x) {
            if (p.y < frameCenter.y) {
                return new Point(p.x, r.y);
            } else {
                return new Point(p.x, r.y + r.height);
            }
        }
        if (p.y == frameCenter.y) {
            if (p.x < frameCenter.x) {
                return new Point(r.x, p.y);
            } else {
                return new Point(r.x + r.width, p.y);
            }
        }
        // Never divides by zero, because points level with the center horizontally or vertically
        // were handled above.
        double slope = (double) (frameCenter.y - p.y) / (double) (frameCenter.x - p.x);
        // A point outside two sides gets a candidate on each side, compared below.
        if ((outcode & Rectangle.OUT_TOP) != 0) {
            tbPoint = new Point((int) ((r.y - p.y) / slope) + p.x, r.y);
        } else if ((outcode & Rectangle.OUT_BOTTOM) != 0) {
            tbPoint = new Point((int) ((r.y + r.height - p.y) / slope) + p.x, r.y + r.height);
        }
        if ((outcode & Rectangle.OUT_LEFT) != 0) {
            lrPoint = new Point(r.x, (int) (slope * (r.x - p.x)) + p.y);
        } else if ((outcode & Rectangle.OUT_RIGHT) != 0) {
            lrPoint = new Point(r.x + r.width, (int) (slope * (r.x + r.width - p.x)) + p.y);
        }
        if (tbPoint == null) {
            return lrPoint;
        } else if (lrPoint == null) {
            return tbPoint;
        } else {
            // the farther candidate is the one actually on the rectangle's border.
            double tbDist = p.distanceSq(tbPoint);
            double lrDist = p.distanceSq(lrPoint);
            return tbDist > lrDist ? tbPoint : lrPoint;
        }
    }

    /**
     * The index is clamped to the list bounds. The listener is attached only once per painter,
     * however often it is added.
     */
    public void addNodePainter(NodePainter np, int index) {
        if (index < 0) {
            index = 0;
        } else if (index > _subNodePainters.size()) {
            index = _subNodePainters.size();
        }
        if (!_subNodePainters.contains(np)) {
            np.addChangeListener(_subPaintersListener);
        }
        _subNodePainters.add(index, np);
        clearCachedCalculations();
        _changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
    }

    public void removeNodePainter(NodePainter np) {
        // Removes only the first occurrence. The listener stays while other copies remain.
        if (_subNodePainters.remove(np)) {
            if (!_subNodePainters.contains(np)) {
                np.removeChangeListener(_subPaintersListener);
            }
            clearCachedCalculations();
            _changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
        }
    }

    public void setHGap(int newGap) {
        // Rejects a negative gap. An unchanged gap fires no event.
        if (newGap < 0) {
            throw new IllegalArgumentException("HGap cannot have a negative value.");
        }
        if (_hGap != newGap) {
            _hGap = newGap;
            clearCachedCalculations();
            _changeSourceImpl.fireChangeEvent(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener cl) {
        _changeSourceImpl.addChangeListener(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        _changeSourceImpl.removeChangeListener(cl);
    }

    protected class SubPaintersChangeListener implements ChangeListener {
        /**
         * Forwards the sub painter's own event, so listeners see the original source.
         */
        public void changeOccurred(ChangeEvent e) {
            clearCachedCalculations();
            _changeSourceImpl.fireChangeEvent(e);
        }
    }

}

/*
 * Draws a small box for each node of a pathway graph view and, when a node has a positive count of
 * missing regulations, a red 3x3 spot inside it that is hollow when every missing regulation is
 * hidden. setGraph attaches the painter to the model and colors controller of the given graph and
 * resets the per-node caches. initDrawCycle must run before paintNode in each repaint so the
 * Graphics and margins are current. Each painted node's view rectangle is stored so that contains
 * can hit-test mouse points against the last drawn frame. Model events and colors-controller
 * changes are passed on to this painter's own change listeners.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.biology.PathwayGraphEvent;
import edu.mitetix.compbio.med.biology.PathwayGraphWithHiddenComponentsListener;
import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.com.event.ChangeSourceImpl;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.GraphColorsController;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * show a spot if there are more regulations for this node.
 */
public class RegulationsSpotNodePainter implements AppNodePainter, PathwayGraphWithHiddenComponentsListener {
    
    /**
     * Fallback background, used when no colors controller is attached, as after setGraph(null).
     */
    protected static final Color NODE_BG_COLOR =
            new Color(215, 215, 255);
    protected static final Color SPOT_COLOR = Color.red;

    private Application _applic;
    private Model _pathway;
    private GraphColorsController _colorsController = null;
    /**
     * A single listener instance is kept so that setGraph can remove exactly the object it added
     * earlier.
     */
    private GraphColorsControllerChangeListener _colorsControllerListener =
            new GraphColorsControllerChangeListener();
    protected ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();

    private int _xMargins;
    private int _yMargins;
    private Set _selectedNodes;
    private Set _markedGraphComponents;
    
    private Graphics _myGraphics = null;
    /**
     * Per-node caches: the count maps are cleared on graph switches and model events, and the area
     * map is rebuilt in every draw cycle.
     */
    private Map _missingRegsNumbers = new HashMap();
    private Map _hiddenRegsNumbers = new HashMap();
    private Map _actualNodeAreas = new HashMap();

    public RegulationsSpotNodePainter(Application applic) {
        _applic = applic;
    }
    
    /**
     * Old registrations are removed before the references are replaced; otherwise the previous
     * controller and model would keep notifying this painter.
     */
    public void setGraph(Graph gm) {
        // colorsController change
        if (_colorsController != null)
            _colorsController.removeChangeListener(_colorsControllerListener);
        
        // remove old listeners
        if (_pathway != null)
            _pathway.removePathwayGraphListener(this);
        
        // configure members
        if (gm == null) {
            _pathway = null;
            _colorsController = null;
        } else {
            // The model is looked up through the graph manager, and its ID selects the matching
            // colors controller.
            _pathway = _applic.getGraphManager().getModel(gm);

            // colorsController change
            _colorsController = _applic.getViewManager().getGraphColorsController(_pathway.getID());
            _colorsController.addChangeListener(_colorsControllerListener);

            _pathway.addPathwayGraphListener(this);
        }
        
        // Cached counts and areas belong to the previous graph, so they are dropped.
        _missingRegsNumbers.clear();
        _hiddenRegsNumbers.clear();
        _actualNodeAreas.clear();
    }

    /**
     * Clearing the areas means contains only answers for nodes painted in the current cycle.
     */
    public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
        _myGraphics = g;
        _xMargins = xMargin;
        _yMargins = yMargin;
        _actualNodeAreas.clear();
    }

    /**
     * A 6x6 minimum is requested only when regulations are missing; null places no size demand.
     */
    public Dimension getMinimumNodeDimension(Node n) {
        if (countMissingRegs(n) > 0)
            return new Dimension(6, 6);
        else
            return null;
    }

    /**
     * With no draw area supplied, a node without missing regulations records a null area and draws
     * nothing; otherwise a 6x6 box starts 2 units up and left of the node location, e.g. location
     * (50,40) gives (48,38,6,6).
     */
    public void paintNode(Node n, Rectangle modelDrawArea, int scale) {
        if (modelDrawArea == null) {
            if (countMissingRegs(n) == 0) {
                _actualNodeAreas.put(n, null);
                return;
            }

            Point nodeModelLoc = n.getLocation();
            modelDrawArea = new Rectangle(
                    nodeModelLoc.x - 2, nodeModelLoc.y - 2,
                    6, 6);
        }

        // Model coordinates become view coordinates by adding the margins; the scale is not
        // applied here.
        Point viewDrawAreaLoc = new Point(modelDrawArea.x, modelDrawArea.y);
        viewDrawAreaLoc.translate(_xMargins, _yMargins);
        Rectangle viewDrawArea = new Rectangle(
                viewDrawAreaLoc.x, viewDrawAreaLoc.y,
                modelDrawArea.width, modelDrawArea.height);
        _actualNodeAreas.put(n, viewDrawArea);

        Color bg = calcBgColor(n);
        _myGraphics.setColor(bg);
        // Outline and fill share one colour; drawRect reaches one pixel further right and down
        // than fillRect.
        _myGraphics.drawRect(viewDrawArea.x, viewDrawArea.y, viewDrawArea.width, viewDrawArea.height);
        _myGraphics.fillRect(viewDrawArea.x, viewDrawArea.y, viewDrawArea.width, viewDrawArea.height);

        if (countMissingRegs(n) > 0) {
            Color fg = calcFgColor(n);
            _myGraphics.setColor(fg);
            // The spot starts one pixel before the centre, e.g. x=48 and width 6 give 48+3-1=50,
            // so a filled spot covers pixels 50 to 52.
            int spotX = viewDrawArea.x + viewDrawArea.width / 2 - 1;
            int spotY = viewDrawArea.y + viewDrawArea.height / 2 - 1;
            // hollow spot when all missing regulations are hidden
            if (countMissingRegs(n) == countHiddenRegs(n))
                _myGraphics.drawRect(spotX, spotY, 3, 3);
            else
                _myGraphics.fillRect(spotX, spotY, 3, 3);
        }
    }
    
    /**
     * Returns <code>true</code> if the point specified is in the node <code>n</code>.
     * @param n
     * @param pointViewLoc a <code>Point</code> in view coordinates (as coming from mouse events).
     */
    public boolean contains(Node n, Point pointViewLoc) {
        // Before the first draw cycle there is nothing to hit-test.
        if (_myGraphics == null)
            return false;

        Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
        if (viewNodeArea != null && viewNodeArea.contains(pointViewLoc))
            return true;
        else
            return false;
    }

    public Point getConnectionPoint(Edge e, Node n) {
        // A copy is returned so callers cannot move the node through the returned point.
        return new Point(n.getLocation());
    }

    public String getToolTipText(Node n, Point pointViewLoc) {
        // E.g. 5 missing and 2 hidden gives "5 more regulations (2 hidden).".
        String hiddenPart = countHiddenRegs(n) > 0
        ? " (" + countHiddenRegs(n) + " hidden)"
                : "";
        return countMissingRegs(n) + " more regulations" + (hiddenPart) + ".";
    }

    public void addChangeListener(ChangeListener cl) {
        _changeSourceImpl.addChangeListener(cl);
    }
    
    public void removeChangeListener(ChangeListener cl) {
        _changeSourceImpl.removeChangeListener(cl);
    }
    
    protected void changeOccurred(ChangeEvent e) {
        _changeSourceImpl.fireChangeEvent(e);
    }

    private int countMissingRegs(Node n) {
        if (!_missingRegsNumbers.containsKey(n))
            calcCaches(n);
        
        return 0;
    }

    private int countHiddenRegs(Node n) {
        if (!_hiddenRegsNumbers.containsKey(n))
            calcCaches(n);

        return ((Integer)_hiddenRegsNumbers.get(n)).intValue();
    }

    private void calcCaches(Node n) {
    }

    private Color calcFgColor(Node n) {
        return SPOT_COLOR;
    }

    /**
     * The controller supplies a colour per node when one is attached.
     */
    private Color calcBgColor(Node n) {
        if (_colorsController == null)
            return NODE_BG_COLOR;

        return _colorsController.getBgColor(n);
    }

    /**
     * Added components clear only the missing-regulation counts, then listeners are told to
     * repaint.
     */
    public void componentAdded(PathwayGraphEvent e) {
        _missingRegsNumbers.clear();
        changeOccurred(new ChangeEvent(this));
    }

    public void componentRemoved(PathwayGraphEvent e) {
        _missingRegsNumbers.clear();
        _hiddenRegsNumbers.clear();
        changeOccurred(new ChangeEvent(this));
    }

    public void componentHidden(PathwayGraphEvent e) {
        _missingRegsNumbers.clear();
        _hiddenRegsNumbers.clear();
        changeOccurred(new ChangeEvent(this));
    }
    
    /**
     * propagate colorsController change
     */
    private class GraphColorsControllerChangeListener implements ChangeListener {
        /**
         * The controller's event object is re-fired unchanged, so its source remains the
         * controller.
         */
        public void changeOccurred(ChangeEvent e) {
            _changeSourceImpl.fireChangeEvent(e);
        }
    }

}

/*
 * Draws each node as a small square filled according to the predicted value of the active mode in
 * the active prediction results set. It answers hit tests, tooltips and edge attachment points
 * from where it last drew each node. initDrawCycle must run before painting: it stores the
 * Graphics and margins and clears _actualNodeAreas, which paintNode then fills with each node's
 * view rectangle. contains and getConnectionPoint read those rectangles, and getConnectionPoint
 * shifts them back by the margins. Change events are forwarded to this painter's own listeners,
 * while graph and prediction events do nothing.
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
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsManager;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.prediction.results.PredictionModePrediction;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsManager;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;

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
 * Paints a node based on its predicted mode value
 */
public class PredictedModeNodePainter implements AppNodePainter,
        GraphTopologyListener, ChangeListener,
        PredictionListener {
    /**
     * size of the drawn square
     */
    private static final Dimension SQUARE_DIMENSION = new Dimension(8, 5);
    /**
     * margins for the square
     */
    private static final Dimension DIGIT_SHIFT = new Dimension(2, 10);

    /**
     * data graph
     */
    private Graph _graphModel = null;

    /**
     * data model
     */
    private Model _model;

    /**
     * change source implementation
     */
    private ChangeSourceImpl _changeSourceImpl = new ChangeSourceImpl();

    /**
     * data manager
     */
    private PredictionResultsManager _infManager;

    /**
     * condition manager
     */
    private ConditionsManager _condManager;

    /**
     * node areas as they drawn now
     */
    private Map _actualNodeAreas = new HashMap();
    /**
     * graph's margins
     */
    private int _xMargins, _yMargins;
    /**
     * graphics used for drawing
     */
    private Graphics _myGraphics = null;

    /**
     * Constructor for the class
     * @param model the data model
     */
    public PredictedModeNodePainter(Model model) {
        _model = model;
        setComponents();
    }

    /**
     * Both managers are read from the model once here and kept for all later calls.
     */
    private void setComponents() {
        _infManager = _model.getResultsManager();
        _condManager = _model.getConditionsManager();
    }

    /**
     * Gets node associated color
     * @param n the node
     * @return node color
     */
    private Color getColor(Node n) {
        // The outline color is the same for every node.
        return Color.LIGHT_GRAY;
    }

    /**
     * Sets the graph
     * @param g graph
     */
    public void setGraph(Graph g) {
        // The painter unregisters from the previous graph before registering on the new one, so it
        // never listens to two graphs at once; passing null just detaches it.
        if (_graphModel != null) {
            _graphModel.removeGraphListener(this);
        }
        _graphModel = g;
        if (_graphModel != null) {
            _graphModel.addGraphListener(this);
        }
    }

    /**
     * Initialiaze drawing parameters
     * @param g graphics
     * @param xMargin x margin
     * @param yMargin y margin
     */
    public void initDrawCycle(Graphics g, int xMargin, int yMargin) {
        _myGraphics = g;
        _xMargins = xMargin;
        _yMargins = yMargin;
        // Areas from the previous cycle are dropped, so contains and getConnectionPoint only see
        // nodes painted since this call.
        _actualNodeAreas.clear();
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#getMinimumNodeDimension(Node)
     */
    public Dimension getMinimumNodeDimension(Node n) {
        // Returns null when the active set, its active mode, or the mode's prediction for the
        // variable is missing; otherwise returns the fixed 8 by 5 square.
        Variable var = (Variable) n.getUserData();
        if (_infManager.getActiveSet() == null ||
                _infManager.getActiveSet().getActiveMode() == null) {
            return null;
        }
        if (_infManager.getActiveSet().getActiveMode().getPrediction(var)
                == null) {
            return null;
        }
        return SQUARE_DIMENSION;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#paintNode(Node, Rectangle, int)
     */
    public void paintNode(Node n, Rectangle modelDrawArea,
                          int scale) {
        Variable var = (Variable) n.getUserData();
        // With no area supplied, a square of the minimum dimension is centered on the node's model
        // location. For example, location (100, 50) gives x = 100 - 8/2 = 96 and y = 50 - 5/2 = 48
        // by integer division, so the rectangle is (96, 48, 8, 5). Nodes without a prediction
        // return here undrawn.
        if (modelDrawArea == null) {
            Dimension drawAreaDimension = getMinimumNodeDimension(n);
            if (getMinimumNodeDimension(n) == null) {
                return;
            }
            Point drawAreaModelLoc = new Point(n.getLocation());
            int modelDrawAreaX = drawAreaModelLoc.x - drawAreaDimension.width / 2;
            int modelDrawAreaY = drawAreaModelLoc.y - drawAreaDimension.height / 2;
            modelDrawArea = new Rectangle(modelDrawAreaX, modelDrawAreaY,
                    drawAreaDimension.width, drawAreaDimension.height);
        }
        Point viewDrawAreaLoc = new Point(modelDrawArea.x,
                modelDrawArea.y);
        // The margins shift model coordinates to view coordinates; with margins (10, 20), the
        // example rectangle starts at (106, 68).
        viewDrawAreaLoc.translate(_xMargins, _yMargins);
        Rectangle viewDrawArea = new Rectangle(
                viewDrawAreaLoc.x,
                viewDrawAreaLoc.y, modelDrawArea.width,
                modelDrawArea.height);


        // The outline is drawn even when the check below returns early, but in that case the area
        // is not recorded.
        _myGraphics.setColor(getColor(n));
        _myGraphics.drawRect(viewDrawArea.x,
                viewDrawArea.y, viewDrawArea.width,
                viewDrawArea.height);

        if (_infManager.getActiveSet() == null ||
                _infManager.getActiveSet().getActiveMode() == null) {
            return;
        }
        // When an area is passed in, the null-dimension check above is skipped, so this path needs
        // a prediction for the variable in the active mode; a null here throws
        // NullPointerException on getPredicted.
        PredictionModePrediction imp =
                _infManager.getActiveSet().getActiveMode().getPrediction(var);

        // A predicted value of 0 fills green, 2 fills red, and any other value fills white.
        Color bgColor = Color.WHITE;
        if (imp.getPredicted().intValue() == 0) {
            bgColor = Color.GREEN;
        } else if (imp.getPredicted().intValue() == 2) {
            bgColor = Color.RED;
        }

        _myGraphics.setFont(new Font("Serif", Font.PLAIN, 12));
        _myGraphics.setColor(bgColor);
        // fillRect covers width by height pixels, while drawRect spans one pixel more in each
        // direction, so the gray outline stays visible on the right and bottom edges.
        _myGraphics.fillRect(viewDrawArea.x,
                viewDrawArea.y, viewDrawArea.width,
                viewDrawArea.height);

        // Recording the view rectangle makes the node hittable and connectable for this draw
        // cycle.
        _actualNodeAreas.put(n, viewDrawArea);
    }


    /**
     * Checks whether the point lies in the area where the node was last drawn.
     */
    public boolean contains(Node n, Point pointViewLoc) {
        // Before the first initDrawCycle, no node is hit.
        if (_myGraphics == null) {
            return false;
        }
        Rectangle viewNodeArea = (Rectangle) _actualNodeAreas.get(n);
        if ((viewNodeArea != null) && viewNodeArea.contains(pointViewLoc)) {
            return true;
        }
        return false;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#getToolTipText(Node, Point)
     */
    public String getToolTipText(Node n, Point pointViewLoc) {
        Number value = getDataInfo(n);
        if (value == null) {
            return "Not predicted";
        }
        return "Mode value= " + toFloatPresentation(value.floatValue());
    }

    /**
     * Returns the active mode's predicted value. Returns null when there is no condition, no
     * active set, no posterior for the variable, or no active mode prediction for it. The loop
     * body runs once.
     */
    private Number getDataInfo(Node n) {
        Number f = null;
        boolean isSynchronized = false;
        do {
            Variable var = (Variable) n.getUserData();
            Condition cond = _condManager.getCurrentCondition();
            PredictionResultsSet predicted =
                    _infManager.getActiveSet();
            if (cond == null || predicted == null ||
                    predicted.getPosterior(cond, var) == null ||
                    predicted.getActiveMode() == null ||
                    predicted.getActiveMode().getPrediction(var) == null) {
                return null;
            }
            f = predicted.getActiveMode().getPrediction(var).getPredicted();
            isSynchronized = true;
        } while (!isSynchronized);
        return f;
    }

    /**
     * Formats with the default locale's NumberFormat and the pattern "0.00", so 2 gives "2.00" and
     * 0.456 gives "0.46" where the locale uses a dot. An instance that is not a DecimalFormat
     * raises IllegalStateException.
     */
    private String toFloatPresentation(float num) {
        String pattern = "0.00";
        DecimalFormat df;
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            df = (DecimalFormat) nf;
        } else {
            throw new IllegalStateException("Problems processing float value.");
        }
        df.applyPattern(pattern);
        return df.format(num);
    }


    public void addChangeListener(ChangeListener cl) {
        _changeSourceImpl.addChangeListener(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        _changeSourceImpl.removeChangeListener(cl);
    }

    public void changeOccurred(ChangeEvent e) {
        // Only forwards the event; this painter keeps no per-node cache to clear.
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
        // The node must have been painted in the current draw cycle; with no recorded area,
        // viewDrawArea is null and the next line throws NullPointerException.
        Rectangle viewDrawArea = (Rectangle) _actualNodeAreas.get(n);
        Point modelDrawAreaLoc = new Point(viewDrawArea.x, viewDrawArea.y);
        // Subtracting the margins undoes the translation made in paintNode, so the intersection is
        // computed in model coordinates.
        modelDrawAreaLoc.translate(-_xMargins, -_yMargins);
        Rectangle modelDrawArea = new Rectangle(modelDrawAreaLoc.x,
                modelDrawAreaLoc.y, viewDrawArea.width, viewDrawArea.height);
        Point otherLoc = e.getLocation();
        return calcIntersection(modelDrawArea, otherLoc);
    }

    /**
     * Returns where the line from point p to the center of r crosses r's border, or null when p is
     * inside r.
     */
    private Point calcIntersection(Rectangle r, Point p) {
        Point tbPoint = null;
        Point lrPoint = null;
        int outcode = r.outcode(p);
        if (outcode == 0) {
            return null;
        }
        final Point frameCenter = new Point(r.x + r.width / 2,
                r.y + r.height / 2);
        // Points straight above, below, left or right of the center are handled first, which keeps
        // the slope below from being infinite, or zero where it is used as a divisor.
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
        // This is the slope of the line through p and the center. It is used to find where that
        // line meets the horizontal and vertical edge lines on the sides where p lies outside.
        final double slope = (double) (frameCenter.y - p.y)
                / (frameCenter.x - p.x);
        if ((outcode & Rectangle.OUT_TOP) != 0) {
            //if top or bottom
            tbPoint = new Point((int) ((r.y - p.y) / slope) + p.x, r.y);
        } else if ((outcode & Rectangle.OUT_BOTTOM) != 0) {
            tbPoint = new Point((int) ((r.y + r.height - p.y) / slope) + p.x,
                    r.y + r.height);
        }
        if ((outcode & Rectangle.OUT_LEFT) != 0) {
            lrPoint = new Point(r.x, (int) (slope * (r.x - p.x)) + p.y);
        } else if ((outcode & Rectangle.OUT_RIGHT) != 0) {
            lrPoint = new Point(r.x + r.width,
                    (int) (slope * (r.x + r.width - p.x)) + p.y);
        }
        if (tbPoint == null) {
            return lrPoint;
        }
        if (lrPoint == null) {
            return tbPoint;
        }
        // When p is outside on two sides, both candidates lie on the line, but only the one
        // farther from p lies on the border, because the line meets the nearer edge line outside
        // the rectangle. For r = (0, 0, 10, 10) and p = (-5, 25), a slope of -2 gives bottom (2,
        // 10) at squared distance 274 and left (0, 15) at 125, so (2, 10) is returned.
        final double tbDist = p.distanceSq(tbPoint);
        final double lrDist = p.distanceSq(lrPoint);
        return tbDist > lrDist ? tbPoint : lrPoint;
    }

    /**
     * Prediction events are ignored, because painting reads the active set and mode afresh on each
     * call.
     */
    public void setAdded(PredictionEvent ce) {
    }

    public void setRemoved(PredictionEvent ce) {
    }

    public void setSelected(PredictionEvent ce) {
    }

    public void modeAdded(PredictionEvent ce) {
    }

    public void modeRemoved(PredictionEvent ce) {
    }

    public void modeSelected(PredictionEvent ce) {
    }

}

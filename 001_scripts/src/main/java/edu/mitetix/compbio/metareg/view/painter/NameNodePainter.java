package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.gui.graph.SimpleNamedNodePainter;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Paints node in METAREG application.
 */
public class NameNodePainter extends SimpleNamedNodePainter
        implements AppNodePainter {

    /**
     * data model
     */
    protected Model _model;
    protected Application _applic;

    private boolean _highlightCycles = false;
    private boolean _highlightFeedback = false;
    private boolean _highlightPerturbed = false;
    private boolean _highlightSimPerturbed = false;
    private boolean _highlightVarType = false;
    private boolean _highlightBogusLogics = false;
    private String _highlightType = "";


    /**
     * Constructor for the class
     *
     * @param addFrame   flag if draw to the named node frame
     * @param a          application
     * @param model      data model
     */
    public NameNodePainter(boolean addFrame, Application a, Model model) {
        _addFrame = addFrame;
        _applic = a;
        _model = model;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#getToolTipText(Node, Point)
     */
    public String getToolTipText(Node n, Point pointViewLoc) {
        // The description is preferred. The comment is used only when the description is the empty
        // string. Nodes whose user data is not a Variable get an empty tooltip.
        if (n.getUserData() instanceof Variable) {
            Variable var = (Variable) n.getUserData();
            if (!"".equals(var.getDescription())) {
                return var.getDescription();
            } else {
                return var.getComment();
            }
        } else {
            return "";
        }
    }

    /**
     * set cycle highlight
     * @param state whether to highlight
     */
    public void setHighlightCycles(boolean state) {
        _highlightCycles = state;
    }

    /**
     * set feedback highlight
     * @param state whether to highlight
     */
    public void setHighlightFeedback(boolean state) {
        _highlightFeedback = state;
    }

    /**
     * set perturbed highlight
     * @param state whether to highlight
     */
    public void setHighlightPerturbed(boolean state) {
        _highlightPerturbed = state;
    }

    /**
     * set simulation perturbed highlight
     * @param state whether to highlight
     */
    public void setHighlightSimPerturbed(boolean state) {
        _highlightSimPerturbed = state;
    }

    /**
     * set bogus logics highlight
     * @param state whether to highlight
     */
    public void setBogusLogicsHighlighted(boolean state) {
        _highlightBogusLogics = state;
    }

    /**
     * set type highlight
     * @param type variable type to highlight
     * @param state whether to highlight
     */
    public void setHighlightVarType(String type, boolean state) {
        // The type is stored even when state is false, but it is only compared while the flag is
        // on.
        _highlightVarType = state;
        _highlightType = type;
    }

    /**
     * Foreground color: the node's type color if type coloring is on,
     * otherwise the common foreground color.
     */
    protected Color calcFgColor(Node n) {
        if (!_applic.getViewManager().getColoringManager().getNodeTypeColoringState()) {
            return _applic.getViewManager().getColoringManager().getNodeForegroundColor();
        }
        // Assumes the node's user data is a Variable.
        Variable var = (Variable) n.getUserData();
        return var.getDefaultColor();
    }

    /**
     * Background color: the highlight color if any active highlight applies
     * to the node, otherwise the common background color.
     */
    protected Color calcBgColor(Node n) {
        Variable var = (Variable) n.getUserData();
        boolean highlight = false;
        // Each enabled highlight is ORed in, so one match is enough. The && short-circuits, so the
        // model is only queried for flags that are on.
        highlight |= _highlightCycles && _model.isNodeOnCycle(var);
        highlight |= _highlightFeedback && _model.isNodeInFeedbackSet(var);
        Condition currCond = _model.getConditionsManager().getCurrentCondition();
        // The isAttribed check needs a current condition. With none, this highlight never applies.
        if (currCond != null)
            highlight |= _highlightPerturbed && currCond.isAttribed(var);
        highlight |= _highlightSimPerturbed &&
                _model.getSimulationManager().isPerturbed(var);
        highlight |= _highlightVarType && var.getType().equals(_highlightType);
        highlight |= _highlightBogusLogics && var.getLogic().isBogus();
        if (highlight) {
            return _applic.getViewManager().getColoringManager().getNodeHighlightColor();
        } else {
            return _applic.getViewManager().getColoringManager().getNodeBackgroundColor();
        }
    }

    /**
     * Draws title of the node
     * @param n node
     * @param viewDrawArea draw rectangle
     * @param scale i.e., zoom level
     */
    protected void drawTitle(Node n, Rectangle viewDrawArea, int scale) 
    {
        // The text is placed using the minimum node dimension, which must not be null here.
        // Example: an area at x=100 with width 60 and a minimum width of 40 gives fontX = 100 + 10
        // + 2 = 112.
        Dimension minDimension = getMinimumNodeDimension(n);
        final int fontX = viewDrawArea.x
                + (viewDrawArea.width - minDimension.width) / 2 + 2;
        // The baseline sits one font ascent below the top of the centered box.
        final int fontY = viewDrawArea.y
                + (viewDrawArea.height - minDimension.height) / 2
                + 0 + _fontAscent;
        int xCoord = fontX;
        int yCoord = fontY;
        // When a frame is drawn, the text moves one pixel right and one pixel down.
        if (_addFrame) {
            xCoord++;
            yCoord++;
        }
        String nodeTitle = getNodeTitle(n);
        _myGraphics.setFont(NAME_FONT);
        if (n.getUserData() instanceof Variable) {
            Variable var = (Variable) n.getUserData();
            // Active variables are written in white. Otherwise the graphics' current color is
            // kept.
            if (var.isActive()) {
                _myGraphics.setColor(Color.WHITE);
            }
        }
        // Coordinates are unscaled, so they are multiplied by scale, and the font becomes 10
        // points times scale. At scale 1, NAME_FONT is used unchanged.
        if (scale != 1) {
            _myGraphics.setFont(NAME_FONT.deriveFont(10.0f * scale));
        } else {
            _myGraphics.setFont(NAME_FONT);
        }
        _myGraphics.drawString(nodeTitle, xCoord * scale, yCoord * scale);
    }

}

/*
 * Colors each node by the predicted value that the active results set's posterior gives for the
 * node's variable under the current condition, using a PredictedColoringHandler, and shows that
 * value in a tooltip. Colors are cached per node in the inherited _nodeColors map and cleared when
 * a set or mode is selected. Variables for which the current condition's isAttribed returns true
 * get no value, no minimum dimension and a "Not predicted" tooltip.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsManager;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.view.color.PredictedColoringHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * Paints a node based on the its prediction value
 * (used in visualizing predictions).
 */
public class PredictedNodePainter extends ColorNodePainter
        implements PredictionListener {

    private PredictionResultsManager _infManager;

    /**
     * Constructor for PredictedNodePainter
     * @param model data model
     */
    public PredictedNodePainter(Model model) {
        // The model must be stored first, because setComponents reads both managers from it and
        // installs the coloring handler.
        _model = model;
        setComponents();
    }


    private void setComponents() {
        _coloringHandler = new PredictedColoringHandler();
        _infManager = _model.getResultsManager();
        _condManager = _model.getConditionsManager();
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.ColorNodePainter#getColor(Node)
     */
    protected Color getColor(Node n) {
        // Colors are cached per node. A null from the handler is stored, but it is recomputed on
        // the next call because get cannot tell it from an absent entry.
        Color color = (Color) _nodeColors.get(n);
        if (color != null) {
            return color;
        }
        color = _coloringHandler.getColor(getDataInfo(n));
        _nodeColors.put(n, color);
        return color;
    }

    /**
     * Returns null when there is no condition, no active set or no posterior, or when isAttribed
     * is true for the variable. The loop body runs once.
     */
    private Float getDataInfo(Node n) {
        Float f = null;
        boolean isSynchronized = false;
        do {
            Variable var = (Variable) n.getUserData();
            Condition cond = _condManager.getCurrentCondition();
            PredictionResultsSet predicted =
                    _infManager.getActiveSet();
            if (cond == null || predicted == null ||
                    predicted.getPosterior(cond, var) == null) {
                return null;
            }
            if (cond.isAttribed(var)){
                return null;
            } else {
                // The cast requires getPredicted to return a Float or null; any other Number type
                // throws ClassCastException.
                f = (Float) predicted.getPosterior(cond, var).getPredicted();
            }
            isSynchronized = true;
        } while (!isSynchronized);
        return f;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.ColorNodePainter#getMinimumNodeDimension(Node)
     */
    public Dimension getMinimumNodeDimension(Node n) {
        // This does not check for a posterior, so a node can get MINIMUM_DIMENSION while
        // getDataInfo returns null and its tooltip reads "Not predicted".
        Condition cond = _condManager.getCurrentCondition();
        Variable var = (Variable) n.getUserData();
        if (_condManager.getCurrentCondition() == null ||
                _infManager.getActiveSet() == null){
            return null;
        }
        if (cond.isAttribed(var)) {
            return null;
        } else {
            return MINIMUM_DIMENSION;
        }
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#getToolTipText(Node, Point)
     */
    public String getToolTipText(Node n, Point pointViewLoc) {
        Float value = getDataInfo(n);
        if (value == null) {
            return "Not predicted";
        }
        return "Predicted= " + toFloatPresentation(value.floatValue());
    }

    public Color getBorderColor(Node n) {
        return Color.BLACK;
    }
    public void setAdded(PredictionEvent ce) {
    }
    public void setRemoved(PredictionEvent ce) {
    }
    /**
     * Selecting a set or mode drops cached colors so that getColor reads the results again;
     * additions, removals and condition events keep them.
     */
    public void setSelected(PredictionEvent ce) {
        _nodeColors.clear();
    }
    public void modeAdded(PredictionEvent ce) {
    }
    public void modeRemoved(PredictionEvent ce) {
    }
    public void modeSelected(PredictionEvent ce) {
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
}

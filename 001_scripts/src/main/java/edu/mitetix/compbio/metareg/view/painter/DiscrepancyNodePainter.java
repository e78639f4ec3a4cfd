/*
 * Colors each graph node by the discrepancy that the active prediction results set holds for the
 * node's variable under the current condition, and shows that value in a tooltip. The model
 * supplies the results and conditions managers, and colors come from a DiscrepancyColoringHandler.
 * Colors are cached per node in the inherited _nodeColors map. The cache is cleared when the
 * intensity changes, a change event arrives, or a prediction set or mode is selected, so the next
 * getColor reads the results again. Other prediction and condition events leave cached colors in
 * place.
 */
package edu.mitetix.compbio.metareg.view.painter;

import edu.mitetix.compbio.med.com.event.ChangeEvent;
import edu.mitetix.compbio.med.com.event.ChangeListener;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.results.PredictionEvent;
import edu.mitetix.compbio.metareg.prediction.results.PredictionListener;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsManager;
import edu.mitetix.compbio.metareg.prediction.results.PredictionResultsSet;
import edu.mitetix.compbio.metareg.view.color.DiscrepancyColoringHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * Paints a node based on the its discrepancy value
 * (used in visualizing predictions).
 */
public class DiscrepancyNodePainter extends ColorNodePainter
        implements PredictionListener {

    private PredictionResultsManager _infManager;

    /**
     * Constructor for DiscrepancyNodePainter
     * @param model data model
     */
    public DiscrepancyNodePainter(Model model) {
        // The model must be stored before setComponents runs, because setComponents reads both
        // managers from it.
        _model = model;
        setComponents();
    }


    private void setComponents() {
        _coloringHandler = new DiscrepancyColoringHandler();
        _infManager = _model.getResultsManager();
        _condManager = _model.getConditionsManager();
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.ColorNodePainter#setColorIntensity(int)
     */
    public void setColorIntensity(int val) {
        // Cached colors were made at the old intensity, so they are dropped here and rebuilt
        // lazily by getColor.
        _coloringHandler.setColorIntensity(val);
        _nodeColors.clear();
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.ColorNodePainter#getColor(Node)
     */
    protected Color getColor(Node n) {
        // Colors are looked up per node first. A null from the handler is stored too, but get
        // cannot tell it from an absent entry, so it is recomputed on every call.
        Color color = (Color) _nodeColors.get(n);
        if (color != null) {
            return color;
        }
        // Passes the discrepancy, or null when there is none, to the handler.
        color = _coloringHandler.getColor(getDataInfo(n));
        _nodeColors.put(n, color);
        return color;
    }

    /**
     * Reads the discrepancy for the node's variable at the condition's chomped value. Returns null
     * when there is no current condition, no active set, or no posterior for the pair. The loop
     * body runs once, because isSynchronized is set at its end.
     */
    private Number getDataInfo(Node n) {
        Number f = null;
        boolean isSynchronized = false;
        do {
            Variable var = (Variable) n.getUserData();
            Condition cond = _condManager.getCurrentCondition();
            if (cond != null) {
                PredictionResultsSet resultsSet =
                        _infManager.getActiveSet();
                if (resultsSet == null || resultsSet.getPosterior(cond, var) == null) {
                    f = null;
                } else {
                    // The cast requires getDiscrepancy to return a Float or null; any other Number
                    // type throws ClassCastException.
                    f = (Float) resultsSet.getPosterior(cond, var)
                            .getDiscrepancy(cond.getChompedValue(var));
                }
            }
            isSynchronized = true;
        } while (!isSynchronized);
        return f;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.ColorNodePainter#getMinimumNodeDimension(Node)
     */
    public Dimension getMinimumNodeDimension(Node n) {
        // Returns null when there is no condition, no active set, no posterior or no discrepancy;
        // otherwise returns the inherited MINIMUM_DIMENSION.
        if (_condManager.getCurrentCondition() == null) {
            return null;
        }
        Condition cond = _condManager.getCurrentCondition();
        Variable var = (Variable) n.getUserData();
        if (_infManager.getActiveSet() == null) {
            return null;
        }
        if (_infManager.getActiveSet().getPosterior(cond, var) == null) {
            return null;
        }
        // Unlike getDataInfo, this looks up the discrepancy at the condition's observed value, not
        // the chomped one.
        Number dis = _infManager.getActiveSet().
                getPosterior(cond, var).getDiscrepancy(cond.getObservedValue(var));
        if (dis == null)
            return null;
        return MINIMUM_DIMENSION;
    }

    /**
     * @see edu.mitetix.compbio.metareg.view.painter.AppNodePainter#getToolTipText(Node, Point)
     */
    public String getToolTipText(Node n, Point pointViewLoc) {
        Number value = getDataInfo(n);
        if (value == null) {
            // The literal text "null" is shown when no discrepancy is found.
            return "null";
        }
        return "Discrepancy= " + toFloatPresentation(value.floatValue());
    }

    public void addChangeListener(ChangeListener cl) {
        _changeSourceImpl.addChangeListener(cl);

    }

    public void removeChangeListener(ChangeListener cl) {
        _changeSourceImpl.removeChangeListener(cl);

    }

    public void changeOccurred(ChangeEvent e) {
        // Cached colors are dropped before the event is forwarded, so any getColor call made while
        // listeners handle it computes fresh colors.
        _nodeColors.clear();
        _changeSourceImpl.fireChangeEvent(e);
    }

    public Color getBorderColor(Node n) {
        return Color.BLACK;
    }
    public void setAdded(PredictionEvent ce) {
    }
    public void setRemoved(PredictionEvent ce) {
    }
    public void setSelected(PredictionEvent ce) {
        // Selecting a set or mode clears the color cache; the added and removed handlers do not.
        _nodeColors.clear();
    }
    public void modeAdded(PredictionEvent ce) {
    }
    public void modeRemoved(PredictionEvent ce) {
    }
    public void modeSelected(PredictionEvent ce) {
        _nodeColors.clear();
    }
    /**
     * Condition events do nothing here and leave cached colors in place.
     */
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

/*
 * Tracks whether a model has been edited since the monitor was created, so that a frame can tell
 * on closing whether a save is needed. The constructor registers the monitor as a listener on the
 * model, its conditions manager, its prediction configuration and, when one is given, the frame's
 * node events. Each editing event funnels into changeOccurred, which sets a flag that nothing
 * resets and then drops the model listener. Condition selection and every node event except
 * dragging are ignored.
 */
package edu.mitetix.compbio.metareg.system;

import edu.mitetix.compbio.med.graph.NodeEvent;
import edu.mitetix.compbio.med.graph.NodeListener;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsListener;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.prediction.config.PredictionConfigEvent;
import edu.mitetix.compbio.metareg.prediction.config.PredictionConfigListener;
import edu.mitetix.compbio.metareg.view.ModelFrame;

/**
 *
 * Class monitoring model changes in order to inform contained view frames
 * that a save operation is necessary if they are closed.
 */
class ModelChangesMonitor 
        implements ModelListener,
                   ConditionsListener, 
                   PredictionConfigListener,
                   NodeListener 
{
    private Model _model;
    private ModelFrame _modelFrame;
    /**
     * Latches to true on the first change; only the constructor sets it to false.
     */
    private boolean _modelChanged;

    /**
     * The constructor
     * @param model the data model to monitor
     */
    public ModelChangesMonitor(Model model, ModelFrame frame)
    {
        _model = model;
        _modelFrame = frame;
        _modelChanged = false;
        // With a null model nothing is registered, not even on the frame, so the flag stays false.
        if (_model != null)
        {
            _model.addModelListener(this);
            _model.getConditionsManager().addConditionsListener(this);
            _model.getPredictionConfig().addPredictionConfigListener(this);

            if (_modelFrame != null)
            {
                _modelFrame.addNodeListener(this);
            }
        }
    }
    
    /**
     * Run by the garbage collector. It undoes the four registrations only while _model is still
     * set; once changeOccurred has cleared _model, it does nothing.
     */
    protected void finalize() throws Throwable
    {
        if (_model != null)
        {
            _model.removeModelListener(this);
            _model.getConditionsManager().removeConditionsListener(this);
            _model.getPredictionConfig().removePredictionConfigListener(this);

            if (_modelFrame != null)
            {
                _modelFrame.removeNodeListener(this);
            }

            _model = null;
        }
    }
    
    /**
     * Returns true iff the model was changed since the class constructor
     * @return true iff the model was changed since the class constructor
     */
    public boolean isChanged()
    {
        return _modelChanged;
    }
    
    /**
     * After the flag is set, further model events add nothing, so the model listener is removed
     * and _model is cleared. The conditions, prediction and node listeners stay registered and
     * keep calling this method, which then only reassigns the flag.
     */
    public void changeOccurred()
    {
        _modelChanged = true;
        if (_model != null)
        {
            _model.removeModelListener(this);
            _model = null;
        }
    }

    @Override
    public void variableAdded(ModelEvent me) 
    {
        changeOccurred();
    }
    @Override
    public void variableRemoved(ModelEvent me) 
    {
        changeOccurred();
    }
    @Override
    public void variablePropertiesUpdated(ModelEvent me) 
    {
        changeOccurred();
    }
    @Override
    public void variableLogicUpdated(ModelEvent me) 
    {
        changeOccurred();
    }
    @Override
    public void feedbackSetUpdated(ModelEvent me) 
    {
        changeOccurred();
    }
    @Override
    public void conditionAdded(ConditionsEvent ce) 
    {
        changeOccurred();
    }
    @Override
    public void conditionLoadingSessionFinished(ConditionsEvent ce) 
    {
        changeOccurred();
    }
    @Override
    public void conditionRemoved(ConditionsEvent ce) 
    {
        changeOccurred();
    }
    @Override
    public void conditionSelected(ConditionsEvent ce)
    {
        // Selection change does NOT change the model
    }
    @Override
    public void observationAdded(ConditionsEvent ce) 
    {
        changeOccurred();
    }
    @Override
    public void observationRemoved(ConditionsEvent ce) 
    {
        changeOccurred();
    }
    
    // Implementation of the prediction configuration listener
    public void conditionAdded(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void conditionRemoved(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void observedAdded(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void observedRemoved(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void predictedAdded(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void predictedRemoved(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }
    public void parametersChanged(PredictionConfigEvent ce) 
    {
        changeOccurred();
    }

    /**
     * Entering, exiting, releasing, double-clicking and popup requests leave the flag untouched;
     * among node events only nodeDragged marks a change.
     */
    public void nodeEntered(NodeEvent e)
    {
    }

    public void nodeExited(NodeEvent e)
    {
    }

    public void nodeReleased(NodeEvent e)
    {
    }

    public void nodeDragged(NodeEvent e)
    {
        changeOccurred();
    }

    public void nodeDoubleClicked(NodeEvent e)
    {
    }

    public void nodePopupMenuRequested(NodeEvent e)
    {
    }

}

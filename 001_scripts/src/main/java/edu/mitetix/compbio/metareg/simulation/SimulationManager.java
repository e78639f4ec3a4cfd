/*
 * Computes the simulated steady states (modes) of the model under the current perturbations and
 * answers per-variable value queries from them. calculate enumerates each state assignment of the
 * unperturbed feedback variables, propagates values through the remaining variables in topological
 * order, and keeps only the assignments that the feedback variables' own logic reproduces. The
 * first surviving mode becomes active and listeners are notified. Perturbation setters,
 * re-enabling and every model event rerun calculate, which does nothing while simulation is
 * disabled.
 */
package edu.mitetix.compbio.metareg.simulation;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.ModelUtilities;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.ConstLogic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimulationManager implements ModelListener
{
    private Model _model = null;

    private ArrayList _modes = new ArrayList();

    /**
     * Maps each perturbed variable to its fixed value; these values override every computed value.
     */
    private Map _perturbed = new HashMap();

    private Set _affected = new HashSet();

    private SimulationEventHandler _seHandler = new SimulationEventHandler();

    private SimulationMode _simMode = null;

    /**
     * While this is false, calculate returns at once and the previously computed modes stay in
     * place.
     */
    boolean _simEnabled = true;

    public SimulationManager(Model model)
    {
        _model = model;
    }

    public boolean isPerturbed(Variable var)
    {
        return _perturbed.containsKey(var);
    }

    /**
     * Returns whether a variable is affected by the simulation. Currently
     * only perturbed variables are reported as affected.
     */
    public boolean isAffected(Variable var)
    {
        return _perturbed.containsKey(var);
    }

    /**
     * When where in simulation mode and the variable is either a regulator
     * or affected by a regulator, will return the simulation value.
     */
    public Number getValue(Variable var)
    {
        // Values are looked up in this order: a perturbed value, then the active mode's entry
        // (null if that mode has none for the variable), then a constant logic's value, and
        // otherwise 1.
        if (_perturbed.containsKey(var))
            return (Number) _perturbed.get(var);

        if (_modes.size() > 0) {
            if (_simMode != null)
                return _simMode.getValue(var);
        }

        if (var.getLogic() instanceof ConstLogic)
            return ((ConstLogic) var.getLogic()).getConst();
        return new Integer(1);
    }

    public void setPerturbation(Variable var, Number num)
    {
        _perturbed.put(var, num);
        calculate();
    }

    public void setPerturbed(Variable var, boolean perturbe)
    {
        // Marking a variable perturbed fixes it at 1, while setPerturbation can set any value;
        // both rerun the full calculation.
        if (perturbe)
            _perturbed.put(var, new Integer(1));
        else
            _perturbed.remove(var);
        calculate();
    }

    public void addSimulationListener(SimulationListener sl)
    {
        _seHandler.addSimulationListener(sl);
    }

    public void removeSimulationListener(SimulationListener sl)
    {
        _seHandler.removeSimulationListener(sl);
    }

    /**
     * Calculates simulation values according the the model, current
     * feedback set and perturbation.
     */
    public void calculate()
    {
        if (!_simEnabled)
            return;

        System.out.println("Calculating simulation values");

        _modes.clear();

        _affected.clear();

        Set feedback = new HashSet();
        feedback.addAll(_model.getFeedbackSet());
        // Perturbed feedback variables keep their fixed value and are not enumerated.
        feedback.removeAll(_perturbed.keySet());
        AbstractList feeds = ModelUtilities.getAllStates(feedback);

        // If there is nothing to enumerate, one empty assignment is added so the loop below still
        // builds one candidate mode.
        if (feeds.isEmpty())
            feeds.add(new int[0]);

        Set refVars = new HashSet();
        refVars.addAll(_perturbed.keySet());
        refVars.addAll(feedback);

        ArrayList topoSort = ModelUtilities.getTopologicalSort(_model, refVars);

        System.out.println("Topological sort: "+topoSort.toString());

        for (int f = 0; f < feeds.size(); f++) {

            // Modes are numbered by the count accepted so far, so a rejected candidate's number is
            // reused: if the first candidate contradicts, the next one is also numbered 1.
            SimulationMode mode = new SimulationMode(_modes.size()+1);

            mode.setAll(_perturbed);

            int[] feedStates = (int[]) feeds.get(f);
            // feedStates is matched to the feedback variables by position, in the iteration order
            // of the same set that was passed to getAllStates.
            mode.setAll(feedback, feedStates);

            Iterator i = topoSort.iterator();
            while (i.hasNext()) {
                Variable var = (Variable) i.next();
                if (refVars.contains(var))
                    continue;
                Map inputValues = new HashMap();

                // This relies on the topological sort placing every regulator earlier; an input
                // still missing here aborts the whole calculation with IllegalStateException.
                boolean allFound = getInputValues(var, inputValues, mode);
                if (!allFound) {
                    getInputValues(var, inputValues, mode);
                    throw new IllegalStateException("Error calculating mode - "+
                                                    "couldn't find all the inputs for "+var);
                }
                int val = var.getLogic().evaluate(inputValues);
                mode.setValue(var, val);
            }

            /**
             * Ensure that mode matches logic of all feedback variables.
             */
            i = feedback.iterator();
            boolean bContradict = false;
            while (i.hasNext()) {
                Variable feedVar = (Variable) i.next();

                Map inputValues = new HashMap();
                boolean allFound = getInputValues(feedVar, inputValues, mode);
                if (!allFound) {
                    getInputValues(feedVar, inputValues, mode);
                    throw new IllegalStateException("Error calculating mode");
                }
                // Re-evaluating a feedback variable on the completed mode must give back the value
                // assumed for it; otherwise the assignment is not self-consistent and the
                // candidate is dropped.
                int val = feedVar.getLogic().evaluate(inputValues);

                if (mode.getValue(feedVar).intValue() != val) {
                    bContradict = true;
                    break;
                }
            }

            if (!bContradict) {
                _modes.add(mode);
            }
        }

        System.out.println(String.valueOf(_modes.size())+" modes calculated");

        for (int n = 0; n < _modes.size(); n++) {
            SimulationMode mode = (SimulationMode) _modes.get(n);
            System.out.println(String.valueOf(n)+": "+mode.getValueMapping().toString());
        }


        // Modes are rebuilt as new objects on every run, so this reference comparison fires
        // simModeSelected on every run except when there was no active mode before and none after.
        SimulationMode tmpMode = _simMode;
        if (!_modes.isEmpty())
            _simMode = (SimulationMode) _modes.get(0);
        else
            _simMode = null;

        if (_simMode != tmpMode)
            _seHandler.simModeSelected(new SimulationEvent(this));

        // This fires even when no mode survived, after the active mode has been updated.
        _seHandler.valuesRecalculated(new SimulationEvent(this));

    }

    /**
     * Sets the active mode without notifying listeners and without checking that it is one of the
     * computed modes.
     */
    public void setSimulationMode(SimulationMode mode)
    {
        _simMode = mode;
    }

    /**
     * Copies each regulator's value from the mode into values and stops at the first regulator the
     * mode lacks, returning false with values only partly filled.
     */
    private boolean getInputValues(Variable var, Map values, SimulationMode mode)
    {
        Iterator j = var.getLogic().getVariableRegulators().iterator();

        boolean missing = false;

        while (j.hasNext()) {
            Variable regulator = (Variable) j.next();

            if (!mode.containsValue(regulator))
                return false;

            values.put(regulator, mode.getValue(regulator));
        }
        return true;
    }

    public SimulationMode[] getAllModes()
    {
        SimulationMode[] modes = new SimulationMode[_modes.size()];
        _modes.toArray(modes);
        return modes;
    }

    public SimulationMode getActiveMode()
    {
        return _simMode;
    }


    /**
     * Re-enabling recomputes immediately; disabling leaves the current modes and the active mode
     * untouched.
     */
    public void setSimulationEnabled(boolean state)
    {
        _simEnabled = state;
        if (_simEnabled)
            calculate();
    }

    /**
     * Every model change triggers a full recalculation.
     */
    public void variableAdded(ModelEvent me)
    {
        calculate();
    }

    public void variableRemoved(ModelEvent me)
    {
        calculate();
    }

    public void variablePropertiesUpdated(ModelEvent me)
    {
        calculate();
    }

    public void variableLogicUpdated(ModelEvent me)
    {
        calculate();
    }

    public void feedbackSetUpdated(ModelEvent me)
    {
        calculate();
    }


}

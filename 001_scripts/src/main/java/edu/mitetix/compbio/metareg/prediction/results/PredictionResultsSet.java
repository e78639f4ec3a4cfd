/*
 * Holds one named set of prediction results: modes grouped by condition, posteriors indexed by
 * condition and then by variable, and an optional active mode. ResultsParser fills it through
 * addMode and addPosterior and reads it back through getModes and getPosterior. As a model
 * listener it reacts only to variable removal, stripping the removed variable from every stored
 * mode and posterior set; all other model events are ignored.
 */
package edu.mitetix.compbio.metareg.prediction.results;

import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class PredictionResultsSet implements ModelListener
{
    private String _name;

    /**
     * Each per-condition set is a TreeSet created on the first addMode for that condition, so
     * PredictionMode must be Comparable, and a mode that compares equal to one already stored is
     * not added.
     */
    private HashMap<Condition, Set<PredictionMode>> _modes = new HashMap<>();

    private HashMap<Condition, PredictionPosteriorSet> _posteriors = new HashMap<>();

    private PredictionMode _activeMode = null;

    public PredictionResultsSet()
    {
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String toString()
    {
        return _name;
    }

    public void addMode(PredictionMode im)
    {
        Condition cond = im.getCondition();
        if (!_modes.containsKey(cond))
            _modes.put(cond, new TreeSet<>());
        _modes.get(cond).add(im);
    }

    /**
     * Searches the modes of every condition and returns the first one whose id matches, in HashMap
     * iteration order, or null if none does; mode ids are expected to be unique across conditions.
     */
    public PredictionMode getMode(Integer id)
    {
        for (Condition cond : _modes.keySet()) {
            for (PredictionMode mode : _modes.get(cond)) {
                if (mode.getId().equals(id))
                    return mode;
            }
        }
        return null;
    }


    /**
     * Returns null both for a null condition and for a condition that has no modes, so callers
     * must check before iterating.
     */
    public Set<PredictionMode> getModes(Condition cond)
    {
        if (cond == null)
            return null;
        return _modes.get(cond);
    }

    public void addPosterior(Condition cond, Variable var, PredictionPosterior ip)
    {
        if (!_posteriors.containsKey(cond))
            _posteriors.put(cond, new PredictionPosteriorSet());
        PredictionPosteriorSet ips = _posteriors.get(cond);
        ips.addPosterior(var, ip);
    }

    public PredictionPosterior getPosterior(Condition cond, Variable var)
    {
        PredictionPosteriorSet ips = _posteriors.get(cond);
        if (ips == null)
            return null;
        return ips.getPosterior(var);
    }

    /**
     * The mode is stored as given; nothing checks that it was ever added to this set.
     */
    public void setActiveMode(PredictionMode mode)
    {
        _activeMode = mode;
    }

    public PredictionMode getActiveMode()
    {
        return _activeMode;
    }

    public void clearActiveMode()
    {
        _activeMode = null;
    }

    @Override
    public void variableAdded(ModelEvent me)
    {
    }

    @Override
    public void variableRemoved(ModelEvent me)
    {
        for (Condition cond : _modes.keySet()) {
            for (PredictionMode mode : _modes.get(cond))
                mode.removeVariable(me.getVariable());
        }
        for (PredictionPosteriorSet ips : _posteriors.values())
            ips.removeVariable(me.getVariable());
    }

    @Override
    public void variablePropertiesUpdated(ModelEvent me)
    {
    }

    @Override
    public void variableLogicUpdated(ModelEvent me)
    {
    }

    @Override
    public void feedbackSetUpdated(ModelEvent me)
    {
    }
}

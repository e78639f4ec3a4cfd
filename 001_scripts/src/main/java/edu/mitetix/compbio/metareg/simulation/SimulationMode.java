/*
 * Maps variables to numeric values for one simulated steady state, identified by a number that
 * also serves as its display text.
 */
package edu.mitetix.compbio.metareg.simulation;

import edu.mitetix.compbio.metareg.model.Variable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimulationMode
{
    private int _number;

    private Map _values = new HashMap();

    /** Creates a new instance of SimulationMode */
    public SimulationMode(int number)
    {
        _number = number;
    }

    public void setAll(Map values)
    {
        _values.putAll(values);
    }

    /**
     * Returns the internal map itself, so any change made through it alters this mode.
     */
    public Map getValueMapping()
    {
        return _values;
    }


    /**
     * Values are paired with variables in the set's iteration order; the array needs at least as
     * many entries as the set has variables, and the ints are stored boxed as Integer.
     */
    public void setAll(Set vars, int[] values)
    {
        Iterator i = vars.iterator();
        int k = 0;
        while (i.hasNext())
            _values.put(i.next(), values[k++]);
    }

    public void setValue(Variable var, Number value)
    {
        _values.put(var, value);
    }

    public Number getValue(Variable var)
    {
        return (Number) _values.get(var);
    }

    public boolean containsValue(Variable var)
    {
        return _values.containsKey(var);
    }

    public Set getAllVariables()
    {
        return _values.keySet();
    }


    /**
     * Two modes are equal only when they have the same number of variables and an equal value for
     * each; Number.equals also compares types, so Integer 1 and Float 1.0 differ.
     */
    boolean sameMode(SimulationMode sm)
    {
        if (_values.size() != sm.getAllVariables().size())
            return false;

        Iterator i = _values.keySet().iterator();
        while (i.hasNext()) {
            Variable var = (Variable)i.next();
            Number myVal = getValue(var);
            Number otherVal = sm.getValue(var);

            if (otherVal == null)
                return false;

            if (!myVal.equals(otherVal))
                return false;
        }

        return true;
    }

    public String toString()
    {
        return String.valueOf(_number);
    }
}

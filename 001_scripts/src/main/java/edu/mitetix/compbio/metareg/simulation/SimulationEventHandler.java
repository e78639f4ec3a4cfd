/*
 * Keeps a set of SimulationListeners and forwards each simulation notification to every one of
 * them; the HashSet ignores duplicate registrations and gives no fixed delivery order.
 */
package edu.mitetix.compbio.metareg.simulation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SimulationEventHandler
{
    private Set _listeners = new HashSet();

    public SimulationEventHandler()
    {
    }

    public void addSimulationListener(SimulationListener pgl)
    {
        _listeners.add(pgl);
    }

    public void removeSimulationListener(SimulationListener pgl)
    {
        _listeners.remove(pgl);
    }

    public void valuesRecalculated(SimulationEvent ce)
    {
        // Dispatch iterates over a copy, so a listener may add or remove listeners during its
        // callback without a ConcurrentModificationException.
        Set s = new HashSet(_listeners);
        Iterator i = s.iterator();
        while (i.hasNext()) {
            SimulationListener sl = (SimulationListener) i.next();
            sl.valuesRecalculated(ce);
        }
    }

    public void simModeSelected(SimulationEvent ce)
    {
        Set s = new HashSet(_listeners);
        Iterator i = s.iterator();
        while (i.hasNext()) {
            SimulationListener sl = (SimulationListener) i.next();
            sl.simModeSelected(ce);
        }

    }

}

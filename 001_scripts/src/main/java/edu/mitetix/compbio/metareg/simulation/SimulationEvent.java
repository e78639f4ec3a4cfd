/*
 * Carries the object that raised a simulation notification to SimulationListener callbacks.
 */
package edu.mitetix.compbio.metareg.simulation;

public class SimulationEvent
{
    private Object _source;

    private Object _data;

    public SimulationEvent(Object src)
    {
        _source = src;
    }

    public Object getSource()
    {
        return _source;
    }
}

package edu.mitetix.compbio.metareg.simulation;

/**
 * Notified by SimulationManager after recalculation and when the active mode changes.
 */
public interface SimulationListener
{
    /**
     * Called when simulation values of entire model were recalculated
     */
    public void valuesRecalculated(SimulationEvent ce);

    /**
     * Called when a new mode is selected
     */
    public void simModeSelected(SimulationEvent ce);
}

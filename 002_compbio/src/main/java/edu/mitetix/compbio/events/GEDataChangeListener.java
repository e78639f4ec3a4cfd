/*
 * Callback interface that is handed a GEDataChangedEvent through dataChanged.
 */
package edu.mitetix.compbio.events;

public interface GEDataChangeListener {
    public void dataChanged(GEDataChangedEvent e);
}

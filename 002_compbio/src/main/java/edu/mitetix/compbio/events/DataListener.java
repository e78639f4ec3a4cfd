/*
 * Callback that receives a DataChangeEvent, whose getData returns the changed object.
 */
package edu.mitetix.compbio.events;

public interface DataListener {
    public void dataChanged(DataChangeEvent e);
}

/*
 * Callback through which histogram column clicks are delivered as HistColumnClickedEvent objects.
 */
package edu.mitetix.compbio.gui.events;

public interface HistColumnClickedListener {
	public void columnClicked(HistColumnClickedEvent e);

}

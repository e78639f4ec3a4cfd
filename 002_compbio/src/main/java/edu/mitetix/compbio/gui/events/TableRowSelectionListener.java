/*
 * Callback reporting a changed JTable selection as a two-dimensional array of column values, plus
 * the source table.
 */
package edu.mitetix.compbio.gui.events;

import javax.swing.JTable;

public interface TableRowSelectionListener {
	public void SelectionChanged(Object[][] colVals, JTable source);
}

/*
 * Shows the given headers and rows in a SortableTablePanel inside a modal 400 by 400 dialog with
 * column reordering disabled.
 */
package edu.mitetix.compbio.gui.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;

import java.awt.Frame;

import javax.swing.JDialog;

public class SimpleTableEditor extends JDialog{
    private SortableTablePanel _tblPanel = null;
    private String[] _headers = null;
    private Object[][] _data = null;

    public SimpleTableEditor(Frame owner, String title, String[] headers, Object[][] data) {
        super(owner, title, true);
        _headers = headers;
        _data = data;
        // Must run before the next line, which reaches the table through the panel created here.
        initComponents();
        _tblPanel.getTable().getTableHeader().setReorderingAllowed(false);
        setSize(400,400);
    }

    private void initComponents() {
        _tblPanel = new SortableTablePanel(_headers, _data, null, -1, true);
        getContentPane().add(_tblPanel);
    }
}

/*
 * Modal dialog that lists every module set held by the SubsetAnalyzer, with name and size, and
 * collects a multi-row selection. The number of chosen rows must lie between the minimum and
 * maximum given to the constructor. The caller constructs it, makes it visible (which blocks,
 * since it is modal) and then reads getSelectedManagers. Done rejects an out-of-range count with a
 * message and keeps the dialog open. Cancel clears the result.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A dialog the enables to select a subset of subset managers.
 */
public class ManagersSelectionDialog extends JDialog {

    private SubsetAnalyzer _applic = null;

    /** The main table panel */
    private SortableTablePanel _pnlTable = null;

    /** The Done button */
    private JButton _btnDone = null;
    /** The Cancel button */
    private JButton _btnCancel = null;

    /**
     * Stays null until Done accepts a selection; Cancel sets it back to null.
     */
    private AbstractList _selected = null;

    /**
     * Both limits are overwritten by the constructor, so these defaults matter only to the field
     * declarations.
     */
    private int _minNeeded = 2; //minimum number of managers needed
    private int _maxNeeded = 2; //maximum number of managers needed

    /** Constructor */
    public ManagersSelectionDialog(Frame owner, SubsetAnalyzer applic, int minNeeded, int maxNeeded) {
        super(owner, "Module set selection", true);
        _applic = applic;
        _minNeeded = minNeeded;
        _maxNeeded = maxNeeded;

        initComponents();
    }

    private void initComponents(){
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        String[] titles = {"Name", "Size"};
        // The rows are built once here, so module sets added to the analyzer later do not appear
        // in this dialog.
        Object[][] data = new Object[_applic.getSubsetManagers().length][2];
        for (int k=0; k<_applic.getSubsetManagers().length; k++){
            // Column 0 stores the manager object itself, which Done later returns.
            data[k][0] = _applic.getSubsetManager(k);
            data[k][1] = _applic.getSubsetManager(k).size();
        }

        _pnlTable = new SortableTablePanel(titles, data, null, 0, true);

        getContentPane().add(Box.createHorizontalStrut(3));
        getContentPane().add(_pnlTable);

        _btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
        _btnDone.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // check multi selection
                int[] selRows = _pnlTable.getTable().getSelectedRows();
                // Both bounds are inclusive. With limits 1 and 3, selecting 4 rows shows "between
                // 1 and 3" and leaves the dialog open.
                if (selRows.length < _minNeeded || selRows.length > _maxNeeded){
                    // The wording depends on whether the range is a single value: limits 2 and 2
                    // give "has to be 2".
                    if (_minNeeded != _maxNeeded) JOptionPane.showMessageDialog( _applic.getMainWindow(),"The number of selected module sets has to be between " + _minNeeded + " and " + _maxNeeded );
                    else if (_minNeeded==_maxNeeded) JOptionPane.showMessageDialog( _applic.getMainWindow(),"The number of selected module sets has to be " + _minNeeded );
                    // Returning without dispose lets the user change the selection and press Done
                    // again.
                    return;
                }

                _selected = new ArrayList();
                for (int k=0; k<selRows.length; k++){
                    // getValueAt goes through the table view, so each entry is the object in the
                    // row the user actually selected.
                    _selected.add(_pnlTable.getTable().getValueAt(selRows[k], 0));
                }
                dispose();
            }
        });

        _btnCancel = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
        _btnCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // A null result tells the caller the selection was abandoned.
                _selected = null;
                dispose();
            }
        });

        Box btnBox = new Box(BoxLayout.LINE_AXIS);
        btnBox.add(_btnDone);
        btnBox.add(_btnCancel);

        getContentPane().add(Box.createHorizontalStrut(3));
        getContentPane().add(btnBox);
        getContentPane().add(Box.createHorizontalStrut(3));

        setSize(300, 250);
        setLocation(300, 200);
    }

   /**
    * A list of the selected column-0 objects after Done, or null if the dialog was cancelled or
    * never confirmed.
    */
   public AbstractList getSelectedManagers(){
        return _selected;
    }

}

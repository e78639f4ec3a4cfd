/*
 * Modal dialog that lists the interactors of an InteractionMap, minus a caller-given exclusion
 * set, and records which one the user picks. The caller builds it, then calls showDialog with the
 * excluded collection. That fills the one-column table and blocks in setVisible until Add or
 * Cancel disposes the dialog. Afterwards getSelectedInteractor returns the pick, or null. Each
 * table row holds the Interactor object itself, so the Add handler reads it straight back from the
 * panel's data.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.view.lists.StyleConstants;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * A dialog for selecting an interactor to add.
 */
public class InteractorAdditionDialog extends JDialog {

    /**
     * Graph whose nodes supply the rows; assigned once by the constructor and read on every
     * showDialog.
     */
    InteractionMap _im = null;

    /** The main table panel */
    SortableTablePanel _tblInts = null;

    /** The Add button */
    JButton _btnAdd = null;
    /** The Cancel button */
    JButton _btnCancel = null;

    /**
     * Outcome of the last showing: null before any showing, after Cancel, or after Add with no row
     * selected.
     */
    Interactor _selected = null;

    /** Constructor */
    public InteractorAdditionDialog(Frame owner, InteractionMap im) {
        // The true flag makes the dialog modal, which is why showDialog returns only after a
        // button has closed it.
        super(owner, "Interactor Selection", true);
        _im = im;
        initComponents();
    }

    private void initComponents(){
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        String[] titles = {"Interactors"};
        // Starts with no rows; updateList replaces the data each time the dialog is shown.
        _tblInts = new SortableTablePanel(titles, new Object[][]{}, null, 0, true);
        StyleConstants.styleTable(_tblInts.getTable());

        getContentPane().add(Box.createHorizontalStrut(3));
        getContentPane().add(_tblInts);

        _btnAdd = new JButton("Add");
        _btnAdd.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                int selRow = _tblInts.getTable().getSelectedRow();
                // getSelectedRow gives -1 when nothing is selected, so Add then ends exactly like
                // Cancel.
                if (selRow == -1){
                    _selected = null;
                }
                else{
                    // Column 0 holds the Interactor placed there by updateList, so the cast
                    // matches what was stored.
                    _selected = (Interactor)_tblInts.getData()[selRow][0];
                }
                dispose();
            }
        });

        _btnCancel = new JButton("Cancel");
        _btnCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                _selected = null;
                dispose();
            }
        });

        Box btnBox = new Box(BoxLayout.LINE_AXIS);
        btnBox.add(_btnAdd);
        btnBox.add(_btnCancel);

        getContentPane().add(Box.createHorizontalStrut(3));
        getContentPane().add(btnBox);
        getContentPane().add(Box.createHorizontalStrut(3));
        
        setSize(120, 300);
        setLocation(300, 200);
    }

    public void showDialog(Collection excluded){
        updateList(excluded);
        setVisible(true);
    }

    /**
     * Rebuilds the rows from the map's node iterator, skipping any node the excluded collection
     * contains; excluded must not be null. For example nodes A, B, C with excluded {B} give the
     * rows [A] and [C].
     */
    private void updateList(Collection excluded){
        AbstractList rows = new ArrayList();
        for (Iterator i=_im.nodesIterator(); i.hasNext();){
            Interactor n = (Interactor)i.next();
            if (excluded.contains(n)){
                continue;
            }
            rows.add(new Interactor[]{n});
        }
        // A correctly sized array lets toArray fill it in place, keeping iteration order.
        Interactor[][] rowsArr = new Interactor[rows.size()][1];
        rows.toArray(rowsArr);
        _tblInts.setData(rowsArr);
    }

    public Interactor getSelectedInteractor(){
        return _selected;
    }

}

/*
 * Modal dialog in which the user picks a database from the manager in a combo box, then one or
 * more of its annotation sets from a sortable table. Choosing another database rebuilds the table
 * from that database's sets. Select stores the sets of the chosen rows and closes the dialog.
 * Cancel sets the selection back to null and closes it. Because the dialog is modal, callers read
 * getSelectedDB and getSelectedSets after setVisible returns.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class AnnotationSetSelectionDialog extends JDialog
{
    
    private AnnotationDBManager _dbs;
    
    /**
     * Starts as the manager's first database, which is also the combo box's first item, and then
     * follows the combo box; buildTableData reads it.
     */
    AnnotationDB _selectedDB = null;
    JComboBox _cmbDBs;
    SortableTablePanel _pnlSets;    
    /**
     * Null until Select is pressed; Cancel resets it to null, so a cancel can be told apart from
     * Select with no rows chosen, which gives an empty list.
     */
    private AbstractList<AnnotationSet> _selectedSets = null;
    private Set<String> _bgSet;
    
    /**
     * Creates a new instance of AnnotationSetSelectionDialog
     */
    public AnnotationSetSelectionDialog(Frame owner, AnnotationDBManager dbs, Set<String> bgSet)
    {
        super(owner, "Annotation Set Selection", true);
        this._dbs = dbs;
        // Assumes the manager holds at least one database.
        _selectedDB = _dbs.getDBs().get(0);
        
        this._bgSet = bgSet;
        
        // initComponents builds the first table from _selectedDB, so the field must be set before
        // this call.
        initComponents();            
        setSize(400,400);
        setLocation(350,200);        
    }
    
    
    public AnnotationDB getSelectedDB()
    {
        return _selectedDB;
    }
    
    
    public AbstractList<AnnotationSet> getSelectedSets()
    {
       return _selectedSets;
    }
    
    private void initComponents()
    {
        // The Vector copies the manager's list at this point, so databases added later do not
        // appear in the combo box.
        _cmbDBs = new JComboBox(new Vector(_dbs.getDBs()));
        _cmbDBs.setMaximumSize(new Dimension(150, 30));
        _cmbDBs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _selectedDB = (AnnotationDB)_cmbDBs.getSelectedItem();
                Object[][] data = buildTableData();
                _pnlSets.setData(data);
            }
        });
            
        // buildTableData does not touch _pnlSets, so it can run before the panel exists and supply
        // the panel's initial data.
        Object[][] data = buildTableData();
        String[] headers = {"Set", "Total", "In background"};
        
        _pnlSets = new SortableTablePanel(headers, data, null, 0, true);    
        
        Box pnlButtons = new Box(BoxLayout.LINE_AXIS);
        pnlButtons.setMaximumSize(new Dimension(200,35));
        JButton btnSelect = new JButton("Select");
        btnSelect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A fresh list on each press; with no rows selected it stays empty rather than
                // null.
                _selectedSets = new ArrayList<AnnotationSet>();
                int[] selectedRows = _pnlSets.getTable().getSelectedRows();
                for(int selRow : selectedRows)
                    _selectedSets.add((AnnotationSet)_pnlSets.getData()[selRow][0]);
                dispose();
            }
        });
        
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _selectedSets = null;
                dispose();
            }
        });
        
        pnlButtons.add(btnSelect);
        pnlButtons.add(btnCancel);
        
                
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        getContentPane().add(_cmbDBs);
        getContentPane().add(_pnlSets);
        getContentPane().add(pnlButtons);
    }
    
    /**
     * Returns one row per set of _selectedDB, holding the set and its size; the array is sized
     * from the collection, so count ends equal to its length.
     */
    Object[][] buildTableData(){
        Collection<AnnotationSet> sets = _selectedDB.getAnnotationSets();
        Object[][] outData = new Object[sets.size()][];
        int count = 0;
        for (AnnotationSet set : sets)
            outData[count++] = new Object[] {set, set.size(), 0};
        return outData;
    }
}

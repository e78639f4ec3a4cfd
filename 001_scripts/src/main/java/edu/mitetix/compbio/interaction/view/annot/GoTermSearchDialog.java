/*
 * Modal dialog that searches an ontology's terms by name and lets the user choose some of them. A
 * search walks the DAG's terms in iteration order and keeps those whose name contains the typed
 * text. Each kept term becomes a row of ID, term, level, namespace and mapped gene count, and the
 * rows replace the table contents. The check button copies the selected rows' terms into _terms
 * and closes the dialog, so callers read getSelectedTerms after the modal setVisible returns.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.gui.display.SortableTablePanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GoTermSearchDialog extends JDialog
{
    /**
     * Caps the matches one search collects: the loop stops once the row list grows past this
     * value.
     */
    public final int MAX_ROWS = 100;
    private JTextField _txtSearchField = new JTextField();    
    private OntologyDAG _ont = null;
    private OntologyMapping _mapping = null;
    private SortableTablePanel _pnlResults = null;
    /**
     * Null until the check button runs updateSelected; then one entry per selected row, which may
     * be zero entries.
     */
    private OntologyTerm[] _terms = null;
    
    /** Creates a new instance of GoTermSearchDialog */
    public GoTermSearchDialog(Frame owner, OntologyMapping mapping)
    {
        super(owner, "GO Term Finder", true);
        // The DAG is taken from the mapping once here and reused by every search; mapping must not
        // be null.
        this._ont = mapping.getOntologyDAG();
        this._mapping = mapping;
        initComponents();
        setSize(300,400);
        setLocation(350, 250);
    }
    
    private void initComponents()
    {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        
        
        JLabel lblSearchTerm = new JLabel("Search for:");
        Box termBox = new Box(BoxLayout.LINE_AXIS);
        termBox.add(lblSearchTerm);
        termBox.add(_txtSearchField);
        JButton btnSearch = new JButton("Search");
        btnSearch.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {search();}
        });
        termBox.add(btnSearch);
        termBox.setMaximumSize(new Dimension(400, 50));
        getContentPane().add(termBox);
        
        // The table starts empty and is filled only by search.
        Object[][] data = new Object[][] {};
        String[] headers = {"ID", "Category", "Level", "Namespace", "Size"};
        _pnlResults = new SortableTablePanel(headers, data, null, 0, true);
        getContentPane().add(_pnlResults);
        
        JButton btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
        btnDone.setMaximumSize(new Dimension(400, 50));
        btnDone.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
            {
                // The selection is captured before the dialog closes, so getSelectedTerms has it
                // once the modal call returns.
                updateSelected();
                dispose();
            }
        });
        getContentPane().add(btnDone);
    }
    
    private void updateSelected(){
        int[] selected = _pnlResults.getTable().getSelectedRows();
        _terms = new OntologyTerm[selected.length];
        Object[][] sorted = _pnlResults.getData();
        for (int k = 0; k < _terms.length; k++)
            _terms[k] = (OntologyTerm)sorted[selected[k]][1];            
    }
    private void search()
    {
        Iterator i = _ont.getTerms().iterator();
                
        AbstractList<Object[]> rows = new ArrayList<Object[]>();
        while(i.hasNext())
        {
            OntologyTerm term = (OntologyTerm)i.next();
            // A case-sensitive substring match on the term name, reading the field's text afresh
            // for each term.
            if (term.getName().indexOf(_txtSearchField.getText()) == -1) continue;            
            int level = _ont.getLevel(term);
            // getGenes must return a non-null collection for every matched term, or size() throws
            // and the search stops.
            rows.add(new Object[] {term.getID(), term, Integer.valueOf(level), term.getNameSpace(), Integer.valueOf(_mapping.getGenes(term).size())});
            if (rows.size() > MAX_ROWS) break;
        }
        Object[][] data = new Object[rows.size()][];
        rows.toArray(data);
        // Each search replaces the previous results wholesale rather than appending to them.
        _pnlResults.setData(data);
    }
    
    public OntologyTerm[] getSelectedTerms()
    {
        // Returns the array itself, not a copy, and null if the check button was never pressed.
        return _terms;
    }
}

/*
 * Shows one table row per annotation set of a database, with the set's gene count and how many of
 * its gene IDs overlap a background set. initData and initHeaders supply the rows and column
 * titles to the inherited table dialog. A double-click on a row opens a gene summary for the
 * AnnotationSet stored in that row's first column.
 */
package edu.mitetix.compbio.interaction.view.annot;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.view.dialog.TableDisplayDialog;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Set;

public class AnnotationDBSummaryDialog extends TableDisplayDialog
{    
    private AnnotationDB _annotDB = null;    
    private Set<String> _bgSet = null;
    
    /**
     * Creates a new instance of AnnotationDBSummaryDialog
     */
    public AnnotationDBSummaryDialog(Frame owner, AnnotationDB annotDB, Set<String> bgSet, final GeneDB domain)
    {
        // The title reads annotDB before the field is assigned, so a null annotDB fails right
        // here.
        super(owner, "Annotation DB with " + annotDB.sizeAnnotations() +" annotations");
        _annotDB = annotDB;
        _bgSet = bgSet;
        
        initComponents();
        this._pnlTable.getTable().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                super.mousePressed(evt);
                // A single click only selects a row; the summary opens only when the click count
                // reaches two or more.
                if (evt.getClickCount() < 2) return;
                int row = _pnlTable.getTable().getSelectedRow();                
                if (row != -1)
                {
                    // Column 0 holds the AnnotationSet object itself rather than a name, so the
                    // cast recovers it directly.
                    AnnotationSet as =(AnnotationSet) _pnlTable.getData()[row][0];
                    AnnotationSetSummaryDialog assd = new AnnotationSetSummaryDialog(owner, as, domain);
                    assd.setVisible(true);
                }
            }
        });

    }
        
    protected Object[][] initData()
    {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (AnnotationSet as : _annotDB.getAnnotationSets())
        {
            int size = as.size();
            rows.add(new Object[] {as,
                                    Integer.valueOf(size),
                                    Integer.valueOf(CollectionUtil.sizeOverlap(as.getGeneIds(), _bgSet))});
        }
        // toArray fills the pre-sized array in place, giving one row per annotation set.
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray(rowsArr);
        return rowsArr;
    }
    
    protected String[] initHeaders()
    {
        return new String[] {"Annotation", "# of genes", "In background"};
    }
}

/*
 * Table dialog comparing all of the analyzer's module sets, one row per set. Each row holds its
 * name, subset count, node count and average subset size, then two averages for every attribute
 * that any set supports. Headers and rows each gather the attribute union into a TreeSet, so both
 * walk the attributes in the same sorted order and the cells line up with their titles.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * A table dialog that displays modules set comaprison information.
 */
public class ModuleSetComparisonSummaryDialog extends TableDisplayDialog {

    /** The main table panel */
    private SortableTablePanel _pnlTable = null;

    private SubsetAnalyzer _applic;

    /** Constructor */
    public ModuleSetComparisonSummaryDialog(Frame owner, SubsetAnalyzer applic) {
        super(owner, "Module set comparison summary");
        _applic = applic;
        initComponents();
    }

    protected String[] initHeaders(){
        AbstractList<String> titles = new ArrayList(Arrays.asList(new String[]{"Module set", "Total subsets", "Total nodes", "Average size"}));
        // The TreeSet removes duplicates and sorts, so an attribute supported by several sets gets
        // a single pair of columns.
        TreeSet<String> attribs = new TreeSet();
        for (ModuleSet sm : _applic.getSubsetManagers()){
            attribs.addAll(sm.getSupportedAttribs());
        }
        for (String attrib : attribs){
            // Two columns per attribute: attributes {x, y} give 4 fixed plus 4 attribute columns,
            // 8 in all.
            titles.add("Average " + attrib);
            titles.add("WAverage " + attrib);
        }
        String[] titleArr = new String[titles.size()];
        titles.toArray(titleArr);
        return titleArr;
    }

    protected Object[][] initData(){
        // get all supported attributes..
        TreeSet<String> attribs = new TreeSet();
        for (ModuleSet sm : _applic.getSubsetManagers()){
            attribs.addAll(sm.getSupportedAttribs());
        }

        // run over all module sets
        ArrayList<Object[]> rows = new ArrayList();
        for (ModuleSet sm : _applic.getSubsetManagers()){
            AbstractList<Object> row = new ArrayList();
            row.add(sm.getName());
            row.add(sm.size());
            row.add(sm.getAllInteractors().size());
            row.add(sm.getAverageSubsetSize());
            for (String attrib : attribs){
                // The false call fills the "Average" column and the true call the "WAverage"
                // column, following the header order.
                row.add(sm.getAverageAttribute(attrib, false));
                row.add(sm.getAverageAttribute(attrib, true));
            }
            // Each row list is turned into an Object[] so it fits the two-dimensional table data.
            rows.add(row.toArray());
        }
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray(rowsArr);
        return rowsArr;
    }
}

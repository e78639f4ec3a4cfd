/*
 * Table dialog with one row per module of a ModuleSet. Each row holds the module, its node count,
 * its count of nodes with the "Node with data" property, and then each extended attribute value.
 * buildData and getHeaders are static so the same table can be produced without opening the
 * dialog. Their column layouts must agree: three fixed columns, then the attributes in
 * getExtendedSupportedAttribs order.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Represents a table dialog that displays a summary of contributed attributes
 * info for all modules.
 */
public class ModuleAttributesSummaryDialog extends TableDisplayDialog {

    private SubsetAnalyzer _applic;
    private ModuleSet _sa;

    /** Constructor */
    public ModuleAttributesSummaryDialog(Frame owner, SubsetAnalyzer applic, ModuleSet sa) {
        super(owner, "Module Attributes Summary");
        _applic = applic;
        _sa = sa;
        initComponents();
    }

    protected Object[][] initData(){
        // Passes the stored headers because buildData sizes each row from the header count.
        return buildData(_sa, _headers);
    }

    public static Object[][] buildData(ModuleSet sm, String[] headers){
        ArrayList<Object[]> rows = new ArrayList();
        AbstractList<String> attribs = sm.getExtendedSupportedAttribs();

        for (int k=0; k<sm.size(); k++){
            // With headers from getHeaders the width is 3 plus the attribute count. For example,
            // two attributes give 5 cells, indices 0 to 4.
            Object[] row = new Object[headers.length];
            Module is = sm.getSubset(k);

            row[0] = is;
            row[1] = is.size();
            row[2] = is.sizeWithProperty("Node with data");
            
            for (int j=0; j<attribs.size(); j++){
                // The offset of 3 skips the module, total and front-node columns.
                row[3+j] = is.getAttribute(attribs.get(j));
            }
            rows.add(row);
        }
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray(rowsArr);
        return rowsArr;
    }

    public static String[] getHeaders(ModuleSet sm){
        AbstractList<String> attribs = new ArrayList();
        attribs.add("Module");
        attribs.add("Total nodes");
        attribs.add("Front nodes");
        // Appended after the three fixed titles, matching buildData's 3+j offset.
        attribs.addAll(sm.getExtendedSupportedAttribs());
        String[] arr = new String[attribs.size()];
        attribs.toArray(arr);
        return arr;
    }

    protected String[] initHeaders(){
        return getHeaders(_sa);
    }

}

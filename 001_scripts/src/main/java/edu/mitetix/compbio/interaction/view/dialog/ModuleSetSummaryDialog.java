/*
 * Two-column property/value table describing the analyzer's active module set. It lists subset and
 * node counts, average subset size, the number of modules enriched under each of three enrichment
 * types, and two averages per supported attribute.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Represents a general table dialog that displays a basic summary of a module
 * set (such as the number of nodes, the number of associated subsets, etc.)
 *
 */
public class ModuleSetSummaryDialog extends TableDisplayDialog {

    /** The main table panel */
    private SortableTablePanel _pnlTable = null;

    private SubsetAnalyzer _applic;

    /** Constructor */
    public ModuleSetSummaryDialog(Frame owner, SubsetAnalyzer applic) {
        super(owner, "Module set summary");
        _applic = applic;
        initComponents();
        // pack runs after initComponents so the window is sized to the table just built.
        setLocation(300, 200);
        pack();
    }

    protected Object[][] initData(){
        ArrayList<Object[]> rows = new ArrayList();
        // The active module set is read once when the rows are built, so a later change of active
        // set is not reflected.
        ModuleSet sa = _applic.getActiveModuleSet();
        rows.add(new Object[]{"Total subsets", sa.size()});
        rows.add(new Object[]{"Total nodes", sa.getAllInteractors().size()});
        rows.add(new Object[]{"Average size", sa.getAverageSubsetSize()});
        rows.add(new Object[]{"Enriched by TANGO", sa.sizeWithEnrichment(Module.EnrichmentType.TANGO)});
        rows.add(new Object[]{"Enriched by PRIMA", sa.sizeWithEnrichment(Module.EnrichmentType.PRIMA)});
        rows.add(new Object[]{"Enriched with annotation", sa.sizeWithEnrichment(Module.EnrichmentType.ANNOTATION)});
        // Each attribute adds two rows. For example, two attributes give 6 fixed rows plus 4, 10
        // in all.
        for (String attrib : sa.getSupportedAttribs()){
            // Here the true flag fills the "Average" row and the false flag the "WAverage" row.
            rows.add(new Object[]{"Average " + attrib, sa.getAverageAttribute(attrib, true)});
            rows.add(new Object[]{"WAverage " + attrib, sa.getAverageAttribute(attrib, false)});
        }
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray(rowsArr);
        return rowsArr;
    }

    protected String[] initHeaders(){
        return new String[]{"Property", "Value"};
    }

}

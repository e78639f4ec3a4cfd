/*
 * Table dialog listing, for one module, each of its node identifiers that also belongs to an
 * annotation set, with the gene name from GeneDB and the set itself. initData pairs every
 * annotation set in the database with the module's identifiers.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The description of a dialog that allows viewing a summary of a single module annotation information
 */
public class ModuleAnnotationsSummary extends TableDisplayDialog {

    /** The general data about annotation sets */
    private AnnotationDB _annotDB = null;
    /**
     * Module whose node identifiers are matched against each annotation set's genes.
     */
    private Module _is = null;
    private GeneDB _domain = null;


    public ModuleAnnotationsSummary(Frame owner, AnnotationDB annotDB, Module is, GeneDB domain) {
        super(owner, "Module annotations");
        _annotDB = annotDB;
        _is = is;
        _domain = domain;
        initComponents();
    }

    protected Object[][] initData(){
        ArrayList<Object[]> rows = new ArrayList();

        // Gives one row per pair of set and shared identifier. An identifier found in two sets
        // yields two rows, and sets sharing nothing add none.
        for (AnnotationSet as : _annotDB.getAnnotationSets()){
            // compute overlap
            Collection<String> overlap = CollectionUtil.getOverlap(as.getGenes(), _is.getNodeIdentifiers());
            
            for (String id : overlap){
                String symbol = "";
                GeneDBEntry vue = _domain.getEntry(id);
                // The name stays empty when the GeneDB has no entry for the identifier.
                if (vue != null) symbol = vue.getName();
                // Column 2 holds the AnnotationSet object itself, not just a label.
                rows.add(new Object[]{id, symbol, as});
            }
        }
        Object[][] rowsArr = new Object[rows.size()][];
        rows.toArray(rowsArr);
        return rowsArr;
    }

    protected String[] initHeaders(){
        return new String[]{"Identifier", "Name", "Annotation"};
    }

}

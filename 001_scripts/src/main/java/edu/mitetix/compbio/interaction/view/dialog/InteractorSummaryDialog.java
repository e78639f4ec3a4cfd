/*
 * Table dialog that summarises a given collection of interactors, one row each with the node, its
 * identifier, a description from the GeneDB and its degree. The constructor assigns the fields
 * before initComponents, so the initHeaders and initData overrides can read them. A right-click
 * with exactly two rows selected opens a message comparing the two nodes' neighbour sets in the
 * InteractionMap.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * The description of a dialog that allow to view node summary information.
 */
public class InteractorSummaryDialog extends TableDisplayDialog {

    /**
     * Used only by the right-click comparison, to fetch each node's adjacent nodes.
     */
    protected InteractionMap _im = null;
    protected GeneDB _domain = null;
    /**
     * Rows appear in this collection's iteration order.
     */
    protected Collection<Interactor> _nodes;

    /** Constructor */
    public InteractorSummaryDialog(Frame owner, InteractionMap im, Collection<Interactor> nodes, GeneDB domain) {
        super(owner, "Interactors Summary");
        _im = im;
        _domain = domain;
        _nodes = nodes;
        initComponents();
        // Added after initComponents because _pnlTable is used here, so the table must already
        // exist.
        _pnlTable.getTable().addMouseListener(new MyMouseListener());
    }

    protected String[] initHeaders(){
        return new String[]{"Name", "Identifier", "Description", "Degree"};
    }

    protected Object[][] initData(){
        AbstractList<Object> rows = new ArrayList();
        for (Interactor n : _nodes) {
            GeneDBEntry vue = _domain.getEntry(n.getIdentifier());
            // Nodes with no GeneDB entry show "-" in the description column.
            String desc = "-";
            if (vue != null) {
                desc = vue.getDescription();
            }
            // Column 0 keeps the Interactor itself so the click handler can cast it back. Degree
            // is the number of connecting edges.
            Object[] row = new Object[]{n, n.getIdentifier(), desc, n.getConnectingEdges().size()};
            rows.add(row);
        }
        Object[][] data = new Object[rows.size()][];
        rows.toArray(data);
        return data;
    }

    private class MyMouseListener extends MouseAdapter {

        public MyMouseListener() {
            super();
        }

        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);

            // Only the third mouse button triggers the comparison; other clicks just select rows.
            if (e.getButton() == MouseEvent.BUTTON3) {
                // Exactly two selected rows are required; any other count makes the click do
                // nothing.
                if (_pnlTable.getTable().getSelectedRowCount() == 2) {
                    // getSelectedRows lists indices in ascending order, so "First" is always the
                    // upper of the two selected rows.
                    int row1 = _pnlTable.getTable().getSelectedRows()[0];
                    int row2 = _pnlTable.getTable().getSelectedRows()[1];

                    Object[][] data = _pnlTable.getData();
                    Interactor n1 = (Interactor) data[row1][0];
                    Interactor n2 = (Interactor) data[row2][0];

                    Set<Interactor> ints1 = _im.getAdjacentNodes(n1);
                    Set<Interactor> ints2 = _im.getAdjacentNodes(n2);

                    int first = ints1.size();
                    int second = ints2.size();
                    // The message reports the size of each neighbour set, each one minus the
                    // other, and their overlap. For example {a,b,c} and {b,c,d} read 3, 3, 1, 1
                    // and 2.
                    int firstOnly = CollectionUtil.getSubtraction(ints1, ints2).size();
                    int secondOnly = CollectionUtil.getSubtraction(ints2, ints1).size();
                    int overlap = CollectionUtil.sizeOverlap(ints1, ints2);

                    JOptionPane.showMessageDialog(_pnlTable,
                            "First:" + first +
                            "\nSecond:" + second +
                            "\nFirst only:" + firstOnly +
                            "\nSecond only:" + secondOnly +
                            "\nOverlap:" + overlap,"Neighbor overlap",JOptionPane.INFORMATION_MESSAGE
                    );
                }
            }
        }
    }
}

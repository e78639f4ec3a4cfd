/*
 * Swing panel that chooses how rows of an expression matrix that share one id are merged, then
 * applies that choice in processData. The default choice returns the input matrix unchanged. Every
 * other choice builds an empty ExtendedDataMatrix with the input's data type and name, and
 * MatrixCollapsor fills it. The collapsor does this either through collapse with a chosen
 * CollapsingMethod or through retainFullestProbeEntry.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Methods to resolve multiple probe cases in matrix data
 */

public class MultipleProbeMatching extends JPanel {

    private JRadioButton _rbNoCollapsing;
    private JRadioButton _rbCollapseBySymbol;
    private JRadioButton _rbSelectFullest;
    private JRadioButton _rbSelectHighest;


    /**
     * C'tor - Build GUI
     */

    public MultipleProbeMatching() {
        initComponents();
    }

    private void initComponents() {
        //// Options
        _rbNoCollapsing = new JRadioButton("File does not contain multiple probes for the same id", true);
        _rbCollapseBySymbol = new JRadioButton("Average profiles");
        _rbSelectFullest = new JRadioButton("Select pattern with least missing values");
        _rbSelectHighest = new JRadioButton("Select the highest value in every condition");


        // group them
        ButtonGroup grpOpts = new ButtonGroup();
        // Grouped so that exactly one option is on at a time; no collapsing starts selected.
        grpOpts.add(_rbNoCollapsing);
        grpOpts.add(_rbCollapseBySymbol);
        grpOpts.add(_rbSelectFullest);
        grpOpts.add(_rbSelectHighest);

        // layout
        JPanel pnlOpts = new JPanel(new GridLayout(4, 1));
        pnlOpts.add(_rbNoCollapsing);
        pnlOpts.add(_rbCollapseBySymbol);
        pnlOpts.add(_rbSelectFullest);
        pnlOpts.add(_rbSelectHighest);
        add(pnlOpts);
    }

    /**
     * Processes the data using the selected collapsor
     *
     * @param data original data
     * @return collapsed data
     */
    public ExtendedDataMatrix processData(ExtendedDataMatrix data) {

        // In this case no new matrix is built and the caller gets the same object back.
        if (_rbNoCollapsing.isSelected()) {
            return data;
        }

        // collapse according to selection
        MatrixCollapsor collapsor = new MatrixCollapsor();
        ExtendedDataMatrix newMat = new ExtendedDataMatrix(data.getDataType(), data.getName());

        // The averaging and highest-value modes share the same collapse call grouped by probe and
        // differ only in the method set just before it.
        if (_rbCollapseBySymbol.isSelected()) {
            collapsor.setMethod(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
            collapsor.collapse(data, newMat, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
        } else if (_rbSelectFullest.isSelected()) {
            // This mode uses its own collapsor entry point and sets no CollapsingMethod.
            collapsor.retainFullestProbeEntry(data, newMat);
        } else if (_rbSelectHighest.isSelected()) {
            collapsor.setMethod(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
            collapsor.collapse(data, newMat, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
        }

        return newMat;
    }
}

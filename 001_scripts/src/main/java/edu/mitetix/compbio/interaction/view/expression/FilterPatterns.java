/*
 * Swing panel that lets the user choose one of five filtering modes for an expression matrix and
 * then applies that choice in processData. The four real filters also need a parameter: either a
 * top-N count or a threshold. The upper radio group controls whether the lower parameter group is
 * enabled, through disableAll and enableNumberCount. The lower buttons in turn decide which text
 * field is editable. processData reads the selections at call time, maps them to a
 * PatternDescriptorType and a FilterMethod, and fills a fresh ExtendedDataMatrix through
 * MatrixDataValuesFilter.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * GUI for filtering Matrix data
 */

public class FilterPatterns extends JPanel {

    /**
     * Top-level choice that starts selected; while it is selected, processData hands back its
     * input object unchanged.
     */
    JRadioButton _rbNoFiltering;
    JRadioButton _rbVariation;
    /**
     * _rbCount and _rbThreshold form a second, independent button group whose enabled state
     * follows the top-level choice.
     */
    JRadioButton _rbCount;

    JRadioButton _rbThreshold;
    JRadioButton _rbFoldChange;
    JRadioButton _rbAbsoluteVal;
    JRadioButton _rbDifference;

    /**
     * Default texts: 1000 for count mode and 2 for threshold mode; both are parsed only when
     * processData runs, not when typed.
     */
    JTextField _txtCount = new JTextField("1000");
    JTextField _txtThreshold = new JTextField("2");

    /**
     * C'tor - Build GUI
     */

    public FilterPatterns() {
        initComponents();
    }

    /**
     * Only disables the parameter controls and leaves their selection alone, so choosing a filter
     * again brings back the earlier count or threshold choice.
     */
    private void disableAll() {
        _rbThreshold.setEnabled(false);
        _rbCount.setEnabled(false);
        _txtCount.setEnabled(false);
        _txtThreshold.setEnabled(false);
    }

    /**
     * Runs when any of the four filtering options is clicked. It enables both sub-options, then
     * only the text field of the current sub-option. _rbCount is enabled just above, so the count
     * field is enabled whenever threshold is not selected.
     */
    void enableNumberCount() {
        _rbThreshold.setEnabled(true);
        _rbCount.setEnabled(true);
        if (_rbThreshold.isSelected()) {
            _txtThreshold.setEnabled(true);
        } else if (_rbCount.isEnabled()) {
            _txtCount.setEnabled(true);
        }
    }

    private void initComponents() {
        //// Options
        // No Filtering
        _rbNoFiltering = new JRadioButton("Use all the probes in the matrix", true);
        _rbNoFiltering.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                disableAll();
            }
        });

        // filter by variance
        _rbVariation = new JRadioButton("Filter based on expression pattern variance:");
        _rbVariation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableNumberCount();
            }
        });

        // filter by absolute value
        _rbAbsoluteVal = new JRadioButton("Filtering based on maximum absolute value:");
        _rbAbsoluteVal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableNumberCount();
            }
        });

        // filter by fold change
        _rbFoldChange = new JRadioButton("Filtering based on maximum/minimum fold change:");
        _rbFoldChange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableNumberCount();
            }
        });

        // filter by difference
        _rbDifference = new JRadioButton("Filtering based on maximum-minimum difference:");
        _rbDifference.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enableNumberCount();
            }
        });

        // group them
        ButtonGroup grpOpts = new ButtonGroup();
        grpOpts.add(_rbNoFiltering);
        grpOpts.add(_rbVariation);
        grpOpts.add(_rbAbsoluteVal);
        grpOpts.add(_rbFoldChange);
        grpOpts.add(_rbDifference);

        //// Sub Options
        _rbCount = new JRadioButton("Select highest ranking patterns", true);
        _rbCount.setEnabled(false);
        _txtCount.setEnabled(false);
        _rbCount.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _txtCount.setEnabled(true);
                _txtThreshold.setEnabled(false);
            }
        });

        _rbThreshold = new JRadioButton("Select patterns with values above threshold");
        _rbThreshold.setEnabled(false);
        _txtThreshold.setEnabled(false);
        _rbThreshold.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _txtCount.setEnabled(false);
                _txtThreshold.setEnabled(true);
            }
        });

        // group them
        ButtonGroup grpSubOpts = new ButtonGroup();
        grpSubOpts.add(_rbCount);
        grpSubOpts.add(_rbThreshold);

        // layout
        JPanel pnlOpts = new JPanel();
        // Five rows of two cells: each filtering radio button sits beside a vertical strut in the
        // second column.
        pnlOpts.setLayout(new GridLayout(5, 2));
        pnlOpts.add(_rbNoFiltering);
        pnlOpts.add(Box.createVerticalStrut(5));
        pnlOpts.add(_rbVariation);
        pnlOpts.add(Box.createVerticalStrut(5));
        pnlOpts.add(_rbAbsoluteVal);
        pnlOpts.add(Box.createVerticalStrut(5));
        pnlOpts.add(_rbFoldChange);
        pnlOpts.add(Box.createVerticalStrut(5));
        pnlOpts.add(_rbDifference);
        pnlOpts.add(Box.createVerticalStrut(5));

        JPanel pnlParams = new JPanel();
        pnlParams.setLayout(new GridLayout(2, 2));
        pnlParams.add(_rbCount);
        pnlParams.add(_txtCount);
        pnlParams.add(_rbThreshold);
        pnlParams.add(_txtThreshold);
        pnlParams.setBorder(MetaRegBorderFactory.createTitledBorder("Parameters:"));

        // GridLayout makes all cells the same size, so the empty label in the third cell keeps
        // each of the two panels at a third of the height.
        setLayout(new GridLayout(3, 1));
        add(pnlOpts);
        add(pnlParams);
        add(new JLabel());
    }

    /**
     * Processes the data using the selected filter
     *
     * @param data original data
     * @return filtered data
     */
    public ExtendedDataMatrix processData(ExtendedDataMatrix data) {

        // No copy is made in this case; the caller gets the same matrix object back.
        if (_rbNoFiltering.isSelected()) {
            return data;
        }

        // filtering algorithm
        PatternDescriptorType desc = null;
        // Reaching here means one of these four buttons is selected, since the group is exclusive
        // and the no-filtering case has returned.
        if (_rbVariation.isSelected())
            desc = PatternDescriptorType.VARIANCE;
        else if (_rbAbsoluteVal.isSelected())
            desc = PatternDescriptorType.ABSOLUTE_VALUE;
        else if (_rbFoldChange.isSelected())
            desc = PatternDescriptorType.MAX_MIN_RATIO;
        else if (_rbDifference.isSelected())
            desc = PatternDescriptorType.MAX_MIN_DIFFERENCE;


        MatrixDataValuesFilter mdvf = null;
        // Non-numeric text makes parseInt or parseFloat throw NumberFormatException, which is not
        // caught here. For example, count text "1000" becomes int 1000 with BY_NUMBER, and
        // threshold text "2" becomes 2.0f with BY_THRESHOLD.
        if (_rbCount.isSelected()) {
            mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER, desc, Integer.parseInt(_txtCount.getText()));
        } else if (_rbThreshold.isSelected()) {
            mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, desc, Float.parseFloat(_txtThreshold.getText()));
        }

        // The output starts empty with the input's data type and name; filter reads from data and
        // writes the kept patterns into newMat.
        ExtendedDataMatrix newMat = new ExtendedDataMatrix(data.getDataType(), data.getName());
        mdvf.filter(data, newMat);

        return newMat;
    }


}

/*
 * A bordered panel headed "Infered" that shows the predicted variables as a scrollable check list
 * backed by a VariableCheckList, with multiple-interval selection. It keeps the application and
 * model id passed to it alongside the list model. It offers the same model-swapping and selection
 * methods as the observed panel: setListModel replaces the model of the existing view, and
 * addToSelection and clearSelection act on that view.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.ModelID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

/**
 * Contains a check list of the infered variables.
 */
public class PredictionPredictedPanel extends JPanel {
    private Application _applic = null;
    private ModelID _id;

    private VariableCheckList _listModel = null;
    private JScrollPane _spListView;
    private VariablesCheckListView _varList;
    private JLabel _lblHeader;
    private JPanel _pnlButtons;

    public PredictionPredictedPanel(VariableCheckList varList, Application applic, ModelID m_id) {
        _listModel = varList;
        _applic = applic;
        _id = m_id;
        // initComponents sets the BorderLayout before initListView adds the scroll pane with a
        // CENTER constraint. _varList must exist before setListModel or the selection methods are
        // used.
        this.initComponents();
        this.initListView();
        // This call runs after the setSize(200, 300) in initComponents, so the panel ends up 100
        // by 300.
        this.setSize(100, 300);
    }

    /**
     * Reuses the view created in the constructor and points it at the new model instead of
     * building another view.
     */
    public void setListModel(VariableCheckList vl) {
        _listModel = vl;
        _varList.setModel(_listModel);
        _varList.repaint();
    }

    public VariableCheckList getListModel() {
        return _listModel;
    }

    /**
     * Reports what the toolkit reports, whether or not the list is empty.
     */
    public boolean isDisplayable() {
        return super.isDisplayable();
    }

    public void clearSelection() {
        _varList.clearSelection();
    }

    public void addToSelection(Object value) {
        // Scans the list linearly with equals; only the first matching index is added to the
        // selection.
        for (int index = 0; index < _listModel.getSize(); index++)
            if (_listModel.getElementAt(index).equals(value)) {
                _varList.addSelectionInterval(index, index);
                break;
            }
    }

    private void initListView() {
        _varList = new VariablesCheckListView(_listModel);
        _varList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _spListView = new JScrollPane(_varList);
        this.add(_spListView, BorderLayout.CENTER);
    }

    public void setHeaderVisibility(boolean b) {
        _lblHeader.setVisible(b);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        _pnlButtons = new javax.swing.JPanel();
        _lblHeader = new javax.swing.JLabel();

        this.setLayout(new java.awt.BorderLayout());

        this.setBorder(new javax.swing.border.EtchedBorder());
        this.add(_pnlButtons, java.awt.BorderLayout.SOUTH);

        _lblHeader.setFont(new java.awt.Font("Dialog", //NOI18N
                                              java.awt.Font.BOLD | java.awt.Font.ITALIC, 14));
        _lblHeader.setForeground(new java.awt.Color(2, 133, 208));
        _lblHeader.setText("Infered");
        this.add(_lblHeader, java.awt.BorderLayout.NORTH);

        this.setSize(200, 300);
    }
}

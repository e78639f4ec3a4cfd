/*
 * A bordered panel that shows a headed, scrollable list of variable check boxes backed by a
 * VariableCheckList, with multiple-interval selection. The constructor builds the header and the
 * button area first and the list view second. setListModel swaps the backing model of the existing
 * view, while addToSelection and clearSelection drive the view's selection.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

public class PredictionObservedPanel
        extends JPanel {
    private VariableCheckList _listModel = null;
    private JScrollPane _spListView;
    private VariablesCheckListView _condList;
    private JLabel _lblHeader;
    private JPanel _pnlButtons;

    public PredictionObservedPanel(VariableCheckList varList) {
        _listModel = varList;
        // initComponents must run first, because it installs the BorderLayout that the list view
        // is later added into with a CENTER constraint. initListView creates _condList, which
        // setListModel and the selection methods rely on.
        this.initComponents();
        this.initListView();
    }

    public void setListModel(VariableCheckList vl) {
        _listModel = vl;
        _condList.setModel(_listModel);
        _condList.repaint();
    }

    public VariableCheckList getListModel() {
        return _listModel;
    }

    /**
     * Returns true whatever the state of the native peer or of the list.
     */
    public boolean isDisplayable() {
        return true;
    }

    public void clearSelection() {
        _condList.clearSelection();
    }

    public void addToSelection(Object value) {
        // Scans the list linearly, comparing each element with value through equals. Only the
        // first match is added to the selection, and no match leaves the selection unchanged.
        for (int index = 0; index < _listModel.getSize(); index++)
            if (_listModel.getElementAt(index).equals(value)) {
                _condList.addSelectionInterval(index, index);
                break;
            }
    }

    private void initListView() {
        _condList = new VariablesCheckListView(_listModel);
        _condList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _spListView = new JScrollPane(_condList);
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
        _pnlButtons = new JPanel();
        _lblHeader = new JLabel();

        this.setLayout(new BorderLayout());

        this.setBorder(new EtchedBorder());
        this.add(_pnlButtons, BorderLayout.SOUTH);

        _lblHeader.setFont(new Font("Dialog", //NOI18N
                                    Font.BOLD | Font.ITALIC, 14));
        _lblHeader.setForeground(new Color(2, 133, 208));
        _lblHeader.setText("Observed");
        this.add(_lblHeader, BorderLayout.NORTH);

        this.setSize(200, 300);
    }
}

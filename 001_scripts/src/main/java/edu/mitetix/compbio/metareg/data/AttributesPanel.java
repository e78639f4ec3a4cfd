/*
 * Swing panel that shows a list of conditions beside an attribute editor, both in one row held to
 * 450 by 300 pixels. Selecting one or more conditions in the list hands them to the
 * ConditionAttribEditor. addCondition appends new conditions to the list model, and getConditions
 * collects the list's contents keyed by name.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.conditions.ConditionsEvent;
import edu.mitetix.compbio.metareg.conditions.ConditionsList;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.forms.ConditionAttribEditor;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AttributesPanel extends JPanel {
    private Frame _owner;

    private ExtendedDataMatrix _gedb;

    private Model _model;

    private JPanel _pnlConds = new JPanel();

    /**
     * List model behind _lstConds and the store that getConditions reads.
     */
    private ConditionsList _condsModel;

    JList _lstConds;

    private JPanel _pnlAttrib = new JPanel();

    ConditionAttribEditor _attribEditor = null;

    private SortedSet _conds = new TreeSet();

    AttributesPanel(Frame owner, ExtendedDataMatrix gedb, Model model) {
        _owner = owner;
        _gedb = gedb;
        _model = model;

        initComponents();
    }

    /**
     * initConditionsPanel runs before initAttributesPanel, yet its listener uses _attribEditor;
     * this works because selection events only arrive after construction has created the editor.
     */
    private void initComponents() {
        initConditionsPanel();
        initAttributesPanel();

        JPanel _pnlLine = new JPanel();
        _pnlLine.setLayout(new GridLayout(1, 2));
        _pnlLine.add(_pnlConds);
        _pnlLine.add(_pnlAttrib);

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(_pnlLine);

        // Preferred and maximum size are both set so the BoxLayout doesn't stretch the row beyond
        // 450 by 300.
        _pnlLine.setPreferredSize(new Dimension(450, 300));
        _pnlLine.setMaximumSize(new Dimension(450, 300));
    }

    private void initConditionsPanel() {
        _condsModel = new ConditionsList();
        _lstConds = new JList(_condsModel);
        _lstConds.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // An empty selection yields an empty array, which is still passed on, so the
                // editor also learns when nothing is selected.
                Object[] objs = _lstConds.getSelectedValues();
                if (objs != null) {
                    Condition[] conds = new Condition[objs.length];
                    for (int k = 0; k < conds.length; k++)
                        conds[k] = (Condition) objs[k];
                    _attribEditor.setConditions(conds);
                }
            }
        });

        _pnlConds.setBorder(MetaRegBorderFactory.createTitledBorder("Conditions"));
        _lstConds.setVisibleRowCount(12);
        JScrollPane _jspConds = new JScrollPane(_lstConds);
        _pnlConds.setLayout(new GridLayout(1, 1));
        _pnlConds.add(_jspConds);
    }

    private void initAttributesPanel() {
        _attribEditor = new ConditionAttribEditor(_model, null);
        _pnlAttrib.setBorder(MetaRegBorderFactory.createTitledBorder("Attributes"));
        _pnlAttrib.add(_attribEditor);
    }

    /**
     * Builds a new map on each call; conditions sharing a name collapse to the one that comes last
     * in the list.
     */
    public Map<String, Condition> getConditions() {
        // Convert the data to a hash map of conditions
        Map<String, Condition> out = new HashMap<String, Condition>();
        for (int k = 0; k < _condsModel.getSize(); k++) {
            Condition cond = _condsModel.getElementAt(k);
            out.put(cond.getName(), cond);
        }
        return out;
    }

    /**
     * New conditions get id -1 and reach the list through the model's conditionAdded handler;
     * updateUI then refreshes the panel so the entry appears.
     */
    public void addCondition(String condName) {
        Condition cond = null;

        cond = new Condition(_model, -1, condName, false);

        _condsModel.conditionAdded(new ConditionsEvent(this, cond, null));

        updateUI();
    }

}

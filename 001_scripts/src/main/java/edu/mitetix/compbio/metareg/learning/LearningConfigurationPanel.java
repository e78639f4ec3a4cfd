/*
 * Form for choosing the variable to refine, its candidate parents, a significance threshold and a
 * working path. The parent picker moves selected entries from a list of all variables into
 * _parentSet, which the inner list model reads directly. That model fires no change events, so
 * every add or remove forces a repaint with updateUI. Getters expose the current choices to the
 * dialog, and the threshold text is parsed only when getThreshold is called.
 */
package edu.mitetix.compbio.metareg.learning;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.prediction.config.PredictionPathPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class LearningConfigurationPanel extends JPanel {
    private JComboBox _cmbVars;

    private JList _lstVars;

    private JList _lstParents;

    private JTextField _txtThreshold;

    private PredictionPathPanel _pnlPath;

    private Model _model;

    /**
     * Ordered, duplicate-free list of the chosen parents; getLearnedParents hands out this same
     * list, not a copy.
     */
    private AbstractList<Variable> _parentSet = new ArrayList<Variable>();

    private Application _applic;

    public LearningConfigurationPanel(Application applic, Model model) {
        super();

        _applic = applic;
        _model = model;

        initComponents();

        // The default is 0.05 per condition, so 10 conditions give a threshold of 0.5.
        // initComponents must already have created the text field.
        String defaultThreshold = String.valueOf(0.05F * _model.getConditionsManager().sizeConditions());
        _txtThreshold.setText(defaultThreshold);
    }

    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        _cmbVars = new JComboBox();
        _cmbVars.setOpaque(true);
        _cmbVars.setMaximumSize(new Dimension(150, 30));

        // DefaultComboBoxModel selects the first element added, so getLearnedVariable returns null
        // only when the model has no variables.
        for (Variable var : _model.getVariableList()) {
            ((DefaultComboBoxModel) _cmbVars.getModel()).addElement(var);
        }

        Box boxVars = new Box(BoxLayout.LINE_AXIS);
        JLabel lblVars = new JLabel("Variable:");
        lblVars.setForeground(Color.BLUE);
        boxVars.add(Box.createHorizontalStrut(10));
        boxVars.add(lblVars);
        boxVars.add(Box.createHorizontalStrut(5));
        boxVars.add(_cmbVars);

        _lstVars = new JList(_model.getVariableList());
        _lstParents = new JList(new MyParentsListModel());

        GridBagConstraints c = new GridBagConstraints();
        JPanel boxParents = new JPanel(new GridBagLayout());

        JLabel lblAllVariables = new JLabel("Variables:");
        lblAllVariables.setForeground(Color.BLUE);

        JLabel lblParents = new JLabel("Parents:");
        lblParents.setForeground(Color.BLUE);

        // These icons are loaded from a file path relative to the working directory, unlike the
        // classpath icons in the dialog.
        JButton btnAddParent = new JButton(new ImageIcon("images/Forward24.gif"));
        btnAddParent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                LearningConfigurationPanel.this.addParents();
            }
        });

        JButton btnRemoveParent = new JButton(new ImageIcon("images/Back24.gif"));
        btnRemoveParent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                LearningConfigurationPanel.this.removeParents();
            }
        });

        Box boxParentsLeft = new Box(BoxLayout.PAGE_AXIS);
        Box boxParentsCentral = new Box(BoxLayout.PAGE_AXIS);
        Box boxParentsRight = new Box(BoxLayout.PAGE_AXIS);

        boxParentsLeft.add(lblAllVariables);
        boxParentsLeft.add(Box.createVerticalStrut(5));
        boxParentsLeft.add(new JScrollPane(_lstVars));
        boxParentsCentral.add(btnAddParent);
        boxParentsCentral.add(Box.createVerticalStrut(10));
        boxParentsCentral.add(btnRemoveParent);
        boxParentsRight.add(lblParents);
        boxParentsRight.add(Box.createVerticalStrut(5));
        boxParentsRight.add(new JScrollPane(_lstParents));

        _pnlPath = new PredictionPathPanel(_applic);

        // One constraints object is reused, so gridy 0 and ipadx 10 carry over to all three cells.
        // The outer columns stretch with weightx 1 and fill BOTH, while the middle button column
        // keeps its natural size.
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.ipadx = 10;
        c.weightx = 1.0;
        boxParents.add(boxParentsLeft, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        boxParents.add(boxParentsCentral, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        boxParents.add(boxParentsRight, c);

        Box boxThreshold = new Box(BoxLayout.LINE_AXIS);
        JLabel lblThreshold = new JLabel("Significance threshold: ");
        lblThreshold.setForeground(Color.BLUE);
        _txtThreshold = new JTextField();

        boxThreshold.add(lblThreshold);

        boxThreshold.add(_txtThreshold);

        add(boxVars);
        add(Box.createVerticalStrut(5));
        add(boxParents);
        add(Box.createVerticalStrut(5));
        add(boxThreshold);
        add(Box.createVerticalStrut(5));
        add(_pnlPath);
    }

    public String getPath() {
        return _pnlPath.getSelectedPath();
    }

    public Variable getLearnedVariable()
    {
        return (Variable) _cmbVars.getSelectedItem();
    }

    public AbstractList<Variable> getLearnedParents()
    {
        return _parentSet;
    }

    public float getThreshold() {
        // Throws NumberFormatException when the text is not a float; the dialog catches it and
        // asks for a valid threshold.
        return Float.parseFloat(_txtThreshold.getText());
    }

    void addParents() {

        for (Object o : _lstVars.getSelectedValues()) {
            Variable var = (Variable) o;

            // Skipping variables that are already chosen keeps the parent list free of duplicates
            // when the same variable is added twice.
            if (_parentSet.contains(var)) {
                continue;
            }

            _parentSet.add(var);
        }

        // MyParentsListModel fires no change events, so the list is refreshed explicitly to show
        // its new size and contents.
        _lstParents.updateUI();
    }

    void removeParents() {

        for (Object o : _lstParents.getSelectedValues()) {

            Variable var = (Variable) o;

            if (_parentSet.contains(var)) {
                _parentSet.remove(var);
            }
        }

        // The same explicit refresh as after adding, since removal also fires no event.
        _lstParents.updateUI();
    }

    /**
     * Read-only view over _parentSet; its size and elements always match the list's current
     * contents.
     */
    private class MyParentsListModel extends AbstractListModel {
        @Override
        public int getSize() {
            return _parentSet.size();
        }
        @Override
        public Object getElementAt(int index) {
            return _parentSet.get(index);
        }
    }
}

/*
 * Shows one labelled spinner for the Extend option and reports its value through getExtend.
 */
package edu.mitetix.compbio.interaction.forms;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Panel used to display available options regarding
 * the import of interaction networks
 * 
 */
public class InteractionImportOptionsPanel extends JPanel {

    private JLabel _lblNeis = new JLabel("Extend:");
    /**
     * Starts at 0 and allows whole numbers 0 to 5 in steps of 1. The integer model is why
     * getExtend can cast the value to Integer.
     */
    private JSpinner _spnNeis = new JSpinner(new SpinnerNumberModel(0, 0, 5, 1));

    public InteractionImportOptionsPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridLayout(1, 2, 8, 8));

        _lblNeis.setForeground(Color.BLUE);
        add(_lblNeis);
        add(_spnNeis);
    }

    public int getExtend() {
        return (Integer) _spnNeis.getValue();
    }
}

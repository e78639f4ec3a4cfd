/*
 * Builds a menu for one variable for choosing a simulated perturbation: a "No perturbation" item
 * plus one check item for each possible value of the variable. Choosing an item calls the model's
 * SimulationManager, which recalculates synchronously, and then the check marks are refreshed from
 * the manager's current state.
 */
package edu.mitetix.compbio.metareg.simulation;

import edu.mitetix.compbio.metareg.model.ModelUtilities;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Simulation graphical menu
 */
public class SimulationMenu extends JMenu
{
    private Variable _var;

    private SimulationManager simManager;

    private SimulationPopupMenuListener pml = new SimulationPopupMenuListener();

    /**
     * Menu item that allows to display their simulation value or allow them
     * to become perturbed (or no perturbation).
     */
    private JCheckBoxMenuItem mNoPerturbe;
    
    JCheckBoxMenuItem[] mItems;

    private JMenuItem mRemove;

    public SimulationMenu(Variable var)
    {
        super("Simulated perturbation");
        _var = var;
        initComponents();
    }

    private void initComponents()
    {
        removeAll();

        mNoPerturbe = new JCheckBoxMenuItem("No perturbation", false);
        mNoPerturbe.addActionListener(pml);
        add(mNoPerturbe);

        // The manager is taken from the variable's model, so the variable must already belong to a
        // model.
        simManager = _var.getModel().getSimulationManager();

        boolean pertubed = simManager.isPerturbed(_var);

        mNoPerturbe.setSelected(pertubed);
        
        Integer[] vals = ModelUtilities.getPossibleValues(_var);
        
        addSeparator();

        mItems = new JCheckBoxMenuItem[vals.length];
        for (int k = 0; k < vals.length; k++) {
            mItems[k] = new JCheckBoxMenuItem(vals[k].toString(), false);
            mItems[k].addActionListener(pml);
            add(mItems[k]);
        }

        updateSelections();
    }

    private void updateSelections()
    {
        boolean perturbed = simManager.isPerturbed(_var);
        mNoPerturbe.setSelected(!perturbed);

        for (int k = 0; k < mItems.length; k++) {
            // Item k is checked only when the variable is perturbed and its current value equals
            // the index k; with items labelled 0, 1 and 2 and a perturbation of 2, only the third
            // item is checked.
            mItems[k].setSelected(perturbed &&
                                  (simManager.getValue(_var).intValue() == k));
            add(mItems[k]);
        }
    }

    private class SimulationPopupMenuListener implements ItemListener,
        ActionListener
    {
        /**
         * Not used; selections are updated in actionPerformed.
         */
        public void itemStateChanged(ItemEvent e)
        {
        }

        /**
         * Used to calculate the items selection and update the
         * model accordingly.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();

            // The value applied is the item's index k, not its label, so items and values
            // correspond by position.
            if (source != mNoPerturbe) {
                for (int k = 0; k < mItems.length; k++) {
                    if (source == mItems[k])
                        simManager.setPerturbation(_var, k);
                }
            }
            else
                simManager.setPerturbed(_var, false);

            // Check marks are rebuilt from the manager after each change rather than taken from
            // the click, because a check item toggles itself when clicked.
            updateSelections();
        }
    }
}

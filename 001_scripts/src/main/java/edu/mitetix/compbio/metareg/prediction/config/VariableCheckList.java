package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;

/**
 * A list model for Multiselect variables list.
 * A list of checkboxes of variables.
 */
public class VariableCheckList extends AbstractListModel {
    // TreeSet of check boxes
    protected SortedSet _set = new TreeSet(new VariableCBComparator());
    /**
     * The map passed to adjustToVariables is kept, not copied, and the checkbox listeners write
     * state changes back into it.
     */
    protected Map _varstate;

    public VariableCheckList() {
        super();
    }


    public void clear() {
        int size = _set.size();
        _set.clear();
        if (size > 0)
            this.fireIntervalRemoved(this, 0, size - 1);
    }

    //load all the variables of the given map into the List.
    //checked states are in the values of the map.
    public void adjustToVariables(Map varstate) {
        // Every value in varstate must be a non-null Boolean, since a null value throws on
        // booleanValue.
        clear();
        _varstate = varstate;
        Iterator i = varstate.keySet().iterator();
        while (i.hasNext()) {
            Variable var = (Variable) i.next();
            Boolean b = (Boolean) varstate.get(var);
            add(var, b.booleanValue());
        }
    }

    public Object getElementAt(int index) {
        // Indices follow the comparator's order by variable comment, not insertion order. Each
        // call walks the set, so access is linear in size.
        if ((index < 0) || (index >= this.getSize()))
            throw new IllegalArgumentException("Illegal index.");

        int count = 0;
        Iterator i = _set.iterator();
        while (i.hasNext()) {
            if (count++ == index) {
                VariableCheckBox varCB = (VariableCheckBox) i.next();
                // Every returned checkbox is re-enabled, undoing any earlier setEnabled(false).
                varCB.setEnabled(true);
                return varCB;
            }
            i.next();
        }

        throw new IllegalStateException("This line should not be reached.");
    }

    /**
     * @param index
     * @return the variable that represents the checkbox at the index.
     */
    public Variable getVariableAt(int index) {
        VariableCheckBox ccb = (VariableCheckBox) getElementAt(index);
        if (ccb == null) return null;
        else
            return ccb.getVariable();
    }

    /**
     * Adds the variable to the list and creates a CB linked to it.
     *
     * @param var
     * @param state the checked state of the CB
     * @return true if the variable was added
     */
    public boolean add(Variable var, boolean state) {
        if (var == null) return false;
        // The listener is attached before setSelected, so a true state is written into _varstate
        // at once. This requires adjustToVariables to have set that map first.
        VariableCheckBox cb = new VariableCheckBox(var);
        cb.addItemListener(new VariableCBItemListener());
        cb.setSelected(state);

        // The set compares entries by comment, so a variable whose comment matches an existing
        // entry is rejected and add returns false.
        if (_set.add(cb)) {
            this.fireIntervalAdded(this, this.getIndex(cb), this.getIndex(cb));
            return true;
        }

        return false;
    }

    public int getIndex(VariableCheckBox ccb) {
        if (ccb == null)
            return -1;

        int count = 0;
        Iterator i = _set.iterator();

        while (i.hasNext()) {
            if (ccb.equals(i.next()))
                return count;
            count++;
        }
        return -1;
    }

    /**
     * Removes the variable from the List
     *
     * @param var
     * @return true if the variable was removed
     */
    public boolean remove(Variable var) {
        Iterator i = _set.iterator();
        while (i.hasNext()) {
            VariableCheckBox cur = (VariableCheckBox) i.next();
            if (cur.getVariable().equals(var)) {
                int index = this.getIndex(cur);
                _set.remove(cur);
                // The removal event covers only the removed index.
                this.fireIntervalRemoved(this, index, index);
                return true;
            }
        }
        return false;
    }

    /**
     * A class representing a checkbox for a variable,
     * labeled with the variable's comment.
     */
    class VariableCheckBox extends JCheckBox {
        Variable _var;

        VariableCheckBox(Variable var) {
            super(var.getComment());
            _var = var;
        }

        Variable getVariable() {
            return _var;
        }
    }

    public Vector getVariables() {
        Vector vars = new Vector();
        Iterator i = _set.iterator();

        while (i.hasNext()) {
            VariableCheckBox varCB = (VariableCheckBox) i.next();
            vars.addElement(varCB.getVariable());
        }

        return vars;
    }

    public void CheckAllVariables() {
        Iterator i = _set.iterator();
        while (i.hasNext()) {
            VariableCheckBox vcb = (VariableCheckBox) i.next();
            vcb.setSelected(true);
        }
    }

    /**
     * Compares two VariableCheckBoxes by comparing their variables' comments.
     */
    public class VariableCBComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // Anything other than a VariableCheckBox throws, and both variables' comments must be
            // non-null for compareTo.
            if ((!(o1 instanceof VariableCheckBox)) || (!(o2 instanceof VariableCheckBox))) {
                throw new ClassCastException();
            }

            int result = 0;
            VariableCheckBox varCB1 = (VariableCheckBox) o1;
            VariableCheckBox varCB2 = (VariableCheckBox) o2;

            Variable var1 = varCB1.getVariable();
            Variable var2 = varCB2.getVariable();

            // Two variables with equal comments compare as 0, so the set treats them as one entry.
            return (var1.getComment().compareTo(var2.getComment()));
        }
    }

    public int getSize() {
        return _set.size();
    }

    /**
     * ItemListener for VariableCheckList's checkboxes.
     */
    private class VariableCBItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent arg0) {
            VariableCheckBox vcb = (VariableCheckBox) arg0.getItem();
            // Only SELECTED and DESELECTED change the map, and the stored value is autoboxed to a
            // Boolean.
            if (arg0.getStateChange() == ItemEvent.SELECTED) {
                _varstate.put(vcb.getVariable(), true);
            } else if (arg0.getStateChange() == ItemEvent.DESELECTED) {
                _varstate.put(vcb.getVariable(), false);
            }
        }
    }
}

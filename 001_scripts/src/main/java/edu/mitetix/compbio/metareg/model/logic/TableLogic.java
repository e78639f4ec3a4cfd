package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelInstance;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A Logic that operates based on a table and a default value.
 */
public class TableLogic extends Logic {
    
    /**
     * The vector holding the values.
     */
    protected Vector<Integer> _table;
    
    /**
     * Instantiates a new table logic.
     * 
     * @param i_model
     *                the model
     */

    public TableLogic(Model i_model) {

        super(i_model);

        // Starts empty. evaluate grows it on demand, so an empty table is a valid starting state.
        _table = new Vector<Integer>();
        setType("table");
    }

    /**
     * Adds a value to the table.
     * 
     * @param i_iValue
     *                the number
     */
    public void addTableValue(int i_iValue) {
        _table.addElement(i_iValue);
    }

    /**
     * Returns the table of values.
     * 
     * @return a vector containing the values
     */
    public Vector<Integer> getTable() {
        return _table;
    }

    /**
     * Returns the numeric value at position <code>i_index</code> in the table.
     * 
     * @param i_index
     *                the position
     * @return the value
     */
    public Integer getTableValue(int i_index) {
        return _table.get(i_index);
    }

    /**
     * Sets the table of values.
     * 
     * @param table
     *                a Vector holding the values
     */
    public void setTable(Vector<Integer> table) {
        _table = table;
    }

    /**
     * Looks up the output for the current input values, with input 0 as the least significant
     * digit of the table index.
     */
    public int evaluate(Map values) throws IllegalStateException {

        int[] vals = new int[_inputs.size()];

        int k = 0;

        for (k = 0; k < _inputs.size(); k++)
            vals[k] = evaluateInput(values, k);

        int pos = 0;

        // Builds a mixed-radix index from the last input down. Example: cardinalities 2 and 3 with
        // values 1 and 2 give 2*2+1 = 5 in a 6-entry table.
        for (k = vals.length - 1; k >= 0; k--) {

            pos *= getInput(k).getCardinality();
            pos += vals[k];
        }

        // Entries past the end of the table default to 1 and are stored, so a later lookup sees
        // the same value.
        while (pos >= _table.size())
            _table.add(new Integer(1));

        return _table.get(pos).intValue();

    }

    @Override
    public boolean removeInput(ModelInstance instance) {
        // The index must be taken before super.removeInput drops the instance from _inputs.
        int ind = _inputs.indexOf(instance);
        if (ind == -1)
            return false;

        // Table position i is taken to be combination i of this list, so it must be read before
        // the input is removed.
        AbstractList prevInputs = getPossibleInputs();
        super.removeInput(instance);
        AbstractList newInputs = getPossibleInputs();

        // With no inputs left, the table collapses to the single value 1.
        if (newInputs.isEmpty()) {
            _table.clear();
            _table.add(new Integer(1));
            return true;
        }

        int[] newSums = new int[newInputs.size()];

        for (int i = 0; i < prevInputs.size(); i++) {
            int[] input = (int[]) prevInputs.get(i);

            int[] new_input = new int[input.length - 1];

            int count = 0;

            for (int k = 0; k < input.length; k++) {
                if (k != ind)
                    new_input[count++] = input[k];
            }

            // Find this in the array
            int new_ind = -1;

            for (int j = 0; j < newInputs.size(); j++) {
                if (Arrays.equals((int[]) newInputs.get(j), new_input)) {
                    new_ind = j;
                    break;
                }

            }

            // Entries that differ only in the removed input are summed into one slot.
            newSums[new_ind] += i < _table.size() ? ((Number) _table.get(i)).intValue() : 1;
        }

        _table.clear();

        for (int i = 0; i < newSums.length; i++) {
            // Truncated integer average over the removed input's values: entries 1 and 2 with
            // cardinality 2 give 1.
            int newVal = newSums[i] / instance.getCardinality();
            _table.add(newVal);

        }

        return true;
    }

    @Override
    protected void refreshCardinality() {

    }

    /**
     * Checks a bogus input first, then a table size other than the product of input cardinalities,
     * then any value not below _cardinality. With no inputs the expected size is 1.
     */
    @Override
    public boolean isBogus() {

        int properSize = 1;

        for (ModelInstance inp : _inputs) {
            if (inp instanceof Logic && ((Logic) inp).isBogus()) {
                _bogusComment = ((Logic) inp).getBogusComment();
                return true;
            }
            properSize *= inp.getCardinality();

        }
        if (properSize != _table.size()) {
            _bogusComment = "The number of values in the table is " + _table.size()
                    + " instead of the expected " + properSize;
            return true;
        }
        for (Integer val : _table)
            if (val > _cardinality - 1) {
                _bogusComment = "The table contains a value too high given the cardinality: " + val;
                return true;
            }
        return false;
    }
}

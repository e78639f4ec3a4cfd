/*
 * Logic whose table holds one value, which evaluate returns whatever the values map contains.
 */
package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;

import java.util.Map;

public class ConstLogic extends TableLogic {

	public ConstLogic(Model i_model, Integer i_value) {
		super(i_model);
		// Cardinality is at least 3: a value of 5 gives 5, and a value of 1 gives 3.
		_cardinality = Math.max(3,i_value);
		// The table is cleared so that the constant is its only entry, at index 0.
		getTable().clear();
		super.getTable().addElement(i_value);
	}

	public Integer getConst() {
		return getTableValue(0);
	}

	public int evaluate(Map values)
			throws IllegalStateException {
		if(_table.size() == 0)
			throw new IllegalStateException("Constant logic with no values");
		return _table.get(0);
	}

}

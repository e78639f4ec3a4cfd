/*
 * Identity logic: its one input is the given variable, and its table maps each value k to k, so
 * the output equals the input.
 */
package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

public class EqualsLogic extends TableLogic {

	private Variable _var = null;
	
	public EqualsLogic(Model model,Variable var) {
		super(model);
		_var = var;
		_cardinality = var.getCardinality();
		initTable(var);
	}

	private void initTable(Variable i_var) {
		addInput(i_var);
		// A variable of cardinality 3 gives the table 0, 1, 2.
		for(int k=0;k<i_var.getCardinality();k++)
		{
			addTableValue(k);
		}
	}
	
	protected void refreshCardinality() {
		_cardinality = _var.getCardinality();
	}
	
}

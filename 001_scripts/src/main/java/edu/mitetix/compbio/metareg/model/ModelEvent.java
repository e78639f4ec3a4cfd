/*
 * Carries what a model listener needs to know about one change: the object that fired it, the
 * affected variable and an optional tag naming the property that changed.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.metareg.model.logic.Logic;

/**
 * Encapsulation of data related to a model event
 */
public class ModelEvent {

	private Object _source = null;
	private Variable _var = null;
	private Logic _log = null;
	private String _change = null;

	/**
	 * These constants are the tags a caller can pass as the change argument.
	 */
	public static final String CARDINALITY_CHANGE = "Cardinality";
	public static final String ALIAS_CHANGE = "Alias";
	public static final String DESCRIPTION_CHANGE = "Description";
	public static final String NAME_CHANGE = "Name";
	public static final String REFERENCE_CHANGE = "Reference";
	public static final String CONFIDENCE_CHANGE = "Confidence";
	public static final String WT_CHANGE = "WT";

	/**
	 * Leaves the change tag null; Model's feedback-set events use this form with a null variable.
	 */
	public ModelEvent(Object src, Variable var) {
		_source = src;
		_var = var;
	}

	public ModelEvent(Object src, Variable var, String change) {
		_source = src;
		_var = var;
		_change = change;
	}

	public Object getSource() {
		return _source;
	}

	public Variable getVariable() {
		return _var;
	}

	public Logic getLogic() {
		return _log;
	}

	public String getChange() {
		return _change;
	}
}

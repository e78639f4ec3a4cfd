/*
 * Carrier passed to conditions listeners: the sender, the condition concerned and an untyped extra
 * value. It offers getters only.
 */
package edu.mitetix.compbio.metareg.conditions;

/* 
 * Class for passing codition-related information in events. e.g. addition/removal/selection/data-addition
 */
public class ConditionsEvent {
	private Object _source;

	private Condition _cond;

	private Object _data;

	public ConditionsEvent(Object src, Condition cond, Object data) {
		_source = src;
		_cond = cond;
		_data = data;
	}

	public Object getSource() {
		return _source;
	}

	public Condition getCondition() {
		return _cond;
	}

	public Object getData() {
		return _data;
	}
}

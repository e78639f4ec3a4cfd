/*
 * Represents one condition of a model as two maps from variables to numbers, attributes and
 * observed values, plus a two-element threshold range {low, high} used to rescale values. Adding
 * an entry to either map, or removing an attribute, notifies the model's conditions manager. As a
 * model listener, it removes a deleted variable from both maps. IDs come from a counter that all
 * instances share. Conditions sort by name and then by id.
 */
package edu.mitetix.compbio.metareg.conditions;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelEvent;
import edu.mitetix.compbio.metareg.model.ModelListener;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.VariableList;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Condition implements Serializable, Comparable, ModelListener {
	public static final String HIGH_THROUGHPUT = "HighThroughput";
	public static final String LOW_THROUGHPUT = "LowThroughput";
	
	/**
	 * Next id given out by setId(-1). It is raised above any larger explicit id, so later
	 * automatic ids start after it.
	 */
	static int sm_currentId = 1;

	private int _id = -1;

	private String _name;

	private HashMap<Variable, Number> _attributes = new HashMap<Variable, Number>();

	private HashMap<Variable, Number> _values = new HashMap<Variable, Number>();

	private Model _model = null;

	private String _type;

	private String _series;

	/**
	 * With the default {-1, 1}, getTransformedValue returns raw values unchanged.
	 */
	private float[] _thresholds = new float[] { -1, 1 };

	private boolean _WTcondition;



	public Condition(Model i_model, boolean i_bWTcondition) {
		_model = i_model;
		_WTcondition = i_bWTcondition;
		setId(-1);

	}

	public Condition(Model i_model, int i_sID, String name, boolean i_bWTcondition) {
		_model = i_model;
		_WTcondition = i_bWTcondition;
		setId(i_sID);
		setName(name);
	}

	public void setType(String i_sType) {
		_type = i_sType;
	}

	public void setSeries (String i_sSeries){
		_series = i_sSeries;
	}
	
	public String getSeries (){
		return _series;
	}
	
	public String getType() {
		return _type;
	}
	
	/**
	 * Example: with the counter at 3, setId(7) gives id 7 and counter 8, and a later setId(-1)
	 * gives id 8 and counter 9.
	 */
	public void setId(int i_sID) {
		if (i_sID == -1){
			_id = sm_currentId;
			sm_currentId++;
		} else {
			_id = i_sID;
			if (i_sID >= sm_currentId){
				sm_currentId = i_sID + 1;
			}
		}
	}
	
	public Integer getId() {
		return new Integer(_id);
	}

	public void setName(String i_sName) {
		_name = i_sName;
	}

	public String getName() {
		return _name;
	}

	public String toString() {
		// Names shorter than 25 characters are shown whole; longer ones become their first 22
		// characters plus "...".
		if (_name.length() < 25) {
			return getName();
		} else {
			return _name.substring(0, 22) + "...";
		}
	}

	public void addAttribute(Variable var, Number value) {
		_attributes.put(var, value);
		// The map is updated before listeners are told; _model must not be null.
		_model.getConditionsManager().fireObservationAdded(this, var);
	}

	public void removeAttribute(Variable i_var) {
		_attributes.remove(i_var);
		_model.getConditionsManager().fireObservationRemoved(this, i_var);
	}

	public Number getAttribute(Variable var) {
		if (_attributes.containsKey(var)) {
			return _attributes.get(var);
		}
		return null;
	}

	/**
	 * Attribute values must be Integers. 0 maps to -1, 1 maps to 0, and any other number maps to
	 * the upper threshold, e.g. 2 gives 1.0 by default.
	 */
	public Number getTransformedAttribute(Variable i_var) {
		if (_attributes.containsKey(i_var)) {
			Integer num = (Integer) _attributes.get(i_var);
			float len = (_thresholds[1] - _thresholds[0]) / 2.0f;

			switch (num) {
			case 0:
				return -1;
			case 1:
				return 0;
			default:
				return _thresholds[1];
			}
		}

		return null;
	}

	public Map<Variable, Number> getAttributes() {
		return _attributes;
	}

	public void clearAttributes() {
		_attributes.clear();
	}

	public void addValue(Variable i_var, Number i_snValue) {
		_values.put(i_var, i_snValue);
		_model.getConditionsManager().fireObservationAdded(this, i_var);
	}

	/**
	 * An attribute takes precedence over an observed value stored for the same variable.
	 */
	public Number getValue(Variable i_var) {
		if (_attributes.containsKey(i_var)) {
			return _attributes.get(i_var);
		} else if (_values.containsKey(i_var)) {
			return _values.get(i_var);
		}
		return null;
	}

	/**
	 * Clamps the transformed value to the threshold range; with the defaults, a transformed 1.5
	 * becomes 1.0 and -3 becomes -1.0.
	 */
	public Number getChompedValue(Variable i_var) {

		Number val = getTransformedValue(i_var);
		if (val == null) {
			return null;
		}
		
		if (val.floatValue() < _thresholds[0]) {
			return _thresholds[0];
		}

		if (val.floatValue() > _thresholds[1]) {
			return _thresholds[1];
		}

		return val;
	}
	
	/**
	 * Observed values must be Floats. They are mapped linearly so that the low threshold goes to
	 * -1 and the high one to 1; e.g. with {0, 4}, m=0.5 and n=-1, so 3 becomes 0.5.
	 */
	public Number getTransformedValue(Variable i_var) {
		if (_attributes.containsKey(i_var)) {
			return getTransformedAttribute(i_var);
		} else if (_values.containsKey(i_var)) {
			Float f = (Float) _values.get(i_var);
			float m = 2.0f / (_thresholds[1] - _thresholds[0]);
			float n = -(_thresholds[0] + _thresholds[1])
					/ (_thresholds[1] - _thresholds[0]);

			return f * m + n;
		}

		return null;
	}

	/**
	 * Reads only the observed values and ignores attributes, unlike getValue.
	 */
	public Number getObservedValue(Variable i_var) {
		return _values.get(i_var);
	}

	/**
	 * Each row is [variable, value], in HashMap iteration order.
	 */
	public AbstractList<AbstractList<Object>> getValues() {
		Vector<AbstractList<Object>> vals = new Vector<AbstractList<Object>>();

		for (Variable var : _values.keySet()) {
			Vector<Object> val = new Vector<Object>();

			val.add(var);
			val.add(_values.get(var));

			vals.add(val);
		}

		return vals;
	}

	public Set<Variable> getDataVariables() {
		// Returns the map's live key set, so removing from it also removes values.
		return _values.keySet();
	}

	public VariableList getObservedVariables() {
		VariableList vl = new VariableList();

		for (Variable var : _values.keySet()) {
			vl.add(var);
		}

		for (Variable var : _attributes.keySet()) {
			vl.add(var);
		}

		return vl;
	}

	/**
	 * Lists every model variable that has neither an observed value nor an attribute.
	 */
	public VariableList getNonObservedVariables() {
		VariableList vl = new VariableList();

		for (Variable var : _model.getVariables()) {
			if (!_values.containsKey(var) && !_attributes.containsKey(var)) {
				vl.add(var);
			}
		}

		return vl;
	}

	public float[] getThresholds() {
		// Returns the internal array, so writes to it change this condition's scaling.
		return _thresholds;
	}

	public void setThreshold(int i_nInd, float i_sThreshold) {
		_thresholds[i_nInd] = i_sThreshold;
	}

	public void setThreasholds(float[] i_fThresholds) {
		// Stores the given array itself, so later changes by the caller also affect this
		// condition.
		_thresholds = i_fThresholds;
	}

	public boolean isObserved(Variable i_var) {
		return _values.containsKey(i_var);
	}

	public boolean isAttribed(Variable i_var) {
		return _attributes.containsKey(i_var);
	}

	public Model getModel() {
		return _model;
	}

	public int compareTo(Object other) {
		if (!(other instanceof Condition)) {
			throw (new ClassCastException());
		}

		int result = 0;
		Condition cond1 = (Condition) other;

		// The name decides first; equal names are ordered by id.
		result = getName().compareTo(cond1.getName());
		if (result == 0) {
			return getId().compareTo(cond1.getId());
		}

		return result;
	}

	@Override
	public void variableAdded(ModelEvent ce) {
		// Do Nothing
		
	}

	@Override
	public void variablePropertiesUpdated(ModelEvent ce) {
		// Do Nothing
		
	}

	@Override
	public void variableLogicUpdated(ModelEvent ce) {
		// Do Nothing
		
	}

	@Override
	public void feedbackSetUpdated(ModelEvent ce) {
		// Do Nothing
		
	}

	@Override
	public void variableRemoved(ModelEvent ce) {
		 // Clears the deleted variable from both maps without firing observation events.
		 _attributes.remove(ce.getVariable());
		 _values.remove(ce.getVariable());
		
	}

	/**
	 * Returns true if the flag is set. Otherwise it returns true only when values exist, the id is
	 * 0 or less and every value is zero, e.g. id 0 with {0, 0}. An empty map gives false.
	 */
	public boolean isWTCondition() {
		if (_WTcondition){
			return true;
		} else if (!_values.isEmpty() && _id <= 0){
			//See if all values are zero - if they are, then this is a WT condition
			boolean wt = true;
			
			for (Number num : _values.values()){
				if (num.floatValue() != 0){
					wt  = false;
				}
			}
			
			return wt;
		}
		
		return false;
	}
	
}

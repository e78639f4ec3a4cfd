/*
 * Stores named parameter values after checking them against declared types and bounds. The
 * set*Param methods record one Constraints per name in _inputDef. setParamVal accepts a value only
 * for a declared name whose Constraints validate it, and then stores it in inputVals. The typed
 * getters return the stored value only when the name was declared with the matching type;
 * otherwise they return null. isInputReady reports whether every mandatory name has a value.
 * Parameters must therefore be declared before their values are set.
 */
package edu.mitetix.compbio.io;

import edu.mitetix.compbio.util.OrderedHash;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;


public class IOMgr implements IOConstraints, IOStorage, Cloneable {


	/**
	 * The type codes only need to be distinct. They select the branch in Constraints.isValidInput
	 * and are compared by the typed getters.
	 */
	private static final int INTEGER_TYPE = 0;
	private static final int STRING_TYPE = 1;
	private static final int FLOAT_TYPE = 2;
	private static final int DOUBLE_TYPE = 3;
	private static final int BOOLEAN_TYPE = 4;
	private static final int ARRAY_TYPE = 5;
	private static final int MAP_TYPE = 7;

	private static final int GENERAL_TYPE = 6;


	/**
	 * Holds only values that passed validation. Hashtable rejects null keys and values, and
	 * isValidInput also rejects null values.
	 */
	private Hashtable<String, Object> inputVals = new Hashtable<String, Object>();

	/**
	 * Refers to the same object as _inputDef, seen as a raw Hashtable. updateInputDefs reads from
	 * it.
	 */
	private Hashtable inputDef;
	
	private OrderedHash<String, Constraints> _inputDef;

	{
		_inputDef = new OrderedHash<String, Constraints>();
		// This cast requires OrderedHash to be a Hashtable. After it, both fields refer to one
		// table.
		inputDef = (Hashtable) _inputDef;
	}


	/**
	 * Optional parameters are ignored. A mandatory one counts as set once any value has been
	 * accepted for it, since null is never stored.
	 */
	public boolean isInputReady() {
		
		if (_inputDef == null)
			updateInputDefs();
		
		Object[] fieldNames = _inputDef.keySet().toArray();
		
		for (int i = 0; i < fieldNames.length; i += 1) {
			String key = (String) fieldNames[i];
			Constraints constraint = _inputDef.get(key);
			
			
			if (constraint.isMandatory()) {
				Object val = inputVals.get(key);
				
				if (val == null) {
					return false;
				}
			}
		}
		
		return true;
	}

	public void setMapParam(String inName, boolean mandatory) {
		Constraints paramConst = new Constraints(MAP_TYPE , mandatory);
		_inputDef.put(inName, paramConst);
	}

	public void setGeneralParam(String inName, boolean mandatory) {
		Constraints paramConst = new Constraints(GENERAL_TYPE , mandatory);
		_inputDef.put(inName, paramConst);
	}

	
	

	public void setIntegerParam(String inName, int inMin, int inMax, boolean mandatory) {
		
		Constraints paramConst = new Constraints(INTEGER_TYPE , mandatory);
		
		// Bounds are kept only when inMin <= inMax; otherwise the parameter stays unbounded. For
		// example, (5, 1) accepts any Integer.
		if (inMin <= inMax) {
			
			paramConst.setMinI(inMin);
			paramConst.setMaxI(inMax);
		}
		
		_inputDef.put(inName, paramConst);
	}

	public void setFloatParam(String inName, float inMin, float inMax, boolean mandatory) {
		
		Constraints paramConst = new Constraints(FLOAT_TYPE,mandatory);
		
		if (inMin <= inMax) {
			paramConst.setMinF(inMin);
			paramConst.setMaxF(inMax);
		}
		_inputDef.put(inName, paramConst);
	}

	public void setDoubleParam(String inName, double inMin, double inMax, boolean mandatory) {
		
		Constraints paramConst = new Constraints(DOUBLE_TYPE , mandatory);
		if (inMin <= inMax) {
			paramConst.setMinD(inMin);
			paramConst.setMaxD(inMax);
		}
		_inputDef.put(inName, paramConst);
	}

	public void setBooleanParam(String inName, boolean mandatory) {
		Constraints paramConst = new Constraints(BOOLEAN_TYPE,mandatory);
		_inputDef.put(inName, paramConst);
	}

	public void setArrParam(String inName, int inMinLength, int inMaxLength, boolean mandatory) {
		
		Constraints paramConst = new Constraints(ARRAY_TYPE , mandatory);
		
		// Arrays use the same length fields as strings. With min > max the default range of 1 to
		// Integer.MAX_VALUE applies, so an empty array is rejected.
		if (inMinLength <= inMaxLength) {
			paramConst.setMinL(inMinLength);			
			paramConst.setMaxL(inMaxLength);
		}
		
		_inputDef.put(inName, paramConst);
	}

	public void setStringParam(String inName, int inMinLength, int inMaxLength, boolean mandatory) {
		
		Constraints paramConst = new Constraints(STRING_TYPE , mandatory);
		
		// A negative minimum keeps the default range of 1 to Integer.MAX_VALUE. A maximum below
		// the minimum is dropped, which leaves no upper limit; for example, (0, -1) accepts any
		// string, including an empty one.
		if (inMinLength >= 0) {
			
			paramConst.setMinL(inMinLength);
			if ((inMaxLength >= inMinLength)) {
				paramConst.setMaxL(inMaxLength);
			}
		}
		
		_inputDef.put(inName, paramConst);
	}

	
	public boolean setParamVal(String inName, Object inVal) {
		
		
		Constraints consts = _inputDef.get(inName);		
		
		if (consts == null) {
			return false;
		}
		
		// A rejected value leaves any earlier value in place. Since null is always invalid, a
		// stored value cannot be cleared through this method.
		if (!(consts.isValidInput(inVal))) {
			return false;
		}

		inputVals.put(inName, inVal);
		return true;
	}	
	
	/**
	 * Runs the same checks as setParamVal but stores nothing.
	 */
	public boolean isInputValid(String inName , Object inVal) {
		
		Constraints consts = _inputDef.get(inName);
		
		if (consts == null) {
			return false;
		}
		
		if (!(consts.isValidInput(inVal))) {
			return false;
		}
		
		return true;
	}

	public Object getVal(String inName) {
		
		updateInputDefs();
		Constraints consts = _inputDef.get(inName);
		
		if (consts == null) {
			return null;
		}
		
		// Returns null both for an undeclared name and for a declared name that has no value yet.
		return inputVals.get(inName);
	}

	public Map getMapVal(String inName) {
		
		updateInputDefs();
		Constraints consts = _inputDef.get(inName);
		
		// Map parameters accept any non-null object. A non-Map value stored under a map name
		// therefore makes the cast below throw ClassCastException, which this getter does not
		// catch.
		if ((consts == null) || (consts.getType() != MAP_TYPE)) {
			return null;
		}
		
		return (Map) inputVals.get(inName);
	}

	public Integer getIntVal(String inName) {
		
		try {
			updateInputDefs();
			Constraints consts = _inputDef.get(inName);
			
			
			// A name declared with another type gives null even if a value is stored. setParamVal
			// already cast-checked the value against its declared type, so this cast matches what
			// was validated.
			if ((consts == null) || (consts.getType() != INTEGER_TYPE)) {
				return null;
			}			
			
			return (Integer) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}
	}

	public Float getFloatVal(String inName) {
		
		try {
			
			updateInputDefs();
			
			Constraints consts = _inputDef.get(inName);
			
			if ((consts == null) || (consts.getType() != FLOAT_TYPE)) {
				return null;
			}			
			return (Float) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}
	}
	
	public Double getDoubleVal(String inName) {
		
		try {
		
			Constraints consts = _inputDef.get(inName);
			
			if ((consts == null) || (consts.getType() != DOUBLE_TYPE)) {
				return null;
			}			
			return (Double) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}
	}

	public String getStrVal(String inName) {
		
		try {
			
			updateInputDefs();
			
			Constraints consts = _inputDef.get(inName);
			if ((consts == null) || (consts.getType() != STRING_TYPE)) {
				return null;
			}			
			return (String) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}		
	}
	
	public Object[] getArrVal(String inName) {
		
		try {
			
			updateInputDefs();
			
			Constraints consts = _inputDef.get(inName);
			if ((consts == null) || (consts.getType() != ARRAY_TYPE)) {
				return null;
			}			
			return (Object[]) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}		
	}	
	
	
	public Boolean getBoolVal(String inName) {
		try {
		
			updateInputDefs();
			
			Constraints consts = _inputDef.get(inName);
			if ((consts == null) || (consts.getType() != BOOLEAN_TYPE)) {
				return null;
			}			
			return (Boolean) inputVals.get(inName);
		}
		
		catch (ClassCastException cce) {
			cce.printStackTrace();
			return null;
		}
	}

	/**
	 * Holds the declared type, mandatory flag and bounds for one parameter. Bounds that are not
	 * set default to the full range, and validation reads only the fields for the parameter's own
	 * type.
	 */
	public class Constraints {


		private int type;

		boolean mandatory;

		private int maxLength = Integer.MAX_VALUE;

		/**
		 * Defaults to 1, so string and array parameters reject empty values unless a minimum of 0
		 * is set.
		 */
		private int minLength = 1;

		private float minF = Float.NEGATIVE_INFINITY;

		private float maxF = Float.POSITIVE_INFINITY;

		private int minI = Integer.MIN_VALUE;

		private int maxI = Integer.MAX_VALUE;
		
		private double minD =  Double.NEGATIVE_INFINITY;

		private double maxD =  Double.POSITIVE_INFINITY;		
		
		Constraints(int inType , boolean inMandatory) {
			type = inType;
			mandatory = inMandatory;
		}
		


		public boolean isMandatory() {
			return mandatory;
		}
		

		public void setMinI(int inMin) {
			minI = inMin;
		}

		public void setMaxI(int inMax) {
			maxI = inMax;
		}

		public void setMinF(float inMin) {
			minF = inMin;
		}

		public void setMaxF(float inMax) {
			maxF = inMax;
		}

		public void setMinD(double inMin) {
			minD = inMin;
		}

		public void setMaxD(double inMax) {
			maxD = inMax;
		}
		
		public void setMaxL(int inMax) {
			maxLength = inMax;
		}

		public void setMinL(int inMin) {
			minLength = inMin;
		}

		public int getType() {
			return type;
		}


		/**
		 * Null is always invalid, and bounds are inclusive. A value of the wrong class fails its
		 * cast and returns false. Map and general types accept any non-null object.
		 */
		public boolean isValidInput(Object inInput) {
			
			if (inInput == null) {
				return false;
			}
			
			try {
				switch (type) {

				case INTEGER_TYPE:
					int i_val = ((Integer) inInput).intValue();
					if ((i_val < minI) || (i_val > maxI))
						return false;
					break;

				case STRING_TYPE:
					// With setStringParam(n, 2, 5), "abc" (length 3) passes and "a" (length 1)
					// fails.
					int s_valLength = ((String) inInput).length();
					if ((s_valLength < minLength) || (s_valLength > maxLength))
						return false;
					break;

				case FLOAT_TYPE:
					float f_val = ((Float) inInput).floatValue();
					if ((f_val < minF) || (f_val > maxF))
						return false;
					break;
					
				case DOUBLE_TYPE:
					double d_val = ((Double) inInput).doubleValue();
					if ((d_val < minD) || (d_val > maxD))
						return false;
					break;					

				// The call below is there only to force the Boolean cast, so a non-Boolean value
				// fails.
				case BOOLEAN_TYPE:
					((Boolean) inInput).booleanValue();
					break;

				case ARRAY_TYPE:
					Object[] a_val = (Object[]) inInput;
					int a_valLength = a_val.length;
					if ((a_valLength < minLength) || (a_valLength > maxLength))
						return false;
					break;
					
				case MAP_TYPE:
					break;

				default:
					break;
				}

				return true;
			}
			
			catch (ClassCastException cce) {
				cce.printStackTrace();
				return false;
			}
			
		}

	}

	/**
	 * Lists the names of declared parameters, whether or not a value is set, in the order
	 * getOrderedKeys returns them.
	 */
	public String[] getEntryNames() {
		
		if (_inputDef == null)
			updateInputDefs();
		
		ArrayList<String> names = _inputDef.getOrderedKeys();
		
		String[] res = new String[names.size()];		
		return names.toArray(res);
	}

	public boolean containsField(String inName) {
		
		// Checks stored values, not declarations, so a declared parameter without a value gives
		// false.
		if (inputVals.get(inName)  == null) {
			return false;
		}
		
		return true;
	}	
	
	
	/**
	 * The copy gets its own value and definition tables, so setting or declaring parameters on
	 * it leaves this instance unchanged. The values and constraints themselves are shared.
	 */
	public IOStorage getCopy() {
		try {
			updateInputDefs();
			// clone is shallow, so without the replacements below the copy would share both tables
			// with this instance.
			IOMgr copy = (IOMgr) clone();
			copy.inputVals = new Hashtable<String, Object>(inputVals);
			copy._inputDef = new OrderedHash<String, Constraints>();
			for (String name : _inputDef.getOrderedKeys()) {
				copy._inputDef.put(name, _inputDef.get(name));
			}
			// Points the raw view at the copy's own table; otherwise it would still refer to this
			// instance's table.
			copy.inputDef = (Hashtable) copy._inputDef;
			return copy;
		} catch (CloneNotSupportedException e) {
			
			e.printStackTrace();
			return null;
		}
	}

	

	// rebuilds the ordered definitions from the plain table when they are missing
	private void updateInputDefs() {
		if (_inputDef == null) {
			
			_inputDef = new OrderedHash<String, Constraints> ();
			// Rebuilds the entries in the raw table's key order, which may differ from declaration
			// order.
			Object[] keys = inputDef.keySet().toArray();
			
			for (int i=0; i<keys.length; i+=1 ) {
				_inputDef.put(keys[i].toString(), (Constraints) inputDef.get(keys[i]));
			}
			
			return;
		}
		
	}
}

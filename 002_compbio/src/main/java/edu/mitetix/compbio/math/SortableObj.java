/*
 * Carries any object alongside a float so that sorting orders those objects by the float.
 */
package edu.mitetix.compbio.math;

//sort by val ascending
public class SortableObj implements Comparable {
	
	private float val;
	private Object additionalObj;
	
	
	public SortableObj(float inVal, Object inObj) {
		super();
		val=inVal;
		additionalObj=inObj;
	}

	@Override
	public int compareTo(Object arg0) {

		if (arg0 instanceof SortableObj) {
			// Float.compare orders NaN after every other value and -0.0 before 0.0.
			return Float.compare(val,((SortableObj)arg0).getVal());
		}
	
		return 0;
	}
	
	public Object getAdditionalObj() {
		return additionalObj;
	}
	public float getVal() {
		return val;
	}
	
	
}

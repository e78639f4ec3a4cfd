package edu.mitetix.compbio.util;

import java.text.DecimalFormat;

/**
 * Class that displays doubles.
 */
public class FormattedDouble extends Number implements Comparable {
	
	private double _d;
	
	/**
	 * Both formats are static and shared by every instance; init reapplies the same settings on
	 * each construction.
	 */
	private static DecimalFormat _dfScience = new DecimalFormat("#.##E0");
	private static DecimalFormat _dfSimple = new DecimalFormat("#.###");
	
	public FormattedDouble(float f) { 
		_d = f; init(); }
	public FormattedDouble(double d) { _d = d; init(); }
	
	public void init()	{
		_dfScience.setMinimumFractionDigits(0);
		_dfScience.setMaximumFractionDigits(2);
		_dfScience.setGroupingUsed(false);// no thousands seperators
			
		_dfSimple.setMinimumFractionDigits(3);
		_dfSimple.setMaximumFractionDigits(3);		
	}	
	
	public float floatValue() { return (float) _d; }
	public double doubleValue() { return _d; }
	public void setDouble(double d) { _d = d; }
	
	public String toString() {
		// Values above 0.000999999 print with exactly three decimals, e.g. 0.5 as "0.500". Zero,
		// negatives and smaller values use the scientific format.
		if (_d > 0.000999999) return _dfSimple.format(_d);
		else return _dfScience.format(_d);
	}
	
	public static String toString(float f) {
		FormattedDouble temp=new FormattedDouble(f);
		return temp.toString();
	}
	
	/** formats a number, keeping two digits after point and converts it to scientific notation
	 * 
	 */
	public static String toHTML(double d) {
		// The text before "E" is the mantissa and the text after it is the exponent. They are
		// rebuilt as "mantissa·10<sup>exp</sup>", where &#183; is a middle dot.
		String str = _dfScience.format(d);
		String frac = str.substring(0, str.indexOf("E"));
		String exp = str.substring(str.indexOf("E") + 1);
		
		return frac + "&#183;10<sup>" + exp + "</sup>";
	}
	
	public boolean equals(Object other) {
		if (!(other instanceof FormattedDouble)) return false;
		if (((FormattedDouble) other)._d == _d) return true;
		return false;
	}
	
	public int compareTo(Object other) {
		// Throws ClassCastException if other is not a FormattedDouble.
		double of = ((FormattedDouble) other)._d;
		if (_d > of) return 1;
		if (_d < of) return -1;
		return 0; }
	
	public int intValue() { return (int) _d; }
	public long longValue() { return (long) _d; }
}

/*
 * Maps each value to its magnitude, such as -3.5 to 3.5, in both float and double precision.
 */
package edu.mitetix.compbio.expression;

public class AbsoluteValueTransformation implements DataTransformation {

	public float transformValue(float value) {
		return Math.abs(value);
	}

	public double transformValue(double value) {
		return Math.abs(value);
	}
}

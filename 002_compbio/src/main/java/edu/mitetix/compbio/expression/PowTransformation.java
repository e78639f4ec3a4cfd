package edu.mitetix.compbio.expression;

public class PowTransformation implements DataTransformation {

	public double _base = 2;
	
	public PowTransformation(double base) {
		_base = base;
	}
	
	/**
	 * Raises the base to the value, undoing a log transformation of the same base; base 2 maps 3
	 * to 8.
	 */
	public float transformValue(float value) {
		return (float)Math.pow(_base, value);
	}

	public double transformValue(double value) {
		return Math.pow(_base, value);
	}
}

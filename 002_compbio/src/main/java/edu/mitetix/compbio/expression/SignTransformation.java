/*
 * Flips the sign of each float or double value, so applying it twice gives back the original
 * value.
 */
package edu.mitetix.compbio.expression;

/**
 * Negates each value.
 */
public class SignTransformation implements DataTransformation {

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.expression.DataTransformation#transformValue(float)
	 */
	@Override
	public float transformValue(float value) {
		// Negating turns negative infinity into positive infinity and leaves NaN unchanged.
		return -value;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.expression.DataTransformation#transformValue(double)
	 */
	@Override
	public double transformValue(double value) {
		// Works like the float version, for example 3.0 becomes -3.0.
		return -value;
	}

}

/*
 * Contract for mapping one value at a time, offered in both float and double precision.
 */
package edu.mitetix.compbio.expression;

public interface DataTransformation {

	public float transformValue(float value);

	public double transformValue(double value);
}

/*
 * Takes the logarithm in _logBase, the natural base by default, as log(value)/log(base). Base 2
 * maps 8 to 3, zero gives negative infinity and negatives give NaN.
 */
package edu.mitetix.compbio.expression;

public class LogTransformation implements DataTransformation {

	public double _logBase = Math.E;
	
	public LogTransformation() {}
	
	public LogTransformation(double base) {
		_logBase = base;
	}
	
	public float transformValue(float value) {
		return (float)(Math.log(value) / Math.log(_logBase));
	}

	public double transformValue(double value) {
		return (Math.log(value) / Math.log(_logBase));
	}
}

package edu.mitetix.compbio.expression;

/**
 * Descriptors of an expression pattern (a row of values), used to rank and filter patterns.
 * MatrixDataAnalyzer.calculateDescriptor computes the descriptor a constant names over a row.
 */
public enum PatternDescriptorType {
	/** The variance of the values. */
	VARIANCE,
	/** The largest absolute value. */
	ABSOLUTE_VALUE,
	/** The ratio of the largest to the smallest value. */
	MAX_MIN_RATIO,
	/** The difference between the largest and the smallest value. */
	MAX_MIN_DIFFERENCE,
	/** The standard deviation divided by the mean. */
	COEFFICIENT_OF_VARIATION,
	/** The mean of the values. */
	MEAN
}

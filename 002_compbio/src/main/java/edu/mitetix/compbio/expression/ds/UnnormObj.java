package edu.mitetix.compbio.expression.ds;

/**
 * What is needed to undo the normalization of a row: the original value is recovered as
 * normalized * denominator + reduction.
 */
public class UnnormObj {

	private float reduction;
	private float denom;

	public UnnormObj(float inReduction, float inDenom) {
		reduction = inReduction;
		denom = inDenom;
	}
}

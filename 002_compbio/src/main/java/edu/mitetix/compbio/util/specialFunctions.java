package edu.mitetix.compbio.util;

import edu.mitetix.compbio.math.HelperFuncs;

/**
 * Instance access to the special functions of HelperFuncs.
 */
public class specialFunctions {

	/**
	 * The regularized incomplete beta function I_x(a, b).
	 */
	public double betai(double a, double b, double x) {
		return HelperFuncs.betai(a, b, x);
	}
}

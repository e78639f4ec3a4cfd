package edu.mitetix.compbio.math;

/**
 * Combination of independent p-values.
 */
public class Stat {

	private static final double[] A = { -3.969683028665376e+01, 2.209460984245205e+02,
			-2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
	private static final double[] B = { -5.447609879822406e+01, 1.615858368580409e+02,
			-1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01 };
	private static final double[] C = { -7.784894002430293e-03, -3.223964580411365e-01,
			-2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
	private static final double[] D = { 7.784695709041462e-03, 3.224671290700398e-01,
			2.445134137142996e+00, 3.754408661907416e+00 };
	private static final double P_LOW = 0.02425;

	/**
	 * Fisher's method from the product of n p-values: -2 ln(prod) is chi-square with 2n degrees of
	 * freedom, whose tail is prod * sum_{i&lt;n} (-ln prod)^i / i!.
	 */
	public static double combinePvals(double prod, int n) {
		if (prod <= 0.0)
			return 0.0;
		double t = -Math.log(prod);
		double term = 1.0;
		double sum = 1.0;
		for (int i = 1; i < n; i++) {
			term *= t / i;
			sum += term;
		}
		return Math.min(1.0, prod * sum);
	}

	/**
	 * The weighted z-transform (Stouffer's method) of the first n p-values: each p-value becomes the
	 * z with upper normal tail p, the z values are summed with the weights and scaled by the root
	 * of the summed squared weights, and the upper tail of the result is returned.
	 */
	public static double combinePvals(double[] pvals, double[] weights, int n) {
		double zSum = 0.0;
		double wSum = 0.0;
		for (int k = 0; k < n; k++) {
			zSum += weights[k] * -inverseNormal(pvals[k]);
			wSum += weights[k] * weights[k];
		}
		return TailProbs.probNormal(zSum / Math.sqrt(wSum));
	}

	/**
	 * The standard normal quantile of p (Acklam's rational approximation, refined by one Halley
	 * step).
	 */
	private static double inverseNormal(double p) {
		if (p <= 0.0)
			return Double.NEGATIVE_INFINITY;
		if (p >= 1.0)
			return Double.POSITIVE_INFINITY;
		double x;
		if (p < P_LOW) {
			double q = Math.sqrt(-2 * Math.log(p));
			x = (((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
					/ ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
		} else if (p <= 1 - P_LOW) {
			double q = p - 0.5;
			double r = q * q;
			x = (((((A[0] * r + A[1]) * r + A[2]) * r + A[3]) * r + A[4]) * r + A[5]) * q
					/ (((((B[0] * r + B[1]) * r + B[2]) * r + B[3]) * r + B[4]) * r + 1);
		} else {
			double q = Math.sqrt(-2 * Math.log(1 - p));
			x = -(((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
					/ ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
		}
		double e = TailProbs.probNormalC(x) - p;
		double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
		return x - u / (1 + x * u / 2);
	}
}

package edu.mitetix.compbio.math;

/**
 * Tail probabilities of the hypergeometric, binomial, chi-square and standard normal
 * distributions. The plain methods give the upper tail P(X &gt;= k) (P(X &gt; x) for the continuous
 * ones); the methods ending in C give the complement P(X &lt; k).
 */
public class TailProbs {

	private static final int MAXIT = 10000;
	private static final double EPS = 1e-15;
	private static final double FPMIN = 1e-300;

	/**
	 * P(X &gt;= k) when m items are drawn without replacement from n items of which n1 are
	 * successes, X counting the successes drawn.
	 */
	public static double probHyperGeometric(int n, int n1, int m, int k) {
		int lo = Math.max(0, m + n1 - n);
		int hi = Math.min(n1, m);
		if (k <= lo)
			return 1.0;
		if (k > hi)
			return 0.0;
		double term = Math.exp(logHyperGeometric(n, n1, m, k));
		double sum = 0.0;
		for (int i = k; i <= hi; i++) {
			sum += term;
			term *= (double) (n1 - i) * (m - i) / ((double) (i + 1) * (n - n1 - m + i + 1));
		}
		return Math.min(1.0, sum);
	}

	/**
	 * P(X &lt; k) for the hypergeometric X of probHyperGeometric, summed directly so that small
	 * lower tails keep their precision.
	 */
	public static double probHyperGeometricC(int n, int n1, int m, int k) {
		int lo = Math.max(0, m + n1 - n);
		int hi = Math.min(n1, m);
		if (k <= lo)
			return 0.0;
		if (k > hi)
			return 1.0;
		double term = Math.exp(logHyperGeometric(n, n1, m, k - 1));
		double sum = 0.0;
		for (int i = k - 1; i >= lo; i--) {
			sum += term;
			term *= (double) i * (n - n1 - m + i) / ((double) (n1 - i + 1) * (m - i + 1));
		}
		return Math.min(1.0, sum);
	}

	/**
	 * P(X &gt;= k) for X binomial with n trials of success probability p.
	 */
	public static double probBinomial(double p, int n, int k) {
		if (k <= 0)
			return 1.0;
		if (k > n)
			return 0.0;
		return HelperFuncs.betai(k, n - k + 1, p);
	}

	/**
	 * P(X &lt; k) for X binomial with n trials of success probability p.
	 */
	public static double probBinomialC(double p, int n, int k) {
		if (k <= 0)
			return 0.0;
		if (k > n)
			return 1.0;
		return HelperFuncs.betai(n - k + 1, k, 1.0 - p);
	}

	/**
	 * P(X &gt; x) for X chi-square distributed with df degrees of freedom.
	 */
	public static double probChiSquare(double x, double df) {
		if (x <= 0.0)
			return 1.0;
		return gammq(0.5 * df, 0.5 * x);
	}

	/**
	 * P(Z &gt;= z) for Z standard normal.
	 */
	public static double probNormal(double z) {
		return 0.5 * erfc(z / Math.sqrt(2.0));
	}

	/**
	 * P(Z &lt; z) for Z standard normal.
	 */
	public static double probNormalC(double z) {
		return 0.5 * erfc(-z / Math.sqrt(2.0));
	}

	/**
	 * ln of the hypergeometric probability of exactly k successes.
	 */
	private static double logHyperGeometric(int n, int n1, int m, int k) {
		return logChoose(n1, k) + logChoose(n - n1, m - k) - logChoose(n, m);
	}

	private static double logChoose(int n, int k) {
		return HelperFuncs.gammln(n + 1.0) - HelperFuncs.gammln(k + 1.0) - HelperFuncs.gammln(n - k + 1.0);
	}

	private static double erfc(double x) {
		if (x == 0.0)
			return 1.0;
		double q = gammq(0.5, x * x);
		return x > 0.0 ? q : 2.0 - q;
	}

	/**
	 * The regularized upper incomplete gamma function Q(a, x): a series below a+1, a continued
	 * fraction above.
	 */
	private static double gammq(double a, double x) {
		double lnPrefix = -x + a * Math.log(x) - HelperFuncs.gammln(a);
		if (x < a + 1.0) {
			double ap = a;
			double del = 1.0 / a;
			double sum = del;
			for (int n = 1; n <= MAXIT; n++) {
				ap += 1.0;
				del *= x / ap;
				sum += del;
				if (Math.abs(del) < Math.abs(sum) * EPS)
					break;
			}
			return 1.0 - sum * Math.exp(lnPrefix);
		}
		double b = x + 1.0 - a;
		double c = 1.0 / FPMIN;
		double d = 1.0 / b;
		double h = d;
		for (int i = 1; i <= MAXIT; i++) {
			double an = -i * (i - a);
			b += 2.0;
			d = an * d + b;
			if (Math.abs(d) < FPMIN)
				d = FPMIN;
			c = b + an / c;
			if (Math.abs(c) < FPMIN)
				c = FPMIN;
			d = 1.0 / d;
			double del = d * c;
			h *= del;
			if (Math.abs(del - 1.0) < EPS)
				break;
		}
		return Math.exp(lnPrefix) * h;
	}
}

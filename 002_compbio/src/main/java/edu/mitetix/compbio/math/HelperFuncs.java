package edu.mitetix.compbio.math;

/**
 * Special functions in the style of Numerical Recipes: the log-gamma function and the regularized
 * incomplete beta function.
 */
public class HelperFuncs {

	private static final double[] GAMMLN_COF = { 57.1562356658629235, -59.5979603554754912,
			14.1360979747417471, -0.491913816097620199, .339946499848118887e-4,
			.465236289270485756e-4, -.983744753048795646e-4, .158088703224912494e-3,
			-.210264441724104883e-3, .217439618115212643e-3, -.164318106536763890e-3,
			.844182239838527433e-4, -.261908384015814087e-4, .368991826595316234e-5 };

	private static final int MAXIT = 10000;
	private static final double EPS = 1e-15;
	private static final double FPMIN = 1e-300;

	/**
	 * ln(Gamma(xx)) for xx &gt; 0 (Lanczos approximation), e.g. gammln(n+1) = ln(n!).
	 */
	public static double gammln(double xx) {
		if (xx <= 0)
			throw new IllegalArgumentException("gammln needs a positive argument: " + xx);
		double x = xx, y = xx;
		double tmp = x + 5.24218750000000000;
		tmp = (x + 0.5) * Math.log(tmp) - tmp;
		double ser = 0.999999999999997092;
		for (int j = 0; j < GAMMLN_COF.length; j++)
			ser += GAMMLN_COF[j] / ++y;
		return tmp + Math.log(2.5066282746310005 * ser / x);
	}

	/**
	 * The regularized incomplete beta function I_x(a, b), for a, b &gt; 0 and 0 &lt;= x &lt;= 1.
	 */
	public static double betai(double a, double b, double x) {
		if (x < 0.0 || x > 1.0)
			throw new IllegalArgumentException("betai needs 0 <= x <= 1: " + x);
		if (x == 0.0 || x == 1.0)
			return x;
		double bt = Math.exp(gammln(a + b) - gammln(a) - gammln(b) + a * Math.log(x) + b * Math.log(1.0 - x));
		// The continued fraction converges fast on this side of the mean; the other side uses the
		// symmetry I_x(a,b) = 1 - I_(1-x)(b,a).
		if (x < (a + 1.0) / (a + b + 2.0))
			return bt * betacf(a, b, x) / a;
		return 1.0 - bt * betacf(b, a, 1.0 - x) / b;
	}

	/**
	 * Continued fraction for betai, evaluated by the modified Lentz method.
	 */
	private static double betacf(double a, double b, double x) {
		double qab = a + b, qap = a + 1.0, qam = a - 1.0;
		double c = 1.0;
		double d = 1.0 - qab * x / qap;
		if (Math.abs(d) < FPMIN)
			d = FPMIN;
		d = 1.0 / d;
		double h = d;
		for (int m = 1; m <= MAXIT; m++) {
			int m2 = 2 * m;
			double aa = m * (b - m) * x / ((qam + m2) * (a + m2));
			d = 1.0 + aa * d;
			if (Math.abs(d) < FPMIN)
				d = FPMIN;
			c = 1.0 + aa / c;
			if (Math.abs(c) < FPMIN)
				c = FPMIN;
			d = 1.0 / d;
			h *= d * c;
			aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2));
			d = 1.0 + aa * d;
			if (Math.abs(d) < FPMIN)
				d = FPMIN;
			c = 1.0 + aa / c;
			if (Math.abs(c) < FPMIN)
				c = FPMIN;
			d = 1.0 / d;
			double del = d * c;
			h *= del;
			if (Math.abs(del - 1.0) < EPS)
				break;
		}
		return h;
	}
}

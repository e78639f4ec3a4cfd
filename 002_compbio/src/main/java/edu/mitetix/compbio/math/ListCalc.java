/*
 * Static helpers over collections of Number: a NaN-skipping mean, variance and standard deviation,
 * plus min, max, sum and conversion to primitive or Comparable arrays. calcStd takes the square
 * root of calcVariance, which builds on average and getFloatArr; every helper casts elements, so a
 * non-Number element fails with ClassCastException.
 */
package edu.mitetix.compbio.math;

import java.util.Collection;
import java.util.Iterator;

public class ListCalc {

	public static float average(Collection vals) {
		int count = 0;
		double sum = 0;
		for (Number f : (Collection<Number>)vals ) {
			if (!Double.isNaN(f.doubleValue())) {
				sum+=f.doubleValue();
				count++;
			}
		}
		// An empty collection, or one holding only NaN values, leaves count at 0, so the result is
		// 0/0, which is NaN.
		return (float)(sum / (double)count);
	}
	
	/*
	 * Standard deviation
	 */
	public static float calcStd(Collection<? extends Number> vals){

		float res = (float)Math.sqrt(calcVariance(vals));
		return res;
	}
	/*
	 * Variance
	 */
	
	public static float calcVariance(Collection<? extends Number> vals){
		
		float average=average(vals);
		// A NaN mean means no usable values, so the deviation loop is skipped.
		if (Float.isNaN(average))
			return Float.NaN;

		float res = 0;
		int missing = 0;
		for (float f1 : getFloatArr(vals))
			if (Float.isNaN(f1)) missing++;
			else res += (f1-average) * (f1-average);

		// Divides by the number of non-NaN values, not that number minus one; for 1 and 3 the mean
		// is 2, the squared deviations sum to 2, and the result is 1.
		int denome = vals.size()-missing;
		res /= (float)denome;

		return res;
	}
	
	

	public static double getMin(Collection vals) {
		if (vals==null || vals.size()==0) return Double.NaN;
		double min = Double.MAX_VALUE;
		for (Number n : (Collection<Number>)vals) {
			if (n.doubleValue() < min) {
				min = n.doubleValue();
			}
		}
		return min;
	}

	public static double getMax(Collection vals) {
		if (vals==null || vals.size()==0) return Double.NaN;
		// Starts at the most negative finite double; Double.MIN_VALUE would be the smallest
		// positive one.
		double max = -Double.MAX_VALUE;
		for (Number n : (Collection<Number>)vals) {
			if (n.doubleValue() > max) {
				max = n.doubleValue();
			}
		}
		return max;
	}

	public static float []getFloatArr(Collection vals) {
		float[] out = new float[vals.size()];
		int count = 0;
		for (Number f : (Collection<Number>)vals) {
			out[count++] = f.floatValue();
		}
		return out;
	}

	public static double sum(Collection vals) {
		double sum = 0;
		for (Number n : (Collection<Number>)vals) {
			sum += n.doubleValue();
		}
		return sum;
	}

	public static long []getLongArr(Collection vals) {
		long[] out = new long[vals.size()];
		int count = 0;
		for (Number n : (Collection<Number>)vals) {
			out[count++] = n.longValue();
		}
		return out;
	}

	public static double []getDoubleArr(Collection vals) {
		double[] out = new double[vals.size()];
		int count = 0;
		for (Iterator i = vals.iterator();i.hasNext();) {
			out[count++] = ((Number)i.next()).doubleValue();
		}
		return out;
	}

	public static Comparable []getComparableArr(Collection vals) {
		Comparable[] out = new Comparable[vals.size()];
		int count = 0;
		for (Iterator i = vals.iterator();i.hasNext();) {
			out[count++] = (Comparable)i.next();
		}
		return out;
	}

}

package edu.mitetix.compbio.expression.algo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Two sample Kolmogorov-Smirnov analysis. The AbstractList version expects lists
 * that are already sorted by the user; the array version sorts copies of its input.
 */
public class KSAnalysis
{
    /**
     * NaN until the first computeKS call; every call overwrites it.
     */
    private double _pval = Double.NaN;

    private double[] _reference = null;
    private double[] _target = null;

    public KSAnalysis()
    {
    }

    public double getPValue()
    {
        return _pval;
    }

    /**
     * @param sorted1 - Array 1 - should be sorted.
     * @param sorted2 - Array 2 - should be sorted.
     * @return The signed score of the KS analysis (between -1 to 1) of the two arrays.
     * This can also be used as a method to determine if enrichment is direct or reverse
     * relative to Arr1 (if Arr1 is target and Arr2 is reference.)
     * Note - the function assumes that both lists were already sorted by the user,
     * but it does not check it.
     */
    public double computeKS(AbstractList<Integer> sorted1, AbstractList<Integer> sorted2)
    {
        // An empty input gives score 0 and p-value 1.
        if (sorted1.isEmpty() || sorted2.isEmpty())
        {
            _pval = 1;
            return 0;
        }

        double fn1, fn2; // fraction of each list passed so far
        final int size1, size2;
        double max = 0;

        size1 = sorted1.size();
        size2 = sorted2.size();

        int ind1 = 0, ind2 = 0;
        Iterator<Integer> iter1 = sorted1.iterator();
        Iterator<Integer> iter2 = sorted2.iterator();
        Integer cur1, cur2;
        cur1 = iter1.next();
        cur2 = iter2.next();
        while (ind1 < size1 || ind2 < size2)
        {
            fn1 = (double) ind1 / (double) size1;
            fn2 = (double) ind2 / (double) size2;

            if (Math.abs(fn1 - fn2) > Math.abs(max))
            {
                // Positive when list 2 has passed a larger fraction than list 1. The array version
                // uses fn1 - fn2, which is the opposite sign.
                max = fn2 - fn1;
            }

            // Equal values advance both lists, so a shared value does not open a gap between the
            // fractions.
            if (ind1 < size1 && ind2 < size2 && cur1.equals(cur2))
            {
                ind1++;
                ind2++;
                if (iter1.hasNext())
                {
                    cur1 = iter1.next();
                }
                if (iter2.hasNext())
                {
                    cur2 = iter2.next();
                }
            }
            else if (ind2 == size2 || (!(ind1 >= size1) && cur1.compareTo(cur2) < 0))
            {
                ind1++;
                if (iter1.hasNext())
                {
                    cur1 = iter1.next();
                }
            }
            else
            {
                ind2++;
                if (iter2.hasNext())
                {
                    cur2 = iter2.next();
                }
            }
        }

        // Effective sample size. For example, sizes 10 and 40 give sqrt(400 / 50) = sqrt(8), about
        // 2.83.
        double en = Math.sqrt((double) size1 * size2 / (size1 + size2));
        // The signed score is passed, but probks squares its argument, so the sign does not affect
        // the p-value.
        _pval = probks((en + .12 + .11 / en) * max);

        return max;
    }

    /**
     * Signed KS score of two double arrays; the arrays are sorted internally
     * (the input arrays are not modified).
     */
    public double computeKS(double[] vec1, double[] vec2)
    {
        if (vec1.length == 0 || vec2.length == 0)
        {
            _pval = 1;
            return 0;
        }

        // Sorts copies, so the caller's arrays, and the _target and _reference fields, keep their
        // original order.
        double[] copy1 = vec1.clone();
        Arrays.sort(copy1);

        double[] copy2 = vec2.clone();
        Arrays.sort(copy2);

        double fn1, fn2; // fraction of each array passed so far
        double max = 0;
        int maxInd1 = -1, maxInd2 = -1;
        int ind1 = 0, ind2 = 0;
        while (ind1 < copy1.length || ind2 < copy2.length)
        {
            fn1 = (double) ind1 / (double) copy1.length;
            fn2 = (double) ind2 / (double) copy2.length;

            // Strict comparison on absolute values keeps the first position at which the largest
            // gap occurs.
            if (Math.abs(fn1 - fn2) > Math.abs(max))
            {
                max = fn1 - fn2;
                maxInd1 = ind1;
                maxInd2 = ind2;
            }

            if (!(ind1 < copy1.length
                    && ind2 < copy2.length
                    && copy1[ind1] == copy2[ind2]))
            {
                if (ind2 == copy2.length
                        || (ind1 < copy1.length && copy1[ind1] < copy2[ind2]))
                {
                    ind1++;
                }
                else
                {
                    ind2++;
                }
            }
            else
            {
                ind1++;
                ind2++;
            }
        }

        double en = Math.sqrt((double) copy1.length * copy2.length / (copy1.length + copy2.length));
        _pval = probks((en + .12 + .11 / en) * max);

        return max;
    }


    /**
     * User passes a map of values as well as references to two groups.
     * The two groups indicate the reference group and the target group.
     * The values found in the map for each group are compared (target against reference).
     */
    public double computeKS(Map<String, Float> caiMap, Set<String> refGroup, Set<String> targetGroup)
    {
        // Ids absent from the map, or mapped to null, are skipped. Set order does not matter
        // because the values are sorted later.
        AbstractList<Float> refVals = new ArrayList<Float>();
        for (String refId : refGroup)
        {
            Float val = caiMap.get(refId);
            if (val != null)
            {
                refVals.add(val);
            }
        }
        _reference = new double[refVals.size()];
        for (int k = 0; k < _reference.length; k++)
        {
            _reference[k] = refVals.get(k);
        }

        AbstractList<Float> targetVals = new ArrayList<Float>();
        for (String targetId : targetGroup)
        {
            Float val = caiMap.get(targetId);
            if (val != null)
            {
                targetVals.add(val);
            }
        }
        _target = new double[targetVals.size()];
        for (int k = 0; k < _target.length; k++)
        {
            _target[k] = targetVals.get(k);
        }
        // Target comes first, so a positive score means the target fraction runs ahead of the
        // reference, that is, the target values tend to be smaller.
        return computeKS(_target, _reference);
    }

    /**
     * Alternating series 2 * sum over j of (-1)^(j-1) * exp(-2 j^2 alam^2). For alam = 1: 0.2707 -
     * 0.00067 + 3e-8, which stops at j = 3 with a sum of about 0.270.
     */
    public double probks(double alam)
    {
        final double EPS1 = 0.001;
        final double EPS2 = 1.0e-8;

        double a2, fac = 2.0, sum = 0.0, term, termbf = 0.0;

        a2 = -2.0 * alam * alam;
        for (int j = 1; j <= 100; j++)
        {
            term = fac * Math.exp(a2 * j * j);
            sum += term;
            // Stops once a term is tiny relative to the previous term or to the running sum.
            if (Math.abs(term) <= EPS1 * termbf || Math.abs(term) <= EPS2 * sum)
            {
                return sum;
            }
            fac = -fac;
            termbf = Math.abs(term);
        }
        // Reached when 100 terms do not converge. For alam near 0 the terms stay near +2 and -2,
        // so the result is 1.
        return 1.0;
    }

    public double[] getReference()
    {
        return _reference;
    }

    public double[] getTarget()
    {
        return _target;
    }

}

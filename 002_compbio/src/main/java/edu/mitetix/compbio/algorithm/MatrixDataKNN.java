/*
 * Fills missing matrix values in Java by k-nearest neighbours, with k fixed at 5 by operate. For
 * each row with missing cells, every row that holds a value in at least one of those cells gets a
 * distance over the columns both rows share. The rows are then ranked, and each missing cell takes
 * the mean or median of the first k values found in that column. All imputed values go into a
 * separate array and are written back only after every row is done.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;

import java.util.AbstractList;
import java.util.ArrayList;

public class MatrixDataKNN extends MatrixDataAlgo
{
    public enum ImputationMethod
    {
        BY_MEAN,
        BY_MEDIAN
    }

    /**
     * Chooses mean or median; any other value, including null, leaves imputed cells as NaN.
     */
    private ImputationMethod _method = null;

    public MatrixDataKNN(ImputationMethod method)
    {
        _method = method;
    }

    public boolean operate()
    {
        boolean superRes = super.operate();

        if (!superRes)
        {
            return false;
        }

        return impute(5);
    }

    public boolean impute(int k)
    {
        float[][] newVals = new float[matrix.sizeProbes()][matrix.sizeConditions()];

        // for each point compute k closest neighbors
        for (int i = 0; i < matrix.sizeProbes(); i++)
        {
            if (cancelled.getValue())
            {
                errMsg = "Operation cancelled";
                return false;
            }

            float[] prof = matrix.getDataRow(i);
            float sum = 0;
            int count = 0;
            // NaN and infinite entries both count as missing, per isMissing.
            int NaNCount = 0;
            boolean[] nanProf = new boolean[prof.length];

            for (int j = 0; j < prof.length; j++)
            {
                if (!isMissing(prof[j]))
                {
                    newVals[i][j] = prof[j];
                }
                else
                {
                    NaNCount++;
                    nanProf[j] = true;
                }
            }

            // A complete row has already been copied into newVals and needs no neighbour search.
            if (NaNCount == 0)
            {
                continue;
            }

            float[] dists = new float[matrix.sizeProbes()];

            for (int j = 0; j < matrix.sizeProbes(); j++)
            {
                float[] prof2 = matrix.getDataRow(j);
                // A row is useful only if it has a value in at least one column that this row is
                // missing; all other rows get an infinite distance.
                boolean useful = false;

                for (int l = 0; l < prof.length; l++)
                {
                    if (nanProf[l] == true)
                    {
                        if (!isMissing(prof2[l]))
                        {
                            useful = true;
                            break;
                        }
                    }
                }

                if (useful == true)
                {
                    sum = 0;
                    count = 0;
                    for (int c = 0; c < prof.length; c++)
                    {
                        if (!isMissing(prof[c]))
                        {
                            if (!isMissing(prof2[c]))
                            {
                                sum += (prof[c] - prof2[c]) * (prof[c] - prof2[c]);
                                count++;
                            }
                        }
                    }

                    if (count == 0)
                    {
                        dists[j] = Float.POSITIVE_INFINITY;
                    }
                    else
                    {
                        // The distance is the root of the summed squares divided by the number of
                        // shared columns. For [1, NaN, 3] against [2, 5, 5] the shared columns
                        // give sum 5 and count 2, so the distance is about 1.118.
                        dists[j] = (float) Math.sqrt(sum) / count;
                    }
                }
                else
                {
                    // Row i itself is never useful, because it lacks every column it is missing,
                    // so it also gets infinity.
                    dists[j] = Float.POSITIVE_INFINITY;
                }
            }

            int[] ranks = VecCalc.sortWithRanks(dists);

            for (int col = 0; col < prof.length; col++)
            {
                if (isMissing(prof[col]))
                {
                    AbstractList<Float> vals = new ArrayList<Float>();

                    // Walks the rows in the order given by ranks, skipping row i and any row
                    // missing this column, until k values are collected or the rows run out, so
                    // fewer than k values may be used.
                    for (int l = 0; l < ranks.length; l++)
                    {
                        int ind = ranks[l];
                        float[] prof2 = matrix.getDataRow(ind);

                        if (!isMissing(prof2[col]))
                        {
                            if (ind != i)
                            {
                                vals.add(prof2[col]);
                            }
                        }

                        if (vals.size() >= k)
                        {
                            break;
                        }
                    }

                    float imp = Float.NaN;

                    if (_method == ImputationMethod.BY_MEAN)
                    {
                        imp = AverageEvaluator.computeAverage(vals);
                    }
                    else if (_method == ImputationMethod.BY_MEDIAN)
                    {
                        imp = MedianEvaluator.computeMedian(vals);
                    }

                    newVals[i][col] = imp;
                }
            }
        }

        // Writing back only at this point keeps imputed values out of later distance and neighbour
        // computations.
        for (int i = 0; i < matrix.sizeProbes(); i++)
        {
            float[] prof = matrix.getDataRow(i);

            for (int j = 0; j < prof.length; j++)
            {
                prof[j] = newVals[i][j];
            }
        }

        return true;
    }

    protected boolean isMissing(float val)
    {
        // Infinite values are handled as missing alongside NaN.
        if (Float.isNaN(val) || Float.isInfinite(val))
        {
            return true;
        }
        return false;
    }
}

/*
 * Fills the missing entries of each row of a MatrixData from the same column in other rows, using
 * their mean or median. For each row with gaps, impute measures a distance to every row and visits
 * rows in the order given by ranks. It takes the column value from up to k visited rows, then
 * copies the result back into the arrays returned by getDataRow. Distances and neighbor values are
 * always read from the original data, so a value imputed for one row never feeds into another
 * row's imputation.
 */
package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.AverageEvaluator;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * The class implements imputation of missing values in a {@code MatrixData} using k nearest neighbors algorithm.
 */
public class MatrixDataKNN {

    /**
     * The method for replacement of missing values.
     */
    public enum ImputationMethod {
        BY_MEAN,
        BY_MEDIAN
    }

    private MatrixData _expMat = null;
    private ImputationMethod _method = null;

    public MatrixDataKNN(MatrixData expMat, ImputationMethod method) {
        _expMat = expMat;
        _method = method;
    }

    /**
     * Impute missing values.
     * @param k the number of neighbors to use.
     */
    public void impute(int k) {
        // Collects results apart from the matrix so rows still being scanned keep their original
        // values; only missing cells are filled in later.
        float[][] newVals = new float[_expMat.sizeProbes()][_expMat.sizeConditions()];
        for (int i = 0; i < _expMat.sizeProbes(); i++) {
            float[] prof = _expMat.getDataRow(i);
            float sum = 0;
            int count = 0;
            int NaNCount = 0;
            boolean nanProf[] = new boolean[prof.length];
            for (int j = 0; j < prof.length; j++) {
                if(!isMissing(prof[j])) {
                    newVals[i][j] = prof[j];
                } else {
                    NaNCount++;
                    nanProf[j] = true;
                }
            }

            if(NaNCount != 0) {
                float dists[] = new float[_expMat.sizeProbes()];
                for (int j = 0; j < _expMat.sizeProbes(); j++) {
                    float[] prof2 = _expMat.getDataRow(j);
                    // Row i itself, and any row missing every column that row i lacks, gets an
                    // infinite distance.
                    boolean useful = false;
                    for (int l = 0; l < prof.length; l++) {
                        if(nanProf[l] && !isMissing(prof2[l])) { //Some of the missing coordinates are not missing in the neighbor
                            useful = true;
                            break;
                        }
                    }

                    if(useful){
                            sum = 0;
                            count = 0;
                            for (int l = 0; l < prof.length; l++) {
                                if (!isMissing(prof[l]) && !isMissing(prof2[l])) {
                                    sum += (prof[l] - prof2[l]) * (prof[l] - prof2[l]);
                                    count++;
                                }
                            }
                            if (count == 0) {
                                dists[j] = Float.POSITIVE_INFINITY;
                            } else {
                                // The distance is the root of the summed squared differences over
                                // shared present columns, divided by their count; differences 3
                                // and 4 give 5/2 = 2.5.
                                dists[j] = ((float) Math.sqrt(sum)) / count;
                            }
                    } else {
                        dists[j] = Float.POSITIVE_INFINITY;
                    }
                }

                int ranks[] = VecCalc.sortWithRanks(dists);
                for (int j = 0; j < prof.length; j++) {
                    if(isMissing(prof[j])) {
                        AbstractList<Float> vals = new ArrayList<Float>();
                        // Rows with infinite distance are not skipped, so they can still add
                        // values when too few closer rows have column j.
                        for (int l = 0; l < ranks.length; l++) {
                            int ind = ranks[l];
                            float[] prof2 = _expMat.getDataRow(ind);
                            if(!isMissing(prof2[j]) && ind != i) {
                                vals.add(prof2[j]);
                            }
                            // If fewer than k rows have a value in column j, vals ends up shorter
                            // than k and may be empty.
                            if(vals.size() >= k) {
                                break;
                            }
                        }
                        // Stays NaN when _method is null.
                        float imp = Float.NaN;
                        if(_method == ImputationMethod.BY_MEAN) {
                            imp = AverageEvaluator.computeAverage(vals);
                        } else if(_method == ImputationMethod.BY_MEDIAN) {
                            imp = MedianEvaluator.computeMedian(vals);
                        }
                        newVals[i][j] = imp;
                    }
                }
            }
        }

        for (int i = 0; i < _expMat.sizeProbes(); i++) {
            float[] prof = _expMat.getDataRow(i);
            for (int j = 0; j < prof.length; j++) {
                prof[j] = newVals[i][j];
            }
        }

    }

    protected boolean isMissing(float val) {
        // Both infinities count as missing, not just NaN.
        return Float.isNaN(val) || Float.isInfinite(val); 
    }


}

package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.ArrayList;
import java.util.Collections;

/**
 Class containing ways to deal with missing values in the expression data.
 */
public class MissingValueEstimator {

    private ExtendedDataMatrix _data = null;

    /**
     * The same constant that is used to replace all missing values when {@code EstimationMethod#CONST_ESTIMATION} is
     * used.
     */
    protected int _const = -1;

    /**
     * The number of neighbors to use when {@code EstimationMethod#KNN} is used.
     */
    protected int _k = -1;

    public MissingValueEstimator(ExtendedDataMatrix data) {
        _data = data;
    }

    /**
     * Sets the constant to be used when {@link EstimationMethod#CONST_ESTIMATION} is selected
     * @param c constant value
     */
    public void setConstant(int c) {
        _const = c;
    }

    /**
     * Sets {@link MissingValueEstimator#_k} to {@code k}.
     * @param k
     */
    public void setK(int k) {
        _k = k;
    }

    /**
     * Different ways to fill in missing values.
     * @param method the technique to estimate a missing value.
     * @param removeNaNrows if true, removes the rows containing only missing values.
     */
    public void estimate(EstimationMethod method, boolean removeNaNrows) {
        // removeNaNrows applies only to GENE_AVERAGE. KNN uses _k, which stays -1 unless setK is
        // called.
        switch (method) {
            case NO_ESTIMATION:
                return;
            case GENE_AVERAGE:
                estimateThroughGeneAverage(removeNaNrows);
                break;
            case ONE_ESTIMATION:
                estimateWithConstant(1);
                break;
            case ZERO_ESTIMATION:
                estimateWithConstant(0);
                break;
            case CONST_ESTIMATION:
                estimateWithConstant(_const);
                break;
            case KNN:
                estimateKNN(_k);
                break;
            default:
                throw new IllegalStateException("Unrecognized missing value estimation method");
        }
    }

    public static enum EstimationMethod {
        NO_ESTIMATION ("No estimation"),
        GENE_AVERAGE  ("Use gene average"),
        ONE_ESTIMATION  ("Replace by 1"),
        ZERO_ESTIMATION ("Replace by 0"),
        CONST_ESTIMATION ("Replace by constant"),
        KNN ("Use k-nearest neighbors");
        EstimationMethod(String name) {
            _name = name;
        }

        String _name = "-";

        /**
         * toString returns the display label rather than the constant name.
         */
        public String toString() {
            return _name;
        }
    }

    /**
     * Estimate missing values by looking at the k nearest neighbors of a given profile.
     * @param k number of neighbors to look at.
     */
    public void estimateKNN(int k) {
        // Always imputes by the median of the neighbours.
        MatrixDataKNN knn = new MatrixDataKNN(_data, MatrixDataKNN.ImputationMethod.BY_MEDIAN);
        knn.impute(k);
    }

    /**
     * Replace each missing value by the average gene value.
     * @param removeNaNrows if true, removes the rows consisting only of missing values.
     */
    public void estimateThroughGeneAverage(boolean removeNaNrows) {

        int[] indices = new int[_data.sizeConditions()];
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (int i = 0; i < _data.sizeProbes(); i++) {
            float[] prof = _data.getDataRow(i);
            float sum = 0;
            int misCount = 0;
            for (int j = 0; j < prof.length; j++) {
                // Only NaN and negative infinity count as missing here. Positive infinity is
                // summed as a value.
                if (prof[j] == Float.NEGATIVE_INFINITY || Float.isNaN(prof[j])) {
                    indices[misCount++] = j;
                } else {
                    sum += prof[j];
                }
            }

            if (misCount != 0) {
                float average = 0;
                // A row with every value missing gets 0 and is removed only if removeNaNrows is
                // set. Example: [2, NaN, 4] averages 6 / 2 = 3 and becomes [2, 3, 4].
                if (misCount < _data.sizeConditions()) {
                    average = sum / (_data.sizeConditions() - misCount);
                } else if (removeNaNrows) {
                    toRemove.add(i);
                }

                for (int k = 0; k < misCount; k++) {
                    prof[indices[k]] = average;
                }
            }
        }

        Collections.sort(toRemove);
        // Rows are removed from the highest index down so the remaining indices stay valid.
        for (int k = toRemove.size() - 1; k >= 0; k--) {
            _data.removeRow(toRemove.get(k));
        }

    }

    /**
     * Replaces all missing values by the same value.
     * @param constant the value that will be used to replace all missing values.
     */
    public void estimateWithConstant(float constant) {
        for (int i = 0; i < _data.sizeProbes(); i++) {
            float[] prof = _data.getDataRow(i);
            for (int j = 0; j < prof.length; j++) {
                // Same missing test as the gene average, so positive infinity is left as is.
                if (prof[j] == Float.NEGATIVE_INFINITY || Float.isNaN(prof[j])) {
                    prof[j] = constant;
                }
            }
        }
    }

}

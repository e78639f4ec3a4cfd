package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.stat.algo.MedianEvaluator;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Normalizes the {@code MatrixData} by rows, by columns, etc.
 */
public class MatrixDataNormalizer {

    protected MatrixData _data = null;

    public MatrixDataNormalizer(MatrixData data) {
        _data = data;
    }

    /**
     * Standardizes all rows.
     */
    public void standardize() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            standardize(prof);
        }
    }

    /**
     * Center all rows by zeroing the mean.
     */
    public void centerProbes() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            center(prof);
        }
    }

    /**
     * Standardize all columns.
     */
    public void standardizeConditions() {

        // The standardized column is written back row by row, so the result does not depend on
        // whether getDataColumn returns a copy.
        for (int k = 0; k < _data.sizeConditions(); k++) {
            float[] col = _data.getDataColumn(k);
            standardize(col);
            for (int j = 0; j < _data.sizeProbes(); j++) {
                _data.getDataRow(j)[k] = col[j];
            }

        }
    }

    public void removeNaNrows(MatrixData newData) {
        newData.setConditionTitles(_data.getConditionTitles());

        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            // Only NaN counts as absent here, so a row of infinities is kept.
            boolean foundNonNaN = false;
            for (int i = 0; i < prof.length; i++) {
                if(!Float.isNaN(prof[i])){
                    foundNonNaN = true;
                    break;
                }
            }
            if(foundNonNaN){
                newData.addRow(_data.getProbeId(k), _data.getSymbol(k), prof);
            }
        }
    }

    /**
     * Normalizes the values so that the mean will be zero and std==1
     * @param prof
     */
    public static void standardize(float[] prof) {
        float mean = VecCalc.average(prof);
        float std = VecCalc.calcStd(prof);
        // A zero spread would divide by zero. Using 1 turns a constant row such as [5,5,5] into
        // [0,0,0].
        if (std == 0) {
            std = 1;
        }
        for (int j = 0; j < prof.length; j++) {
            prof[j] = (prof[j] - mean) / std;
        }
    }

    /**
     * Subracts the mean and makes it zero
     * @param prof the vector
     */
    public static void center(float[] prof) {
        float mean = VecCalc.average(prof);
        for (int j = 0; j < prof.length; j++) {
            prof[j] -= mean;
        }
    }

    /**
     * Divides the ratio by the average and thus normalizes the average to 1 in each row
     */
    public void normalizeWithGeneAverage() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            float mean = VecCalc.average(prof);
            // A zero mean leaves the row unchanged. Example: [2,4,6] has mean 4 and becomes
            // [0.5,1,1.5].
            if (mean == 0) {
                continue;
            }

            for (int j = 0; j < prof.length; j++) {
                prof[j] /= mean;
            }
        }
    }

    /**
     * 1. Divides the ratio by the average
     * 2. Takes logarithm of the ratio
     */
    public void normalizeWithLogRatioToGeneAverage() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            float mean = VecCalc.average(prof);
            if (mean == 0) {
                continue;
            }

            for (int j = 0; j < prof.length; j++) {
                // Natural log of the ratio: a value equal to the mean becomes 0. A zero value
                // gives negative infinity and a ratio below zero gives NaN.
                prof[j] = (float) Math.log(prof[j] / mean);
            }
        }
    }

    /**
     * 1. Divides the ratio by the median (of the non-NaN values)
     * 2. Takes logarithm of the ratio
     */
    public void normalizeWithLogRatioToGeneMedian() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            AbstractList<Float> vals = new ArrayList<Float>();
            for (int j = 0; j < prof.length; j++) {
                if (!Float.isNaN(prof[j])) {
                    vals.add(prof[j]);
                }
            }
            float median = MedianEvaluator.computeMedian(vals);
            // As for the average, a zero median leaves the row unchanged; so does an all-NaN row.
            if (median == 0 || Float.isNaN(median)) {
                continue;
            }

            for (int j = 0; j < prof.length; j++) {
                prof[j] = (float) Math.log(prof[j] / median);
            }
        }
    }

    /**
     * Makes mean zero in conditions, preserves std
     */
    public void centerConditions() {

        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(_data);
        float[][] stats = mda.getConditionMeanAndStd();

        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            for (int j = 0; j < _data.sizeConditions(); j++) {
                // stats[0] is subtracted as the column mean, so the spread of each column is
                // unchanged.
                prof[j] -= stats[0][j];
            }
        }

        stats = mda.getConditionMeanAndStd();
    }

    /**
    * Applies exp to all values in the matrix
    */
    public void normalizeExp() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            for (int j = 0; j < prof.length; j++) {
                // NaN and infinities are left as they are.
                if(Float.isNaN(prof[j]) || Float.isInfinite(prof[j])) {
                    continue;
                }
                prof[j] = (float) Math.exp(prof[j]);
            }
        }
    }

    /**
    * Takes all values in the matrix as a power of {@code base}.
    */
    public void normalizePow(double base) {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            for (int j = 0; j < prof.length; j++) {
                if(Float.isNaN(prof[j]) || Float.isInfinite(prof[j])) {
                    continue;
                }
                prof[j] = (float) Math.pow(base, prof[j]);
            }
        }
    }

    /**
    * Takes log of 2 from all values in the matrix
    */
    public void normalizeLog() {
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            for (int j = 0; j < prof.length; j++) {
                if(Float.isNaN(prof[j]) || Float.isInfinite(prof[j])) {
                    continue;
                }
                // Non-positive values become 0, the same as log2(1). Other values take log base 2,
                // so 8 becomes 3.
                if(prof[j] <= 0) {
                    prof[j] = 0;
                } else {
                    prof[j] = (float) (Math.log(prof[j])/Math.log(2));
                }
            }
        }
    }


    /**
     * Replace the under- and over-flowing entries
     * @param floor the floor to replace values less than it
     * @param ceiling the ceiling to replace values that are more
     * @return number of values that were under- or over-flowed them.
     */
    public int setFloorCeiling(float floor, float ceiling)	{
        int changed = 0;
        for (int k = 0; k < _data.sizeProbes(); k++) {
            float[] prof = _data.getDataRow(k);
            for (int j = 0; j < prof.length; j++) {
                if(Float.isNaN(prof[j]) || Float.isInfinite(prof[j])) {
                    continue;
                }
                // The floor is checked first, so if floor exceeds ceiling a low value gets floor.
                // NaN and infinities are neither clamped nor counted.
                if(prof[j] < floor	)	{
                    prof[j]	= floor;
                    changed++;
                }	else	if(	prof[j] > ceiling )	{
                    prof[j] = ceiling;
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Replaces all values in a column (condition) by their ranks,
     * divided by the number of probes.
     */
    public void transformIntoRankedConditions() {
        for (int col = 0; col < _data.sizeConditions(); col++) {
            float[] colProf = new float[_data.sizeProbes()];
            for (int row = 0; row < colProf.length; row++) {
                colProf[row] = _data.getDataRow(row)[col];
            }
            float ranks[] = VecCalc.calcRanks(colProf);
            for (int row = 0; row < colProf.length; row++) {
                // Each rank is divided by the probe count, so rank 5 of 10 probes gives 0.5.
                _data.getDataRow(row)[col] = ranks[row]/(float)_data.sizeProbes();
            }
        }
    }
}

package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.expression.ds.FloatMatrix;
import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;
import edu.mitetix.compbio.expression.exceptions.InputMissmatchException;
import edu.mitetix.compbio.math.VecCalc;

/**
 * 
 * this class implements 'between samples' quantile normalization
 * 
 *
 */

public class QuantileNorm extends MatrixDataAlgo {
  private FloatMatrix resMatrix;

  /**
   * Between-samples quantile normalization: each column is given the same set of values, the row
   * averages of the sorted columns, placed back by rank. For example, columns [3,1] and [2,6] sort
   * to [1,3] and [2,6]. The averages are 1.5 and 4.5, so the result is [4.5,1.5] and [1.5,4.5].
   */
  public boolean operate() {
    if(!super.operate())
      return false;

    try {
      int i, j;
      int rows = matrix.sizeProbes();
      int cols = matrix.sizeConditions();

      //copy the input matrix to work on it
      FloatMatrix tmp = new FloatMatrix(rows, cols);
      for (i = 0; i < rows; i++) {
        if (cancelled.getValue()) {
          errMsg = "Operation cancelled";
          return false;
        }
        float[] row_i = matrix.getDataRow(i);
        for (j = 0; j < cols; j++) {
          tmp.setValue(row_i[j], i, j);
        }
      }

      //sort the exps from the smallest to the largest and remember the original ranks
      int[][] sortedRanks = new int[cols][];
      for (i = 0; i < cols; i++) {
        if (cancelled.getValue()) {
          errMsg = "Operation cancelled";
          return false;
        }
        float[] col_i = tmp.getDataCol(i);
        // Sorts col_i in place and returns, for each sorted position, the original row it came
        // from.
        sortedRanks[i] = VecCalc.sortWithRanks(col_i);
        tmp.setDataCol(col_i, i);
      }

      //average the sorted values of every rank over the conditions
      float[] avVals = new float[rows];
      for (i = 0; i < rows; i++) {
        if (cancelled.getValue()) {
          errMsg = "Operation cancelled";
          return false;
        }
        float[] row_i = tmp.getDataRow(i);
        avVals[i] = VecCalc.average(row_i);
      }

      /*
      set the spots such that each one gets the value of the average on its
      position
       */
      resMatrix = new FloatMatrix(rows, cols);
      for (i = 0; i < cols; i++) {
        if (cancelled.getValue()) {
          errMsg = "Operation cancelled";
          return false;
        }
        for (j = 0; j < rows; j++) {
          // Tied values in a column get different averages, depending on the order the sort leaves
          // them in.
          int origRow = sortedRanks[i][j];
          resMatrix.setValue(avVals[j], origRow, i);
        }
      }
    } catch (IndexOutOfRangeException e) {
      e.printStackTrace();
      return false;
    } catch (InputMissmatchException e) {
      e.printStackTrace();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public FloatMatrix getResMatrix() {
    return resMatrix;
  }
}

package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.expression.ds.FloatMatrix;
import edu.mitetix.compbio.expression.ds.UnnormObj;
import edu.mitetix.compbio.math.VecCalc;

/**
 * this algorithm operates on a matrix. Each row will be normalized according to the selected
 * normalization mode. Supported modes: setting mean to 0 and standard deviation to 1, and normalization 
 * by dividing by a constant norm.
 * 
 */

public class RowsNormalizer extends MatrixDataAlgo{
  public static final String NORM_TYPE_INPUT = "norm type";
  public static final int MEAN_0_STD_1 = 0;
  public static final int FIXED_NORM = 1;

  private int normType;
  private UnnormObj[] undoInfo;
  private FloatMatrix resMatrix;

  protected void defineInputConstraints(){
    super.defineInputConstraints();
    input.setIntegerParam(NORM_TYPE_INPUT, MEAN_0_STD_1, FIXED_NORM, true);
  }

  public boolean operate(){
    if(!super.operate())
      return false;

    int rows = matrix.sizeProbes();
    int cols = matrix.sizeConditions();
    // Rows are appended in order, so resMatrix row i corresponds to input row i.
    resMatrix = new FloatMatrix();
    undoInfo = new UnnormObj[rows];
    for(int i = 0; i < rows; i++){
      float[] row_i = matrix.getDataRow(i);
      float[] row_iCopy = new float[cols];
      //  if normType == MEAN_0_STD_1
      //    calculate mean and std. copy the row; for each colum subtract the mean and divide 
      //    by the std (or by Float.MIN_VALUE if the std is 0)
      //  else (divide by const)
      //    calculate sum of squares; take the square root; copy the row;
      //    divide each val by the fixed param
      //  save the mean and std/fixed param in undoInfo[i]
      //add to resMatrix
      float reduction = 0;
      float denom = 1;
      if(normType == MEAN_0_STD_1){
        int debug = 0;
        if(i == 1156)
          debug = 1;
        reduction = VecCalc.average(row_i);
        denom = VecCalc.calcStd(row_i);
      }
      else{
        float sumSquares = VecCalc.sumOfSquares(row_i);
        denom = (float)Math.sqrt(sumSquares);
      }
      // A constant row (std 0) or an all-zero row would divide by zero. Dividing by
      // Float.MIN_VALUE turns zeros into zeros, but any nonzero remainder becomes huge or
      // infinite.
      if(denom == 0)
          denom = Float.MIN_VALUE;
      // The original value is recovered as normalized * denom + reduction.
      undoInfo[i] = new UnnormObj(reduction, denom);

      for(int j = 0; j < cols; j++){
        row_iCopy[j] = (row_i[j] - reduction) / denom;
      }
      try{
        resMatrix.addRow(row_iCopy);
      }
      catch (Exception e){
        e.printStackTrace();
        errMsg = "Error while normalizing row " + i;
        return false;
      }
    }
    return true;
  }

  public UnnormObj[] getUndoInfo(){
    return undoInfo;
  }

  protected boolean extractInput(){
    if(!super.extractInput())
            return false;
    if(!input.isInputReady())
            return false;
    normType = input.getIntVal(NORM_TYPE_INPUT);
    return true;
  }


  public FloatMatrix getResMatrix(){
    return resMatrix;
  }

}

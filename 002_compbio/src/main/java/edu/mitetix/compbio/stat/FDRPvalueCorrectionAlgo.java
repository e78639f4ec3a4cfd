/*
 * Applies the Benjamini–Hochberg false discovery rate adjustment to an array of p-values and
 * returns q-values in the input order. correctPvalues ranks the values with VecCalc.sortWithRanks
 * and scales each one by count over rank. It then enforces monotone q-values with the rev and
 * cummin helpers and scatters the results back to their original positions. main runs the
 * adjustment on fixed sample arrays.
 */
package edu.mitetix.compbio.stat;

import edu.mitetix.compbio.math.VecCalc;

/**
 * An implementation of the p-value FDR correction    
 *  
 */
public class FDRPvalueCorrectionAlgo {  
  /** Correct the p-values using FDR.
   * Implementation of the Benjamini and Hochberg algorithm.
   */
  public static double[] correctPvalues(double[] p){
    // The caller's array is never written, because p is replaced by a copy before it is handed to
    // sortWithRanks.
    p = p.clone();
    // Empty input returns at once; otherwise cummin would later return null for an empty array.
    if (p.length == 0) return p;
    // Go over values, multiply by number of values, divide by rank.
    double m = p.length;
    // pCopy keeps the original order, and the loop below indexes it through ranks.
    double[] pCopy = p.clone();
    int[] ranks = VecCalc.sortWithRanks(p);
    
    for(int i=0; i<ranks.length; i++) {
      // The loop treats ranks[i] as the original index of the value at sorted position i, so the
      // divisor i+1 is its one-based rank.
      pCopy[ranks[i]] = pCopy[ranks[i]]*m/(i+1);
    }
    
    // Enforce monotonicity: take the cumulative minimum from the largest p-value down
    double[] qval = pCopy.clone();
    double[] qvalOrd = pCopy.clone();
    // This gathers the scaled values into sorted order.
    for(int i=0; i<ranks.length; i++) 
      qvalOrd[i] = qval[ranks[i]];
    // Reversing, taking the running minimum, and reversing back makes each sorted q-value the
    // minimum over itself and all later ones. With p={0.04,0.03} sorted ascending, the scaled
    // values are 0.03*2/1=0.06 and 0.04*2/2=0.04, and both become 0.04.
    double[] qvalOrdRev = rev(cummin(rev(qvalOrd)));
    for(int i=0; i<ranks.length; i++) 
      qval[ranks[i]] = qvalOrdRev[i];
    return qval;
  }
  /** This is the test routine for the FDR corrections 
   */
  public static void main(String[] args) {
    // Prints each p-value beside its q-value. Later calls discard their results.
    double[] p1 = new double[]{0.077808047, 0.035624784,0.021347893,0.191776040,0.006176699};
    double[] q1 = correctPvalues(p1);
    for(int i=0; i<q1.length; i++)
      System.out.println(p1[i]+"\t"+q1[i]);
    
    double[] p2 = new double[]{
        0.0088228506,
        0.0010419734,
        0.1813534744,
        0.0958893341,
        0.0041469727,
        0.0086348116,
        0.0014920968,
        0.0004017211,
        0.0037490439,
        0.4843820064,
        0.0256739434,
        0.1159150490,
        0.1040675201,
        0.0019195781,
        0.0004042155,
        0.0480800170,
        0.0128097227,
        0.0230503948,
        0.5770704647,
        0.0013126267
    };
    correctPvalues(p2);
    
    p2 = new double[]{5.110135e-275, 2.495976e-282, 9.770678e-279, 5.419578e-281, 5.483945e-286, 4.513948e-282, 5.642896e-289, 2.534708e-269, 2.815993e-282, 2.175921e-280};
    p2 = new double[]{.01,.05,.1, .10,.12,.14,.15,.16,.19,.19,.21,.22, .257,.257,.263,.266,.28,.285,.294,.307,.333,.333,.333, .416,.5,.5,.5,.5,.583,.583, .666,.666,.666,.75,.75,.75,.75,.75,.833,.833,.916,.916,1,1,1,1,1,1,1,1};
    correctPvalues(p2);
  }

  /**
   * Entry i is the minimum of a[0..i]. An empty input returns null rather than an empty array.
   */
  public static double[] cummin(double[] a){
    double[] result = new double[a.length];
    if (a.length == 0) return null;
    result[0] = a[0];
    for(int i=1; i<result.length; i++) {
      result[i] = Math.min(result[i-1],a[i]);
    }
    return result;
  }
  public static double[] rev(double[] a) {
    double[] result = new double[a.length];
    int n = a.length;
    for(int i=0; i<result.length; i++) {
      result[i] = a[n-i-1];
    }
    return result;
  }  
}

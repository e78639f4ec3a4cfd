package edu.mitetix.compbio.stat;

import edu.mitetix.compbio.math.VecCalc;

/**
 * An implementation of the p-value FDR correction    
 *  
 */
public class FDRPvalueCorrectionFloat {  
  /** Correct the p-values using FDR.
   * Implementation of the Benjamini and Hochberg algorithm.
   */
  public static float[] correctPvalues(float[] p){
    // Cloned so that whatever sortWithRanks does to its argument never reaches the caller's array.
    p = p.clone();
    if (p.length == 0) return p;
    // Go over values, multiply by number of values, divide by rank.
    float m = p.length;
    float[] pCopy = p.clone();
    int[] ranks = VecCalc.sortWithRanks(p);
    
    for(int i=0; i<ranks.length; i++) {
      // Same m/rank scaling as the double version, but in float, so results agree with it to only
      // about 7 significant digits.
      pCopy[ranks[i]] = pCopy[ranks[i]]*m/(i+1);
    }
    
    // Enforce monotonicity: take the cumulative minimum from the largest p-value down
    float[] qval = pCopy.clone();
    float[] qvalOrd = pCopy.clone();
    for(int i=0; i<ranks.length; i++) 
      qvalOrd[i] = qval[ranks[i]];
    // Cumulative minimum from the largest rank down, which makes q non-decreasing in rank order.
    float[] qvalOrdRev = rev(cummin(rev(qvalOrd)));
    for(int i=0; i<ranks.length; i++) 
      qval[ranks[i]] = qvalOrdRev[i];
    return qval;
  }

  public static float[] cummin(float[] a){
    float[] result = new float[a.length];
    if (a.length == 0) return null;
    result[0] = a[0];
    for(int i=1; i<result.length; i++) {
      result[i] = Math.min(result[i-1],a[i]);
    }
    return result;
  }
  public static float[] rev(float[] a) {
    float[] result = new float[a.length];
    int n = a.length;
    for(int i=0; i<result.length; i++) {
      result[i] = a[n-i-1];
    }
    return result;
  }  
}

/*
 * Computes box-plot figures for each condition column of the matrix: minimum, maximum, median, and
 * the 75th and 25th percentiles, kept in parallel arrays indexed by condition. operate must
 * succeed before the getters return anything but null; each run replaces all five arrays.
 */
package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.math.VecCalc;

public class BoxPlotCalc extends MatrixDataAlgo{
	
	private float[] minVals;
	private float[] maxVals;
	private float[] medianVals;
	/** upperQuartiles  */
	private float[] upperQuarVals;
	/** lowestQuartiles  */
	private float[] lowerQuarVals;
	
	
	@Override
	public boolean operate(){
		
		// If input extraction fails, this returns before any array is reassigned, so results from
		// an earlier run stay in place.
		boolean res = super.operate();
		if(!res)
			return false;
	
		
		int resSize = matrix.sizeConditions();
		
		minVals = new float[resSize];
		maxVals = new float[resSize];
		medianVals = new float[resSize];
		
		upperQuarVals = new float[resSize];
		lowerQuarVals = new float[resSize];
		
		for(int i=0;i<resSize;i++){
			
			float[] vec = matrix.getDataColumn(i);
			
			minVals[i] = VecCalc.getMin(vec);
			maxVals[i] = VecCalc.getMax(vec);
			
			// The assignments below treat precs[k] as the percentile asked for in reqPrecs[k], so
			// the median is at index 0, the upper quartile at 1 and the lower at 2.
			int[] reqPrecs = new int[3];
			reqPrecs[0] = 50;
			reqPrecs[1] = 75;
			reqPrecs[2] = 25;
			
			float[] precs = VecCalc.getPercentiles(reqPrecs, vec);
			medianVals[i] = precs[0];
			upperQuarVals[i] = precs[1];
			lowerQuarVals[i] = precs[2];
		}
		
		
		return true;
		
		
	}
	
	public float[] getLowerQuarVals() {
		return lowerQuarVals;
	}

	public float[] getMaxVals() {
		return maxVals;
	}

	public float[] getMedianVals() {
		return medianVals;
	}

	public float[] getMinVals() {
		return minVals;
	}

	public float[] getUpperQuarVals() {
		return upperQuarVals;
	}

	
}

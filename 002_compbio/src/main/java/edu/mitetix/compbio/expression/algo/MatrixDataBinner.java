/*
 * Maps each row's values onto bins 0 to bins-1, scaled by that row's own minimum and maximum.
 */
package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.math.VecCalc;

import java.util.Arrays;

public class MatrixDataBinner
{
	private MatrixData _data = null;
	
	public MatrixDataBinner(MatrixData data)
	{
		_data = data;
	}
	
	public int[][] binData(int bins)
	{
		int[][] out = new int[_data.sizeProbes()][];
		
		for (int k = 0; k < out.length; k++)
		{
			float[] prof = _data.getDataRow(k);
			out[k] = new int[prof.length];
			float min = VecCalc.getMin(prof);
			float max = VecCalc.getMax(prof);
			float range = max - min;
			if (range != 0)
			{
				for (int j = 0; j < prof.length; j++)
				{
					float rel = (prof[j] - min) / (max - min);
					// The clamp puts the row maximum, where rel is 1, into the top bin: for 2, 4,
					// 6 with 4 bins the results are 0, 2 and 3.
					out[k][j] = Math.min(bins-1, (int)Math.floor(rel * bins));
				}
			}
			else
			{
				Arrays.fill(out[k], 0);
			}
		}
		
		return out;
	}
}

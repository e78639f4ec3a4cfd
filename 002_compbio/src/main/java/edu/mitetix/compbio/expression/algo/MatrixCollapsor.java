package edu.mitetix.compbio.expression.algo;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The collapsor object is used in order to convert a data matrix by grouping
 * rows of the original matrix into one row. The method used to group the rows
 * is defined by the collapsing method, while the collapsing entity indicates
 * how rows are grouped (by probe id or by symbol). In order to apply the
 * collapse on an extended matrix use the collapse function.
 */
public class MatrixCollapsor
{
	public enum CollapsingEntity
	{
		COLLAPSE_BY_PROBE, // each cluster of probes is defined by its id.
		COLLAPSE_BY_SYMBOL, // each cluster of probes is defined by its symbol.
	};
	
	public enum CollapsingMethod
	{
		PROFILE_AVERAGE, // profile for each cluster is computed as average of profiles of the probes belonging to the cluster.
		SELECT_FIRST, // profile for each cluster is computed by selecting the first profile of a probe which belongs to the cluster
		SELECT_HIGHEST_AVERAGE, // profile for each cluster is computed by selecting the profile which has the highest average
		SELECT_HIGHEST_CONDITION_VALUE, // profile for each cluster is an assembly of the values with highest absolute value for each condition
		PROFILE_MINIMUM, // profile for each cluster is computed as a minimum  of profiles of the probes belonging to the cluster.
		PROFILE_SUM // profile for each cluster is computed as the sum of profiles of the probes belonging to the cluster.
	};
	
	/**
	 * Used when no method is given to the constructor.
	 */
	private CollapsingMethod _method = CollapsingMethod.PROFILE_AVERAGE;

	public MatrixCollapsor()
	{		
	}
	
	public MatrixCollapsor(CollapsingMethod method)
	{
		_method = method;
	}
	
	public void setMethod(CollapsingMethod method)
	{
		_method = method;
	}
	
	public ExtendedDataMatrix collapseBySymbol(ExtendedDataMatrix data)
	{
		return collapse(data, CollapsingEntity.COLLAPSE_BY_SYMBOL);
	}
	
	/**
	 * @return - returns an extended matrix which is a collapsed version of
	 *         the input matrix
	 */
	public ExtendedDataMatrix collapse(ExtendedDataMatrix data, CollapsingEntity entity)
	{
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(data.getDataType(), data.getName() + " collapsed");
		collapse(data, outMat, entity);
		return outMat;
	}

	/**
	 * @param data -
	 *            input data matrix
	 * @param newData -
	 *            output data matrix; it is cleared and its conditions are
	 *            set from the input matrix.
	 */
	public void collapse(MatrixData data, MatrixData newData,
			CollapsingEntity entity)
	{
		//
		// Obtain mapping between id and probes - LinkedList makes sure
		// since we use add, we start with the first element.
		//
		// dictionary which maps symbol to list of probe indexes of that symbol.
		Map<String, List<Integer>> mapping = new TreeMap<String, List<Integer>>();
		// TreeMap makes the output rows appear in sorted key order, not in input row order.
		generateMapping(data, mapping, entity);

		// set the conditions of the output matrix
		newData.clear();
		newData.setConditionTitles(data.getConditionTitles());
		newData.setConditionSeries(data.getConditionSeries());

		for (String id : mapping.keySet())
		{
			List<Integer> l = mapping.get(id);
			// A single row is copied into a new array, so the output does not share that row's
			// storage.
			if (l.size() == 1)
			{
				String probe = null;
				int row = l.get(0);
				float[] newProf = new float[data.sizeConditions()];
				float oldProf[] = data.getDataRow(row);
				for (int k = 0; k < newProf.length; k++)
					newProf[k] = oldProf[k];
				// The group key serves as both probe id and symbol of the output row.
				newData.addRow(id, id, newProf);
			}
			else
			{
				// For SELECT_FIRST and SELECT_HIGHEST_AVERAGE, one of these arrays is added
				// exactly as getDataRow returned it, without the copy made for single rows.
				float[][] vals = new float[l.size()][];
				for (int k = 0; k < l.size(); k++)
				{
					int row = -1;
					row = l.get(k);
					vals[k] = data.getDataRow(row);
				}
								
				float[] avgProf = null;
				if (_method.equals(CollapsingMethod.PROFILE_AVERAGE))
					avgProf = computeAverageProfile(vals);
				else
					if (_method.equals(CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE))
						avgProf = computeHighestConditionValue(vals);
					else
						if (_method.equals(CollapsingMethod.PROFILE_MINIMUM))
							avgProf = computeLowestConditionValue(vals);
						else
							if (_method.equals(CollapsingMethod.SELECT_FIRST))
								avgProf = vals[0];
							else
								if (_method.equals(CollapsingMethod.SELECT_HIGHEST_AVERAGE))
								{
									avgProf = vals[0];
									// Strict > keeps the earliest row among rows with equal
									// averages.
									float maxAv = VecCalc.average(avgProf);
									for (int k = 1; k < vals.length; k++)
									{
										float thisAv = VecCalc.average(vals[k]);
										if (thisAv > maxAv)
										{
											avgProf = vals[k];
											maxAv = thisAv;
										}
									}
								}	
								else
									if (_method.equals(CollapsingMethod.PROFILE_SUM))
										avgProf = computeSumProfile(vals);
				
				newData.addRow(id, id, avgProf);
			}
		}
	}
	
	/**
	 * Generates mapping between symbols and probes. Rows without any finite value are skipped.
	 * @param data input data.
	 * @param mapping output mapping (should be empty).
	 * @param byProbe COLLAPSE_BY_PROBE maps by probe ids, otherwise maps by symbol.
	 */
	private void generateMapping(MatrixData data, Map<String, List<Integer>> mapping, CollapsingEntity byProbe)
	{
		// Rows with no finite value are dropped, as are rows whose key is null or empty. Each list
		// holds row indices in ascending order, so SELECT_FIRST picks the lowest row index.
		for (int row = 0; row < data.sizeProbes(); row++)
		{
			String probeID = data.getProbeId(row);
			String symbol = data.getSymbol(row);
			float[] profile = data.getDataRow(row);

			boolean containsVals = false;
			for (int k = 0; k < profile.length; k++)
			{
				if (!Float.isNaN(profile[k]) && !Float.isInfinite(profile[k]))
				{
					containsVals = true;
					break;
				}
			}

			if (containsVals)
			{
				if (byProbe == CollapsingEntity.COLLAPSE_BY_PROBE)
					symbol = probeID;

				if (symbol != null && !symbol.equals(""))
				{
					if (!mapping.containsKey(symbol))
						mapping.put(symbol, new LinkedList<Integer>());
					
					mapping.get(symbol).add(row);
				}
			}
		}
	}

	/**
	 * @param vals
	 *            list of float arrays (each value can consists of NANs and
	 *            INFs).
	 * @return returns the average profile
	 */
	private float[] computeAverageProfile(float[][] vals)
	{
		// NaN and infinite values are skipped per condition. Example: 1, NaN, 3 gives 2. A
		// condition with no finite value gives NaN.
		int len = vals[0].length;
		float[] out = new float[len];
		for (int i = 0; i < len; i++)
		{
			int count = 0;
			for (int k = 0; k < vals.length; k++)
			{
				if (!Float.isNaN(vals[k][i]) && !Float.isInfinite(vals[k][i]))
				{
					out[i] += vals[k][i];
					count++;
				}
			}

			if (count > 0)
				out[i] /= (float) count;
			else
				out[i] = Float.NaN;
		}

		return out;
	}

	/**
	 * Sum per condition, skipping NaN and infinite values. Example: 1, NaN, 3 gives 4. A
	 * condition with no finite value gives NaN.
	 */
	private float[] computeSumProfile(float[][] vals)
	{
		int len = vals[0].length;
		float[] out = new float[len];
		for (int i = 0; i < len; i++)
		{
			int count = 0;
			for (int k = 0; k < vals.length; k++)
			{
				if (!Float.isNaN(vals[k][i]) && !Float.isInfinite(vals[k][i]))
				{
					out[i] += vals[k][i];
					count++;
				}
			}

			if (count == 0)
				out[i] = Float.NaN;
		}

		return out;
	}

	/**
	 * Keeps the value with the largest magnitude, sign included. Example: -5 and 3 give -5. NaN is
	 * skipped, but infinities are not, and ties keep the earlier row.
	 */
	private float[] computeHighestConditionValue(float[][] vals)
	{
		int len = vals[0].length;
		float[] out = new float[len];
		Arrays.fill(out, Float.NaN);
		for (int i = 0; i < len; i++)
		{
			for (int k = 0; k < vals.length; k++)
			{
				float val = vals[k][i];
				if (Float.isNaN(out[i]))
					out[i] = val;
				else
					if (!Float.isNaN(val))
					{
						if (Math.abs(val) > Math.abs(out[i]))
							out[i] = val;
					}
			}
		}

		return out;
	}

	/**
	 * Minimum per condition, ignoring NaN. Example: 2, NaN, -1 gives -1. A condition that is NaN
	 * in every row stays NaN.
	 */
	private float[] computeLowestConditionValue(float[][] vals)
	{
		int len = vals[0].length;
		float[] out = new float[len];
		Arrays.fill(out, Float.NaN);
		for (int i = 0; i < len; i++)
		{
			for (int k = 0; k < vals.length; k++)
			{
				float val = vals[k][i];
				if (Float.isNaN(out[i]))
					out[i] = val;
				else
					if (!Float.isNaN(val))
					{
						if (val < out[i])
							out[i] = val;
					}
			}
		}

		return out;
	}

	/**
	 * The function is used in the case where we want to have only one probe for each probe id.
	 * In order to do so, we take the probe that has the highest coverage (the lowest 
	 * number of missing values).
	 * NOTE - conditions from the input extended data matrix will be retained.
	 */
	public void retainFullestProbeEntry(ExtendedDataMatrix data, ExtendedDataMatrix outData)
	{
		// HashMap, so the order of the output rows is not specified.
		HashMap<String, List<Integer>> map = new HashMap<String, List<Integer>>();
		generateMapping(data, map, CollapsingEntity.COLLAPSE_BY_PROBE);

		// Only the condition titles are copied; the condition series are not.
		outData.setConditionTitles(data.getConditionTitles());

		for (String id : map.keySet())
		{
			List<Integer> profs = map.get(id);

			if (profs.size() == 1)
			{
				int ind = profs.get(0);
				outData.addRow(id, data.getSymbol(ind), data.getDataRow(ind));
			}
			else
			{
				Iterator<Integer> j = profs.iterator();
				int bestRow = -1;
				// Starting at negative infinity means the first row is always taken. Strict >
				// keeps the earliest row among equal coverage. Example: 3 finite values out of 4
				// give 0.75.
				float bestCoverage = Float.NEGATIVE_INFINITY;
				while (j.hasNext())
				{
					int row = j.next();
					float[] prof = data.getDataRow(row);
					int count = 0;
					for (int k = 0; k < prof.length; k++)
					{
						if (!Float.isNaN(prof[k]) && !Float.isInfinite(prof[k]))
							count++;
					}

					float coverage = (float) count / prof.length;
					if (coverage > bestCoverage)
					{
						bestCoverage = coverage;
						bestRow = row;
					}
				}

				// Every row in a group must carry the group's probe id. Exactly one row, the best
				// one, is added per group.
				for (int k = 0; k < profs.size(); k++)
				{
					int row = profs.get(k);
					String tempId = data.getProbeId(row);
					if (!tempId.equals(id))
					{
						throw new IllegalStateException("The probe id doesn't match!");
					}

					if (row == bestRow)
					{
						outData.addRow(id, data.getSymbol(row), data.getDataRow(row));
					}
				}
			}
		}
	}
}

package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the rows of a matrix data whose pattern stands out by a descriptor (e.g. variance or
 * largest absolute value), computed over each row by MatrixDataAnalyzer.calculateDescriptor:
 * either every row whose descriptor exceeds a threshold, or a fixed number of rows with the
 * highest descriptors.
 */
public class MatrixDataValuesFilter {

	public enum FilterMethod {
		/** Keep rows whose descriptor is strictly above the threshold. */
		BY_THRESHOLD,
		/** Keep the given number of rows with the highest descriptors. */
		BY_NUMBER
	}

	private FilterMethod _method;
	private PatternDescriptorType _desc;
	/**
	 * The threshold for BY_THRESHOLD, the number of rows for BY_NUMBER.
	 */
	private float _value;
	/**
	 * Passed to calculateDescriptor: the maximum of the max/min descriptors is taken as the
	 * minConds-th largest value of the row.
	 */
	private int _minConds = 1;

	public MatrixDataValuesFilter(FilterMethod method, PatternDescriptorType desc, float value) {
		_method = method;
		_desc = desc;
		_value = value;
	}

	public MatrixDataValuesFilter(FilterMethod method, PatternDescriptorType desc, float value, int minConds) {
		this(method, desc, value);
		_minConds = minConds;
	}

	/**
	 * @return a new matrix of the source's type and name holding the kept rows
	 */
	public ExtendedDataMatrix filter(ExtendedDataMatrix oldMat) {
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(oldMat.getDataType(), oldMat.getName());
		filter(oldMat, newMat);
		return newMat;
	}

	/**
	 * Sets the source's conditions in newMat and adds the kept rows to it, in the source's order.
	 * The rows are added as they are, not copied.
	 */
	public void filter(MatrixData oldMat, MatrixData newMat) {
		newMat.setConditionTitles(oldMat.getConditionTitles());
		String[] series = oldMat.getConditionSeries();
		if (series != null)
			newMat.setConditionSeries(series);

		boolean[] keep = new boolean[oldMat.sizeProbes()];
		for (Integer row : getSortedRows(oldMat))
			keep[row] = true;
		for (int row = 0; row < keep.length; row++) {
			if (keep[row])
				newMat.addRow(oldMat.getProbeId(row), oldMat.getSymbol(row), oldMat.getDataRow(row));
		}
		System.out.println(newMat.sizeProbes() + " probes survived " + _desc + " filter");
	}

	/**
	 * @return the probe ids of the rows that pass the filter, from the highest descriptor down
	 */
	public AbstractList<String> getSortedIds(MatrixData data) {
		ArrayList<String> res = new ArrayList<String>();
		for (Integer row : getSortedRows(data))
			res.add(data.getProbeId(row));
		return res;
	}

	/**
	 * Rows whose descriptor is NaN never pass.
	 */
	private ArrayList<Integer> getSortedRows(MatrixData data) {
		int size = data.sizeProbes();
		final float[] descs = new float[size];
		Integer[] rows = new Integer[size];
		for (int row = 0; row < size; row++) {
			descs[row] = MatrixDataAnalyzer.calculateDescriptor(_desc, data.getDataRow(row), _minConds);
			rows[row] = row;
		}
		// Highest descriptor first; the sort is stable, so ties keep the row order.
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer r1, Integer r2) {
				return Float.compare(descs[r2], descs[r1]);
			}
		});

		ArrayList<Integer> res = new ArrayList<Integer>();
		for (int k = 0; k < size; k++) {
			float desc = descs[rows[k]];
			if (Float.isNaN(desc))
				continue;
			if (_method == FilterMethod.BY_THRESHOLD) {
				if (desc <= _value) break;
			} else if (res.size() >= (int) _value) {
				break;
			}
			res.add(rows[k]);
		}
		return res;
	}
}

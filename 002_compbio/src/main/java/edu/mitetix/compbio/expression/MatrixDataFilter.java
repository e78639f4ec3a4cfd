package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies a matrix data into another, keeping only the conditions and probes that pass the filters
 * set, or in a new order. With no filter set, everything is kept. Kept rows and conditions stay in
 * the order of the source; values are copied, so the two matrices share no rows.
 */
public class MatrixDataFilter {

	/**
	 * Titles of the conditions to keep; null keeps every condition.
	 */
	private Set<String> _condFilter = null;
	/**
	 * Probe ids of the rows to keep; null keeps every row.
	 */
	private Set<String> _geneIdFilter = null;

	public MatrixDataFilter() {
	}

	/**
	 * @param conds the titles of the conditions to keep, null to keep all
	 */
	public void setConditionFilter(Collection<String> conds) {
		_condFilter = (conds == null) ? null : new HashSet<String>(conds);
	}

	/**
	 * @param ids the probe ids of the rows to keep, null to keep all
	 */
	public void setGeneIdFilter(Collection<String> ids) {
		_geneIdFilter = (ids == null) ? null : new HashSet<String>(ids);
	}

	/**
	 * @return a new matrix of the source's type and name holding what passes the filters
	 */
	public ExtendedDataMatrix filter(ExtendedDataMatrix oldMat) {
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(oldMat.getDataType(), oldMat.getName());
		filter(oldMat, newMat);
		return newMat;
	}

	/**
	 * Sets the kept conditions (titles and series) in newMat and adds the kept rows to it.
	 */
	public void filter(MatrixData oldMat, MatrixData newMat) {
		int numOfConds = oldMat.sizeConditions();
		int kept = 0;
		int[] condInds = new int[numOfConds];
		for (int k = 0; k < numOfConds; k++) {
			if (_condFilter == null || _condFilter.contains(oldMat.getConditionTitle(k)))
				condInds[kept++] = k;
		}
		int[] order = new int[kept];
		System.arraycopy(condInds, 0, order, 0, kept);
		setConditions(oldMat, newMat, order);

		for (int row = 0; row < oldMat.sizeProbes(); row++) {
			String id = oldMat.getProbeId(row);
			if (_geneIdFilter != null && !_geneIdFilter.contains(id))
				continue;
			newMat.addRow(id, oldMat.getSymbol(row), pickValues(oldMat.getDataRow(row), order));
		}
	}

	/**
	 * Copies the source into newMat with its conditions in the given order: column k of newMat is
	 * column order[k] of the source. Conditions not in order are dropped.
	 */
	public void reorderConditions(MatrixData oldMat, MatrixData newMat, int[] order) {
		setConditions(oldMat, newMat, order);
		for (int row = 0; row < oldMat.sizeProbes(); row++) {
			newMat.addRow(oldMat.getProbeId(row), oldMat.getSymbol(row),
					pickValues(oldMat.getDataRow(row), order));
		}
	}

	/**
	 * Copies the source into newMat with its rows in the given order: row k of newMat is row
	 * order[k] of the source. Rows not in order are dropped.
	 */
	public void reorderProbes(MatrixData oldMat, MatrixData newMat, int[] order) {
		newMat.setConditionTitles(oldMat.getConditionTitles().clone());
		String[] series = oldMat.getConditionSeries();
		if (series != null)
			newMat.setConditionSeries(series.clone());
		for (int k = 0; k < order.length; k++) {
			int row = order[k];
			newMat.addRow(oldMat.getProbeId(row), oldMat.getSymbol(row),
					oldMat.getDataRow(row).clone());
		}
	}

	/**
	 * Sets the titles and series of the source's conditions in the given order in newMat.
	 */
	private void setConditions(MatrixData oldMat, MatrixData newMat, int[] order) {
		String[] titles = new String[order.length];
		for (int k = 0; k < order.length; k++)
			titles[k] = oldMat.getConditionTitle(order[k]);
		newMat.setConditionTitles(titles);

		String[] oldSeries = oldMat.getConditionSeries();
		if (oldSeries != null) {
			String[] series = new String[order.length];
			for (int k = 0; k < order.length; k++)
				series[k] = oldSeries[order[k]];
			newMat.setConditionSeries(series);
		}
	}

	private float[] pickValues(float[] data, int[] order) {
		float[] res = new float[order.length];
		for (int k = 0; k < order.length; k++)
			res[k] = data[order[k]];
		return res;
	}
}

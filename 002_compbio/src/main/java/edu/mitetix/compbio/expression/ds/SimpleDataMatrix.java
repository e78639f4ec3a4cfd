package edu.mitetix.compbio.expression.ds;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A lightweight matrix data over an array of rows, for intermediate results. Rows are titled by
 * their index and conditions by their index until titles are set; the row title serves as the
 * probe id, gene id and symbol of the row. NaN marks a missing value.
 */
public class SimpleDataMatrix implements MatrixData {

	protected ArrayList<float[]> rows;
	protected ArrayList<String> rowTitles;
	protected HashMap<String, Integer> rowIndMap;
	protected String[] condTitles;
	protected String[] condSeries;
	protected boolean negativesFound = false;

	/**
	 * The rows are kept as given, not copied, and must all have the same length.
	 */
	public SimpleDataMatrix(float[][] data) {
		rows = new ArrayList<float[]>(data.length);
		rowTitles = new ArrayList<String>(data.length);
		rowIndMap = new HashMap<String, Integer>();
		for (int k = 0; k < data.length; k++) {
			rows.add(data[k]);
			String title = String.valueOf(k);
			rowTitles.add(title);
			rowIndMap.put(title, k);
		}
		int numOfConds = (data.length > 0) ? data[0].length : 0;
		String[] titles = new String[numOfConds];
		for (int k = 0; k < numOfConds; k++)
			titles[k] = String.valueOf(k);
		setConditionTitles(titles);
	}

	/**
	 * The old title of the row no longer finds it.
	 */
	public void setRowTitle(int row, String title) {
		rowIndMap.remove(rowTitles.get(row));
		rowTitles.set(row, title);
		rowIndMap.put(title, row);
	}

	public void clear() {
		rows.clear();
		rowTitles.clear();
		rowIndMap.clear();
	}

	public void addRow(String probeId, String symbol, float[] data) {
		rows.add(data);
		rowTitles.add(probeId);
		rowIndMap.put(probeId, rows.size() - 1);
	}

	public void setDataRow(int row, float[] data) {
		rows.set(row, data);
	}

	public void setDataValue(int row, int col, float data) {
		rows.get(row)[col] = data;
	}

	/**
	 * This also resets the series of every condition to null.
	 */
	public void setConditionTitles(String[] titles) {
		condTitles = titles;
		condSeries = new String[titles.length];
	}

	public String[] getConditionTitles() {
		return condTitles;
	}

	public String getConditionTitle(int column) {
		return condTitles[column];
	}

	public int getConditionIndex(String title) {
		for (int k = 0; k < condTitles.length; k++)
			if (condTitles[k].equals(title)) return k;
		return -1;
	}

	public void setConditionSeries(String[] series) {
		condSeries = series;
	}

	/**
	 * An unknown title is silently ignored.
	 */
	public void setConditionSeries(String inCondTitle, String inSeriesName) {
		int ind = getConditionIndex(inCondTitle);
		if (ind >= 0)
			condSeries[ind] = inSeriesName;
	}

	public String[] getConditionSeries() {
		return condSeries;
	}

	public String getConditionSeries(int column) {
		return condSeries[column];
	}

	public String getConditionSeries(String inCondTitle) {
		int ind = getConditionIndex(inCondTitle);
		if (ind == -1)
			return null;
		return condSeries[ind];
	}

	public AbstractList getGeneSymbols() {
		return rowTitles;
	}

	public AbstractList getProbeIds() {
		return rowTitles;
	}

	/**
	 * NaN marks a missing value and is returned as null.
	 */
	public Float getFloatValue(int row, int col) {
		float val = rows.get(row)[col];
		if (Float.isNaN(val))
			return null;
		return val;
	}

	public boolean containsMissingVals() {
		for (float[] row : rows) {
			for (int j = 0; j < row.length; j++)
				if (Float.isNaN(row[j])) return true;
		}
		return false;
	}

	public Collection getDataArray() {
		return rows;
	}

	public float[] getDataRow(int row) {
		return rows.get(row);
	}

	/**
	 * Returns a new array holding column col from every row.
	 */
	public float[] getDataColumn(int col) {
		float[] res = new float[rows.size()];
		for (int k = 0; k < res.length; k++)
			res[k] = rows.get(k)[col];
		return res;
	}

	public String getProbeId(int row) {
		return rowTitles.get(row);
	}

	public String getGeneId(int row) {
		return rowTitles.get(row);
	}

	public int getProbeIndex(String id) {
		Integer ind = rowIndMap.get(id);
		if (ind == null)
			return -1;
		return ind;
	}

	public String getSymbol(int row) {
		return rowTitles.get(row);
	}

	public void setNegativesFound(boolean result) {
		negativesFound = result;
	}

	public boolean getNegativesFound() {
		return negativesFound;
	}

	public int sizeProbes() {
		return rows.size();
	}

	public int sizeConditions() {
		return condTitles.length;
	}

	public ExperimentalDataType getDataType() {
		return ExperimentalDataType.GENE_EXPRESSION;
	}

	public String getName() {
		return "Data matrix";
	}
}

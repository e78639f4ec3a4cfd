package edu.mitetix.compbio.ds;

import java.util.AbstractList;
import java.util.Collection;

/**
 * A matrix of float values with a row per probe (identifier and symbol) and a column per
 * condition (title and series name).
 */
public interface MatrixData {

	/** Removes all rows. */
	public void clear();

	public void addRow(String probeId, String symbol, float[] data);

	public void setDataRow(int row, float[] data);

	public void setDataValue(int row, int col, float data);

	public void setConditionTitles(String[] titles);

	public String[] getConditionTitles();

	public String getConditionTitle(int column);

	/** @return the column of the condition with the given title, -1 if there is none. */
	public int getConditionIndex(String title);

	/** Sets the series of every condition, in column order. */
	public void setConditionSeries(String[] series);

	public void setConditionSeries(String inCondTitle, String inSeriesName);

	public String[] getConditionSeries();

	public String getConditionSeries(int column);

	public String getConditionSeries(String inCondTitle);

	public AbstractList getGeneSymbols();

	public AbstractList<String> getProbeIds();

	/** @return the value, or null if it is missing. */
	public Float getFloatValue(int row, int col);

	public boolean containsMissingVals();

	/** @return the rows of the matrix. */
	public Collection getDataArray();

	public float[] getDataRow(int row);

	public float[] getDataColumn(int col);

	public String getProbeId(int row);

	/** @return the gene the probe of the row belongs to, null if it is not known. */
	public String getGeneId(int row);

	/** @return the row of the probe with the given identifier, -1 if there is none. */
	public int getProbeIndex(String id);

	public String getSymbol(int row);

	public void setNegativesFound(boolean result);

	public boolean getNegativesFound();

	public int sizeProbes();

	public int sizeConditions();

	public ExperimentalDataType getDataType();

	public String getName();
}

/*
 * Wraps an ExtendedDataMatrix that is built from loading settings the first time a data accessor
 * or mutator runs, then forwards those calls to it. The name and data type come from the
 * constructor arguments and the settings, so they are available without loading. The
 * condition-series methods do nothing or return null and never trigger a load.
 */
package edu.mitetix.compbio.interaction.util;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.AbstractList;
import java.util.Collection;

/** On-demand loading of the matrix data
 * No file parsing is assumed during the construction */
public class OnDemandMatrixData implements MatrixData {
	private MatrixDataLoadingSettings _settings = null;
	/**
	 * Null until the first load returns. After that it is never replaced, even after clear.
	 */
	private ExtendedDataMatrix _data = null;
	private String _name;
	
	public OnDemandMatrixData(MatrixDataLoadingSettings settings, String name) {
		_settings = settings;
		_name = name;
	}
	
	private void loadData () {
		ExtendedDataMatrix data = new ExtendedDataMatrix(_settings.getDataType(),  _name);
		// _data is assigned only after load completes, so a load that throws is retried on the
		// next access; its result is not checked.
		_settings.load(data);
		_data = data;
	}
	
	/**
	 * Guard that each forwarding method calls before touching _data, so _data is non-null past
	 * this point.
	 */
	private void validateLoaded() {
		if (_data==null)
			loadData();
	}
	
	
	/**
	 * Does not trigger a load, so clearing before first use does nothing. After clearing, the
	 * emptied matrix stays in place and is not reloaded from file.
	 */
	public void clear() {
		if (_data!=null)
			_data.clear();
	}
	
	public void setConditionSeries(String inCondTitle, String inSeriesName) {
	}

	/**
	 * Mutators load first as well, so edits apply on top of the file contents rather than on an
	 * empty matrix.
	 */
	public void setDataRow(int row, float[] data) {
		validateLoaded();
		_data.setDataRow(row, data);		
	}

	public void setDataValue(int row, int col, float data) {
		validateLoaded();
		_data.setDataValue(row, col, data);
	}

	public void addRow(String probeId, String symbol, float[] data) {
		validateLoaded();
		_data.addRow(probeId, symbol, data);
	}

	public String getConditionSeries(String inCondTitle) {
		return null;
	}

	public void setConditionTitles(String[] titles) {
		validateLoaded();
		_data.setConditionTitles(titles);
	}

	public String[] getConditionTitles() {
		validateLoaded();
		return _data.getConditionTitles();
	}

	public String[] getConditionSeries() {
		return null;
	}

	public String getConditionSeries(int column) {
		return null;
	}

	public void setConditionSeries(String[] series) {
	}
	
	public AbstractList getGeneSymbols() {
		validateLoaded();
		return _data.getGeneSymbols();
	}

	public AbstractList getProbeIds() {
		validateLoaded();
		return _data.getProbeIds();
	}

	public Float getFloatValue(int row, int col) {
		validateLoaded();
		return _data.getFloatValue(row, col);			
	}

	/**
	 * Always reports false without loading, whatever the underlying matrix holds.
	 */
	public boolean containsMissingVals() {
		return false;
	}

	public Collection getDataArray() {
		validateLoaded();
		return _data.getDataArray();
	}

	public float[] getDataRow(int row) {
		validateLoaded();
		return _data.getDataRow(row);
	}

	public float[] getDataColumn(int col) {
		validateLoaded();
		return _data.getDataColumn(col);
	}

	public String getProbeId(int row) {
		validateLoaded();
		return _data.getProbeId(row);
	}

	public String getGeneId(int row) {
		validateLoaded();
		return _data.getGeneId(row);
	}

	public int getProbeIndex(String id) {
		validateLoaded();
		return _data.getProbeIndex(id);
	}

	public int getConditionIndex(String title) {
		validateLoaded();
		return _data.getConditionIndex(title);
	}

	public String getSymbol(int row) {
		validateLoaded();
		return _data.getSymbol(row);
	}

	public String getConditionTitle(int column) {
		validateLoaded();
		return _data.getConditionTitle(column);
	}

	public void setNegativesFound(boolean result) {
		validateLoaded();
		_data.setNegativesFound(result);
	}

	public boolean getNegativesFound() {
		validateLoaded();
		return _data.getNegativesFound();
	}

	public int sizeProbes() {
		validateLoaded();
		return _data.sizeProbes();
	}

	public int sizeConditions() {
		validateLoaded();
		return _data.sizeConditions();
	}

	/**
	 * Read from the settings so callers can get the type without forcing a file load.
	 */
	public ExperimentalDataType getDataType() {
		return _settings.getDataType();
	}


	public String getName() {
		return _name;
	}
}

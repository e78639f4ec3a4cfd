package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.Map;

/**
 * Holds the settings of one data import. Setters store what they are given without checks or
 * copies, so maps stay shared with the caller.
 */
public class DataImportConfiguration {

	private String _filename;
	private int _dataCol;
	private int _dataRow;
	private int _headerRow;
	private int _orfCol;

	private Map _condsMap;
	private Map _relativities;
	private Map _matches;
	/**
	 * Not range-checked; DataPreprocessPanel.getPreprocess yields one of the ExpConstants
	 * preprocessing codes, 0 to 3.
	 */
	private int _preprocess;
	private String _base;
	private char _attibChar;

	/**
	 * Prints two progress lines, both naming the variable; the model argument and the fields are
	 * not read.
	 */
	public void importData(Variable var, Model model) {
		System.out.println("Importing data for " + var.toString());
		System.out.println("Loading data file " + var.toString());
	}

	/**
	 * Getter for property _base.
	 * @return Value of property _base.
	 */

	public String getBase() {
		return this._base;
	}

	/**
	 * Setter for property _base.
	 * @param _base New value of property _base.
	 */
	public void setBase(String _base) {
		this._base = _base;
	}

	/**
	 * Getter for property _condsMap.
	 * @return Value of property _condsMap.
	 */
	public java.util.Map getCondsMap() {
		return this._condsMap;
	}

	/**
	 * Setter for property _condsMap.
	 * @param map New value of property _condsMap.
	 */
	public void setCondsMap(java.util.Map map) {
		this._condsMap = map;
	}

	/**
	 * Getter for property _dataCol.
	 * @return Value of property _dataCol.
	 */
	public int getDataCol() {
		return this._dataCol;
	}

	/**
	 * Setter for property _dataCol.
	 * @param col New value of property _dataCol.
	 */
	public void setDataCol(int col) {
		this._dataCol = col;
	}

	/**
	 * Getter for property _dataRow.
	 * @return Value of property _dataRow.
	 */
	public int getDataRow() {
		return this._dataRow;
	}

	/**
	 * Setter for property _dataRow.
	 * @param row New value of property _dataRow.
	 */
	public void setDataRow(int row) {
		this._dataRow = row;
	}

	/**
	 * Getter for property _filename.
	 * @return Value of property _filename.
	 */
	public String geFilename() {
		return this._filename;
	}

	/**
	 * Setter for property _filename.
	 * @param _filename New value of property _filename.
	 */
	public void setFilename(String _filename) {
		this._filename = _filename;
	}

	/**
	 * Getter for property _headerRow.
	 * @return Value of property _headerRow.
	 */
	public int getHeaderRow() {
		return this._headerRow;
	}

	/**
	 * Setter for property _headerRow.
	 * @param row New value of property _headerRow.
	 */
	public void setHeaderRow(int row) {
		this._headerRow = row;
	}

	/**
	 * Getter for property _matches.
	 * @return Value of property _matches.
	 */
	public java.util.Map getMatches() {
		return this._matches;
	}

	/**
	 * Setter for property _matches.
	 * @param _matches New value of property _matches.
	 */
	public void setMatches(java.util.Map _matches) {
		this._matches = _matches;
	}

	/**
	 * Getter for property _orfCol.
	 * @return Value of property _orfCol.
	 */
	public int getOrfCol() {
		return this._orfCol;
	}

	/**
	 * Setter for property _orfCol.
	 * @param col New value of property _orfCol.
	 */
	public void setOrfCol(int col) {
		this._orfCol = col;
	}

	/**
	 * Getter for property _preprocess.
	 * @return Value of property _preprocess.
	 */
	public int getPreprocess() {
		return this._preprocess;
	}

	/**
	 * Setter for property _preprocess.
	 * @param _preprocess New value of property _preprocess.
	 */
	public void setPreprocess(int _preprocess) {
		this._preprocess = _preprocess;
	}

	/**
	 * Getter for property _relativities.
	 * @return Value of property _relativities.
	 */
	public java.util.Map getRelativities() {
		return this._relativities;
	}

	/**
	 * Setter for property _relativities.
	 * @param _relativities New value of property _relativities.
	 */
	public void setRelativities(java.util.Map _relativities) {
		this._relativities = _relativities;
	}

	public char getAttibChar() {
		return _attibChar;
	}

	public void setAttibChar(char attribChar) {
		this._attibChar = attribChar;
	}
}

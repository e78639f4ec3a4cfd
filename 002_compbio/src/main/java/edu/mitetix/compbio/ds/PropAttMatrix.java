/*
 * Holds a table of float rows, one per named attribute, with one column per condition title; rows
 * and names sit in two parallel lists matched by index. readFromFile fills it from tab-delimited
 * text whose cells are categorical strings: each distinct string gets an index in the value list,
 * and that index is stored as the float. getUniqueValues and getValueStrings turn those indices
 * back into labels. Lookups by name go through getConditionIndex and getProbeIndex, which return
 * -1 when a name is absent.
 */
package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PropAttMatrix implements MatrixData {
	private String name;
	/**
	 * The conditions (columns) names of this data matrix.
	 */	
	private ArrayList<String> conditions = new ArrayList<String>();
	
	private ExperimentalDataType type;
	
	/**
	 * One float array per attribute, at the same index as its name in attributeNames. After
	 * readFromFile each entry is an index into values rather than a measurement.
	 */
	private ArrayList<float[]> _data = new ArrayList<float[]>();

	private ArrayList<String> attributeNames = new ArrayList<String>();
	
	/**
	 * Distinct cell strings in first-seen order. A cell's stored float is its position here, so
	 * this list must stay in step with the rows read.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	
	public String getConditionSeries(int column) { return null; }

	public String[] getConditionsInSeries(String seriesName) { return null; }
	
	public PropAttMatrix(String inName, ExperimentalDataType inType) {
		name = inName;
		type = inType;
		
	}

	/**
	 * Takes the other matrix's lists themselves, because its getters return the fields. Both
	 * matrices then share rows, names, conditions and values, so a change made through either
	 * shows in both.
	 */
	public PropAttMatrix(PropAttMatrix inPropAttMatrix) {
		name = inPropAttMatrix.getName();
		type = inPropAttMatrix.getDataType();
		conditions = inPropAttMatrix.getConditions();
		_data = inPropAttMatrix.getDataList();
		attributeNames = inPropAttMatrix.getProbeList();
		values = inPropAttMatrix.getValueList();
	}

	public ArrayList<float[]> getDataList() { return _data; }
	
	public ArrayList<String> getProbeList() { return attributeNames; }
	
	/**
	 * The symbol is ignored.
	 */
	public void addRow(String probeId, String symbol, float[] data) {
		// Both lists grow together, so the row index of the data equals the index of its name. The
		// data array is stored as given, not copied.
		_data.add(data);
		attributeNames.add(probeId);
	}
	
	/**
	 * Unknown condition or attribute names make this return without any change. For example, with
	 * conditions [c1,c2] and attribute "g" in row 3, setAttribute("c2","g",5f) writes 5 into row
	 * 3, column 1.
	 */
	public void setAttribute(String inCondID, String inAttName, float value) {
		int condInd = getConditionIndex(inCondID);
		int attInd = getProbeIndex(inAttName);
		if (condInd < 0 || attInd < 0) return;
		
		_data.get(attInd)[condInd] = value;
	}

	/**
	 * Replaces the whole row with the caller's array, and only when its length equals the
	 * condition count. A null array, a wrong length or an unknown name leaves the row unchanged.
	 */
	public void setAttributes(String inAttName, float[] values) {
		int condCount = sizeConditions();
		if (values == null || values.length != condCount) return;
		
		int attInd = getProbeIndex(inAttName);
		if (attInd < 0) return;
		
		_data.set(attInd,values);
	}

	@Override
	public void clear() {
		_data.clear();
		// Conditions and the value list survive. The name list is emptied along with the rows.
		attributeNames.clear();
	}

	@Override
	public int getConditionIndex(String title) {
		return conditions.indexOf(title);
	}

	@Override
	public String getConditionTitle(int column) {
		return conditions.get(column);
	}

	@Override
	public String getProbeId(int index) {
		if (index < 0 || index >= attributeNames.size()) return null;
		
		return attributeNames.get(index);
	}

	@Override
	public String getGeneId(int row) {
		return null;
	}

	@Override
	public String[] getConditionTitles() {
		String[] res = new String[conditions.size()];
		for (int i = 0 ; i < res.length ; i++) {
			res[i] = conditions.get(i);
		}
		return res;
	}
	
	/**
	 * @return the conditions
	 */
	public ArrayList<String> getConditions() {
		return conditions;
	}

	public AbstractList getProbeIds() {
		return attributeNames;
	}

	public Collection getDataArray() {
		return _data;
	}

	/**
	 * Builds a new array with one entry per row by reading column col from each row, so every row
	 * must have at least col+1 entries.
	 */
	public float[] getDataColumn(int col) {
		if (col < 0 || col >= sizeConditions()) return null;
		
		float[] res = new float[sizeProbes()];
		for (int i = 0 ; i < res.length ; i++) {
			res[i] = _data.get(i)[col];
		}
		
		return res;
	}

	/**
	 * Returns the stored array itself, so writing into it changes the matrix.
	 */
	public float[] getDataRow(int row) {
		if (row < 0 || row >= sizeProbes()) return null;
		
		return _data.get(row);
	}

	public Float getFloatValue(int row, int col) {
		if (row < 0 || row >= sizeProbes() || col < 0 || col >= sizeConditions()) return null;
		
		return new Float(_data.get(row)[col]);
	}

	public AbstractList getGeneSymbols() {
		return null;
	}

	public boolean getNegativesFound() {
		return false;
	}

	public int getProbeIndex(String id) {
		return attributeNames.indexOf(id);
	}

	public String getSymbol(int row) {
		return null;
	}

	/**
	 * Appends to the current titles instead of replacing them, so calling it twice duplicates any
	 * title given both times.
	 */
	public void setConditionTitles(String[] titles) {
		for (int i = 0 ; i < titles.length ; i++) {
			conditions.add(titles[i]);
		}
		return;
	}

	public void setDataRow(int row, float[] data) {
	}

	public void setDataValue(int row, int col, float data) {
	}

	public void setNegativesFound(boolean result) {
	}

	/**
	 * The -1 result can occur only after setConditions(null), since the field starts as an empty
	 * list.
	 */
	public int sizeConditions() {
		if (conditions == null)
			return -1;
		
		return conditions.size();
	}

	public int sizeProbes() {
		return attributeNames.size();
	}

	public ExperimentalDataType getDataType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getConditionSeries(String inCondTitle) {
		return null;
	}

	public void setConditionSeries(String inCondTitle, String inSeriesName) {
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to that list change this
	 * matrix's columns.
	 */
	public void setConditions(ArrayList<String> conds) {
		conditions = conds;
		
	}

	public boolean containsMissingVals() {
		return false;
	}

	public String[] getConditionSeries() {
		return null;
	}

	public void setConditionSeries(String[] series) {
	}

	/**
	 * While the value list exists, the result is just the indices 0..n-1; three distinct strings
	 * such as "A","B","C" give {0,1,2}. Otherwise it gathers the row entries from index 1 on,
	 * removes repeats and sorts them ascending.
	 */
	public float[] getUniqueValues() {
		if (values != null) {
			float[] res = new float[values.size()];
			for (int i = 0 ; i < res.length ; i++)
				res[i] = i;
			
			return res;
		}
		HashSet<Float> vals = new HashSet<Float>();
		for (float[] row : _data) {
			for (int i = 1 ; i < row.length ; i++) {
				vals.add(row[i]);
			}
		}
		Set<Float> vSet = CollectionUtil.getNonRedundant(vals);
		float[] res = new float[vSet.size()];
		int i = 0;
		for (Float v : vSet) {
			res[i] = v.floatValue();
			i++;
		}
		VecCalc.sort(res);
		return res;
	}

	/**
	 * Maps each unique value to a label: the string at that index in the value list, or else the
	 * value cast to int, so 2.7 becomes "2".
	 */
	public String[] getValueStrings() {
		float[] unique = getUniqueValues();
		String[] res = new String[unique.length];
		for (int i = 0 ; i < res.length ; i++) {
			if (values != null) 
				res[i] = values.get(i);
			else 
				res[i] = Integer.toString((int)(unique[i]));
		}
		return res;
	}

	/**
	 * Returns true after all lines are read and false on any exception, whose stack trace is
	 * printed. An empty file fails, because the null first line cannot be split.
	 */
	public boolean readFromFile(String inFilePath) {
		FileReader fis = null;
		try {
			fis = new FileReader(inFilePath);
			BufferedReader bfr = new BufferedReader(fis);
			String line = bfr.readLine();
			String delim = "\t";
			// The header is split without a limit, so trailing empty titles are dropped. Its first
			// field heads the attribute-name column and is skipped.
			String[] splitLine = line.split(delim);
			ArrayList<String> condTitles = new ArrayList<String>();
			for (int i = 1 ; i < splitLine.length ; i++) 
				condTitles.add(splitLine[i]);
			
			// Condition titles are replaced, but rows are appended to any existing data, and the
			// value list keeps strings from earlier reads, so indices continue from there.
			setConditions(condTitles);
			while ((line = bfr.readLine()) != null) {
				splitLine = line.split(delim, -1);
				String attName = splitLine[0];
				// Row length follows this line, not the header; the negative split limit keeps
				// trailing empty fields, so such rows keep their full length.
				float[] vals = new float[splitLine.length-1];
				for (int i = 1 ; i < splitLine.length ; i++) {
					// Example: with an empty value list, the line "g1\tA\tB\tA" adds A and B and
					// stores the row {0,1,0} under g1.
					int valInd = values.indexOf(splitLine[i]);
					if (valInd < 0) {
						values.add(splitLine[i]);
						valInd = values.size()-1;
					}
					vals[i-1] = valInd;
				}
				addRow(attName, null, vals);
			}
			bfr.close();
			fis.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This close also runs when reading failed partway, so the file is not left open.
			OutputUtilities.closeQuietly(fis);
		}
		return false;
		
	}

	public ArrayList<String> getValueList() {
		return values;
	}

	
}

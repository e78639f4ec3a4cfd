/*
 * Holds an expression matrix in memory, where each row is a probe with an id, a symbol and a float
 * array holding one value per condition column, and condition titles label the columns. Rows live
 * in three parallel lists that share the same index. probeIdMap maps each id to a single row
 * number, or to a list of row numbers when the id repeats. addRow, setProbeId, removeRow and the
 * sort methods update that map along with the lists. Titles map to columns through condIdMap, and
 * named series lists give each condition a series label, one list being active. Symbols can be
 * filled from a gene database or an id mapping, and the matrix is written and read as a binary
 * stream or through tab-delimited reader and writer classes.
 */
package edu.mitetix.compbio.expression.ds;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneEntry;
import edu.mitetix.compbio.species.IDTranslator;
import edu.mitetix.compbio.species.OnRunIDTranslator;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rows run from 0 to sizeProbes()-1 and columns from 0 to sizeConditions()-1. addRow stores
 * whatever array it is given without checking its length, so callers must supply one float per
 * condition.
 */
public class ExtendedDataMatrix implements MatrixData {
	/**
	 * Rows are held by reference, so applyTransformation, setDataValue and any holder of an array
	 * from getDataRow change the same stored values.
	 */
	protected ArrayList<float[]> dataArray; // from row# to the data array
	protected ArrayList<String> probeSymbols; // from row# to probe symbols
	protected ArrayList<String> probeIds; // from row# to probe id
	/**
	 * A unique id maps to an Integer row, and a second row with the same id turns the value into
	 * an ArrayList of Integers. For example, adding "A" at rows 0 and 3 gives "A" -> [0, 3].
	 */
	protected Map<String, Object> probeIdMap; // from probe id to row#
												// (Integer) or to a
												// list of row# (Integer)
												// .
	protected Map<String, Object> condIdMap; // from condition id (title)
												// to column #
	protected String[] condTitles; // titles of conditions (in order)
	/**
	 * Key into series naming the list that the getConditionSeries and setConditionSeries(title,
	 * name) methods read and write; it must name an existing key or series.get returns null.
	 */
	protected String activeSeriesList;
	/**
	 * Starts as a TreeMap, so writeBinary emits the lists in sorted key order; getCopy and
	 * addCondition swap in a HashMap instead.
	 */
	protected Map<String, String[]> series; // names of series list as keys,
											// lists as values, series titles
											// per condition as strings
	protected boolean negativesFound;
	protected ExperimentalDataType type;
	/**
	 * When null, getName falls back to the data type's string form.
	 */
	protected String name;
	protected IdentifierType idType;

	/*
	 * Creates a new 'empty' data matrix of a given probes type, without letting
	 * it have any values
	 */

	public ExtendedDataMatrix(ExperimentalDataType type) {
		// Initialize all data structures
		dataArray = new ArrayList(43000);
		// The capacity only presizes the three parallel lists; they still grow past it.
		probeSymbols = new ArrayList(43000);
		probeIds = new ArrayList(43000);
		probeIdMap = new HashMap();
		condIdMap = new HashMap();
		// Stays null until setConditionTitles, addCondition or readBinary runs. sizeConditions and
		// the lazy series setup dereference it, so titles must be set before those are used.
		condTitles = null;
		activeSeriesList = null;
		series = new TreeMap<String, String[]>();
		negativesFound = false;
		this.type = type;
		name = null;
		idType = null;
	}

	public ExtendedDataMatrix(ExperimentalDataType type, String name) {
		this(type);
		this.name = name;
	}

	public ExtendedDataMatrix(ExperimentalDataType type, String name,
			IdentifierType idType) {
		this(type);
		this.name = name;
		this.idType = idType;
	}

	/*
	 * Creates a new dataset with the given ids (of some probes type), which are
	 * also used as alias names.
	 */
	public ExtendedDataMatrix(AbstractList<String> ids, ExperimentalDataType type,
			String name) {
		// Each id becomes both probe id and symbol, with an empty data row and zero conditions. A
		// repeated id in the input yields several rows joined under one map entry.
		this(type);
		this.name = name;
		// Empty titles go in first so sizeConditions reports 0 and a default series list exists.
		this.setConditionTitles(new String[0]);
		Iterator<String> i = ids.iterator();
		while (i.hasNext()) {
			String id = i.next();
			this.addRow(id, id, new float[0]);
		}
	}

	public void setDataType(ExperimentalDataType type) {
		this.type = type;
	}

	public ExperimentalDataType getDataType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		if (this.name != null) {
			return name;
		}
		return type.toString();
	}

	public void clear() {
		// Only the row data and the id map are emptied; condition titles, condIdMap and series
		// lists are kept.
		this.dataArray.clear();
		this.probeIdMap.clear();
		this.probeIds.clear();
		this.probeSymbols.clear();
	}

	public void clearSymbols() {
		// Empty symbols are later written by writeBinary as "-".
		for (int k = 0; k < this.sizeProbes(); k++)
			setSymbol(k, "");
	}

	/** Setters **/
	public void setSymbol(int row, String symbol) {
		// Only the upper bound is checked here; a negative row reaches ArrayList.set, which throws
		// IndexOutOfBoundsException.
		if (row < probeSymbols.size()) {
			probeSymbols.set(row, symbol);
		} else {
			throw new ArrayIndexOutOfBoundsException("Illegal row index");
		}
	}

	public void setProbeId(int row, String id) {
		// The row is removed from its old id's entry before being added under the new one, so the
		// old id no longer resolves to this row.
		if (row < probeIds.size()) {
			String oldId = probeIds.get(row);
			// The id can be missing, e.g. after shuffleIdentifiers on repeated ids and a removeRow.
			if (probeIdMap.containsKey(oldId))
				this.removeFromProbeMap(oldId, row);
			probeIds.set(row, id);
			this.addToProbeMap(id, row);
		} else {
			throw new ArrayIndexOutOfBoundsException("Illegal row index");
		}
	}

	/**
	 * Same promotion from one row to a list as addToProbeMap, except that it only recognises an
	 * existing Integer value as a single row.
	 */
	protected void addToRowMap(String id, int row) {
		if (probeIdMap.containsKey(id)) {
			Object curValue = probeIdMap.get(id);
			if (curValue instanceof Integer) {
				ArrayList<Integer> newList = new ArrayList();
				newList.add((Integer) curValue);
				newList.add(row);
				probeIdMap.put(id, newList);
			} else if (curValue instanceof AbstractList) {
				((AbstractList) curValue).add(row);
			}
		} else {
			probeIdMap.put(id, row);
		}
	}

	/**
	 * Returns -1 for an unknown id, the row of a unique id, or the first element of a repeated
	 * id's list.
	 */
	public int getProbeIndex(String id) {
		Object objID = this.probeIdMap.get(id);
		if (objID == null)
			return -1;
		if (objID instanceof Integer) {
			return (Integer) objID;
		}
		Integer firstID = (Integer) ((ArrayList) objID).get(0);
		return firstID;
	}

	public int getConditionIndex(String id) {
		// Returns -1 for an unknown title. With repeated titles the later column wins, since
		// setConditionTitles overwrites the map entry: {"a","b","a"} maps "a" to 2.
		Integer condInt = (Integer) condIdMap.get(id);
		if (condInt == null) {
			return -1;
		}
		return condInt;
	}

	/**
	 * Grows an id's entry one row at a time. "X" -> 0, then adding row 4 gives [0, 4], and adding
	 * row 7 gives [0, 4, 7].
	 */
	protected void addToProbeMap(String id, int row) {
		if (probeIdMap.containsKey(id)) {
			Object curValue = probeIdMap.get(id);
			if (curValue instanceof Number) {
				ArrayList newList = new ArrayList();
				newList.add(curValue);
				newList.add(row);
				probeIdMap.put(id, newList);
			} else if (curValue instanceof AbstractList) {
				((AbstractList) curValue).add(row);
			}
		} else {
			probeIdMap.put(id, row);
		}
	}

	/**
	 * Undoes addToProbeMap for one row: a bare Integer is removed, and a list that is left with one
	 * row goes back to a bare Integer. An id missing from the map throws NullPointerException.
	 */
	protected void removeFromProbeMap(String id, int row) {
		if (probeIdMap.get(id) instanceof Number) {
			this.probeIdMap.remove(id);
		} else {
			AbstractList probeList = (AbstractList)probeIdMap.get(id);
			// Integer.valueOf makes List.remove(Object) remove the row number as a value rather
			// than the element at position row.
			probeList.remove(Integer.valueOf(row));
			// A one-element list is collapsed back to an Integer so the instanceof Number checks
			// in other methods treat the id as unique again.
			if (probeList.size() == 1) {
				this.probeIdMap.put(id, probeList.get(0));
			}
		}
	}

	public void setDataRow(int row, float[] data) {
		if (row < dataArray.size()) {
			dataArray.set(row, data);
		} else {
			throw new ArrayIndexOutOfBoundsException("Illegal row index");
		}
	}

	public void addRow(String probeId, String symbol, float[] data) {
		// The id is appended first, so probeIds.size() - 1 is the new row's index for the map
		// entry.
		this.probeIds.add(probeId);
		this.addToProbeMap(probeId, probeIds.size() - 1);
		this.probeSymbols.add(symbol);
		this.dataArray.add(data);
	}

	public void setConditionSeries(String[] series) {
		// Always makes "Default series" active and replaces any list already stored under that
		// name.
		activeSeriesList = "Default series";
		this.series.put(activeSeriesList, series);
	}

	public void setConditionTitles(String[] titles) {
		this.condTitles = titles;
		// The default series is reset to an all-null array of the new length.
		this.setConditionSeries(new String[titles.length]);
		// Existing condIdMap entries are not cleared, only overwritten title by title.
		for (int k = 0; k < titles.length; k++) {
			condIdMap.put(titles[k], k);
		}
	}

	public String[] getConditionTitles() {
		return condTitles;
	}

	/** Getters* */
	public AbstractList getSymbols() {
		// Returns the live list, so changes made through it bypass setSymbol's bounds check.
		return probeSymbols;
	}

	public AbstractList<String> getProbeIds() {
		return probeIds;
	}

	public Map getProbeIdMap() {
		return probeIdMap;
	}

	public void setNegativesFound(boolean result) {
		this.negativesFound = result;
	}

	public boolean getNegativesFound() {
		return this.negativesFound;
	}

	public Float getFloatValue(int row, int col) {
		float[] dataRow = dataArray.get(row);
		// Negative infinity marks a missing value and is returned as null; NaN and other values
		// are returned as stored.
		if (dataRow[col] == Float.NEGATIVE_INFINITY)
			return null;
		return dataRow[col];
	}

	/**
	 * Throws IllegalStateException for an unknown id. A unique id returns that row's value. For a
	 * repeated id, missing values are skipped: values 2.0, missing and 4.0 average to 6.0 / 2 =
	 * 3.0, and if all are missing the result is null.
	 */
	public Float getAverageValue(String probeId, int expId) {
		if (probeIdMap.containsKey(probeId)) {
			// Actual index of row
			if (probeIdMap.get(probeId) instanceof Integer) {
				int rowId = (Integer) probeIdMap.get(probeId);
				return getFloatValue(rowId, expId);
			} else {
				// There are multiple rows of gene variations, average their
				// values
				ArrayList list = (ArrayList) probeIdMap.get(probeId);
				float avg = 0;
				int count = 0;
				for (int k = 0; k < list.size(); k++) {
					Float value = getFloatValue((Integer) list.get(k), expId);
					if (value != null) {
						avg += value;
						count++;
					}
				}
				if (count == 0)
					return null;
				avg /= count;
				return avg;
			}
		} else {
			throw new IllegalStateException("Probe id " + probeId + " not found");
		}
	}

	public Collection getDataArray() {
		return this.dataArray;
	}

	public float[] getDataRow(int id) {
		return dataArray.get(id);
	}

	public String getProbeId(int row) {
		return probeIds.get(row);
	}

	public String getGeneId(int row) {
		// Returns null for every row.
		return null;
	}

	public String getSymbol(int row) {
		return probeSymbols.get(row);
	}

	public String getConditionTitle(int column) {
		return condTitles[column];
	}

	public Set<String> getProbeIdsSet() {
		// Live key view of distinct ids, so its size can be smaller than sizeProbes when ids
		// repeat.
		return this.probeIdMap.keySet();
	}

	public int sizeProbes() {
		return probeIds.size();
	}

	public int sizeConditions() {
		return condTitles.length;
	}

	public void unionRows(ExtendedDataMatrix newMat) {
		// Only the condition counts are compared, not the titles. Appended rows share the other
		// matrix's data arrays, because getDataRow returns the stored array.
		if (this.condTitles.length != newMat.condTitles.length)
			throw new IllegalStateException("The conditions are not equal");
		for (int k = 0; k < newMat.sizeProbes(); k++) {
			this.addRow(newMat.getProbeId(k), newMat.getSymbol(k), newMat.getDataRow(k));
		}
	}

	public void applyTransformation(edu.mitetix.compbio.expression.DataTransformation trans) {
		// Transforms every stored value in place, including negative-infinity missing markers,
		// which are passed to transformValue like any other value.
		for (int i = 0; i < dataArray.size(); i++) {
			float[] dataRow = dataArray.get(i);
			for (int j = 0; j < dataRow.length; j++) {
				dataRow[j] = trans.transformValue(dataRow[j]);
			}
		}
	}
	
	public void removeRow(int index) {
		String probeId = probeIds.get(index);
		dataArray.remove(index);
		probeSymbols.remove(index);
		probeIds.remove(index);
		// The map still holds pre-removal row numbers at this point, so the removed row is dropped
		// using its old index before any shifting.
		this.removeFromProbeMap(probeId, index);
		Iterator i = probeIdMap.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			Object rowVal = probeIdMap.get(key);
			// Every stored row number above the removed index is lowered by one so it still names
			// the same row. Removing row 2 turns 5 into 4 and [1, 3] into [1, 2].
			if (rowVal instanceof Number) {
				int ind = ((Number)rowVal).intValue();
				if (ind > index)
					probeIdMap.put(key, ind-1);
			} else if(rowVal instanceof ArrayList) {
				ArrayList newList = new ArrayList();
				Iterator j = ((AbstractList)rowVal).iterator();
				while (j.hasNext()) {
					Number ind = (Number)j.next();
					int num = ind.intValue();
					if (num > index) {
						newList.remove(ind);
						newList.add(num - 1);
					} else {
						newList.add(ind);
					}
				}
				probeIdMap.put(key, newList);
			}
		}
	}

	/**
	 * The lookup key is the symbol when useSymbol is set, otherwise the probe id.
	 */
	public void obtainSymbols(GeneDB domain, boolean useSymbol) {
		for (int k = 0; k < this.probeIds.size(); k++) {
			String probeID = null;
			if (useSymbol)
				probeID = this.probeSymbols.get(k);
			else
				probeID = this.probeIds.get(k);
			String symbol = probeID;
			GeneDBEntry entry = domain.getEntry(probeID);
			// On a miss, the lookup is retried with the text before the first '.', so "NM_001.3"
			// is retried as "NM_001".
			if (entry == null) {
				int pos = probeID.indexOf('.');
				if (pos != -1) {
					probeID = probeID.substring(0, pos);
					entry = domain.getEntry(probeID);
				}
			}
			// The entry's name is used only if it is non-blank, not "-", and not an NCBI entry of
			// type miscRNA. Otherwise the symbol becomes the untruncated lookup key, so with
			// useSymbol false an unmatched row's symbol is replaced by its id.
			if (entry != null 
					&& entry.getName() != null 
					&& !entry.getName().trim().equals("") 
					&& !entry.getName().equals("-") 
					&& !(entry instanceof NCBIGeneEntry && ((NCBIGeneEntry)entry).getType().equals("miscRNA")))
				symbol = entry.getName();
			this.probeSymbols.set(k, symbol);
		}
	}

	public void obtainSymbols(GeneDB domain) {
		obtainSymbols(domain, false);
	}

	public void obtainSymbols(String translationFile, int keyCol, int valueCol,
			boolean gzipped) {
		// Only distinct ids are translated, and the resulting map is applied through
		// obtainSymbols(Map).
		IDTranslator trans = new OnRunIDTranslator(translationFile, keyCol,
				valueCol, gzipped, null, null);
		Map mapping = trans.translate(probeIdMap.keySet());
		obtainSymbols(mapping);
	}

	/**
	 * Ids absent from the mapping keep their symbols. Every row of an id gets the first element
	 * that the set's iterator yields, so which one is chosen depends on the set's iteration order.
	 */
	public void obtainSymbolsFromMulti(Map<String, Set<String>> mapping) {
		Iterator i = probeIdMap.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			Set<String> symbols = mapping.get(key);
			if (symbols == null)
				continue;
			Object rowVal = probeIdMap.get(key);
			if (rowVal == null)
				continue;
			if (rowVal instanceof Number) {
				int ind = ((Number) rowVal).intValue();
				setSymbol(ind, symbols.iterator().next());
			} else if (rowVal instanceof ArrayList) {
				ArrayList newList = new ArrayList();
				Iterator j = ((AbstractList) rowVal).iterator();
				while (j.hasNext()) {
					Number ind = (Number) j.next();
					setSymbol(ind.intValue(), symbols.iterator().next());
				}
			}
		}
	}

	/**
	 * Returns the number of distinct ids that received a symbol, not rows: id "A" on rows 0 and 5
	 * counts once but sets two symbols.
	 */
	public int obtainSymbols(Map mapping) {
		Iterator i = probeIdMap.keySet().iterator();
		int obtained = 0;
		while (i.hasNext()) {
			String key = (String) i.next();
			String symbol = (String) mapping.get(key);
			if (symbol == null)
				continue;
			Object rowVal = probeIdMap.get(key);
			if (rowVal == null)
				continue;
			obtained++;
			if (rowVal instanceof Number) {
				int ind = ((Number) rowVal).intValue();
				setSymbol(ind, symbol);
			} else if (rowVal instanceof ArrayList) {
				ArrayList newList = new ArrayList();
				Iterator j = ((AbstractList) rowVal).iterator();
				while (j.hasNext()) {
					Number ind = (Number) j.next();
					setSymbol(ind.intValue(), symbol);
				}
			}
		}
		return obtained;
	}

	/**
	 * newData receives these condition titles, and rows whose id has no translation are dropped.
	 * Surviving rows keep their order and share this matrix's data arrays.
	 */
	public void translateProbeIds(String translationFile, int keyCol,
			int valueCol, boolean gzipped, MatrixData newData) {
		newData.setConditionTitles(condTitles);
		IDTranslator trans = new OnRunIDTranslator(translationFile, keyCol,
				valueCol, gzipped, null, null);
		Map mapping = trans.translate(probeIdMap.keySet());
		for (int i = 0; i < probeIds.size(); i++) {
			String probe = getProbeId(i);
			String newKey = (String) mapping.get(probe);
			if (newKey != null) {
				newData.addRow(newKey, this.getSymbol(i), this.getDataRow(i));
			}
		}
	}

	public void setDataValue(int row, int col, float data) {
		// Writes into the stored array, so the change shows through any reference obtained from
		// getDataRow.
		dataArray.get(row)[col] = data;
	}

	public AbstractList getGeneSymbols() {
		return this.probeSymbols;
	}

	public float[] getDataColumn(int col) {
		// Builds a new array with one entry per row; a row shorter than col + 1 throws
		// ArrayIndexOutOfBoundsException.
		float[] outArr = new float[this.dataArray.size()];
		for (int k = 0; k < outArr.length; k++) {
			outArr[k] = dataArray.get(k)[col];
		}
		return outArr;
	}

	public void writeTabDelimited(String filename) throws IOException {
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.writeData(filename, this);
	}

	public void writeTabDelimited(String filename, ProgressManager progMan)
			throws IOException {
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.writeData(filename, this);
	}

	public void readTabDelimited(String filename, ProgressManager progMan)
			throws IOException {
		ExpressionFileReader efr = new ExpressionFileReader();
		// Non-numeric cells are read as missing instead of failing the parse.
		efr.setTreatNonNumbersAsMissing(true);
		efr.updateParser("\t", 1, 2, 3, 1, 2, new String[0], 0, false);
		efr.parseData(filename, this, false);
	}

	public void writeBinary(String filename) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(filename));
		DataOutputStream dos = new DataOutputStream(bos);
		// The finally block closes the streams even when writing throws, and closing the data
		// stream flushes the buffered bytes.
		try {
			writeBinary(dos, new ProgressManager(true));
		} finally {
			dos.close();
			bos.close();
		}
	}

	public void writeBinary(DataOutputStream dos, ProgressManager progMan)
			throws IOException {
		// Writing version (for updating)
		dos.writeInt(-1);
		dos.writeInt(type.getIndex());
		dos.writeInt(this.sizeConditions());
		dos.writeInt(this.sizeProbes());
		progMan.setTitle("Writing conditions...");
		// Conditions header
		for (int k = 0; k < this.sizeConditions(); k++) {
			dos.writeUTF(this.condTitles[k]);
		}
		// Series titles
		dos.writeInt(series.size());
		for (String key : series.keySet()) {
			dos.writeUTF(key);
			String[] serList = series.get(key);
			dos.writeInt(serList.length);
			for (int k = 0; k < serList.length; k++) {
				if (serList[k] == null)
					dos.writeUTF("");
				else
					dos.writeUTF(serList[k]);
			}
		}
		// Data
		progMan.setTitle("Writing rows...");
		for (int k = 0; k < this.sizeProbes(); k++) {
			progMan.setProgress((float) k / (float) this.sizeProbes());
			// Empty ids and null or empty symbols are written as "-", so they read back as "-".
			if (probeIds.get(k).equals(""))
				dos.writeUTF("-");
			else
				dos.writeUTF(probeIds.get(k));
			if (probeSymbols.get(k) == null || probeSymbols.get(k).equals(""))
				dos.writeUTF("-");
			else
				dos.writeUTF(probeSymbols.get(k));
			float[] prof = dataArray.get(k);
			// Writes prof.length floats, while readBinary reads sizeConditions floats per row, so
			// every row must have exactly one float per condition for the stream to parse.
			for (int i = 0; i < prof.length; i++) {
				dos.writeFloat(prof[i]);
			}
		}
		System.out.println();
	}

	public void readBinary(DataInputStream dis, ProgressManager progMan)
			throws IOException {
		// Check for version
		int ver = dis.readInt();
		// A first int of -1 means the type index follows and a series block is present. Any other
		// value is taken as the type index itself, and that layout has no series block.
		if (ver == -1) {
			type = ExperimentalDataType.valueOf(dis.readInt());
		} else {
			type = ExperimentalDataType.valueOf(ver);
		}
		int sizeConditions = dis.readInt();
		int sizeProbes = dis.readInt();
		String titles[] = new String[sizeConditions];
		for (int k = 0; k < sizeConditions; k++) {
			titles[k] = dis.readUTF();
		}
		// This creates "Default series" before the stored lists are put, so a stored list of that
		// name replaces it. Rows are appended to any existing content, so a fresh matrix is
		// expected.
		this.setConditionTitles(titles);
		if (ver == -1) {
			// Series titles
			int numSeries = dis.readInt();
			for (int k = 0; k < numSeries; k++) {
				String key = dis.readUTF();
				int size = dis.readInt();
				String[] serList = new String[size];
				for (int j = 0; j < size; j++) {
					serList[j] = dis.readUTF();
				}
				series.put(key, serList);
			}
		}
		// Rows
		progMan.setTitle("Reading rows...");
		for (int k = 0; k < sizeProbes; k++) {
			progMan.setProgress((float) k / (float) sizeProbes);
			String id = dis.readUTF();
			String symbol = dis.readUTF();
			float[] prof = new float[sizeConditions];
			for (int i = 0; i < sizeConditions; i++) {
				prof[i] = dis.readFloat();
			}
			addRow(id, symbol, prof);
		}
		System.out.println("Finished reading binary with " + sizeProbes
				+ " probes and " + sizeConditions + " conditions");
	}

	@Override
	public void setConditionSeries(String inCondTitle, String inSeriesName) {
		int ind = getConditionIndex(inCondTitle);
		if (ind == -1)
			return;
		if (series == null || activeSeriesList == null) {
			this.setConditionSeries(new String[condTitles.length]);
		}
		String[] serList = series.get(activeSeriesList);
		serList[ind] = inSeriesName;
	}

	@Override
	public String getConditionSeries(int ind) {
		// The active list is created on first use, so this works on a matrix that has only titles.
		if (series == null || activeSeriesList == null) {
			this.setConditionSeries(new String[condTitles.length]);
		}
		String[] serList = series.get(activeSeriesList);
		return serList[ind];
	}

	@Override
	public String[] getConditionSeries() {
		if (series == null || activeSeriesList == null) {
			this.setConditionSeries(new String[condTitles.length]);
		}
		String[] serList = series.get(activeSeriesList);
		return serList;
	}

	/**
	 * Returns the live map, so edits change this matrix's series.
	 */
	public Map<String, String[]> getAllConditionSeries() {
		return series;
	}

	public String[] getConditionSeriesList(String name) {
		if (this.series == null)
			return null;
		return series.get(name);
	}

	public void addConditionSeriesList(String name, String[] serList) {
		// Neither the list length nor the active list is touched, so a list shorter than the
		// conditions can be stored.
		series.put(name, serList);
	}

	public String getConditionSeries(String inCondTitle) {
		// Returns null both for an unknown title and for a condition with no series label set.
		int ind = getConditionIndex(inCondTitle);
		if (ind == -1)
			return null;
		if (series == null || activeSeriesList == null) {
			this.setConditionSeries(new String[condTitles.length]);
		}
		String[] serList = series.get(activeSeriesList);
		return serList[ind];
	}

	public ExtendedDataMatrix getCopy() {
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(this.type, this.name);
		newMat.negativesFound = this.negativesFound;
		newMat.setConditionTitles(this.condTitles);
		// An active list is ensured in this matrix so the copy below has one to carry over.
		if (series == null || activeSeriesList == null) {
			this.setConditionSeries(new String[this.getConditionTitles().length]);
		}
		HashMap<String, String[]> newSeries = new HashMap<String, String[]>();
		for (String ser : series.keySet()) {
			// Each series array is cloned so labels edited in the copy leave the original
			// unchanged.
			newSeries.put(ser, series.get(ser).clone());
		}
		// Uses the same active list name on the new HashMap of cloned arrays.
		newMat.setConditionSeries(newSeries, this.activeSeriesList);
		for (int k = 0; k < this.sizeProbes(); k++) {
			float[] oldDat = this.getDataRow(k);
			// New rows are sized by the condition count and filled value by value, so the copy's
			// data is independent. The titles array itself is shared through setConditionTitles,
			// and idType is not copied.
			float[] newDat = new float[this.sizeConditions()];
			for (int j = 0; j < newDat.length; j++) {
				newDat[j] = oldDat[j];
			}
			newMat.addRow(this.getProbeId(k), this.getSymbol(k), newDat);
		}
		return newMat;
	}

	/**
	 * Stores the given map itself, not a copy; activeSeries should be one of its keys.
	 */
	public void setConditionSeries(Map<String, String[]> series, String activeSeries) {
		this.series = series;
		this.activeSeriesList = activeSeries;
	}

	public void setConditionSeries(int from, int to, String series) {
		// from is inclusive and to exclusive: (0, 3, "ctrl") labels columns 0, 1 and 2.
		for (int k = from; k < to; k++)
			this.setConditionSeries(this.getConditionTitle(k), series);
	}

	/**
	 * vals is indexed by row and needs one value per row. Every series list gets condSeries in the
	 * new column: with 2 conditions, arrays grow to length 3 and the new column is 2.
	 */
	public void addCondition(String condTitle, String condSeries, float[] vals) {
		if (this.condTitles == null)
			this.condTitles = new String[0];
		if (series == null)
			this.setConditionSeries(new String[0]);
		String[] newCondTitles = new String[this.condTitles.length + 1];
		HashMap<String, String[]> newSeries = new HashMap<String, String[]>();
		for (String ser : series.keySet()) {
			newSeries.put(ser, new String[this.condTitles.length + 1]);
		}
		for (int k = 0; k < this.condTitles.length; k++) {
			newCondTitles[k] = this.condTitles[k];
			for (String ser : newSeries.keySet()) {
				newSeries.get(ser)[k] = series.get(ser)[k];
			}
		}
		int newInd = newCondTitles.length - 1;
		newCondTitles[newInd] = condTitle;
		for (String ser : newSeries.keySet()) {
			newSeries.get(ser)[newInd] = condSeries;
		}
		this.series = newSeries;
		this.condTitles = newCondTitles;
		// Only the new title is added to condIdMap; older entries keep their indices.
		condIdMap.put(condTitle, newInd);
		for (int k = 0; k < this.dataArray.size(); k++) {
			float[] prof = this.dataArray.get(k);
			float[] newProf = new float[prof.length + 1];
			for (int j = 0; j < prof.length; j++)
				newProf[j] = prof[j];
			newProf[newInd] = vals[k];
			this.dataArray.set(k, newProf);
		}

	}
	
	public int[] getSeriesIndicies(String query) {
		// Two passes, one to count matches and size the array and one to fill it. Labels {"a",
		// null, "a"} queried with "a" give [0, 2].
		int count = 0;		
		for (String ser: this.getConditionSeries()) {
			if (ser != null && ser.equals(query))
				count++;
		}
		int[] out = new int[count];
		count = 0;
		String[] serList = this.getConditionSeries();
		for (int k = 0; k < serList.length; k++) {
			if (serList[k] != null && serList[k].equals(query)) {
				out[count++] = k;
			}	
		}
		return out;
	}

	public Set<String> getSeriesListNames() {
		// Live key set of the series map.
		return this.series.keySet();
	}
	
	public String getActiveSeriesList() {
		return this.activeSeriesList;
	}
	public void setActiveSeriesList(String activeSeriesList) {
		this.activeSeriesList = activeSeriesList;
	}

	public void makeConditionTitlesUnique() {
		// condIdMap is rebuilt from scratch so no stale titles remain. Repeats gain "*" until
		// unused, so {"x","x","x"} becomes {"x","x*","x**"}.
		condIdMap.clear();
		for (int k = 0; k < condTitles.length; k++) {
			String cond = condTitles[k];
			while (condIdMap.containsKey(cond))
				cond = cond + "*";
			condTitles[k] = cond;
			condIdMap.put(cond, k);
		}
	}

	public void shuffleIdentifiers() {
		// Only the id order is shuffled; symbols and data stay put, so ids move to other rows.
		Collections.shuffle(probeIds);
		probeIdMap.clear();
		// The map is rebuilt with one Integer per id, and for a repeated id a later row overwrites
		// the earlier one.
		for (int k = 0; k < probeIds.size(); k++) {
			probeIdMap.put(probeIds.get(k), k);
		}
	}

	public void sortBySymbol() {
		HashMap<String, Integer> symbol2ind = new HashMap<String, Integer>();
		ArrayList<String> tosort = new ArrayList<String>();
		for (int k = 0; k < probeSymbols.size(); k++) {
			String symb = probeSymbols.get(k);
			// Repeated symbols gain "*" to form unique sort keys, and '*' sorts before letters and
			// digits. Symbols "g", "ga", "g" give keys "g", "ga", "g*", which sort to "g", "g*",
			// "ga", keeping equal symbols in their original order.
			while (symbol2ind.containsKey(symb)) {
				symb = symb + "*";
			}
			symbol2ind.put(symb, k);
			tosort.add(symb);
		}
		Collections.sort(tosort);
		ArrayList<String> newProbeIds = new ArrayList<String>();
		ArrayList<String> newProbeSymbols = new ArrayList<String>();
		ArrayList<float[]> newDataArray = new ArrayList<float[]>();
		for (String symb : tosort) {
			int ind = symbol2ind.get(symb);
			newProbeIds.add(probeIds.get(ind));
			newProbeSymbols.add(probeSymbols.get(ind));
			newDataArray.add(dataArray.get(ind));
		}
		// clear() also empties the id map, and re-adding through addRow rebuilds it for the new
		// positions.
		clear();
		for (int k = 0; k < newProbeIds.size(); k++) {
			this.addRow(newProbeIds.get(k), newProbeSymbols.get(k), newDataArray.get(k));
		}
	}

	public void sortByIdentifier() {
		HashMap<String, Integer> id2ind = new HashMap<String, Integer>();
		ArrayList<String> tosort = new ArrayList<String>();
		for (int k = 0; k < probeIds.size(); k++) {
			String id = probeIds.get(k);
			// Same "*" suffixing as sortBySymbol, so repeated ids keep their relative order after
			// the string sort.
			while (id2ind.containsKey(id)) {
				id = id + "*";
			}
			id2ind.put(id, k);
			tosort.add(id);
		}
		Collections.sort(tosort);
		ArrayList<String> newProbeIds = new ArrayList<String>();
		ArrayList<String> newProbeSymbols = new ArrayList<String>();
		ArrayList<float[]> newDataArray = new ArrayList<float[]>();
		for (String id : tosort) {
			int ind = id2ind.get(id);
			newProbeIds.add(probeIds.get(ind));
			newProbeSymbols.add(probeSymbols.get(ind));
			newDataArray.add(dataArray.get(ind));
		}
		// Rows are re-added through addRow, so the id map matches the sorted positions.
		clear();
		for (int k = 0; k < newProbeIds.size(); k++) {
			this.addRow(newProbeIds.get(k), newProbeSymbols.get(k), newDataArray.get(k));
		}		
	}

	public IdentifierType getIdentifierType() {
		return this.idType;
	}

	public void setIdentifierType(IdentifierType idType) {
		this.idType = idType;
	}

	public boolean containsMissingVals() {
		// Returns false without scanning the data for negative-infinity markers.
		return false;
	}

}

/*
 * Stores a probe-by-attribute grid of floats, one float[] row per probe, and keeps boolean
 * attributes as 1 or 0. Rows are found through the ProbeList by probe ID, and columns by a linear
 * search of attributeNames. The first constructor creates zero-filled rows sized from the probe
 * list. The second leaves data empty, so rows are appended with addAttributeArray and tied to
 * probes later with setProbes. Several MatrixData methods for series, titles and row setting do
 * nothing or return null or false.
 */
package edu.mitetix.compbio.ds;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

/**Attribute matrix implementation.
 * In this implementation, no conditions series data is saved in memory.
 */ 
public class AttributeMatrix implements MatrixData {

	private String name;
	private ProbeList probes;
	private ExperimentalDataType type;
	/**
	 * Row i holds the values for the probe at index i of probes, and each row has one slot per
	 * attribute name.
	 */
	private ArrayList<float[]> data = new ArrayList<float[]>();
	/**
	 * Column titles, where position i names column i of every row.
	 */
	private String[] attributeNames;
	
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getConditionSeries(int)
	 */
	public String getConditionSeries(int column) {
		return null;
	}

	public String[] getConditionsInSeries(String seriesName) {
		return null;
	}

	/**
	 * probes is assigned before sizeProbes is called, because the loop depends on that count. For
	 * example, 3 probes and 2 names give three rows of {0, 0}. A null probe list makes sizeProbes
	 * return -1, so no rows are added.
	 */
	public AttributeMatrix(String inName, ProbeList inProbes, String[] inAttNames, ExperimentalDataType inType)
	{
		name = inName;
		probes = inProbes;
		attributeNames = inAttNames;
		type = inType;
		int sizeProbes = sizeProbes();
		int numOfAtts = attributeNames.length;
		for (int i = 0; i < sizeProbes; i++) data.add(new float[numOfAtts]);
	}

        /**
         * No probe list is set, so sizeProbes returns -1 until setProbes is called. Rows come only
         * from addAttributeArray.
         */
        public AttributeMatrix(String inName, String[] inAttNames, ExperimentalDataType inType)
	{
		name = inName;
		attributeNames = inAttNames;
		type = inType;
                return;
	}
        
        /**
         * Adds the given array itself as the next row, so the order of calls decides which probe
         * index each row matches.
         */
        public void addAttributeArray(float[] array) {
            data.add(array);
        }
        
        
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#addRow(java.lang.String, java.lang.String, float[])
	 */
	public void addRow(String probeId, String symbol, float[] data) {

	}

	/**
	 * Stores true as 1 and false as 0. An unknown probe ID or attribute name leaves the matrix
	 * unchanged.
	 */
	public void setAttribute(String inProbeID, String inAttName, boolean value)
	{
		int probeInd = getProbeIndex(inProbeID);
		int attInd = getConditionIndex(inAttName);
		if (probeInd < 0 || attInd < 0) return;
		float floatValue = 0;
		if (value) floatValue = 1;
		data.get(probeInd)[attInd] = floatValue;
	}
	public void setAttribute(String inProbeID, String inAttName, float value)
	{
		int probeInd = getProbeIndex(inProbeID);
		int attInd = getConditionIndex(inAttName);
		if (probeInd < 0 || attInd < 0) return;
		data.get(probeInd)[attInd] = value;
	}
	
	/**
	 * Fills a whole column. values must have exactly sizeProbes entries, or nothing is written.
	 * For example, {true, false, true} writes 1, 0, 1.
	 */
	public void setAttributes(String inAttName, boolean[] values)
	{
		int probeCount = sizeProbes();
		if (values == null || values.length != probeCount) return;
		int attInd = getConditionIndex(inAttName);
		if (attInd < 0) return;
		for (int i = 0; i < probeCount; i++) {
			float floatValue = 0;
			if (values[i]) floatValue = 1;
			data.get(i)[attInd] = floatValue;
		}
	}
	
	/**
	 * The array must have sizeConditions entries. It replaces the row as it is, so later changes
	 * to the caller's array show up in the matrix. An out-of-range probeIndex throws from
	 * ArrayList.set.
	 */
	public void setAttributesForSingleProbe(int probeIndex, float[] values) {
		int condCount = sizeConditions();
		if (values == null || values.length != condCount) return;
		data.set(probeIndex, values); // No object replication, assumes not being tempered with
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#clear()
	 */
	public void clear() {
		// Removes every row and the attribute names. The probe list is kept.
		data.clear();
		attributeNames = null;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getConditionIndex(java.lang.String)
	 */
	public int getConditionIndex(String title) {
		// Linear scan where the first matching title wins. Returns -1 when the title is absent.
		for (int i = 0; i < attributeNames.length; i++) {
			if (title.equals(attributeNames[i])) return i;
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getConditionTitle(int)
	 */
	public String getConditionTitle(int column) {
		if (column < 0 || column >= attributeNames.length) return null;
		return attributeNames[column];
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getConditionTitles()
	 */
	public String[] getConditionTitles() {
		// Returns a copy, so callers cannot reorder or rename the stored titles.
		String[] res = new String[attributeNames.length];
		for (int i = 0; i < res.length; i++) res[i] = attributeNames[i];
		return res;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getDataArray()
	 */
	public Collection getDataArray() {
		// Returns the live row list, not a copy.
		return data;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getDataColumn(int)
	 */
	public float[] getDataColumn(int col) {
		if (col < 0 || col >= attributeNames.length) return null;
		// The length comes from data.size() rather than sizeProbes, so rows appended before
		// setProbes are still included.
		float[] res = new float[data.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = data.get(i)[col];
		return res;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getDataRow(int)
	 */
	public float[] getDataRow(int row) {
		// Returns the stored row array, so writes to it change the matrix. While probes is null,
		// every row index is rejected.
		if (row < 0 || row >= sizeProbes()) return null;
		return data.get(row);
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getFloatValue(int, int)
	 */
	public Float getFloatValue(int row, int col) {
		// Returns null, not an exception, when either index is out of range.
		if (row < 0 || row >= sizeProbes() || col < 0 || col >= sizeConditions()) return null;
		return new Float(data.get(row)[col]);
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getGeneSymbols()
	 */
	public AbstractList getGeneSymbols() {
		// One entry per element of the probe list's gene set, with a null symbol turned into "".
		GeneList genes = probes.getGeneSet();
		VarData[] genesArr = genes.toArray();
		ArrayList res = new ArrayList();
		for (int i = 0; i < genesArr.length; i++) {
			String symbol = ((GeneData)genesArr[i]).getSymbol();
			if (symbol == null) symbol = "";
			res.add(symbol);
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getNegativesFound()
	 */
	public boolean getNegativesFound() {
		return false;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getProbeId(int)
	 */
	public String getProbeId(int index) {
		return probes.get(index).getID();
	}
	
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getGeneId(int)
	 */
	public String getGeneId(int row) {
            // Returns null when the probe carries no gene info.
            GeneData gData = ((ProbeData)probes.get(row)).getGeneInfo();
            if (gData != null)
                return gData.getID();
            else
                return null;
	}


	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getProbeIds()
	 */
	public AbstractList getProbeIds() {
		String[] probeIds = probes.getIdStrings();
		ArrayList res = new ArrayList();
		for (int i = 0; i < probeIds.length; i++)
			res.add(probeIds[i]);
		return res;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getProbeIndex(java.lang.String)
	 */
	public int getProbeIndex(String id) {
		// Maps an ID to its index through the ProbeList. Returns -1 for an unknown ID.
		VarData data = probes.get(id);
		if (data == null) return -1;
		return probes.getIndex(data);
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getSymbol(int)
	 */
	public String getSymbol(int row) {
		// Returns "" rather than null when the probe, its gene info or the symbol is missing.
		ProbeData data = (ProbeData)probes.get(row);
		if (data == null) return "";
		GeneData geneInfo = data.getGeneInfo();
		if (geneInfo == null) return "";
		String res = geneInfo.getSymbol();
		if (res == null) return "";
		return res;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#setConditionTitles(java.lang.String[])
	 */
	public void setConditionTitles(String[] titles) {
            // Does nothing, so attribute names can only be set by the constructors.
            return;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#setDataRow(int, float[])
	 */
	public void setDataRow(int row, float[] data) {
            return;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#setDataValue(int, int, float)
	 */
	public void setDataValue(int row, int col, float data) {
            return;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#setNegativesFound(boolean)
	 */
	public void setNegativesFound(boolean result) {
            return;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#sizeConditions()
	 */
	public int sizeConditions() {
		return attributeNames.length;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#sizeProbes()
	 */
	public int sizeProbes() {
		// Returns -1 when no probe list is set, which makes row lookups fail their bounds checks.
		if (probes == null) return -1;
		return probes.size();
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getDataType()
	 */
	public ExperimentalDataType getDataType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#getConditionSeries(java.lang.String)
	 */
	public String getConditionSeries(String inCondTitle) {
		return null;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#setConditionSeries(java.lang.String, java.lang.String)
	 */
	public void setConditionSeries(String inCondTitle, String inSeriesName) {
		return;
	}
	public void setProbes(ProbeList ps) {
		probes = ps;
	}

        /* (non-Javadoc)
	 * @see edu.mitetix.compbio.ds.MatrixData#containsMissingVals()
	 */
	public boolean containsMissingVals() {
		return false;
	}

	public String[] getConditionSeries() {
		return null;
	}

	public void setConditionSeries(String[] series) {
	}

}

package edu.mitetix.compbio.ds;

import java.util.AbstractList;
import java.util.Collection;

/**interface for matrix data objects.*/
public interface AnnotationMatrixData {
        /**Clears all data from matrix but does not affect the labels and conditions lists.*/
        public void clear();
        /**Sets data of a given row.
         *  @param rowInd - The index of the row, begins from 0.
         *  @param rowData - The new data row. The array must have the exact length of
         *          sizeConditions()
         */
        public void setDataRow(int rowInd, String[] rowData);
        /**Sets a certain data value
         * @param rowInd - The index of the row, begins from 0.
         * @param colInd - the index of the coloumn, begins from 0.
         * @param val - the new value.
         */
        public void setDataValue(int rowInd, int colInd, String val);
        /**Adds a row to the end of the data. The rowData array must have the exact length of sizeConditions().
         * @param label - the label (symbol) of the new row (e.g. gene name).
         * @param rowData - the data of the new row. The data is added to the same direction as
         *   the previous rows of the data.
         */
        public void addRow(String label, String[] rowData);
        /**Sets the titles of all variables (samples, conditions, or any other values that are measured for all
         * the referencing objects in the rows).*/
        public void setVariablesTitles(String[] colLabels);
        /**Returns all the titles of the values measured in all the samples*/
        public String[] getVariableTitles();
        /**@returns the list of row labels */
        public AbstractList<String> getRefLabels();
        /**@returns the list of coloumn labels */
        public AbstractList<String> getSampleIds();
        /**Gets the label for a certain reference element in the matrix if exist. Null otherwise.*/
        public String getLabel(int row, int col);
        /*Returns the data of the matrix as a collection.*/
        public Collection getDataArray();
        /**Returns the data of one row.
         */
        public String[] getDataRow(int rowInd);
        /**Returns the data of one column.
         */
        public String[] getDataColumn(int colInd);
        /** @return The sample ID of the sampleInd sample, or null if an invalid sampleInd was passed. */
        public String getSampleId(int sampleInd);
        /**Returns the sample index (0-based) of the given sampleID.
         * @return The sample index (0-based).
         */
        public int getSampleIndex(String sampleId);
        /**Get the index of a variable by its title.
         * @param condTitle The variable title.
         * @return The variable index (0-based), or -1 if not found.
         */
        public int getVariableIndex(String condTitle);
        /**Gets the label (e.g. gene symbol) of a given row in the matrix.*/
        public String getRefLabel(int row);
        /**Gets the title (e.g. sample title) of a given column in the matrix.*/
        public String getVariableTitle(int coloumn);
        /**@returns True if the matrix currently contains a record of missing values.*/
        public boolean containsMissingVals();
        /**@return the number of samples (variables).*/
        public int sizeSamples();
        /**@return the number of reference points - usually genes*/
        public int sizeVariables();
        /**@return The data type that this matrix can represent/expect.*/
        public ExperimentalDataType getDataType();
        /**@return the name of this matrix*/
        public String getName();
}

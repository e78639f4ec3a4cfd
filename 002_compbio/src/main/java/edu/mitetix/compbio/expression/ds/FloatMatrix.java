package edu.mitetix.compbio.expression.ds;

import edu.mitetix.compbio.expression.exceptions.IndexOutOfRangeException;
import edu.mitetix.compbio.expression.exceptions.InputMissmatchException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * A plain matrix of float values kept as a list of rows. NaN marks a missing value. Every row
 * holds countCols() values.
 */
public class FloatMatrix {

	/**
	 * The size of the vector getSampleVec returns when the matrix has more values.
	 */
	public static final int SAMPLE_VEC_SIZE = 2000;

	private ArrayList<float[]> rows;
	/**
	 * Set by the first row added to an empty matrix.
	 */
	private int numOfCols;

	/**
	 * An empty matrix; the first row added sets the number of columns.
	 */
	public FloatMatrix() {
		rows = new ArrayList<float[]>();
		numOfCols = 0;
	}

	/**
	 * A matrix of the given size filled with zeros.
	 */
	public FloatMatrix(int inRows, int inCols) {
		rows = new ArrayList<float[]>(inRows);
		numOfCols = inCols;
		for (int i = 0; i < inRows; i++)
			rows.add(new float[inCols]);
	}

	public int countRows() {
		return rows.size();
	}

	public int countCols() {
		return numOfCols;
	}

	/**
	 * The row is stored as given, not copied.
	 * @throws InputMissmatchException if the row's length is not the matrix's number of columns
	 */
	public void addRow(float[] inRow) throws InputMissmatchException {
		if (rows.isEmpty() && numOfCols == 0)
			numOfCols = inRow.length;
		else if (inRow.length != numOfCols)
			throw new InputMissmatchException();
		rows.add(inRow);
	}

	/**
	 * Out-of-range indices throw ArrayIndexOutOfBoundsException or IndexOutOfBoundsException.
	 */
	public float getValue(int row, int col) {
		return rows.get(row)[col];
	}

	public void setValue(float val, int row, int col) throws IndexOutOfRangeException {
		if (row < 0 || row >= rows.size() || col < 0 || col >= numOfCols)
			throw new IndexOutOfRangeException("Cell (" + row + "," + col + ") out of range");
		rows.get(row)[col] = val;
	}

	/**
	 * @return the row itself, so changes to it change the matrix
	 */
	public float[] getDataRow(int row) {
		return rows.get(row);
	}

	/**
	 * The row is stored as given, not copied.
	 */
	public void setDataRow(float[] inRow, int row) throws InputMissmatchException, IndexOutOfRangeException {
		if (row < 0 || row >= rows.size())
			throw new IndexOutOfRangeException("Row " + row + " out of range");
		if (inRow.length != numOfCols)
			throw new InputMissmatchException();
		rows.set(row, inRow);
	}

	/**
	 * @return a new array holding the column
	 */
	public float[] getDataCol(int col) throws IndexOutOfRangeException {
		if (col < 0 || col >= numOfCols)
			throw new IndexOutOfRangeException("Column " + col + " out of range");
		float[] res = new float[rows.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = rows.get(i)[col];
		return res;
	}

	/**
	 * The values are copied into the rows.
	 */
	public void setDataCol(float[] inCol, int col) throws InputMissmatchException, IndexOutOfRangeException {
		if (col < 0 || col >= numOfCols)
			throw new IndexOutOfRangeException("Column " + col + " out of range");
		if (inCol.length != rows.size())
			throw new InputMissmatchException();
		for (int i = 0; i < inCol.length; i++)
			rows.get(i)[col] = inCol[i];
	}

	/**
	 * @return the rows themselves, in order
	 */
	public Collection<float[]> getWholeData() {
		return rows;
	}

	public boolean hasMissingVals() {
		for (float[] row : rows) {
			for (int j = 0; j < row.length; j++)
				if (Float.isNaN(row[j])) return true;
		}
		return false;
	}

	/**
	 * Sets every missing value to the given estimate.
	 * @return the number of values replaced
	 */
	public int replaceMissingVals(float inEstimate) {
		int count = 0;
		for (float[] row : rows) {
			for (int j = 0; j < row.length; j++) {
				if (Float.isNaN(row[j])) {
					row[j] = inEstimate;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Missing values are skipped; an empty matrix gives NaN.
	 */
	public float getMaxVal() {
		float max = Float.NaN;
		for (float[] row : rows) {
			for (int j = 0; j < row.length; j++)
				if (!Float.isNaN(row[j]) && (Float.isNaN(max) || row[j] > max)) max = row[j];
		}
		return max;
	}

	/**
	 * Missing values are skipped; an empty matrix gives NaN.
	 */
	public float getMinVal() {
		float min = Float.NaN;
		for (float[] row : rows) {
			for (int j = 0; j < row.length; j++)
				if (!Float.isNaN(row[j]) && (Float.isNaN(min) || row[j] < min)) min = row[j];
		}
		return min;
	}

	/**
	 * A matrix of at most SAMPLE_VEC_SIZE values gives all of them, row by row. Otherwise
	 * SAMPLE_VEC_SIZE values are drawn uniformly with replacement, so results differ between calls.
	 */
	public float[] getSampleVec() {
		int numOfValues = rows.size() * numOfCols;
		float[] res;
		if (numOfValues <= SAMPLE_VEC_SIZE) {
			res = new float[numOfValues];
			for (int i = 0; i < rows.size(); i++)
				System.arraycopy(rows.get(i), 0, res, i * numOfCols, numOfCols);
			return res;
		}
		Random random = new Random();
		res = new float[SAMPLE_VEC_SIZE];
		for (int i = 0; i < res.length; i++)
			res[i] = rows.get(random.nextInt(rows.size()))[random.nextInt(numOfCols)];
		return res;
	}
}

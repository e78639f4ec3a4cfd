package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The two-sided sibling of SimilarityMatrix: similarities between row objects of one type and
 * column objects of another, e.g. genes against annotations. The matrix is not symmetric, so
 * setting a cell sets only that cell.
 */
public class NonSymmetricSimilarityMatrix<T1, T2> {

	/**
	 * _rowMap and _colMap map each object to its position in _rows and _cols, and _vals is
	 * sizeRows() by sizeColumns() in that order.
	 */
	protected AbstractList<T1> _rows = null;
	protected AbstractList<T2> _cols = null;
	protected HashMap<T1, Integer> _rowMap = null;
	protected HashMap<T2, Integer> _colMap = null;
	protected float[][] _vals = null;

	/**
	 * Object order follows the collections' iteration order and all similarities start at 0. A
	 * repeated object throws IllegalStateException.
	 */
	public NonSymmetricSimilarityMatrix(Collection<T1> rowObjs, Collection<T2> colObjs) {
		_rows = new ArrayList<T1>(rowObjs);
		_cols = new ArrayList<T2>(colObjs);
		_rowMap = buildMap(_rows);
		_colMap = buildMap(_cols);
		_vals = new float[_rows.size()][_cols.size()];
	}

	private static <T> HashMap<T, Integer> buildMap(AbstractList<T> objs) {
		HashMap<T, Integer> map = new HashMap<T, Integer>(objs.size());
		for (int k = 0; k < objs.size(); k++) {
			T obj = objs.get(k);
			if (map.containsKey(obj))
				throw new IllegalStateException(
						"The object in a similarity matrix are not unique: " + obj.toString() + " !");
			map.put(obj, k);
		}
		return map;
	}

	public int sizeRows() {
		return _rows.size();
	}

	public int sizeColumns() {
		return _cols.size();
	}

	public AbstractList<T1> getRowObjects() {
		return _rows;
	}

	public AbstractList<T2> getColumnObjects() {
		return _cols;
	}

	/**
	 * @return the row of the object, -1 if it is not a row object
	 */
	public int getRowIndex(T1 obj) {
		Integer ind = _rowMap.get(obj);
		if (ind == null) return -1;
		return ind;
	}

	/**
	 * @return the column of the object, -1 if it is not a column object
	 */
	public int getColumnIndex(T2 obj) {
		Integer ind = _colMap.get(obj);
		if (ind == null) return -1;
		return ind;
	}

	public boolean containsRow(T1 obj) {
		return _rowMap.containsKey(obj);
	}

	public boolean containsColumn(T2 obj) {
		return _colMap.containsKey(obj);
	}

	public float getSimilarity(int row, int col) {
		return _vals[row][col];
	}

	/**
	 * Returns NaN when either object is not in the matrix.
	 */
	public float getSimilarity(T1 rowObj, T2 colObj) {
		Integer row = _rowMap.get(rowObj);
		Integer col = _colMap.get(colObj);
		if (row == null || col == null)
			return Float.NaN;
		return _vals[row][col];
	}

	public void setSimilarity(int row, int col, float sim) {
		_vals[row][col] = sim;
	}

	/**
	 * An object absent from the matrix fails here while unboxing, with a NullPointerException.
	 */
	public void setSimilarity(T1 rowObj, T2 colObj, float sim) {
		int row = _rowMap.get(rowObj);
		int col = _colMap.get(colObj);
		_vals[row][col] = sim;
	}

	/**
	 * @return the values of the row itself, so changes to it change the matrix
	 */
	public float[] getRow(int row) {
		return _vals[row];
	}

	/**
	 * @return a new array holding the values of the column
	 */
	public float[] getColumn(int col) {
		float[] res = new float[_rows.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = _vals[i][col];
		return res;
	}

	/**
	 * NaN values are skipped; a row of NaNs only, or an empty row, gives NaN.
	 */
	public float getRowMaximumSimilarity(int row) {
		float max = Float.NaN;
		float[] vals = _vals[row];
		for (int j = 0; j < vals.length; j++) {
			if (!Float.isNaN(vals[j]) && (Float.isNaN(max) || vals[j] > max))
				max = vals[j];
		}
		return max;
	}

	public void fill(float val) {
		for (int i = 0; i < _vals.length; i++) {
			for (int j = 0; j < _vals[i].length; j++)
				_vals[i][j] = val;
		}
	}

	public void scaleSimilarity(float scale) {
		for (int i = 0; i < _vals.length; i++) {
			for (int j = 0; j < _vals[i].length; j++)
				_vals[i][j] *= scale;
		}
	}

	/**
	 * The header starts with an empty corner cell followed by the column names; each line then
	 * holds a row name and its values.
	 */
	public void writeTabDelimited(String filename) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		for (int j = 0; j < _cols.size(); j++)
			bw.write("\t" + _cols.get(j).toString());
		bw.write('\n');
		for (int i = 0; i < _rows.size(); i++) {
			bw.write(_rows.get(i).toString());
			for (int j = 0; j < _cols.size(); j++) {
				bw.write('\t');
				bw.write(String.valueOf(_vals[i][j]));
			}
			bw.write('\n');
		}
		bw.close();
	}

	public void writeBinary(String filename) throws IOException {
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		writeBinary(dos);
		dos.close();
	}

	/**
	 * Layout: int rows, int columns, the row names and the column names as UTF via toString,
	 * then rows*columns floats row by row. readBinary reads it back with the names as Strings.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(_rows.size());
		dos.writeInt(_cols.size());
		for (int i = 0; i < _rows.size(); i++)
			dos.writeUTF(_rows.get(i).toString());
		for (int j = 0; j < _cols.size(); j++)
			dos.writeUTF(_cols.get(j).toString());
		for (int i = 0; i < _rows.size(); i++) {
			for (int j = 0; j < _cols.size(); j++)
				dos.writeFloat(_vals[i][j]);
		}
		System.out.println("Finished writing a " + _rows.size() + "x" + _cols.size() + " similarity matrix");
	}

	public void readBinary(String filename) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		try {
			readBinary(dis);
		} finally {
			dis.close();
		}
	}

	/**
	 * Replaces the objects and values; the objects read are Strings.
	 */
	public void readBinary(DataInputStream dis) throws IOException {
		int numRows = dis.readInt();
		int numCols = dis.readInt();
		ArrayList<T1> rows = new ArrayList<T1>(numRows);
		for (int i = 0; i < numRows; i++)
			rows.add((T1) dis.readUTF());
		ArrayList<T2> cols = new ArrayList<T2>(numCols);
		for (int j = 0; j < numCols; j++)
			cols.add((T2) dis.readUTF());
		_rows = rows;
		_cols = cols;
		_rowMap = buildMap(_rows);
		_colMap = buildMap(_cols);
		_vals = new float[numRows][numCols];
		for (int i = 0; i < numRows; i++) {
			for (int j = 0; j < numCols; j++)
				_vals[i][j] = dis.readFloat();
		}
	}
}

/*
 * Stores a square table of float similarities between a list of objects and offers reading,
 * writing, statistics, extraction and element-wise edits on it. Three fields move together: _objs
 * fixes the order, _indMap maps each object back to its position, and _vals holds one row and one
 * column per position, so every object-keyed method goes through _indMap to reach an index in
 * _vals. Several parsers rebuild the object list from text tokens cast to T, so they suit a matrix
 * whose objects are strings. The MatrixData methods present the same objects as probes, genes and
 * conditions at once. getMinimumSimilarity records how many cells it used in _lastCount, which
 * getLastCount reads back afterwards.
 */
package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.expression.DataTransformation;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class uses a list of objects and a 2D list of similarities to arrange
 * objects with associated similarities.
 * 
 */

public class SimilarityMatrix<T> implements MatrixData {

	/**
	 * Object order; position k in this list is row k and column k of _vals.
	 */
	protected AbstractList<T> _objs = null;
	/**
	 * Inverse of _objs: object to its position, used by every object-keyed lookup.
	 */
	protected HashMap<T, Integer> _indMap = null;
	/**
	 * Square array of size() by size() values, indexed in the order of _objs.
	 */
	protected float[][] _vals = null;
	/**
	 * Number of cells used by the last completed getMinimumSimilarity call.
	 */
	protected int _lastCount = 0;


	public SimilarityMatrix() {
		this(new ArrayList<T>());

	}

	/**
	 * Copies the objects, numbers them in iteration order and starts every similarity at zero; a
	 * repeated object throws IllegalStateException.
	 */
	public SimilarityMatrix(Collection<T> objs) {
		_objs = new ArrayList<T>(objs);
		_vals = new float[objs.size()][objs.size()];
		_indMap = new HashMap<T, Integer>(objs.size());
		Iterator<T> i = objs.iterator();
		int count = 0;
		while (i.hasNext()) {
			T obj = i.next();
			if (_indMap.containsKey(obj))
				throw new IllegalStateException(
						"The object in a similarity matrix are not unique: " + obj.toString() + " !");
			_indMap.put(obj, new Integer(count++));
		}

	}

	/**
	 * The given array replaces the zero matrix without being copied, so later edits to either are
	 * shared.
	 */
	public SimilarityMatrix(T[] objs, float[][] vals) {
		this(Arrays.asList(objs));
		_vals = vals;
	}

	public SimilarityMatrix(Collection<T> objs, float[][] vals) {
		this(objs);
		_vals = vals;
	}

	public AbstractList<T> getObjects() {
		return _objs;
	}

	/**
	 * Rebuilds the index map from the new list but leaves _vals untouched, so row k now belongs to
	 * the object at position k of the new list.
	 */
	public void setObjects(AbstractList<T> list) {
		_objs = list;
		_indMap.clear();
		for (int k = 0; k < _objs.size(); k++) {
			T obj = _objs.get(k);
			if (_indMap.containsKey(obj))
				throw new IllegalStateException(
						"The object in a similarity matrix are not unique: " + obj.toString() + " !");
			_indMap.put(obj, k);
		}
	}

	/**
	 * Read-only view of the keys, unlike getObjectMap, which hands out the live map.
	 */
	public Set<T> getObjectSet() {
		return Collections.unmodifiableSet(_indMap.keySet());
	}

	public Map<T, Integer> getObjectMap() {
		return _indMap;
	}

	public T getObject(int index) {
		return _objs.get(index);
	}

	/**
	 * Checks whether the object is contained in the matrix
	 */
	public boolean contains(T obj) {
		// Linear search over the list rather than a map lookup.
		return _objs.contains(obj);
	}

	public void setSimilarity(T obj1, T obj2, float sim) {
		// An object not in the matrix yields a null Integer, and unboxing it throws
		// NullPointerException.
		int ind1 = _indMap.get(obj1);
		int ind2 = _indMap.get(obj2);
		setSimilarity(ind1, ind2, sim);
	}

	/**
	 *  Ensure the symmetry of the matrix
	 */

	public void setSimilarity(int ind1, int ind2, float sim) {
		
		// Writes both [ind1][ind2] and [ind2][ind1], keeping the pair symmetric; when ind1 equals
		// ind2 both writes hit the same diagonal cell.
		float[] rowValues = _vals[ind1];
		_vals[ind2][ind1] = sim;
		rowValues[ind2] = sim;

	}



	public float getSimilarity(int ind1, int ind2) {
		return _vals[ind1][ind2];
	}

	/**
	 * Touches every cell, diagonal included.
	 */
	public void incSimilarity(float delta) {
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = 0; j < _objs.size(); j++)
				incSimilarity(i, j, delta);
		}
	}

	public void incSimilarity(int ind1, int ind2, float delta) {
		_vals[ind1][ind2] += delta;
	}

	/**
	 * An absent object gives index -1, so the array access throws ArrayIndexOutOfBoundsException.
	 */
	public void incSimilarity(T obj1, T obj2, float delta) {
		incSimilarity(getIndex(obj1), getIndex(obj2), delta);
	}

	public void scaleSimilarity(float scale) {
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = 0; j < _objs.size(); j++)
				scaleSimilarity(i, j, scale);
		}
	}

	public void scaleSimilarity(int ind1, int ind2, float scale) {
		_vals[ind1][ind2] *= scale;
	}

	public void scaleSimilarity(T obj1, T obj2, float factor) {
		scaleSimilarity(getIndex(obj1), getIndex(obj2), factor);
	}

	/**
	 * Unlike the object-keyed setters, an unknown object here yields NaN instead of an exception.
	 */
	public float getSimilarity(T obj1, T obj2) {
		Integer index1 = _indMap.get(obj1);
		Integer index2 = _indMap.get(obj2);
		if (index1 == null || index2 == null) {
			return Float.NaN;
		}
		int ind1 = index1;
		int ind2 = index2;
		return getSimilarity(ind1, ind2);
	}

	public int size() {
		return _objs.size();
	}

	/**
	 * Reads values only; the object list and index map are kept. The file must have size() lines,
	 * each with exactly size() tab-separated values, preceded by a row label when containsHeaders
	 * is set, or IllegalStateException is thrown.
	 */
	public void readTabDelimitedValues(String filename, boolean containsHeaders) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		try {
			String line = null;
			// The first line holds column titles and is discarded; neither titles nor row labels
			// are compared with _objs.
			if (containsHeaders)
				line = br.readLine();
			// The row label, when present, is the first token of each line.
			int off = containsHeaders ? 1 : 0;
			for (int j = 0; j < _objs.size(); j++) {
				line = br.readLine();
				if (line == null)
					throw new IllegalStateException("File  contains " + j + " lines instead of " + _objs.size());
				String[] toks = line.split("\t");
				if (toks.length != _objs.size() + off)
					throw new IllegalStateException(
							"Line " + j + " contains " + toks.length + " values instead of " + _objs.size());
				// Token k lands in column k - off, so with a row label token 1 fills column 0.
				for (int k = off; k < toks.length; k++) {
					_vals[j][k - off] = Float.parseFloat(toks[k]);
				}
			}
		} finally {
			br.close();
		}
	}
	
	public void readTabDelimited(String filename) throws IOException {
		readTabDelimited(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
	}

	public void readTabDelimited(String filename, OutputUtilities.CompressionType compType) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		try {
		String line = br.readLine();
		// The first header token is the corner cell, so object names start at token 1.
		String[] headerToks = line.split("\t");
		_indMap.clear();
		_objs = new ArrayList<T>();
		for (int k = 1; k < headerToks.length; k++) {
			// The names are Strings cast to T; the matrix only works as intended when T is String.
			_objs.add((T) headerToks[k]);
			_indMap.put((T) headerToks[k], k - 1);
		}
		_vals = new float[_objs.size()][_objs.size()];

		String[] toks = new String[headerToks.length + 1];
		int countI = 0;
		int errors = 0;
		while (countI < _objs.size()) {
			line = br.readLine();
			if (line == null)
				throw new IllegalStateException("File ended prematurely!");
			// Blank lines are skipped without advancing countI, so they do not consume a row.
			if (line.equals(""))
				continue;
			Strings.splitIntoBuffer(line, "\t", toks);
			// Rows must appear in the same order as the header columns; a row whose label differs
			// from the expected object throws.
			if (!toks[0].equals(_objs.get(countI)))
				throw new IllegalStateException("Matrix is not symmetrical...");
			if (toks[0].equals("YPR141C")) {
				int temp = 1;
			}
			for (int k = 1; k < toks.length - 1; k++) {
				try {
					_vals[countI][k - 1] = Float.parseFloat(toks[k]);
				} catch (NumberFormatException exp) {
					// An unparseable value becomes NaN and is counted in the summary printed
					// below.
					_vals[countI][k - 1] = Float.NaN;
					errors++;

				}

			}
			countI++;
		}
		System.out.println("Read matrix with " + errors + " problematic values");
		} finally {
			br.close();
		}

	}


	public void readGCTFormat(String filename) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		try {
		String line;
		// Skips leading lines starting with '#'.
		for (line = br.readLine(); line.charAt(0) == '#'; line = br.readLine())
			;
		// The first non-comment line starts with the matrix size
		Integer.parseInt(line.split("\t")[0]);
		line = br.readLine();
		String[] headerToks = line.split("\t");
		_indMap.clear();
		_objs = new ArrayList<T>();
		// GCT rows carry two leading columns, so object names start at token 2 and values at token
		// 2 of each data row.
		for (int k = 2; k < headerToks.length; k++) {
			_objs.add((T) headerToks[k]);
			_indMap.put((T) headerToks[k], k - 2);

		}
		_vals = new float[_objs.size()][_objs.size()];
		String[] toks = new String[headerToks.length + 1];
		int countI = 0;
		int errors = 0;
		// Reads data rows until end of file, filling rows of _vals in file order.
		while (line != null) {
			line = br.readLine();
			if (line == null) {
				break;
			}

			Strings.splitIntoBuffer(line, "\t", toks);
			for (int k = 2; k < toks.length - 1; k++) {
				try {
					_vals[countI][k - 2] = Float.parseFloat(toks[k]);
				} catch (NumberFormatException exp) {
					_vals[countI][k - 2] = Float.NaN;
					errors++;
				}

			}
			countI++;

		}
		System.out.println("Read matrix " + _objs.size() + "x" + _objs.size() + " with " + errors + " problematic values");
		} finally {
			br.close();
		}
	}

	/**
	 * Keeps only objects whose average similarity to the others is positive; a NaN average fails
	 * the test and drops the object.
	 */
	public SimilarityMatrix<T> extractNonTrivialEntries() {
		AbstractList<T> interes = new ArrayList<T>();
		for (int k = 0; k < size(); k++) {
			double avSim = getAverageElementSimilarity(k);
			if (avSim > 0)
				interes.add(_objs.get(k));
		}
		return extractMatrix(interes);
	}

	/**
	 * Each object pair is copied through object lookups, so an object absent here gets NaN cells
	 * and a repeated object makes the constructor throw.
	 */
	public SimilarityMatrix<T> extractMatrix(Collection<T> objs) {
		SimilarityMatrix<T> outMat = new SimilarityMatrix<T>(objs);
		Iterator<T> i = objs.iterator();
		while (i.hasNext()) {
			T obj1 = i.next();
			Iterator<T> j = objs.iterator();
			while (j.hasNext()) {
				T obj2 = j.next();
				outMat.setSimilarity(obj1, obj2, getSimilarity(obj1, obj2));
			}
		}
		return outMat;
	}

	public SimilarityMatrix<T> extractMatrix(int fromInd, int toInd) {
		// toInd is clamped to size(); with 5 objects, fromInd 1 and toInd 10 the result is 4x4
		// over objects 1 to 4.
		toInd = Math.min(_objs.size(), toInd);
		ArrayList<T> newObjs = new ArrayList<T>(_objs.subList(fromInd, toInd));
		float[][] newVals = new float[toInd - fromInd][toInd - fromInd];
		for (int i = 0; i < newVals.length; i++) {
			for (int j = 0; j < newVals.length; j++) {
				newVals[i][j] = _vals[fromInd + i][fromInd + j];
			}
		}
		return new SimilarityMatrix<T>(newObjs, newVals);
	}

	public int getIndex(T obj) {
		Integer i = _indMap.get(obj);
		if (i == null)
			return -1;
		return i;
	}

	/**
	 * Averages the upper triangle without the diagonal, ignoring NaN cells; with no valid cell the
	 * result is 0/0, i.e. NaN.
	 */
	public double getAverageSimilarity() {
		double sum = 0;
		int count = 0;
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = i + 1; j < _objs.size(); j++) {
				float sim = _vals[i][j];
				if (!Float.isNaN(sim)) {
					sum += sim;
					count++;
				}
			}
		}
		return sum / count;
	}

	public double getSimilarityStd() {
		double sumVals = 0;
		double sumSquares = 0;
		int count = 0;
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = i + 1; j < _objs.size(); j++) {
				float val = _vals[i][j];
				if (!Float.isNaN(val)) {
					sumVals += val;
					sumSquares += _vals[i][j] * _vals[i][j];
					count++;
				}
			}
		}
		double mean = sumVals / count;
		// Sample standard deviation from running sums: values 1, 2, 3 give mean 2, sumSquares 14,
		// (14 - 3*4)/2 = 1, result 1.
		return Math.sqrt((sumSquares - count * Math.pow(mean, 2)) / (count - 1));

	}


	/**
	 * Visits ordered pairs but keeps only ind1 > ind2, so each unordered pair is counted once,
	 * read from the lower triangle; absent objects and NaN cells are skipped.
	 */
	public double getAverageSimilarity(Collection<T> col) {
		double sum = 0;
		double count = 0;
		Iterator<T> i = col.iterator();
		while (i.hasNext()) {
			int ind1 = getIndex(i.next());
			if (ind1 == -1)
				continue;
			Iterator<T> j = col.iterator();
			while (j.hasNext()) {
				int ind2 = getIndex(j.next());
				if (ind2 == -1)
					continue;
				if (ind1 > ind2) {
					float sim = getSimilarity(ind1, ind2);
					if (Float.isNaN(sim)) {
						continue;
					}
					sum += getSimilarity(ind1, ind2);
					count++;
				}
			}
		}
		return sum / count;
	}



	/**
	 * Sums over every ordered pair across the two collections, so an object present in both
	 * contributes its diagonal cell.
	 */
	public float getTotalSimilarity(Collection<T> ids1, Collection<T> ids2) {
		float sum = 0;
		boolean allNaN = true;

		Iterator<T> i = ids1.iterator();
		while (i.hasNext()) {
			int ind1 = getIndex(i.next());
			if (ind1 == -1)
				continue;
			Iterator<T> j = ids2.iterator();
			while (j.hasNext()) {
				int ind2 = getIndex(j.next());
				if (ind2 == -1)
					continue;
				float sim = getSimilarity(ind1, ind2);
				if (Float.isNaN(sim))
					continue;
				sum += sim;
				allNaN = false;
			}
		}
		// NaN signals that no pair was both present and a number.
		if (allNaN)
			return Float.NaN;
		return sum;
	}

	public double getAverageElementSimilarity(T obj) {
		return getAverageElementSimilarity(getIndex(obj));
	}

	/**
	 * Mean of row ind excluding the diagonal and NaN cells; with no valid cell count is 0 and the
	 * result is NaN.
	 */
	public double getAverageElementSimilarity(int ind) {
		float sum = 0;
		float count = 0;
		for (int k = 0; k < size(); k++) {
			if (ind == k)
				continue;
			float val = _vals[ind][k];
			if (!Float.isNaN(val)) {
				sum += val;
				count++;
			}
		}
		return sum / count;
	}

	/**
	 * Sum of row ind excluding the diagonal and NaN cells.
	 */
	public float getTotalElementSimilarity(int ind) {
		float sum = 0;
		for (int k = 0; k < size(); k++) {
			float sim = _vals[ind][k];
			if (ind == k || Float.isNaN(sim))
				continue;
			sum += sim;
		}
		return sum;

	}

	/**
	 * Adds every row total, so each off-diagonal pair counts twice: two objects with similarity
	 * 0.5 give 1.0.
	 */
	public float getTotalElementSimilarity() {
		float sum = 0;
		for (int k = 0; k < _objs.size(); k++)
			sum += getTotalElementSimilarity(k);
		return sum;
	}

	/**
	 * Same formula as the whole-matrix version but over one row without the diagonal; NaN cells
	 * are not skipped here, so one NaN makes the result NaN.
	 */
	public double getSimilarityStd(int ind) {
		float sumVals = 0;
		float sumSquares = 0;
		float count = 0;
		for (int k = 0; k < size(); k++) {
			if (ind == k)
				continue;
			sumVals += _vals[ind][k];
			sumSquares += _vals[ind][k] * _vals[ind][k];
			count++;
		}
		float mean = sumVals / count;

		return Math.sqrt((sumSquares - count * Math.pow(mean, 2)) / (count - 1));

	}

	public void writeTabDelimited(String filename) throws IOException {
		writeTabDelimited(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
	}
	
	public void writeTabDelimited(String filename, OutputUtilities.CompressionType comp) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename, comp);
		Iterator<T> k = _objs.iterator();
		// Header line begins with a tab for the empty corner and ends each name with a tab,
		// matching what readTabDelimited expects.
		bw.write("\t");
		while (k.hasNext())
			bw.write(k.next().toString() + "\t");
		bw.write('\n');
		Iterator<T> i = _objs.iterator();
		int countI = 0;
		while (i.hasNext()) {
			bw.write(i.next().toString());
			Iterator<T> j = _objs.iterator();
			int countJ = 0;
			while (j.hasNext()) {
				bw.write('\t');
				j.next();
				bw.write(String.valueOf(_vals[countI][countJ++]));
			}
			bw.write('\n');
			countI++;
		}
		bw.close();

	}

	/**
	 * Writes the size and then all cells row by row, without object names; readBinaryValues reads
	 * this layout back.
	 */
	public void writeBinaryValues(String filename) throws IOException {
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		dos.writeInt(_objs.size());
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = 0; j < _objs.size(); j++) {
				dos.writeFloat(_vals[i][j]);
			}
		}
		dos.close();
	}

	public void writeBinaryGZipped(String filename) throws IOException {
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename, OutputUtilities.CompressionType.GZIP);
		writeBinary(dos);
		dos.close();
	}
	
	public void writeBinary(String filename) throws IOException {
		DataOutputStream dos = OutputUtilities.openBinaryOutput(filename);
		writeBinary(dos);
		dos.close();
	}
	
	/**
	 * Layout: object count, each name in modified UTF-8, then count*count floats row-major;
	 * readBinary reads the same order.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(_objs.size());
		for (int i = 0; i < _objs.size(); i++)
			dos.writeUTF(_objs.get(i).toString());
		for (int i = 0; i < _objs.size(); i++) {
			for (int j = 0; j < _objs.size(); j++) {
				float val = _vals[i][j];
				dos.writeFloat(val);
			}
		}

		System.out.println("Finished writing a " + _objs.size() + "x" + _objs.size() + " similarity matrix");

	}

	public void readBinaryGZipped(String filename) throws IOException {
		DataInputStream dis = OutputUtilities.openBinaryInput(filename, OutputUtilities.CompressionType.GZIP);
		readBinary(dis);
		dis.close();
	}
	
	public void readBinary(String filename) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		readBinary(dis);
		dis.close();
	}	
	
	/**
	 * Replaces objects and values entirely; names are read as Strings and cast to T.
	 */
	public void readBinary(DataInputStream dis) throws IOException {
		_indMap.clear();
		int size = dis.readInt();
		_objs = new ArrayList<T>();
		for (int i = 0; i < size; i++) {
			String id = dis.readUTF();
			_objs.add((T) id);
			_indMap.put((T) id, new Integer(i));
		}
		_vals = new float[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				float val = dis.readFloat();
				_vals[i][j] = val;
			}
		}
	}

	/**
	 * Fills values only, keeping the current objects; the stored size must not exceed the current
	 * dimensions.
	 */
	public void readBinaryValues(String filename) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
		int size = dis.readInt();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				_vals[i][j] = dis.readFloat();
			}
		}
		dis.close();
	}




	/**
	 * One average per source over all targets; no presence check is made, so every object must be
	 * in the matrix.
	 */
	public float[] getAverageSimilarities(Collection<T> sources, Collection<T> targets) {
		float[] sims = new float[sources.size()];
		int indI = 0;
		for(T obj1 : sources){
			int ind1 = getIndex(obj1);
			for(T obj2 : targets){
				int ind2 = getIndex(obj2);
				sims[indI] += getSimilarity(ind1, ind2);
			}
			sims[indI++] /= targets.size();
		}
		return sims;
	}

	

	/**
	 * Mean over targets that are present, differ from the source and are not NaN; zero such
	 * targets gives NaN.
	 */
	public double getAverageSimilarity(T source, Collection<T> targets) {
		double sum = 0;
		int ind1 = getIndex(source);
		int count = 0;
		if (ind1 == -1)
			return Double.NaN;
		for(T obj2 : targets) {
			int ind2 = getIndex(obj2);
			if ((ind1 == ind2) || (ind2 == -1))
				continue;
			float sim = getSimilarity(ind1, ind2);
			if (Float.isNaN(sim))
				continue;
			sum += sim;
			count++;
		}
		return sum / count;
	}




	/**
	 * Pools every valid source-target pair into one mean, skipping same-object pairs, absent
	 * objects and NaN cells.
	 */
	public double getAverageSimilarityBetweenSets(Collection<T> sources, Collection<T> targets) {
		double sum = 0;
		int count = 0;
		for(T source: sources) {
			int ind1 = getIndex(source);

			if (ind1 == -1)
				continue;
			for(T obj2 : targets) {
				int ind2 = getIndex(obj2);
				if ((ind1 == ind2) || (ind2 == -1))
					continue;
				float sim = getSimilarity(ind1, ind2);
				if (Float.isNaN(sim))
					continue;
				sum += sim;
				count++;
			}
		}
		return sum / count;
	}



	public double getMinimumSimilarity(T source, Collection<T> targets) {

		int ind1 = getIndex(source);
		if (ind1 == -1)
			return Double.NaN;
		// Reset only after the source is found, so an absent source leaves the previous count in
		// place.
		this._lastCount = 0;
		float min = Float.MAX_VALUE;
		for(T obj2 : targets) {
			int ind2 = getIndex(obj2);
			if ((ind1 == ind2) || (ind2 == -1))
				continue;
			float sim = getSimilarity(ind1, ind2);
			if (Float.isNaN(sim))
				continue;
			if (sim < min)
				min = sim;
			_lastCount++;
		}
		if(_lastCount == 0)
			return Double.NaN;
		return min;
	}



	/**
	 * Only meaningful right after getMinimumSimilarity, which sets the count.
	 */
	public int getLastCount(){
		return this._lastCount;
	}

	/**
	 * Skips the source itself and absent targets but not NaN cells, so one NaN makes the sum NaN.
	 */
	public double getTotalSimilarity(T source, Collection<T> targets) {
		double sum = 0;
		int ind1 = getIndex(source);
		if (ind1 == -1)
			return Double.NaN;
		Iterator<T> j = targets.iterator();
		while (j.hasNext()) {
			T obj2 = j.next();
			int ind2 = getIndex(obj2);
			if ((ind1 == ind2) || (ind2 == -1))
				continue;
			sum += getSimilarity(ind1, ind2);
		}

		return sum;
	}

	/**
	 * Pairs are taken by position in the copied list (i before j), so each unordered pair is
	 * summed once.
	 */
	public double getTotalSimilarity(Collection<T> elems) {
		double sum = 0;

		ArrayList<T> tempList = new ArrayList<T>(elems);
		for (int i = 0; i < tempList.size(); i++) {
			int ind1 = getIndex(tempList.get(i));
			if (ind1 == -1)
				continue;
			for (int j = i + 1; j < tempList.size(); j++) {
				int ind2 = getIndex(tempList.get(j));
				if (ind2 == -1)
					continue;
				float sim = _vals[ind1][ind2];
				if (Float.isNaN(sim))
					continue;
				sum += sim;
			}
		}
		return sum;
	}

	
	/**
	 * Returns the live array; writes to it change this matrix.
	 */
	public float[][] getSimilarities() {
		return this._vals;
	}

	/**
	 * Results follow target iteration order; an absent source or target gives index -1 and the
	 * access throws.
	 */
	public float[] getSimilarities(T source, Collection<T> targets){
		float[] out = new float[targets.size()];
		int ind1 = getIndex(source);

		Iterator<T> j = targets.iterator();
		int count = 0;
		while(j.hasNext()){
			T obj2 = j.next();
			int ind2 = getIndex(obj2);
			out[count++] = getSimilarity(ind1, ind2);
		}
		return out;
	}

	/**
	 * Each query object averages over the other query.size() - 1 objects: with 3 objects each sum
	 * covers 2 cells and is divided by 2.
	 */
	public float[] getAverageSimilarities(Collection<T> query) {
		float [] sims = new float[query.size()];
		int indI = 0;
		Iterator<T> i = query.iterator();
		while (i.hasNext()) {
			T obj1 = i.next();
			int ind1 = getIndex(obj1);
			Iterator<T> j = query.iterator();
			while (j.hasNext()) {
				T obj2 = j.next();
				// Skips by reference identity, not equals.
				if (obj1 == obj2)
					continue;
				int ind2 = getIndex(obj2);
				sims[indI] += getSimilarity(ind1,ind2);
				
			}
			sims[indI++] /= (query.size() - 1);
		}
		return sims;
	}



	/**
	 * Lists names one per line, then one line per upper-triangle pair as "j TAB k TAB value" with
	 * 0-based indices; 3 objects give lines for 0-1, 0-2 and 1-2.
	 */
	public void writeInClickFormat(String filename) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
		bw.write("NAMES:\n");
		Iterator i = _objs.iterator();
		while (i.hasNext()) {
			bw.write(i.next().toString());
			bw.write('\n');
		}
		bw.write("VALUES:\n");

		for (int j = 0; j < _objs.size(); j++) {
			for (int k = j + 1; k < _objs.size(); k++) {
				bw.write(String.valueOf(j));
				bw.write('\t');
				bw.write(String.valueOf(k));
				bw.write('\t');
				bw.write(String.valueOf(_vals[j][k]));
				bw.write('\n');
			}
		}
		bw.close();
		System.out.println("Finished writing a " + _objs.size() + "x" + _objs.size() + " matrix");

	}




	/**
	 * Copies data[k] into the pair (row, k) for every k except row; data[row] is ignored.
	 */
	public void setSimilarities(int row, float[] data) {
		for (int k = 0; k < _objs.size(); k++) {
			if (row == k) continue;
			setSimilarity(row, k, data[k]);
			setSimilarity(k, row, data[k]);
		}       

	}


	@Override
	public void clear() {
		_indMap.clear();
		_objs.clear();
		_vals = new float[0][0];

	}


	@Override
	public void setDataRow(int row, float[] data) {
		setSimilarities(row, data);

	}


	@Override
	public void setDataValue(int row, int col, float data) {
		// Writes the value symmetrically, like setSimilarity.
		_vals[row][col] = data;
		_vals[col][row] = data;
	}


	@Override
	public void addRow(String probeId, String symbol, float[] data) { throw new IllegalStateException("Unsupported method"); }


	@Override
	public void setConditionTitles(String[] titles) {throw new IllegalStateException("Unsupported method"); }


	/**
	 * Returns the object ids
	 */
	@Override
	public String[] getConditionTitles() {
		String[] out = new String[_objs.size()];
		for (int k = 0; k < out.length; k++)
			out[k] = _objs.get(k).toString();
		return out;

	}


	@Override
	public AbstractList getGeneSymbols() {
		return _objs;
	}


	@Override
	public AbstractList getProbeIds() {
		return _objs;
	}


	@Override
	public Float getFloatValue(int row, int col) {
		return _vals[row][col];
	}


	@Override
	public Collection getDataArray() {  throw new IllegalStateException("Unsupported method"); }


	@Override
	public float[] getDataRow(int row) {
		// Returns the row array itself, not a copy.
		return _vals[row];
	}


	@Override
	public float[] getDataColumn(int col) {
		// Returns row col, which equals column col only when the matrix is symmetric.
		return _vals[col];
	}


	@Override
	public String getProbeId(int row) {
		return _objs.get(row).toString();
	}


	@Override
	public String getGeneId(int row) {
		return _objs.get(row).toString();
	}


	@Override
	public int getProbeIndex(String id) {
		// Linear search with equals; matches only when the stored objects equal the given String.
		return _objs.indexOf(id);
	}


	@Override
	public int getConditionIndex(String title) {
		return _objs.indexOf(title);
	}


	@Override
	public String getSymbol(int row) {
		return _objs.get(row).toString();
	}


	@Override
	public String getConditionTitle(int column) {
		return _objs.get(column).toString();
	}


	@Override
	public void setNegativesFound(boolean result) { throw new IllegalStateException("Unsupported method"); }

	
	@Override
	public boolean getNegativesFound() { throw new IllegalStateException("Unsupported method"); }


	@Override
	public int sizeProbes() {
		return size();
	}


	@Override
	public int sizeConditions() {
		return size();
	}

	
	@Override
	public ExperimentalDataType getDataType() {
		return null;
	}


	@Override
	public String getName() {
		return "Similarity Matrix";
	}

	
	/**
	 * Root mean squared difference over the upper triangle including the diagonal: n objects give
	 * n(n+1)/2 cells, 3 for n = 2.
	 */
	public double calculateRMSD(SimilarityMatrix other) {
		if(other.size() != size()) throw new IllegalStateException("Matrices of different sizes");
		double sum = 0;
		int count = 0;
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = i; j < _objs.size(); j++) {
				sum += (_vals[i][j] - other._vals[i][j]) * (_vals[i][j] - other._vals[i][j]);
				count++;
			}
		}
		return Math.sqrt(sum / count);
	}	

	/**
	 * Counts the number of identical pairs in the two matrices
	 */
	
	public int calculateIdenticalCells(SimilarityMatrix<T> other) {
		if(other.size() != size()) throw new IllegalStateException("Matrices of different sizes");
		int count = 0;
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = i; j < _objs.size(); j++) {
				// NaN never equals NaN, so NaN cells are never counted as identical.
				if(_vals[i][j] == other._vals[i][j]) count++;
			}
		}
		return count;
	}

	/**
	 * Use to transform from similarity to distance and vice versa
	 */
	public void switchDirection() {
		// Negates every cell: 0.8 becomes -0.8.
		scaleSimilarity(-1);
	}
	
	
	/**
	 * Adds the other matrix cell by cell by position, without matching objects.
	 */
	public void plus(SimilarityMatrix other) {
		if(_objs.size() != other.size()) throw new IllegalStateException("The matrices sizes do not match");
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = 0; j < _objs.size(); j++) {
				this._vals[i][j] += other._vals[i][j];
			}
		}
	}
	
	public void transform(DataTransformation trans) {
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = 0; j < _objs.size(); j++) {
				_vals[i][j] = trans.transformValue(_vals[i][j]);
			}
		}
	}
	
	// All sorting is done decreasingly
	public AbstractList<T> sortByMaxSimilarity() {
		// Each full row is passed, diagonal included.
		float[] bests = new float[_objs.size()];
		for(int i = 0; i < _objs.size(); i++) {
			bests[i] = VecCalc.getMax(_vals[i]);
		}
		return sortByWeights(bests);
	}

	/**
	 * Orders the objects by their weights in a decreasing order
	 */
	public AbstractList<T> sortByWeights(float[] weights) {
		AbstractList<T> outList = new ArrayList<T>();
		int[] ranks = VecCalc.sortWithRanks(weights);
		// Walks the ranks from the end, reversing the order sortWithRanks returns; each rank is
		// used as an index into _objs.
		for(int i = ranks.length - 1; i >= 0; i--) outList.add(_objs.get(ranks[i]));
		return outList;
	}
	
	/**
	 * Sorts by the average of each object's top similarities to the others
	 */
	
	public AbstractList<T> sortByAverageTopSimilarity(int tops) {
		float[] bests = new float[_objs.size()];
		for(int i = 0; i < _objs.size(); i++) {
			// Holds the tops largest off-diagonal values of row i in decreasing order; slots not
			// filled stay negative infinity.
			float[] top = new float[tops];
			for(int k = 0; k < top.length; k++) top[k] = Float.NEGATIVE_INFINITY;
			float prev = Float.NaN;
			for(int k = 0; k < _vals[i].length; k++) {
				if(k == i) continue;
				float cand = _vals[i][k];
				// Insertion by shifting: with tops 3, [7,5,-inf] and candidate 6, slot 1 takes 6,
				// pull turns on, and the displaced 5 moves to slot 2, giving [7,6,5]; NaN
				// candidates never compare greater and are skipped.
				boolean pull = false;
				for(int j = 0; j < tops; j++) {
					if(pull) {
						float temp = top[j];
						top[j] = prev;
						prev = temp;
					}
					else if(cand > top[j]) {
						prev = top[j];
						top[j] = cand;
						pull = true;
					}
				}
			}
			bests[i] = VecCalc.average(top);
		}
		return sortByWeights(bests);
	}
	
	public void fill(float val) {
		for(int i = 0; i < _vals.length; i++) 
			Arrays.fill(_vals[i], val);
	}
	
	public float[] getSimilaritiesArray() {
		// Number of pairs above the diagonal: 4 objects give 6, taken in the order 0-1, 0-2, 0-3,
		// 1-2, 1-3, 2-3.
		int size = _objs.size() * (_objs.size() - 1) / 2;
		float[] arr = new float[size];
		Arrays.fill(arr, Float.NaN);
		int count = 0;
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = i + 1; j < _objs.size(); j++) {
				arr[count++] = this._vals[i][j];
			}
		}
		return arr;
	}


	/**
	 * Generates a name for each pair above the diagonal
	 */
	
	public String[] getCellNamesArray() {
		int size = _objs.size() * (_objs.size() - 1) / 2;
		String []arr = new String[size];
		int count = 0;
		for(int i = 0; i < _objs.size(); i++) {
			for(int j = i + 1; j < _objs.size(); j++) {
				// Follows the same order as getSimilaritiesArray, so name k labels value k;
				// objects A, B, C give "A:B", "A:C", "B:C".
				arr[count++] = _objs.get(i).toString() + ":" + _objs.get(j).toString();
			}
		}
		return arr;
	}
	
	
	
	
	@Override
	public void setConditionSeries(String inCondTitle, String inSeriesName) {
		
	}


	@Override
	public String getConditionSeries(String inCondTitle) {
		return "Series";
	}


	public float getMaximumAbsoluteValue() {
		// Scans the upper triangle without the diagonal; starting at 0 means an empty or
		// single-object matrix returns 0, and NaN cells never win the comparison.
		float max = 0;
		for(int i = 0; i < _vals.length; i++) {
			for(int j = i + 1; j < _vals.length; j++) {
				float f = Math.abs(_vals[i][j]);
				if(f > max) max = f;
			}
		}
		return max;
	}

	/**
	 * Off-diagonal upper cells only; each infinite cell is replaced in both triangles.
	 */
	public void replaceInfinites(float val) {
		for(int i = 0; i < _vals.length; i++) {
			for(int j = i + 1; j < _vals.length; j++) {
				float f = _vals[i][j];
				if(Float.isInfinite(f)) {
					float[] rowValues = _vals[i];
					_vals[j][i] = val;
					rowValues[j] = val;
				}
			}
		}
	}

	
	/**
	 * Includes the diagonal; each replaced pair is counted once even though both triangle cells
	 * are written.
	 */
	public int replaceNaNs(float val)  {
		int count = 0;
		for(int i = 0; i < _vals.length; i++) {
			for(int j = i; j < _vals.length; j++) {
				float f = _vals[i][j];
				if(Float.isNaN(f)) {
					float[] rowValues = _vals[i];
					_vals[j][i] = val;
					rowValues[j] = val;
					count++;	
				}
			}
		}
		return count;
	}
	
	/**
	 * Strictly greater, upper triangle without the diagonal; NaN cells never count.
	 */
	public int getNumberOfCellsAbove(float val) {
		int out = 0;
		for(int i = 0; i < _vals.length; i++) {
			for(int j = i + 1; j < _vals.length; j++) {
				if(_vals[i][j] > val) out++;
			}
		}
		return out;
	}
	
	public void assertNaNsAndInfinites() {
		for(int i = 0; i < _vals.length; i++) {
			for(int j = 0; j < _vals.length; j++) {
				if(Float.isNaN(_vals[i][j]) || Float.isInfinite(_vals[i][j])) 
					throw new IllegalStateException("Value is NaN/infinite " + _vals[i][j]);
			}
		}

	}
	
	/**
	 * Built from the upper triangle including the diagonal and mirrored by setSimilarity, so the
	 * source's lower triangle is not read.
	 */
	public SimilarityMatrix<T> getCopy() {
		SimilarityMatrix<T> outMat = new SimilarityMatrix<>(new ArrayList<T>(_objs));
		for(int i = 0; i < _vals.length; i++) 
		{
			for(int j = i; j < _vals.length; j++) {
				outMat.setSimilarity(i, j, _vals[i][j] );
			}
		}
		return outMat;
	}


	@Override
	public String[] getConditionSeries() {

		return null;
	}


	@Override
	public String getConditionSeries(int column) {
		
		return null;
	}


	@Override
	public void setConditionSeries(String[] series) {
		
	}


	public float[] getDiagonal() {
		float[] out = new float[_objs.size()];
		for(int k = 0; k < out.length; k++) out[k] = _vals[k][k];
		return out;
	}


	/**
	 * Clamps upper-triangle cells, diagonal included, and mirrors them: with floor 0 and ceiling
	 * 1, -0.2 becomes 0 and 1.5 becomes 1; NaN passes both comparisons unchanged.
	 */
	public void setFloorCeiling(float floor, float ceiling) {
		int changed = 0;
		for(int i = 0; i < _vals.length; i++) {
			for(int j = i; j < _vals.length; j++) {
				float val = _vals[i][j];
				
				if(val < floor) {
					float[] rowValues = _vals[i];
					_vals[j][i] = floor;
					rowValues[j] = floor;
					changed++;
				}
				else if(val > ceiling) {
					float[] rowValues = _vals[i];
					_vals[j][i] = ceiling;
					rowValues[j] = ceiling;
					changed++;

				}
			}
		}
		System.out.println("Flooring changed " + changed + " values in the similarity matrix");
	}


	/**
	 * Per-row NaN count over the whole row, diagonal included.
	 */
	public int[] getNaNCounts() {
		int[] out = new int[_vals.length];
		for(int i = 0; i < out.length; i++) {
			for(int j = 0; j < _vals[i].length; j++) 
				if(Float.isNaN(_vals[i][j])) out[i]++;		
		}
		return out;
	}


	/**
	 * Counts both triangles, so a NaN pair in a symmetric matrix counts twice.
	 */
	public int getNaNCount() {
		int out = 0;
		for(int i = 0; i < _vals.length; i++) {
			for(int j = 0; j < _vals[i].length; j++) 
				if(Float.isNaN(_vals[i][j])) out++;		
		}
		return out;
	}

	/**
	 * Extracts a matrix slice for a randomly sampled subset
	 */
	@SuppressWarnings("unchecked")
	public SimilarityMatrix<T> sampleRandom(int size) {
		if(size > _objs.size())
			throw new IllegalStateException("The requested sample size is larger than the matrix");
		AbstractList<T> newObjs = new ArrayList(RandomSampler.drawSubset(_objs, size));
		SimilarityMatrix<T> outMat = new SimilarityMatrix<>(newObjs );
		// Fills the sample's upper triangle by object lookup; setSimilarity mirrors each value.
		for(int i = 0; i < outMat.size(); i++) {
			for(int j = i; j < outMat.size(); j++) 
				outMat.setSimilarity(i, j, this.getSimilarity(newObjs.get(i), newObjs.get(j)));
		}
		return outMat;
	}
	
	@SuppressWarnings("unchecked")
	public SimilarityMatrix subtract(SimilarityMatrix simMat) {
		// Values are taken by position from both matrices, upper triangle with diagonal, and
		// mirrored into the result.
		SimilarityMatrix outMat = new SimilarityMatrix<>(this._objs);
		for(int i = 0; i < this._vals.length; i++) {
			for(int j = i; j < this._vals.length; j++) {
				outMat.setSimilarity(i, j, _vals[i][j] - simMat.getSimilarity(i,  j) );
			}
		}
		return outMat;
	}




	@Override
	public boolean containsMissingVals() {
		return false;
	}
	
	@Override
	public String toString()
	{
		// Header row starts with "-" as the corner cell, then rows of label and tab-separated
		// values.
		StringBuffer sb=new StringBuffer();
		sb.append('-');
		for(int i=0;i<_objs.size();i++)
			sb.append("\t"+_objs.get(i).toString());
		sb.append('\n');
		for(int j=0;j<_objs.size();j++)
		{
			sb.append(_objs.get(j).toString());
			for(int i=0;i<_objs.size();i++)
				sb.append("\t"+_vals[j][i]);
			sb.append('\n');
		}
		return sb.toString();
	}
	
}

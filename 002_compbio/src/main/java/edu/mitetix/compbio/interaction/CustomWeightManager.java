package edu.mitetix.compbio.interaction;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The custom weights of a module set: named gene-gene similarity matrices (e.g. the mates and
 * foes weights a finder used), each with optional per-gene priors. One of them is the active
 * one: the first one added, until another is chosen.
 */
public class CustomWeightManager {

	private Map<String, SimilarityMatrix<String>> _weights = new LinkedHashMap<String, SimilarityMatrix<String>>();
	private Map<String, double[]> _priors = new LinkedHashMap<String, double[]>();
	private String _active = null;

	public CustomWeightManager() {
	}

	/**
	 * A manager holding the one given weights, or an empty manager when the weights are null.
	 *
	 * @param priors may be null
	 */
	public CustomWeightManager(String name, SimilarityMatrix<String> weights, double[] priors) {
		if (weights != null)
			addData(name, weights, priors);
	}

	/**
	 * Stores the weights under the name, replacing earlier ones of that name.
	 *
	 * @param priors may be null
	 */
	public void addData(String name, SimilarityMatrix<String> weights, double[] priors) {
		_weights.put(name, weights);
		_priors.put(name, priors);
		if (_active == null)
			_active = name;
	}

	/**
	 * Null when nothing is stored under the name.
	 */
	public SimilarityMatrix<String> getWeights(String name) {
		return _weights.get(name);
	}

	public double[] getPriors(String name) {
		return _priors.get(name);
	}

	/**
	 * The names, in the order they were added.
	 */
	public Set<String> getNames() {
		return _weights.keySet();
	}

	/**
	 * The live map from name to weights, in the order they were added.
	 */
	public Map<String, SimilarityMatrix<String>> getWeightsMap() {
		return _weights;
	}

	/**
	 * Removing the active weights makes the first remaining ones active.
	 */
	public void remove(String name) {
		_weights.remove(name);
		_priors.remove(name);
		if (name.equals(_active))
			_active = hasData() ? _weights.keySet().iterator().next() : null;
	}

	/**
	 * Null when there are no weights.
	 */
	public String getActiveName() {
		return _active;
	}

	/**
	 * Makes the weights of this name the active ones; an unknown name is ignored.
	 */
	public void setActive(String name) {
		if (_weights.containsKey(name))
			_active = name;
	}

	public boolean hasData() {
		return !_weights.isEmpty();
	}

	/**
	 * Null when there are no weights.
	 */
	public SimilarityMatrix<String> getActiveWeights() {
		return _active == null ? null : _weights.get(_active);
	}

	public double[] getActivePriors() {
		return _active == null ? null : _priors.get(_active);
	}

	/**
	 * Adds all the weights of the other manager (they replace weights of the same name).
	 */
	public void join(CustomWeightManager other) {
		for (String name : other.getNames())
			addData(name, other.getWeights(name), other.getPriors(name));
	}

	/*------------------------------------------------------------------
	 * Session text file: one line with the count (or "-" for none), then a line per weights
	 * with the name and whether priors exist; each matrix goes to the file base.k.bin and its
	 * priors to base.k.priors.
	 *------------------------------------------------------------------*/

	public void write(BufferedWriter bw, String base) throws IOException {
		if (!hasData()) {
			bw.write("-\n");
			return;
		}
		bw.write(_weights.size() + "\n");
		int k = 0;
		for (String name : _weights.keySet()) {
			double[] priors = _priors.get(name);
			bw.write(name + "\t" + (priors != null) + "\n");
			_weights.get(name).writeBinary(base + "." + k + ".bin");
			if (priors != null) {
				DataOutputStream dos = OutputUtilities.openBinaryOutput(base + "." + k + ".priors");
				writePriors(priors, dos);
				dos.close();
			}
			k++;
		}
	}

	/**
	 * Reads what write writes, from the session file and the files beside it.
	 */
	public void read(BufferedReader br, String base) throws IOException {
		String line = br.readLine();
		if (line == null || line.equals("-"))
			return;
		int count = Integer.parseInt(line.trim());
		for (int k = 0; k < count; k++) {
			String[] toks = br.readLine().split("\t");
			SimilarityMatrix<String> mat = new SimilarityMatrix<String>();
			mat.readBinary(base + "." + k + ".bin");
			double[] priors = null;
			if (toks.length > 1 && Boolean.parseBoolean(toks[1])) {
				DataInputStream dis = OutputUtilities.openBinaryInput(base + "." + k + ".priors");
				priors = readPriors(dis);
				dis.close();
			}
			addData(toks[0], mat, priors);
		}
	}

	/*------------------------------------------------------------------
	 * Session zip: rows of the contents table as in the text file (or "NoWeights"), and the
	 * entries prefix_k.bin and prefix_k.priors in the zip.
	 *------------------------------------------------------------------*/

	public void writeIntoZip(ZipOutputStream out, StringBuffer contents, String prefix) throws IOException {
		if (!hasData()) {
			contents.append("NoWeights\n");
			return;
		}
		contents.append(_weights.size() + "\n");
		int k = 0;
		for (String name : _weights.keySet()) {
			double[] priors = _priors.get(name);
			contents.append(name + "\t" + (priors != null) + "\n");
			DataOutputStream dos = new DataOutputStream(out);
			out.putNextEntry(new ZipEntry(prefix + "_" + k + ".bin"));
			_weights.get(name).writeBinary(dos);
			dos.flush();
			out.closeEntry();
			if (priors != null) {
				out.putNextEntry(new ZipEntry(prefix + "_" + k + ".priors"));
				writePriors(priors, dos);
				dos.flush();
				out.closeEntry();
			}
			k++;
		}
	}

	/**
	 * Reads what writeIntoZip writes; the zip stream must stand before this manager's entries.
	 * With skipWeights the entries are passed over and nothing is stored.
	 *
	 * @return the table row after this manager's rows
	 */
	public int readFromZip(ZipInputStream in, String[][] table, int tableCount, String prefix,
			boolean skipWeights) throws IOException {
		String first = table[tableCount++][0];
		if (first.equals("NoWeights"))
			return tableCount;
		int count = Integer.parseInt(first);
		for (int k = 0; k < count; k++) {
			String[] row = table[tableCount++];
			boolean hasPriors = row.length > 1 && Boolean.parseBoolean(row[1]);
			in.getNextEntry();
			SimilarityMatrix<String> mat = null;
			if (!skipWeights) {
				mat = new SimilarityMatrix<String>();
				mat.readBinary(new DataInputStream(in));
			}
			double[] priors = null;
			if (hasPriors) {
				in.getNextEntry();
				if (!skipWeights)
					priors = readPriors(new DataInputStream(in));
			}
			if (!skipWeights)
				addData(row[0], mat, priors);
		}
		return tableCount;
	}

	private static void writePriors(double[] priors, DataOutputStream dos) throws IOException {
		dos.writeInt(priors.length);
		for (double p : priors)
			dos.writeDouble(p);
	}

	private static double[] readPriors(DataInputStream dis) throws IOException {
		double[] priors = new double[dis.readInt()];
		for (int k = 0; k < priors.length; k++)
			priors[k] = dis.readDouble();
		return priors;
	}
}

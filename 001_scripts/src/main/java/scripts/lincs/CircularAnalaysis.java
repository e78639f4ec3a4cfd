/*
 * Sums a table of distance and count rows into 100-unit distance bins, then writes each bin with
 * its count and its share of all counts to the input name plus .bins.txt.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

public class CircularAnalaysis {

	public void countDistances(String filename) throws IOException {
		SortedMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
		long total = 0;
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			int dist = Integer.parseInt(row[0]);
			int count = Integer.parseInt(row[1]);
			total += count;
			// Distances 250 and 299 both land under key 2, which is written back as 200.
			CollectionUtil.incCountMap(map, dist / 100, count);
		}

		BufferedWriter bw = OutputUtilities.openOutput(filename + ".bins.txt");
		for (int key : map.keySet()) {
			// The total still counts the bins dropped here.
			if (map.get(key) > 10) {
				bw.write((key * 100) + "\t" + map.get(key) + "\t" + ((float) map.get(key) / total) + "\n");
			}
		}
		bw.close();
	}

	public static final void main(String[] args) throws IOException {
		CircularAnalaysis script = new CircularAnalaysis();
		script.countDistances("W:\\labuser\\src\\all.txt");
	}
}

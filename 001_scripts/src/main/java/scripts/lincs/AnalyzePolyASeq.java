/*
 * Reads a possibly compressed file as two-line records, ignores each record's first line and
 * parses the second as comma-separated numbers. It then prints the record count, the mean of the
 * per-record averages and the mean fraction of values below 300.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;

public class AnalyzePolyASeq {
	public void operate() throws IOException {
		computeStats("Z:\\polya\\hek293_polya.fa.gz", OutputUtilities.CompressionType.GZIP);
	}
	
	public void computeStats(String filename, OutputUtilities.CompressionType compType) throws IOException {
		double sum = 0.0, sumLow = 0.0;
		int count = 0;
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			// Each loop turn consumes two lines; a tag line of "120,400" gives an average of 260
			// and a low fraction of 0.5.
			String tagLine = br.readLine();
			String[] tags = tagLine.split(",");
			double mySum = 0.0;
			int low = 0;
			for (String tag : tags) {
				double val = Double.parseDouble(tag);
				if (val < 300.0)
					low++;
				mySum += val;
			}
			sum += mySum/tags.length;
			sumLow += (double)low/tags.length;
			count++;
		}
		br.close();
		System.out.println(count + "\t" + (sum/count) + "\t" + (sumLow/count));
	}

	public static final void main(String[] args) throws IOException {
		AnalyzePolyASeq script = new AnalyzePolyASeq();
		script.operate();
	}
}

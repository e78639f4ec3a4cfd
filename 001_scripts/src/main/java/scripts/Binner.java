/*
 * Reads a list of floats, groups them into 30 range bins and writes each bin's lower bound, upper
 * bound and count as one tab-separated line.
 */
package scripts;

import edu.mitetix.compbio.interaction.eval.AttributeDistributionEvaluator;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Binner {

	public static final void main(String[] args) throws IOException {
		String inputFile = "intra_diffs.txt";
		String outputFile = "intra_diffs_bins.txt";
		int bins = 30;
		float frac = 1F;
		
		float[] vals = OutputUtilities.readFloatArray(inputFile);
		
		AttributeDistributionEvaluator ade = new AttributeDistributionEvaluator();
		
		// Values are keyed by their index as a string, because the evaluator bins a key set
		// against a value map.
		Map<String, Float> tempMap = new HashMap<String, Float>();
		for (int k = 0; k < vals.length; k ++) {
			tempMap.put(String.valueOf(k), vals[k]);
		}
		
		Set[] rangeBins = ade.binIntoRangeBins(tempMap.keySet(), tempMap, bins, frac);

		float[] bounds = ade.getBoundaries();
		
		BufferedWriter bw = OutputUtilities.openOutput(outputFile);
		
		for (int k = 0; k < rangeBins.length; k ++) {
			// Bin k spans from bounds[k] to bounds[k+1].
			bw.write(bounds[k] + "\t");
			bw.write(bounds[k + 1] + "\t");
			bw.write(rangeBins[k].size() + "\n");		
		}
		
		bw.close();
		
		System.out.println("Finished writing " + rangeBins.length + " bins.");
	}
}

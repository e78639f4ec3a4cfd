/*
 * Rewrites a yeast dataset index: the header line is copied and each row is re-emitted with its
 * seven fields plus the condition count of that dataset. The counts come from loading it through
 * loadSCEData with zero missing-value estimation, so every listed dataset is loaded once.
 */
package scripts;

import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class YeastArrayLoadingBenchmark extends ScriptBase{
	
	public void operate() throws IOException{
		BufferedReader br = OutputUtilities.openInput("moredata/YeastArrays/YeastData.txt");
		BufferedWriter bw = OutputUtilities.openOutput("moredata/YeastArrays/YeastData_new.txt");
		
		try {
		String line = br.readLine();
		bw.write(line+"\n");
		line = br.readLine();
		while (line != null){
			String[] toks = line.split("\t");
			String name = toks[0];
			String filename = toks[1];		
			// Columns three to five must parse as integers or the run stops with
			// NumberFormatException; they are written back in canonical form, so 05 becomes 5.
			int symbol = Integer.parseInt(toks[2]);	
			int log = Integer.parseInt(toks[3]);
			int affy = Integer.parseInt(toks[4]);
			String fullName = "-";
			String pmid = "-";
			if (toks.length >5)
				fullName = toks[5];
			if (toks.length > 6)
				pmid = toks[6];
			ExtendedDataMatrix expData = loadSCEData(name, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			bw.write(name+"\t"+filename+"\t"+symbol+"\t"+log+"\t"+affy+"\t"+fullName+"\t"+pmid+"\t"+expData.sizeConditions()+"\n");
			line = br.readLine();
		}
		} finally {
			// The nested finally closes the writer even if closing the reader throws.
			try {
				br.close();
			} finally {
				bw.close();
			}
		}
	}
	
	public static final void main(String[] args) throws IOException{
		YeastArrayLoadingBenchmark script = new YeastArrayLoadingBenchmark();
		script.operate();
	}
}

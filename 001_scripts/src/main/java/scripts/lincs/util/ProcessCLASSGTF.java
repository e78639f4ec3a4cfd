/*
 * Filters a GTF by its Abundance attribute and rewrites kept rows with attributes sorted by key,
 * gene and transcript ids prefixed by a sample name; the share of transcript rows that passed is
 * printed at the end.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class ProcessCLASSGTF {
	

	public void process(String gtfIn, String gtfOut, String name, float thres) throws IOException {
		BufferedReader br = OutputUtilities.openInput(gtfIn);
		BufferedWriter bw = OutputUtilities.openOutput(gtfOut);
		String s = br.readLine();
		String[] toks = new String[9];
		int pass = 0;
		int fail = 0;
		while (s != null) {
			Strings.splitIntoBuffer(s, "\t", toks);
			String[] tokens = toks[8].split(";");
			Map<String,String> myToks = new TreeMap<String,String>();
			for (String token : tokens) {
				String[] sToks = token.trim().split(" ");
				myToks.put(sToks[0], sToks[1].replace("\"", ""));
			}
			// Rows without Abundance always pass, and a value equal to thres also passes because
			// the test is strict.
			if (myToks.containsKey("Abundance") && Float.parseFloat(myToks.get("Abundance"))<thres) {
				// The next line is read before continue, otherwise the loop would reprocess the
				// same row.
				s = br.readLine(); 
				if (toks[2].equals("transcript")) fail++;
				continue;
			} else if (toks[2].equals("transcript")) pass++;

			for (int i =0; i<8; i++) bw.write(toks[i] + "\t");
			for (String key : myToks.keySet()) {
				String value = myToks.get(key);
				if (key.equals("gene_id") || key.equals("transcript_id"))  {
					value = name + "_" + value;
					// E.g. name "s1", transcript_id "T1" and Abundance 3.5 give "s1_T1_3.5"; with
					// no Abundance the suffix becomes "_null".
					if (key.equals("transcript_id")) value = value + "_" + myToks.get("Abundance");
				}
				bw.write(key + " \"" +value + "\"; ");
			}
			bw.write("\n");
			s = br.readLine();
		}
		br.close();
		bw.close();
		System.out.println(String.format("%,d", pass)+"/" +String.format("%,d", (pass+fail))+" passed the filter");
	}

	public static final void main(String[] args) throws IOException {
		ProcessCLASSGTF p = new ProcessCLASSGTF();
		p.process(args[0], args[1], args[2], Float.parseFloat(args[3]));
	}

	
}

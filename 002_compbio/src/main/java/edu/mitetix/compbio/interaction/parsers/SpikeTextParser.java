/*
 * Reads a tab-delimited file of protein-protein interactions into an InteractionMap, skipping its
 * first line. Each line's effect and mechanism columns go into a new InteractionSource labelled
 * "SPIKE".
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.IOException;

public class SpikeTextParser {
	
	public void parseInteractionFile(String filename, CompressionType comp, InteractionMap im) throws IOException {

		System.out.println("Reading SPIKE file "+filename);
		
		BufferedReader br = OutputUtilities.openInput(filename,comp);
		try {
		
			// This first read is discarded, so the first line of the file is never parsed.
			String line = br.readLine();
			int count = 0;
			while(line!=null) {
				line = br.readLine();
				if(line == null) break;
			
				String[] toks = line.split("\t");

				String geneID1 = toks[0];
				String geneID2 = toks[1];
				String effect = toks[2];
				String mechanism = toks[3];
				// Needs at least four fields per line. The source id is the zero-based count, and
				// the last argument is that count plus one.
				InteractionSource is = new InteractionSource("SPIKE", String.valueOf(count),
						InteractionType.PROTEIN_PROTEIN, mechanism, "-", effect, "-");
			
				count++;
				im.addInteractionSource(geneID1, geneID2, is, false, String.valueOf(count));
			}
		} finally {
			br.close();
		}
	}
}

/*
 * Reads a tab-delimited file with a header into an InteractionMap. Each line gives two
 * identifiers, a type acronym, a method, a reference, a pathway and a source name. Consecutive
 * lines with the same reference share one InteractionSource.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.IOException;

public class StandardParser {
	
	/** Read a general file
	 * 
	 * @param filename
	 * @param comp
	 * @param im
	 * @throws IOException
	 */
	public void parseInteractionFile(String filename, CompressionType comp, InteractionMap im) throws IOException {

		System.out.println("Reading standard file "+filename);
		BufferedReader br = OutputUtilities.openInput(filename,comp);
		String line = "";
		
		line = br.readLine(); //skip the header
		

		InteractionSource curSource = null;
		int count = 0;
		while(line!=null) {
			line = br.readLine();
			if(line == null) break;
			String[] toks = line.split("\t");

			InteractionType type = InteractionType.fromAcronym(toks[2]);
			String method = toks[3];
			String ref = toks[4];
			String pathway = toks[5];
			String source = toks[6];

			// A new source starts whenever the reference differs from the previous source's. For
			// references R1, R1, R2, the lines get sources "0", "0" and "1". Type, method and
			// pathway come from the first line of each run.
			if(curSource == null) {
				curSource = new InteractionSource(source, String.valueOf(count++),
						type, method, ref, pathway, "-");
			}
			else if(!ref.equals(curSource.getReference())) {
				curSource = new InteractionSource(source, String.valueOf(count++),
						type, method, ref, pathway, "-");
			}
			
			// Lines with a blank identifier are skipped only after the source check, so they can
			// still start a new reference run.
			if(toks[0].equals("") || toks[1].equals("")) continue;
			
			im.addInteractionSource(toks[0], toks[1], curSource, false, "Standard");
		}

		br.close();
	}
}

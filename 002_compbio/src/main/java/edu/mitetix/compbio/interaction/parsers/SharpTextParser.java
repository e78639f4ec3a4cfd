/*
 * Reads a gzipped or plain tab-delimited file of protein-protein interactions into an
 * InteractionMap. Each line becomes its own InteractionSource labelled "SHARP", built from the
 * effect and mechanism columns.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class SharpTextParser {
	
	public void parseInteractionFile(String filename, boolean gzipped, InteractionMap im) throws IOException {

		System.out.println("Reading SHARP file "+filename);
		
		BufferedReader br = null;
		if(gzipped) {
			GZIPInputStream zis = new GZIPInputStream(new FileInputStream(filename));
			br = new BufferedReader(new InputStreamReader(zis));
		} else {
			br = new BufferedReader(new FileReader(filename));
		}
		
		try {
			// This first line is read and never used, so the file's first line is always skipped.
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
				// Each line needs at least four tab-separated fields. The source is labelled with
				// the zero-based line count, while the last argument passes the count after it has
				// been incremented.
				InteractionSource is = new InteractionSource("SHARP", String.valueOf(count),
						InteractionType.PROTEIN_PROTEIN, mechanism, "-", effect, "-");
			
				count++;
				im.addInteractionSource(geneID1, geneID2, is, false, String.valueOf(count));
			}
		} finally {
			br.close();
		}
	}
}

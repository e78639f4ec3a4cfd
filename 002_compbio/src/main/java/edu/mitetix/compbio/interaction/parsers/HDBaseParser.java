/*
 * Reads a tab-separated file of HDBase interactions and adds one undirected protein-protein edge
 * per line to a caller-supplied map, taking gene IDs from columns 0 and 2, text from column 4 and
 * an optional PubMed ID from column 5. Every line, including the first, is treated as data.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;

public class HDBaseParser {

	public void parseInteractionFile(String filename, OutputUtilities.CompressionType comp, InteractionMap im) throws IOException {
		System.out.println("Reading HDBase file " + filename);
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		String line = br.readLine();
		int count = 0;
		while (line != null) {
			String[] toks = line.split("\t");
			String geneID1 = toks[0].trim();
			String geneID2 = toks[2].trim();
			String text = toks[4];
			String pmid = "";
			if (toks.length > 5) {
				pmid = toks[5];
			}
			// A new source is created for every line, even when lines share a PubMed ID. The
			// source ID is taken before the increment and the edge ID after it, so the first line
			// gets source "0" and edge "1".
			InteractionSource is = new InteractionSource("HDBase", String.valueOf(count), InteractionType.PROTEIN_PROTEIN, text, pmid, "-", pmid);
			count++;
			im.addInteractionSource(geneID1, geneID2, is, false, String.valueOf(count));
			line = br.readLine();
		}
		br.close();
	}
}

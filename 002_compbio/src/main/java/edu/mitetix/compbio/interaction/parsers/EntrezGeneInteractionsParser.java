/*
 * Reads a tab-separated interaction table and adds undirected protein-protein edges to a
 * caller-supplied map. Only rows whose two taxon columns both match the given species are kept. A
 * row listing several comma-separated PubMed IDs adds one edge per ID. Sources are cached by name
 * and PubMed ID so that rows citing the same study share one InteractionSource.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EntrezGeneInteractionsParser {

	public boolean parseInteractionFile(String filename, OutputUtilities.CompressionType comp, InteractionMap im, Species species) throws IOException {
		System.out.println("Reading HPRD file " + filename);
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		try {
			// The first line is read before the loop and never parsed, which skips the header.
			String line = br.readLine();
			Map<String,InteractionSource> hash = new HashMap<String, InteractionSource>();
			while (line != null) {
				line = br.readLine();
				if (line == null) { break; }
				String[] toks = line.split("\t");
				int species1 = -1, species2 = -1;
				try {
					species1 = Integer.parseInt(toks[0]);
					species2 = Integer.parseInt(toks[5]);
				} catch (NumberFormatException exp) {
					// A row whose taxon columns are not numeric is skipped rather than ending the
					// parse.
					continue;
				}
				if ((species1 == species.getTaxaID()) && (species2 == species.getTaxaID())) {
					String geneID1 = toks[1];
					String geneID2 = toks[6];
					String pmids = toks[13];
					String text = toks[15];
					String id = toks[16];
					String source = toks[17];
					for (String pmid : pmids.split(",")) {
						// For example, a source of "X" with PubMed IDs "1,2" gives keys "X_1" and
						// "X_2". Each key gets its own InteractionSource, reused for every later
						// row with the same key. The text and ID kept on that source are those of
						// the first row that created it.
						String key = source + "_" + pmid;
						InteractionSource is = hash.get(key);
						if (is == null) {
							is = new InteractionSource(source, id, InteractionType.PROTEIN_PROTEIN, text, "N/A", "-", pmid);
							hash.put(key, is);
						}
						im.addInteractionSource(geneID1, geneID2, is, false, id);
					}
				
				}
			}
		} finally {
			br.close();
		}
		// An I/O error propagates instead, so the only value this method returns is true.
		return true;
	}

}

/*
 * Reads a tab-separated DIP interaction file and turns each line into one undirected
 * protein-protein edge in a new map. For each line it walks the tokens to collect an edge ID and
 * two GI identifiers, then converts each GI to a gene ID with an NCBIGeneIDTranslator built for
 * the given taxon. Every edge shares a single InteractionSource. Lines that end early are dropped
 * silently; lines whose identifiers fail to translate are dropped and counted.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.NCBIGeneIDTranslator;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class DIPParser {

	public InteractionMap parseInteractionFile(String filename, OutputUtilities.CompressionType comp, String transFileName, int taxaID) throws IOException {
		InteractionMap outMap = new InteractionMap("DIP network - " + filename);
		System.out.println("Reading DIP file " + filename);
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		try {
			String line = "";
			StringTokenizer st = null;
			// The translator is built once per file and reused for both identifiers on every line.
			NCBIGeneIDTranslator gi2gene = new NCBIGeneIDTranslator(transFileName, 7, taxaID);
			int untranslated = 0;
			InteractionSource source = new InteractionSource("DIP", "-", InteractionType.PROTEIN_PROTEIN, "", "", "", "-");
			while (line != null) {
				line = br.readLine();
				if (line == null) { break; }
				// Because delimiters come back as tokens, a filled field arrives as its value
				// followed by a tab, while an empty field arrives as a lone tab that trims to "".
				// Each guarded skip below therefore consumes the trailing tab only after a
				// non-empty value. For "a\t\tb" the reads are "a", then the skipped tab, then ""
				// (the second tab) with no skip, then "b".
				st = new StringTokenizer(line, "\t", true);
				if (!st.hasMoreTokens()) { continue; }
				String dipEdgeID = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				// Unlike the guarded skips further down, these two skips happen whether or not the
				// preceding value was empty.
				st.nextToken();
				if (!st.hasMoreTokens()) { continue; }
				st.nextToken();
				if (!st.hasMoreTokens()) { continue; }
				String dipNodeName1 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!dipNodeName1.equals("")) { st.nextToken(); }
				if (!st.hasMoreTokens()) { continue; }
				String spID1 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!spID1.equals("")) { st.nextToken(); }
				if (!st.hasMoreTokens()) { continue; }
				String pirID1 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!pirID1.equals("")) { st.nextToken(); }
				if (!st.hasMoreTokens()) { continue; }
				String giID1 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!giID1.equals("")) { st.nextToken(); } // GenBankID1
				// As above, every read is guarded, so a line that ends early is dropped without adding
				// an edge.
				if (!st.hasMoreTokens()) { continue; }
				String dipNodeID2 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!dipNodeID2.equals("")) { st.nextToken(); } // dipNodeID2
				if (!st.hasMoreTokens()) { continue; }
				String dipNodeName2 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!dipNodeName2.equals("")) { st.nextToken(); } // dipNodeName2
				if (!st.hasMoreTokens()) { continue; }
				String spID2 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!spID2.equals("")) { st.nextToken(); } // SPID2
				if (!st.hasMoreTokens()) { continue; }
				String pirID2 = st.nextToken().trim();
				if (!st.hasMoreTokens()) { continue; }
				if (!pirID2.equals("")) { st.nextToken(); } // PIRID2
				if (!st.hasMoreTokens()) { continue; }
				// This is the last field read, so no trailing delimiter is skipped and any further
				// columns are ignored.
				String giID2 = st.nextToken().trim();

				// A null result means the identifier has no mapping. Because of the continue, a
				// line is counted at most once, even if both identifiers fail.
				String geneID1 = gi2gene.translate(giID1);
				if (geneID1 == null) {
					untranslated++;
					continue;
				}
				String geneID2 = gi2gene.translate(giID2);
				if (geneID2 == null) {
					untranslated++;
					continue;
				}
				// The false is passed in the same position where GRIDParser passes its directed
				// flag. The DIP edge ID is recorded with the edge.
				outMap.addInteractionSource(geneID1, geneID2, source, false, dipEdgeID);

			}
			// The total covers only lines dropped because an identifier failed to translate, not
			// lines dropped for ending early.
			System.out.println(untranslated + " untranslated");
			return outMap;
		} finally { br.close(); }
	}

	
}

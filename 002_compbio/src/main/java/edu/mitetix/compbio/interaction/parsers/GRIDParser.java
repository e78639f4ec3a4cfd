/*
 * Reads a tab-separated interaction file and adds edges to a caller-supplied map. Each edge's type
 * comes from a method-to-type table that must be loaded first. The file is first scanned forward
 * to its header row; each later row is kept only if both taxon columns match the species. Gene
 * identifiers are resolved in one of three ways, chosen by the BioGRIDFileIdUse argument. Rows
 * whose method is not in the table are skipped and reported on stderr after the whole file is
 * read.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class GRIDParser {

	public enum BioGRIDFileIdUse {USE_IDENTIFIERS, USE_HGNC, USE_SYMBOLS};
	
	public int parseInteractionFile(String fileName, String typeMapFile, OutputUtilities.CompressionType comp, InteractionMap im, String attribute, Species species, BioGRIDFileIdUse idUse, GeneDB domain) throws IOException {
		System.out.println("Reading BioGRID file " + fileName);
		Map<String, String> hgnc2gene = null;
		// The mapping file is read only in HGNC mode, so in the other modes hgnc2gene stays null
		// and is never read.
		if (idUse.equals(BioGRIDFileIdUse.USE_HGNC)) {
			hgnc2gene = TranslationUtilities.loadMapping("gagadata/annotation/hsa/HGNC.txt", "\t", 1, 15);
		}
		BufferedReader br = OutputUtilities.openInput(fileName, comp);
		try {
			int count = 0;
			String line = br.readLine();
			// Lines are discarded until one whose first column is INTERACTOR_A. If no such line
			// exists, the method returns 0 and adds nothing.
			while ((line != null) && (!line.split("\t")[0].equals("INTERACTOR_A"))) {
				line = br.readLine();
			}
			if (line == null) {
				return 0;
			}
		
			int intCount = 0;
		
			TreeSet<String> undefinedMethods = new TreeSet<String>();
			HashMap<String, InteractionSource> sourceMap = new HashMap<String, InteractionSource>();
			Map<String,InteractionType> typeMap = new HashMap<String, InteractionType>();
			for (String[] row: OutputUtilities.readStringTable(typeMapFile, false)) {
				// Each table row maps a method name to an InteractionType constant name. Enum
				// valueOf throws IllegalArgumentException for a name that is not a constant.
				typeMap.put(row[0], InteractionType.valueOf(row[1]));
			}
			while (line != null) {
				line = br.readLine();
				if (line == null) { break; }
				String[] toks = line.split("\t");
			
				// Unlike the HPRD parser, a non-numeric taxon column is not caught here and ends
				// the whole parse.
				int species1 = Integer.parseInt(toks[9]), species2 = Integer.parseInt(toks[10]);
				if ((species1 == species.getTaxaID() && species2 == species.getTaxaID())) {
					String geneID1 = null;
					String geneID2 = null;
					if (idUse.equals(BioGRIDFileIdUse.USE_IDENTIFIERS)) {
						geneID1 = toks[0];
						geneID2 = toks[1];
					} else if (idUse.equals(BioGRIDFileIdUse.USE_HGNC)) {
						// The first five characters of each identifier are dropped before the
						// lookup. A row with either identifier unmapped is skipped.
						String id1 = toks[0].substring(5);
						geneID1 = hgnc2gene.get(id1);
						String id2 = toks[1].substring(5);
						geneID2 = hgnc2gene.get(id2);
						if (geneID1 == null || geneID2 == null) {
							continue;
						}
					} else {
						// In symbol mode, an entry missing from the gene database leaves its
						// identifier null, and the check below then drops the row.
						GeneDBEntry vue1 = domain.getEntry(toks[2]);
						if (vue1 != null) {
							geneID1 = vue1.getIdentifier();
						}
						GeneDBEntry vue2 = domain.getEntry(toks[3]);
						if (vue2 != null) {
							geneID2 = vue2.getIdentifier();
						}
					
					}
					// Rows that link a gene to itself are dropped here, along with rows that have
					// an unresolved identifier.
					if ((geneID1 == null) || (geneID2 == null) || (geneID1.equals(geneID2))) { continue; }

					String method = toks[6].trim();
					String source = toks[7].trim();
					String pmid = toks[8].trim();
					InteractionType it = InteractionType.UNKNOWN;
					if (typeMap.containsKey(method)) {
						it = typeMap.get(method);
					} else {
						undefinedMethods.add(method);
						continue;
					}
					boolean directed = (it == InteractionType.PROTEIN_DNA);
					// Rows with the same type and PubMed ID share one source, even across
					// different method names. A source takes a new sequential ID from count only
					// when it is first created, so IDs run 0, 1, 2 and so on.
					String sourceName = it.toString() + pmid;
					InteractionSource s = sourceMap.get(sourceName);
					if (s == null) {
						s = new InteractionSource("BioGRID", String.valueOf(count++), it, method, source, "", pmid);
						sourceMap.put(sourceName, s);
					}
					im.addInteractionSource(geneID1, geneID2, s, directed, "BioGRID");
					// Counts every edge added, including repeats between the same pair, so the
					// return value can exceed the number of distinct edges.
					intCount++;
				}
			}
			if (!undefinedMethods.isEmpty()) {
				System.err.println("Undefined methods:");
			}
			// The set is a TreeSet, so each unmapped method is printed once, in sorted order.
			for (String undefMethod : undefinedMethods) {
				System.err.println(undefMethod);
			}
			return intCount;
		} finally {
			br.close();
		}
	}
}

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
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;

public class IntActParser {

	public IntActParser() {
	}
	
	/**
	 * Extract all IDs of the given database from the given token in the mitab file
	 * 
	 * @param tok
	 * @param dbName
	 * @return
	 */
	public AbstractList<String> extractIds(String tok, String dbName) {
		AbstractList<String> out = new ArrayList<String>();
		// A lone "-" means the column has no ids and gives an empty list.
		if (tok.equals("-")) {
			return out;
		}
		// The token is a '|'-separated list of "db:id" entries. Only entries whose db equals
		// dbName exactly are kept, so "uniprotkb:A1|intact:B2" with "uniprotkb" gives [A1].
		String[] toks = tok.split("\\|");
		for (String tok2 : toks) {
			String db = tok2.split(":")[0];
			if (db.equals(dbName)) {
				out.add(tok2.split(":")[1]);
			}
		}
		return out;
	}

	/**
	 * Parses the IntAct file, using the given UniProt mapping file
	 * 
	 * @param filename
	 * @param uniProtMapFile
	 * @param im
	 * @param species
	 * @param domain
	 * @return
	 * @throws IOException
	 */
	public int parseInteractionFile(String filename, String uniProtMapFile, InteractionMap im, Species species, GeneDB domain) throws IOException {

		System.out.println("Parsing IntAct file: " + filename);

		int intCount = 0;
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		// Every tried UniProt id that has no mapping entry is written here, once per occurrence,
		// so repeats are expected.
		BufferedWriter bwUnknownUniProt = OutputUtilities.openOutput("unknown_uniprot.txt");
		try {
			Map<String, String> mapping = TranslationUtilities.loadMapping(uniProtMapFile);

			// The first line is read and dropped as a header.
			String line = br.readLine();
			while (line != null) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				String[] toks = line.split("\t");
			
			
				try{
					// A taxonomy column looks like "taxid:9606(...)". The text from index 6 up to '('
					// is the number, so this gives 9606. A missing '(' or a non-numeric id drops the
					// row through the catch.
					String strTaxa1 = toks[9].substring(6, toks[9].indexOf('('));
					int taxa1 = Integer.valueOf(strTaxa1);
					String strTaxa2 = toks[10].substring(6, toks[10].indexOf('('));
					int taxa2 = Integer.valueOf(strTaxa2);
					// Both interactors must belong to the requested species.
					if (taxa1 != species.getTaxaID()) {
						continue;
					}
					if (taxa2 != species.getTaxaID()) {
						continue;
					}
				} catch(Exception exp){
					continue;
				}

				// Get the first IDs
				AbstractList<String> ids1 = new ArrayList<String>();
				// Columns 0, 2 and 4 are tried in that order. The first id found in the mapping wins,
				// and unmapped ids met before it are logged.
				ids1.addAll(extractIds(toks[0], "uniprotkb"));
				ids1.addAll(extractIds(toks[2], "uniprotkb"));
				ids1.addAll(extractIds(toks[4], "uniprotkb"));
				String id1 = null;
				for (String id : ids1) {
					if (mapping.containsKey(id)) {
						id1 = mapping.get(id);
						break;
					} else {
						bwUnknownUniProt.write(id + "\n");
					}
				}

				// Try finding in GeneDB from the gene name in the ID
				if (id1 == null) {
					// As a fallback, an id containing "(gene name)" uses the text before that marker
					// as a GeneDB key.
					for (String id : ids1) {
						int ind = id.indexOf("(gene name)");
						if (ind == -1) {
							continue;
						}

						GeneDBEntry vue = domain.getEntry(id.substring(0, ind));
						if (vue != null) {
							id1 = vue.getIdentifier();
							break;
						}
					}

					// Not found - abort
					if (id1 == null) {
						// A row whose interactor resolves to nothing adds no source and is not
						// counted.
						continue;
					}
				}

				// Now get second IDs
				AbstractList<String> ids2 = new ArrayList<String>();
				ids2.addAll(extractIds(toks[1], "uniprotkb"));
				ids2.addAll(extractIds(toks[3], "uniprotkb"));
				ids2.addAll(extractIds(toks[5], "uniprotkb"));
				String id2 = null;
				for (String id : ids2) {
					if (mapping.containsKey(id)) {
						id2 = mapping.get(id);
						break;
					} else {
						bwUnknownUniProt.write(id + "\n");
					}
				}

				// Try finding in GeneDB from the gene name in the ID
				if (id2 == null) {
					for (String id : ids2) {
						int ind = id.indexOf("(gene name)");
						if (ind == -1) {
							continue;
						}

						GeneDBEntry vue = domain.getEntry(id.substring(0, ind));
						if (vue != null) {
							id2 = vue.getIdentifier();
							break;
						}
					}

					// Not found - abort
					if (id2 == null) {
						continue;
					}
				}

				// Extract additional info
				String[] method = toks[6].split("\\|"); // Interaction detection
														// method
				String[] ref = toks[7].split("\\|");
				String[] pmid = toks[8].split("\\|");
				String[] type = toks[11].split("\\|"); // Interaction type
				String[] ebi = toks[13].split("\\|");

				// Create sources
				for (int k = 0; k < method.length; k++) {
					String pm = "-"; // used when no PubMed id is given
					// Only entries starting with "pubmed:" and carrying an id give a PubMed id. For
					// example, "pubmed:123" gives "123"; anything else keeps "-".
					if (pmid[k].length() > 7) {
						if (pmid[k].substring(0, 7).equals("pubmed:")) {
							pm = pmid[k].substring(7);
						}
					}

					InteractionSource source = new InteractionSource("IntAct", "-", InteractionType.PROTEIN_PROTEIN, method[k],
							ref[k], type[k], pm);
					im.addInteractionSource(id1, id2, source, false, ebi[k]);

				}

				// Counted once per accepted row, however many sources it added.
				intCount++;
			}

		} finally {
			br.close();
			bwUnknownUniProt.close();
		}
		return intCount;
	}
}

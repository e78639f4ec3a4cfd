package edu.mitetix.compbio.homology;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents an Ensembl homology map of orthology relationships,
 * read from a tab-separated mapping file whose first line is a header.
 */
public class EnsemblHomologyMapping {

	public enum HomologyType {
		APPARENT_ONE_TO_ONE("apparent_ortholog_one2one"),
		MANY_TO_MANY("ortholog_many2many"),
		ONE_TO_MANY("ortholog_one2many"),
		ONE_TO_ONE("ortholog_one2one");

		private String text = "";
		HomologyType(String text) {
			this.text = text;
		}

		/**
		 * Returns null for unknown text, and that null is stored as the homology type.
		 */
		public static HomologyType parseText(String text) {
			for (HomologyType type : allTypes) {
				if (type.text.equals(text)) {
					return type;
				}
			}

			return null;
		}

		public static HomologyType[] allTypes =
		{APPARENT_ONE_TO_ONE,ONE_TO_ONE,ONE_TO_MANY,MANY_TO_MANY};
	};

	protected Map<String, Map<String, HomologyType>> map = new HashMap<String, Map<String, HomologyType>>();
	public EnsemblHomologyMapping(String filename) throws IOException{
		BufferedReader br = OutputUtilities.openInput(filename);
		try {

		// The first line is the header and is discarded.
		String line = br.readLine();
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			// Lines with fewer than three tab-separated fields are skipped; fields past the third
			// are ignored.
			if (toks.length < 3) continue;

			if (!map.containsKey(toks[0])) {
				map.put(toks[0], new HashMap<String, HomologyType>());
			}

			// A repeated gene pair keeps the type from its last line.
			map.get(toks[0]).put(toks[1], HomologyType.parseText(toks[2]));
		}
		} finally {
			br.close();
		}
	}

	/**
	 * @return the IDs of the genes that are mapped
	 */
	public Set<String> getIDs() {
		// This is the live key set of the map, not a copy.
		return map.keySet();
	}

	/**
	 * @param query the ID of the gene
	 * @return the mapping of the gene
	 */
	public Map<String, HomologyType> getHomologs(String query) {
		// Null when the gene has no mapping.
		return map.get(query);
	}
}

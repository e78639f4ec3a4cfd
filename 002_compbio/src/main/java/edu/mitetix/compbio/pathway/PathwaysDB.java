package edu.mitetix.compbio.pathway;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * KEGG pathways as an annotation database: one Pathway per pathway of an organism, with the KEGG
 * pathway id (e.g. hsa00010) as its accession.
 */
public class PathwaysDB extends SimpleAnnotationDB {

	public PathwaysDB() {
		super("KEGG Pathways");
	}

	/**
	 * Reads KEGG pathway files of an organism.
	 *
	 * @param organism  the KEGG organism code, e.g. "hsa"
	 * @param titlesFile pathway numbers and titles, tab-delimited, e.g. "00010\tGlycolysis"
	 * @param genesFile  pathway and gene pairs, tab-delimited in either order, e.g.
	 *                   "path:hsa00010\thsa:10327"
	 * @param conv       converts KEGG gene ids (with or without the organism prefix) to
	 *                   identifiers; genes it does not convert are skipped. Null keeps the ids
	 *                   without their prefix.
	 */
	public void readKEGGFormat(String organism, String titlesFile, String genesFile, Map<String, String> conv)
			throws IOException {
		Map<String, String> titles = new HashMap<String, String>();
		BufferedReader br = OutputUtilities.openInput(titlesFile);
		String line;
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			if (toks.length >= 2)
				titles.put(toks[0].trim(), toks[1].trim());
		}
		br.close();

		Map<String, Pathway> byAcc = new HashMap<String, Pathway>();
		br = OutputUtilities.openInput(genesFile);
		while ((line = br.readLine()) != null) {
			String[] toks = line.split("\t");
			if (toks.length < 2)
				continue;
			boolean pathFirst = toks[0].startsWith("path:");
			String acc = stripPrefix((pathFirst ? toks[0] : toks[1]).trim());
			String keggGene = (pathFirst ? toks[1] : toks[0]).trim();
			String gene = stripPrefix(keggGene);
			if (conv != null) {
				gene = conv.containsKey(keggGene) ? conv.get(keggGene) : conv.get(gene);
				if (gene == null)
					continue;
			}
			Pathway path = byAcc.get(acc);
			if (path == null) {
				String number = acc.startsWith(organism) ? acc.substring(organism.length()) : acc;
				String title = titles.containsKey(number) ? titles.get(number) : acc;
				path = new Pathway(acc, title);
				byAcc.put(acc, path);
				addAnnotationSet(path);
			}
			path.addGene(gene);
		}
		br.close();
	}

	/**
	 * "hsa:10327" gives "10327", "path:hsa00010" gives "hsa00010".
	 */
	private static String stripPrefix(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? id : id.substring(colon + 1);
	}
}

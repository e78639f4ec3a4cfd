/*
 * Loads PITA miRNA target-site predictions from a gzipped tab file under root into a
 * MiRNATargetDB. The file is one of four, chosen by the flank and top flags. Each data row adds
 * one prediction per semicolon-separated target id, optionally mapped from RefSeq to an Entrez
 * Gene id, with the lowercased miRNA name, the site position and a score array of delta and
 * conservation.
 */
package edu.mitetix.compbio.interaction.mirna;

import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class PITAParser {
	
	public MiRNATargetDB loadPITA6Predictions(Species species, String root, boolean top, boolean flank, boolean useGeneIds) throws IOException {
		// This default covers top without flank; the branches below choose the file for the other
		// three flag combinations.
		String filename = "PITA_sites_hg18_0_0_TOP.tab.gz";
		if (flank) {
			if (top) {
				filename = "PITA_sites_hg18_3_15_TOP.tab.gz";
			} else {
				filename = "PITA_sites_hg18_3_15_ALL.tab.gz";
			}
		} else {
			if(!top) {
				filename = "PITA_sites_hg18_0_0_ALL.tab.gz";
			}
		}
		System.out.println("Reading PITA targets from " + filename);
		
		MiRNATargetDB db = new MiRNATargetDB("PITA v6");
		
		BufferedReader br = OutputUtilities.openInput(root + filename, OutputUtilities.CompressionType.GZIP);
		try {
		
			// This first line is read and dropped, because the loop reads the next line before
			// parsing, so it never becomes a prediction.
			String line = br.readLine();
		
			Map<String, Set<String>> refseq2gene = StandardIdentifierConversions.getMultiConversion(species, IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE);
		
			String[] toks = new String[9];
			while (line != null) {
				line = br.readLine();
				if(line == null) {
					break;
				}
				Strings.splitIntoBuffer(line, "\t", toks);
				for(String id: toks[0].split(";")) {
					if(useGeneIds) {
						// In gene mode, ids with no RefSeq mapping are skipped, and when an id
						// maps to several genes only the first one the set's iterator yields is
						// kept.
						if(!refseq2gene.containsKey(id)) {
							continue;
						}
						id = refseq2gene.get(id).iterator().next();
					}
					String mir = toks[2].toLowerCase();
					int pos = Integer.parseInt(toks[3]);
					float delta = Float.parseFloat(toks[7]);
					float conservation = Float.parseFloat(toks[8]);
					db.addPrediction(mir, id, pos, new float[] {delta, conservation});
				}
			}
		
		} finally {
			br.close();
		}
		
		return db;
	}
}

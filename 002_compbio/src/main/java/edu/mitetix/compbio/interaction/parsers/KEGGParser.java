/*
 * Reads tab-separated KEGG relation rows of gene 1, gene 2, relation kind, compound and an
 * optional pathway into the map. ECrel, GErel and PPrel each map to an interaction type, and ECrel
 * handling follows the ECTreatment argument. DRUG_EDGES replaces the gene pair with two edges
 * through a compound name looked up in the compound mapping file. Per-kind counts are printed, and
 * the return value counts only direct gene-to-gene edges.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public class KEGGParser  implements InteractionParser{

	@Override
	public void parseInteractionFile(String filename, OutputUtilities.CompressionType comp, InteractionMap im, String method) throws IOException {
		// The method string is ignored, and with ECTreatment.IGNORE every ECrel row is dropped.
		parseInteractionFile(filename, "", comp, im, ECTreatment.IGNORE);
	}
	
	/**
	 * Selects how ECrel rows are handled: dropped, stored as ADJACENT_REACTION gene edges, or
	 * split through a compound node.
	 */
	public static enum ECTreatment {IGNORE, ADJACENT_EDGES, DRUG_EDGES};
	
	public int parseInteractionFile(String filename, String compoundFileName, OutputUtilities.CompressionType comp, InteractionMap im, ECTreatment ecTreat) throws IOException {
		
		System.out.println("Reading KEGG extracted file " + filename);
		
		Map<String, String> compMap = TranslationUtilities.loadMapping(compoundFileName);
		
		int ecCount = 0;
		int geCount = 0;
		int ppCount = 0;
		
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		
		String line = "";
	
		int count = 0;
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;
			
			String[] toks = line.split("\t");
			
			String geneID1 = toks[0];
			String geneID2 = toks[1];
			
			// Self-pairs are skipped before any counter changes.
			if(geneID1.equals(geneID2))
				continue;
			if(geneID1.equals("") || geneID2.equals(""))
				continue;
			
			boolean directed = false;
			String method = toks[2];
			String compound = toks[3];
			String pathway = "";
			if(toks.length >= 5)
				pathway = toks[4];
			
			InteractionType it = InteractionType.UNKNOWN;
			
			if(method.equals("ECrel"))
			{
				switch(ecTreat)
				{
				case IGNORE:
					continue;
				case ADJACENT_EDGES:
					it = InteractionType.ADJACENT_REACTION;
					ecCount++;
					break;
				case DRUG_EDGES:
					// The first four characters are dropped and the rest is the lookup key; an
					// unmapped key is used as the node name unchanged.
					String cID = compound.substring(4);
					String cName = compMap.get(cID);
					if(cName == null)
						cName = cID;
					// The interaction type here is still UNKNOWN, so the source label and type
					// carry UNKNOWN rather than an ECrel-specific type.
					InteractionSource s = new InteractionSource("KEGG", pathway + it.toString() + method, it, method, cName, pathway, "-");
					im.addInteractionSource(geneID1, cName, s, directed, "KEGG");
					im.addInteractionSource(cName, geneID2, s, directed, "KEGG");
					ecCount++;
					// Continuing skips count++, so rows split through a compound are tallied in
					// ecCount but not in the returned count.
					continue;
				}
			}
			else if(method.equals("GErel"))
			{
				it = InteractionType.PROTEIN_DNA;
				// Only GErel edges are directed, from gene 1 to gene 2.
				directed = true;
				geCount++;
			}
			else if(method.equals("PPrel"))
			{
				it = InteractionType.PROTEIN_PROTEIN;
				ppCount++;
			}
			else
			{
				System.err.println("Unrecognized KEGG interaction type " + method);
				continue;
			}
			
			InteractionSource s = new InteractionSource("KEGG", pathway + it.toString() + method, it, method, compound, pathway, "-");
			im.addInteractionSource(geneID1, geneID2, s, directed, "KEGG");
			
			count++;
		}
		
		System.out.println("Finished reading KEGG interactions:");
		System.out.println(ecCount + " ECrels");
		System.out.println(geCount + " GErels");
		System.out.println(ppCount + " PPrels");
		
		br.close();
		return count;
		
	}
	
}

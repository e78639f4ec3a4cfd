/*
 * Parses two SGD file kinds. The interaction parser reads rows with no header line, each holding
 * an experiment name, a pipe-separated gene list, phenotype, description, reference and
 * pipe-separated PubMed IDs. It joins every distinct gene pair with an undirected edge. Sources
 * are shared across rows through a map keyed by type, reference and first PubMed ID.
 * parseGOSlimComplexes turns each line of a complexes file into one annotation set of gene IDs.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class SGDParser implements InteractionParser{

	@Override
	public void parseInteractionFile(String filename, OutputUtilities.CompressionType comp, InteractionMap im, String attribute) throws IOException {

		System.out.println("Reading SGD file " + filename);
		
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		
		// Maps the key built below to its source, so rows citing the same evidence reuse one
		// object.
		HashMap<String, InteractionSource> hash = new HashMap<String, InteractionSource>();
		
		String line = "";
		
		int count = 0;
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;
			
			String[] toks = line.split("\t");
			
			String iteractionType = toks[0];
			String genes = toks[1];
			String[] names = genes.split("\\|");
			String phenotype = toks[2];
			String description = toks[3];
			String reference = toks[4];
			// Only the first PubMed ID is kept.
			String pmid = toks[5].split("\\|")[0];

			// Identify the type of interaction
			InteractionType it = InteractionType.UNKNOWN;
			// Experiment names not listed here keep the UNKNOWN type.
			if(iteractionType.equals("Affinity Precipitation"))
				it = InteractionType.PROTEIN_PROTEIN;
			else if(iteractionType.equals("Two Hybrid"))
				it = InteractionType.PROTEIN_PROTEIN;
			else if(iteractionType.equals("Affinity Chromatography"))
				it = InteractionType.PROTEIN_PROTEIN;
			else if(iteractionType.equals("Purified Complex"))
				it = InteractionType.PROTEIN_PROTEIN;
			else if(iteractionType.equals("Synthetic Lethality"))
				it = InteractionType.GENETIC_LETHAL;
			else if(iteractionType.equals("Synthetic Growth Defect"))
				it = InteractionType.GENETIC_SICK;
			
			// A two-hybrid row citing reference R with IDs "100|200" gives the key
			// "PROTEIN_PROTEIN;R;100".
			String key = it.toString() + ";" + reference + ";" + pmid;
			InteractionSource s = hash.get(key);
			if(s == null)
			{
				// The label is count++, so new keys get 0, 1, 2 in order of first appearance. The
				// phenotype and description come from that first row only.
				s = new InteractionSource("SGD", String.valueOf(count++), it, iteractionType, reference, "Phenotype:" + phenotype + ";Description:" + description, pmid);
				hash.put(key, s);
			}
			
			// Every unordered pair is visited once, so three names yield three edges and one name
			// yields none.
			for(int i = 0; i < names.length; i ++)
				for(int j = i + 1; j < names.length; j ++)
				{
					// Only the text before the first space of each entry is used as the gene ID.
					String geneID1 = names[i].split(" ")[0];
					String geneID2 = names[j].split(" ")[0];

					if(!geneID1.equals(geneID2))
						im.addInteractionSource(geneID1, geneID2, s, false, "SGD");
				}
			
		}
		br.close();
		
		
	}

	
	/**
	 * Parse the GO slim complexes file.
	 * 
	 * @param filename
	 * @param comp
	 * @return
	 * @throws IOException
	 */
	public SimpleAnnotationDB parseGOSlimComplexes(String filename, OutputUtilities.CompressionType comp)
			throws IOException{
		
		SimpleAnnotationDB outDB = new SimpleAnnotationDB("SGD GO-Slim complexes");
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		
		// The same two-slot buffer is refilled for each line and only its first two slots are
		// read.
		String[] mainToks = new String[2];
		
		String line = br.readLine();
			
		while(line != null)
		{
			Strings.splitIntoBuffer(line, "\t", mainToks);
			
			// Text after the first colon is split on "/" into name and ID, so "C: foo/123" gives
			// name "foo" and ID "123".
			String compLine = mainToks[0].substring(mainToks[0].indexOf(":") + 1).trim();
			String compName = compLine.split("/")[0];
			String compId = compLine.split("/")[1];
			
			HashSet<String> geneIds = new HashSet<String>();
			// Each gene record spans five '/'-separated fields; the id is the third
			String[] secToks = mainToks[1].split("/");
			// Integer division drops a trailing partial record: 12 fields give 2 records, with IDs
			// taken from indexes 2 and 7.
			for (int k = 0; k < secToks.length / 5; k++) {
				geneIds.add(secToks[(k * 5) + 2]);
			}

			// Each line adds one set, so a line's genes are collected into a set before being
			// stored.
			SimpleAnnotationSet sas = new SimpleAnnotationSet(compId, compName, geneIds);
			outDB.addAnnotationSet(sas);
			
			line = br.readLine();
		}
		
		br.close();
		return outDB;
	}
	
}

/*
 * Reads a tab-separated transcription-factor table whose first line is a header. Rows with at
 * least five columns take the factor from column 0 and the sign from column 1. Columns 3 and 4
 * hold space-separated target genes. Each target gets an undirected PROTEIN_DNA edge from the
 * factor, tagged with one of two shared source objects chosen by the sign.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;

public class RegNetParser implements InteractionParser{

	
	/** Sign that gene X regulates gene Y negatively (-) */
	private InteractionSource negSource = new InteractionSource("Guelzim et al.", "N", InteractionType.PROTEIN_DNA, "literature",
			"Guelzim et al. Topological and causal structure of the yeast transcriptional regulatory network (2002)", "N", "11967534");

	/** Sign that gene X regulates gene Y positively (+)*/
	private InteractionSource posSource = new InteractionSource("Guelzim et al.", "P", InteractionType.PROTEIN_DNA, "literature",
			"Guelzim et al. Topological and causal structure of the yeast transcriptional regulatory network (2002)", "P", "11967534");

	
	@Override
	public void parseInteractionFile(String filename, OutputUtilities.CompressionType comp, InteractionMap im, String source) throws IOException {
		
		System.out.println("Reading RegNet file " + filename);
		
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		try {
		
			String line = "";
		
			// This first line is discarded as a header, and the loop reads the next line before
			// using it.
			line = br.readLine();
			while(line != null)
			{
				line = br.readLine();
				if(line == null)
					break;
			
				String[] toks = line.split("\t");
			
				String tfID = toks[0].trim();
				// Short rows are skipped; column 0 is read first because split always yields at
				// least one token.
				if (toks.length < 5)
				{
					continue;
				}
				String direction = toks[1].trim();
				// Splitting on single spaces yields empty entries for doubled spaces, and
				// addInteraction drops those.
				String[] childs1 = toks[3].trim().split(" ");
				String[] childs2 = toks[4].trim().split(" ");
				for (int k = 0; k < childs1.length; k++) {
					addInteraction(im, tfID, childs1[k].trim(), direction, source);
				}
				for (int k = 0; k < childs2.length; k++) {
					addInteraction(im, tfID, childs2[k].trim(), direction, source);
				}
						
			}
		} finally {
			br.close();
		}
			
	}
	
	private void addInteraction(InteractionMap im, String tf, String gene, String activation, String source)
	{
		if(tf.equals("") || gene.equals(""))
			return;
		
		// Only "N" selects the negative source; "P", a blank or any other value falls to the
		// positive one.
		InteractionSource s = activation.equals("N") ? negSource : posSource;
		// Every edge with the same sign shares one InteractionSource instance.
		im.addInteractionSource(tf, gene, s, false, "RegNet");
		
	}
	

	
}

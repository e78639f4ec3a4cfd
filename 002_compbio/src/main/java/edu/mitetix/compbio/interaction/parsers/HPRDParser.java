/*
 * Reads an HPRD interaction table, which may be gzip-compressed, and adds each row's pair to the
 * map. Rows come from the column 1 and column 3 gene IDs and skip a row if either ID is blank.
 * Each comma-separated reference in column 5 becomes its own undirected protein-protein source.
 * The return value counts the sources added, not the rows.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.Species;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * Parser for HPRD interaction files
 * 
 */
public class HPRDParser {

	public HPRDParser() {
		super();
	}
	
	

	/**
	 * Parses the HPRD format
	 * 
	 * @param filename
	 * @param gzipped
	 * @param im
	 * @param species
	 * @return
	 * @throws IOException
	 */
	public int parseInteractionFile(String filename, boolean gzipped,
			InteractionMap im, Species species) throws IOException
	{
		
		System.out.println("Reading HPRD file " + filename);

		int intCount = 0;
		
		BufferedReader br = null;
		if(gzipped)
		{
			GZIPInputStream zis = new GZIPInputStream(new FileInputStream(filename));
			br = new BufferedReader(new InputStreamReader(zis));
		}
		else
			br = new BufferedReader(new FileReader(filename));
		
		try
		{
			// The first line is read here and never split, so it is treated as a header and
			// skipped.
			String line = br.readLine();
			while(line != null)
			{
				line = br.readLine();
				if(line == null)
					break;
			
				String[] toks = line.split("\t");
			
				String geneID1 = toks[1].trim();
				String geneID2 = toks[3].trim();
			
				if(geneID1.equals("") || geneID2.equals(""))
					continue;
			
				String method = toks[4];
			
				// A column 5 value of "111,222" adds two sources for the same pair and raises the
				// count by 2.
				String[] pmids = toks[5].split(",");
				for(String pmid : pmids)
				{
					InteractionSource is = new InteractionSource("HPRD", toks[0] + ":" + toks[2], InteractionType.PROTEIN_PROTEIN, method, pmid, "-", pmid);
					im.addInteractionSource(geneID1, geneID2, is, false, "-");
					intCount++;
				}
				
			}
		
		}
		finally
		{
			// Closing in finally releases the file even when a short row makes a column lookup
			// throw.
			br.close();
		}
		
		return intCount;
	}
	


}

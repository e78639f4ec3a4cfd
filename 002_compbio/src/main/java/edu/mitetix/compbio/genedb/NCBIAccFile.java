/*
 * Reads a tab-separated table of gene accessions, plain or gzipped, whose column layout is listed
 * above convertToColumn, and builds maps between its columns. convertToColumn maps each requested
 * GeneID to one column's value; if opening or reading fails, it returns whatever was read before
 * the failure. buildConversion maps a column's values back to GeneIDs, can filter by taxon and can
 * strip version suffixes. Each call rereads the whole file through openReader.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class NCBIAccFile
{
	private String _dbFile;
	private boolean _gzipped;

	public NCBIAccFile(String filename, boolean gzipped)
	{
		_dbFile = filename;
		_gzipped = gzipped;
	}
	
	/**
	 * Column 4 is the RNA nucleotide gi in the layout below.
	 */
	public Map getNucleotideGIs(Collection ids)
	{
		return convertToColumn(4, ids);
	}
	
	/**
	 * Column 6 is the protein gi in the layout below.
	 */
	public Map getProteinGIs(Collection ids)
	{
		return convertToColumn(6, ids);
	}
	
	public Map<String, String> buildConversion(int col, boolean removeAfterDot, Set<Species> species) throws IOException
	{
	    Map<String,String> outMap = new HashMap<String, String>();
        BufferedReader br = openReader();
        String line = br.readLine();
        // One reused slot per column of the layout, refilled by splitIntoBuffer for each line.
        String[] toks = new String[12];
        int lineCount = 0;
        Set<String> taxas = null;
        
        // Taxon IDs are compared as strings against column 0; a null species set keeps every line.
        if (species != null)
        {
            taxas = new HashSet<String>();
            for(Species sp : species)
            {
                taxas.add(String.valueOf(sp.getTaxaID()));
            }

        }

        while (line != null)
        {
            if (lineCount++ % 10000 == 0) System.out.println("Inspecting line " + lineCount);
            Strings.splitIntoBuffer(line, "\t", toks);
            if (taxas !=  null && !taxas.contains(toks[0]))
            {
                line = br.readLine();
                continue;
            }
            String key = toks[col];
            // Skips "-" and empty placeholders so they never become keys.
            if (key.equals("-") || key.equals(""))
            {
                line = br.readLine();
                continue;   
            }
            if (removeAfterDot) 
            {
                // Drops the version suffix, so "NM_000546.5" becomes "NM_000546".
                String keyToks[] = key.split("\\.");
                key = keyToks[0];
            }
            String geneid = toks[1];
            // If a key appears on several lines, it keeps the GeneID from the last one.
            outMap.put(key, geneid);
            line = br.readLine();
        }
        br.close();
        return outMap;
	}
	/**
	* 0  tax ID,		
	* 1  GeneID,		
	* 2  status,		
	* 3  RNA nucleotide accession,		
	* 4  RNA nucleotide gi,		
	* 5  protein accession,		
	* 6  protein gi,		
	* 7  genomic nucleotide accession,		
	* 8  genomic nucleotide gi,		
	* 9  start position on the genomic accession,		
	* 10  end position on the genomic accession,	
	* 11  orientation	
	*/	
	
    public Map<String, String> convertToColumn(int col, Collection ids)
	{ 
	    // ids must hold GeneIDs as strings, because they are matched against the text of column 1;
	    // a GeneID repeated in the file maps to the value on its last line.
	    HashMap<String,String> outMap = new HashMap<String, String>();
		try
		{
			BufferedReader br = openReader();
			String line = "";
			String geneID; 
			String[] toks = new String[12];
		
			System.out.println("Screening " + _dbFile + "...");
			while (line != null)
			{
				line = br.readLine();		
				if (line == null) break;
				Strings.splitIntoBuffer(line, "\t", toks);
				geneID = toks[1];
				if (ids.contains(geneID))
				{
					outMap.put(geneID, toks[col]);	
				}
			}
			br.close();
			return outMap;
		}
		catch (FileNotFoundException exp)
		{
			System.err.println("Can't find yeast NCBI gene accession file" + _dbFile);
		}
		catch (IOException exp)
		{
			System.err.println("Error reading NCBI gene accession names file");
		}
        // Reached only after an exception, so the map holds just the lines read before it.
        return outMap;
	}

	private BufferedReader openReader() throws IOException
	{
		// _gzipped picks the decoder; a gzipped file is read as text in the platform default
		// charset.
		if (!_gzipped) return OutputUtilities.openInput(_dbFile);
		GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(_dbFile));
		return new BufferedReader(new InputStreamReader(gzipStream)); 
	}
}

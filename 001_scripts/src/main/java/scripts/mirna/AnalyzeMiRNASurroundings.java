/*
 * Reads a tab-separated file of chromosome intervals into a lookup keyed by chromosome and then by
 * megabase bin of the interval start, so callers can fetch only intervals near a position. main
 * creates an instance and calls operate.
 */
package scripts.mirna;

import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;

public class AnalyzeMiRNASurroundings extends ScriptBase {

	public Map<String,Map<Long,AbstractList<long[]>>> 
	loadEvoFold(String filename ) throws java.io.IOException {
		Map<String,Map<Long,AbstractList<long[]>>> outMap 
		= new HashMap<String,Map<Long,AbstractList<long[]>>>();
		BufferedReader br = OutputUtilities.openInput(filename);
		// skip first header line
		String line = br.readLine();
		// skip second header line		
		line = br.readLine();
		// Three reads drop two header lines and fetch the first data line; a file with fewer than
		// three lines yields an empty map.
		line = br.readLine();
		
		// The token buffer is reused for every line, and only the first three columns are read.
		String[] toks = new String[4];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			
			// check if the chromosome is in thedatabase
			if (!outMap.containsKey(chr)) {
				outMap.put(chr,new HashMap<Long,AbstractList<long[]>>());
			}
			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);
			
			// get the relevant array and add
			Map<Long,AbstractList<long[]>> chrMap = outMap.get(chr);
			// Intervals are binned by start only: a start of 2,500,000 lands in bin 2 even when
			// its end reaches into bin 3.
			long bin = start/1000000L;
			AbstractList<long[]> list = chrMap.get(bin);
			if (list == null) {
				list = new ArrayList<long[]>();
				chrMap.put(bin, list);
			}
			list.add(new long[]{start,end});
			
			line = br.readLine();
		}
		br.close();
		
		return outMap;
	}

	public void operate() throws java.io.IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
	}

	public static final void main(String[] args) throws java.io.IOException {
		AnalyzeMiRNASurroundings script = new AnalyzeMiRNASurroundings();
		script.operate();
	}

}

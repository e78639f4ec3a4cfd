/*
 * Collects spans from Caltech RNA-seq read files and counts, for each annotated gene, how often
 * each span crosses one of that gene's edges. Counts from all cell lines, methods and replicates
 * are pooled into one map sorted by gene. The map is written out at the end, leaving out genes
 * flagged in their properties.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class IdentifySplicingSites {
	public void operate() throws IOException {
       Species human = TaxonomyUniverse.getHuman();
       
       LocatedGeneDb db = LocatedGeneDb.generateDb(human, "W:\\labuser\\annotations\\hg18.reference_lincs.txt");
  
		String[] cellLines = new String[] {"GM128", "K562"};
		String[] reps = new String[] {"SP1", "SP2"};
		String[] methods = new String[] {"BB"};

		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/caltch.sites.txt");
		
		SortedMap<LocatedGene, Map<String, Integer>> splice2count = new TreeMap<LocatedGene, Map<String, Integer>>();
		String[] pair = new String[2];
		
		for (String cellLine : cellLines) {
			for (String method : methods) {
				for (String rep : reps) {
					String runName = cellLine + "." + method + "." + rep;
					String filename = "W:\\labuser\\RNAseq\\ENCODECaltech\\CaltechRNASeq." + runName + ".gz";
					System.out.println("W:\\labuser\\RNAseq\\ENCODECaltech\\CaltechRNASeq." + runName + ".gz");
					BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
					String header = br.readLine();
					// The header's field count sizes the reusable token buffer that
					// splitIntoBuffer fills for each line.
					String[] toks = header.split("\t");
					while (true) {
						String line = br.readLine();
						if (line == null) break;
						
						// Lines with fewer than six tab fields lack the two comma-separated
						// columns read below.
						if (line.split("\t").length < 6) {
							continue;
						}
						Strings.splitIntoBuffer(line, "\t", toks);
						String chr = toks[0];
						Strings.splitIntoBuffer(toks[4], ",", pair);
						long chrStart = Long.parseLong(toks[1]);
						// A span starts at the row's start plus the first value of column 4 and
						// ends at the row's start plus the second value of column 5. For example,
						// a start of 1000 with "0,50" and "0,300" gives 1000:1300.
						long start = chrStart + Integer.parseInt(pair[0]);
						Strings.splitIntoBuffer(toks[5], ",", pair);
						long end = chrStart + Integer.parseInt(pair[1]);
						
						for (LocatedGene linc : db.getGenesByChr(chr)) {
							// A span must overlap the gene without lying wholly inside it, so only
							// spans reaching past a gene edge are counted, keyed as "start:end".
							if (linc.isOverlapping(start, end) && !linc.isIncluded(start, end)) {
								String name = start + ":" + end;
								if (!splice2count.containsKey(linc)) {
									splice2count.put(linc, new HashMap<String, Integer>());
								}
								if (!splice2count.get(linc).containsKey(name)) {
									splice2count.get(linc).put(name, 1);
								} else {
									splice2count.get(linc).put(name, splice2count.get(linc).get(name) + 1);
								}
							}
						}						
					}
					System.out.println(header);
					br.close();
                   	
				}
			}
		}
		
		System.out.println("Writing splice sites...");
    	for (LocatedGene linc : splice2count.keySet()) {
    		// Genes whose Flagged property equals "1" are left out; all others, including those
    		// with no such property, are written one line per span.
    		if (!(linc.getProps().containsKey("Flagged")) || !(linc.getProps().get("Flagged").equals("1"))) {
	    		for (String spliceName : splice2count.get(linc).keySet()) {
    				int count = splice2count.get(linc).get(spliceName);
    				bw.write(linc.getIdentifier() + "\t" + linc.getPosition() + "\t" + spliceName + "\t" + count + "\n");
    			}
    		}
    	}                         
		
	   bw.close();		
	}
	
	public static final void main(String[] args) throws IOException {
		IdentifySplicingSites script = new IdentifySplicingSites();
		
		script.operate();		
	}

}

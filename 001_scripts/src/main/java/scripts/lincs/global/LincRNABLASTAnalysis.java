/*
 * Works on tabular BLAST outputs. compare merges several hit tables into one matrix keyed by the
 * first two columns, keeping for each file the smallest column-11 value seen for that pair.
 * analyzeAlignableParts loads one species' lincRNAs and gathers hit query coordinates per gene
 * from tables named after each species pair. main exposes only compare.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import scripts.lincs.AnalyzeDevelopmentalTFs;

/**
 * Analyze BLAST results
 *
 */
public class LincRNABLASTAnalysis {

	public void compare(final String filenames [],final String outFile) throws IOException {
		// Each key holds one value per input file, indexed by the file's position in filenames.
		final Map<String,double[]> map = new HashMap<String,double[]>();
		for(int i = 0; i < filenames.length; i++) {
			final String [][] table = OutputUtilities.readStringTable(filenames[i], /*assumeHeaderRow*/ false); 
			for(final String [] row : table) {
				final String key = row[0] + "\t" + row[1]; //Key
				if (!map.containsKey(key)) {
					final double [] prof = new double[filenames.length];
					// NaN marks pairs absent from a file and is written out as "NaN".
					Arrays.fill(prof, Double.NaN);
					map.put(key, prof);
				}
				final double val = Double.parseDouble(row[10]); //Extract the e-value
				// Keeps the smallest value across repeated hits for a pair, e.g. 1e-5 followed by
				// 1e-20 leaves 1e-20.
				if (Double.isNaN(map.get(key)[i]) || val <  map.get(key)[i]) {
					//First time or we have a smaller E-value 
					map.get(key)[i] = val;
				}
			}
		}
		final BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID1\tID2");
		for(final String filename : filenames) {bw.write("\t"+filename);} //Print name of all files
		bw.write("\n");
		// Rows come out in HashMap order, not input order.
		for(final String key : map.keySet()) {
			bw.write(key);
			for(int i = 0; i < filenames.length; i++) {
				bw.write("\t"+map.get(key)[i]);
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	public void analyzeAlignableParts(final String specName,final String [] otherNames, final String outName) throws IOException {
		final LocatedGeneDb db = AnalyzeDevelopmentalTFs.loadLincs(specName);
		final Map<LocatedGene,AbstractList<long[]>> map = new HashMap<LocatedGene,AbstractList<long[]>>();
		for(int i = 0; i < otherNames.length; i++) {
			// Files are named specName + "Vs" + other name + ".txt".
			final String[][] table = OutputUtilities.readStringTable(specName + "Vs" + otherNames[i] + ".txt", /*assumeHeaderRow*/ false);
			for(final String [] row : table) {
				// The second column is looked up as a gene id, and rows with unknown ids are
				// skipped.
				final LocatedGene gene = db.getGeneByID(row[1]);
				if (gene==null) continue; //Gene not found in the database
				// Columns 9 and 10 are read as the query start and end.
				final long qStart = Long.parseLong(row[8]);
				final long qEnd = Long.parseLong(row[9]);
				
				if (!map.containsKey(gene)) {
					map.put(gene, new ArrayList<long []>());
				}
				
				map.get(gene).add(new long[]{qStart,qEnd});
			}
		}
		final BufferedWriter bw  = OutputUtilities.openOutput(outName);
		bw.close();
	}
			
	
	public static final void main(final String args[]) throws IOException {
		final LincRNABLASTAnalysis script = new LincRNABLASTAnalysis();
		int ind = 0;
		if (args[ind++].equals("compare")) {
			final String[] filenames = args[ind++].split(",");
			final String outFile = args[ind++];
			script.compare(filenames, outFile);
		}
	}
	
	
}

/*
 * Reads the eight gzipped GEO series-matrix parts of GSE2109 and pulls each sample's title,
 * accession and "key: value" description entries from their headers. It writes these as one
 * tab-separated summary with a column per description key. countGrade reads that summary back and
 * prints, for each primary site, how many samples have each pathological grade. loadConditions
 * fills an expression matrix with chosen sample columns from chosen files, placing each file's
 * samples after those of the files read before it. loadSession reopens a saved viewer session and
 * retitles its modules.
 */
package scripts.cancer;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import scripts.ScriptBase;

public class ExpOParsing extends ScriptBase {
	
	public void extractSummary () throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(getRoot() + "expression/hsa/Cancer/ExpO/summary.txt");
		AbstractList<String[]> titleList = new ArrayList<String[]> ();
		AbstractList<String[]> accList = new ArrayList<String[]> ();
		AbstractList<Map<String,String>[]> mapList = new ArrayList<Map<String,String>[]> ();
		
		// Parts are numbered 1 to 8 in their file names; the list index k+1 is written as the file
		// number below.
		for (int k=1; k<=8; k++) {
			BufferedReader br = OutputUtilities.openGZipInput(
					getRoot() + "expression/hsa/Cancer/ExpO/GSE2109_series_matrix-" + k + ".txt.gz"
			);
			
			Map<String,String>[] maps = null;
			String[] titles = null;
			String[] accs = null;
			
			String line = br.readLine();
			
			while (line != null) {
				String[] toks = line.split("\t");
				
				// The title line fixes this file's sample count and allocates the arrays;
				// accession and description lines are read only if they come after it.
				if (toks[0].equals("!Sample_title")) {
					maps = new Map[toks.length-1];
					
					for (int j=0; j<maps.length; j++) {
						maps[j] = new HashMap<String,String>();
					}
					
					titles = new String[toks.length-1];
					accs = new String[toks.length-1];
					
					for (int j=1; j<toks.length; j++) {
						titles[j-1] = toks[j].replace("\"", "");
					}
				} else if (toks[0].equals("!Sample_geo_accession")) {
					for (int j=1; j<toks.length; j++) {
						accs[j-1] = toks[j].replace("\"", "");
					}
				} else if (toks[0].equals("!Sample_description")) {
					// Several description lines may occur; each adds keys per sample, and a
					// repeated key keeps the later value.
					for (int j=1; j<toks.length; j++) {
						if (!toks[j].equals("")) {
							String[] sbToks = toks[j].split(":");
							
							// Only entries with exactly one colon are kept: "Primary Site: Breast"
							// gives key "Primary Site" and value "Breast", while a value holding
							// another colon is dropped.
							if (sbToks.length == 2) {
								maps[j-1].put(sbToks[0].replace("\"", "").trim(), sbToks[1].replace("\"", "").trim());
							}
						}
					}
				} else if (toks[0].equals("!Sample_platform_id")) {
					// Reading stops at the platform line, so description lines after it are
					// ignored.
					break;
				}
				
				line = br.readLine();
			}
			
			br.close();
			
			titleList.add(titles);
			accList.add(accs);
			mapList.add(maps);
		}
		
		// A TreeMap keeps the output columns alphabetical; each count is the number of samples
		// with a non-empty value for that key and is also printed.
		TreeMap<String,Integer> allColumnTitles = new TreeMap<String,Integer>();
		
		for (Map<String,String>[] maps : mapList) {
			for (int j=0; j<maps.length; j++) {
				for (String col : maps[j].keySet()) {
					if (maps[j].get(col).equals("")) {
						continue;
					}
					
					if (!allColumnTitles.containsKey(col)) {
						allColumnTitles.put(col, 1);
					} else {
						allColumnTitles.put(col, allColumnTitles.get(col)+1);
					}
				}
			}
		}
		
		bw.write("File\tColumn\tTitle\tAccession");
		
		ArrayList<String> cols = new ArrayList<String> ();
		for (String column : allColumnTitles.keySet()) {
			System.out.println (column + "\t" + allColumnTitles.get(column));
			cols.add(column);
			bw.write("\t" + column);
		}
		
		bw.write("\n");
		
		for (int k=0; k<titleList.size(); k++) {
			String[] titles = titleList.get(k);
			String[] accs = accList.get(k);
			Map<String,String>[] maps = mapList.get(k);
			
			for (int j=0; j<titles.length; j++) {
				// File number is 1-based; the sample column is its 0-based index within that file.
				bw.write((k+1) + "\t" + j);
				bw.write("\t" + titles[j] + "\t" + accs[j]);
				
				for (String col : cols) {
					bw.write("\t");
					
					// A sample without the key gets an empty cell, keeping every row the same
					// width.
					if (maps[j].containsKey(col)) {
						bw.write(maps[j].get(col));
					}
				}
				
				bw.write("\n");
			}
		}
		
		bw.close();
	}
	
	
	public void countGrade () throws IOException {
		String[][] table = OutputUtilities.readStringTable(
				getRoot() + "expression/hsa/Cancer/ExpO/summary.txt", 
				true
		);
		
		// The header belongs to the table read just above, so this call must follow
		// readStringTable.
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		
		// The header is not sorted, so a linear lookup is needed
		int primaryCol = Arrays.asList(headerToks).indexOf("Primary Site");
		int gradeCol = Arrays.asList(headerToks).indexOf("Pathological Grade");
		
		Map<String,Map<String,Integer>> countMap = new TreeMap<String,Map<String,Integer>> ();
		
		// Nested TreeMaps make the printout sorted by site and then by grade.
		for (String[] row : table) {
			String primary = row[primaryCol];
			String grade = row[gradeCol];
			
			if (!countMap.containsKey(primary)) {
				countMap.put(primary, new TreeMap<String,Integer>());
			}
			
			Map<String,Integer> thisMap = countMap.get(primary);
			
			if (!thisMap.containsKey(grade)) {
				thisMap.put(grade, 1);
			} else {
				thisMap.put(grade, thisMap.get(grade)+1);
			}
		}
		
		for (String primary : countMap.keySet()) {
			Map<String,Integer> thisMap = countMap.get(primary);
			
			for (String grade : thisMap.keySet()) {
				System.out.println(primary + "\t" + grade + "\t" + thisMap.get(grade));
			}
			
			System.out.println();
		}
	}
	
	
	/**
	 * Maps each file number to 0-based sample indices within that file; the output holds one
	 * column per listed index, so the matrix row length is the sum of all list sizes.
	 */
	public void loadConditions (Map<Integer,AbstractList<Integer>> inds, ExtendedDataMatrix expData) throws IOException {
		int total = 0;
		
		for (AbstractList<Integer> l : inds.values()) {
			total += l.size();
		}
		
		int globalCount = 0;
		
		// Keys are read in the map's iteration order, which decides where each file's columns fall
		// in the matrix.
		for (int ind1 : inds.keySet()) {
			System.out.println("Reading from file " + ind1 + " : sample " + globalCount);
			
			BufferedReader br = OutputUtilities.openGZipInput(getRoot() + "expression/hsa/Cancer/ExpO/GSE2109_series_matrix-" + ind1 + ".txt.gz");
			
			String line = br.readLine();
			String[] toks = null;
			
			while (line != null) {
				String[] stoks = line.split("\t");
				
				// The token array from the accession line, one slot per column, is reused as the
				// split buffer for every data row.
				if (stoks[0].equals("!Sample_geo_accession")) {
					toks = line.split("\t");
				}
				
				if (stoks[0].equals("!series_matrix_table_begin")) {
					break;
				}
				
				line = br.readLine();
			}
			
			// The first read skips the column-header row after the table-begin marker, and the
			// second lands on the first data row.
			line = br.readLine();
			line = br.readLine();
			
			// Rows are created only while the matrix is empty (the first file); later files write
			// into existing rows by position, so every file must list probes in the same order.
			boolean addRows = expData.getProbeIds().isEmpty();
			
			int rowCount = 0;
			
			while (line != null) {
				Strings.splitIntoBuffer(line, "\t", toks);
				
				if (toks[0].equals("!series_matrix_table_end")) {
					break;
				}
				
				float[] prof = null;
				
				if (addRows) {
					String probe = toks[0].replace("\"", "").trim();
					prof = new float[total];
					
					expData.addRow(probe, probe, prof);
				} else {
					prof = expData.getDataRow(rowCount);
				}
				
				int localCount = globalCount;
				
				for (int ind2 : inds.get(ind1)) {
					// The +1 skips the probe-ID column, so sample index 0 is the first data
					// column.
					float value = Float.parseFloat(toks[1+ind2]);
					prof[localCount++] = value;
				}
				
				line = br.readLine();
				rowCount++;
			}
		
			br.close();
			
			// Moves the column offset past this file's samples so the next file fills the
			// following columns.
			globalCount += inds.get(ind1).size();
		}
	}
	
	
	public void analyzeGradeTTests () throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor DegasFinder(String, int, int, int, int, int, float, float, DegasFinder.DegasAlgorithm, int, DegasFinder.DysregulationDirection, String, String, String, int, float) is undefined\n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	public void loadSession () throws IOException {
		SubsetAnalyzer analyzer = new SubsetAnalyzer ();
		analyzer.loadSession("sessions/expo.zip", new ProgressManager(false), true);
		
		ModuleSet modules = analyzer.getSubsetManager(0);
		
		// Modules come in groups of four; prefix the up/down ones with the tissue name
		for (int k=0; k<(modules.size()/4); k++) {
			// The tissue is the first word of each group's first title; for "Breast ..." the third
			// and fourth titles become "Breast up ..." and "Breast down ...". Integer division
			// skips a trailing group of fewer than four.
			String tissue = modules.getSubset(4*k).getTitle().split(" ")[0];
			
			modules.getSubset(4*k+2).setTitle(tissue + " up " + modules.getSubset(4*k+2).getTitle());
			modules.getSubset(4*k+3).setTitle(tissue + " down " + modules.getSubset(4*k+3).getTitle());
		}
		
		analyzer.startViewer();
	}
	
	
	public static final void main (String[] args) throws IOException {
		ExpOParsing script = new ExpOParsing ();
		
		// A command argument is required; any value other than "load" or "find" does nothing.
		String command = args[0];
		
		if (command.equals("load")) {
			script.loadSession();
		} else if (command.equals("find")) {
			script.analyzeGradeTTests();
		}
	}

}

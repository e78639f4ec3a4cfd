/*
 * Reads wig signal files and keeps only the values inside given regions, either per position or
 * averaged per region. readWig streams one file and walks each chromosome's regions in sorted
 * order alongside the positions. It also keeps a rolling window of recent values from which
 * medians are taken. generateArray calls readWig once per file with averaging off and lays the
 * results out as a matrix, with one row per chrom:position key and one column per file.
 */
package edu.mitetix.compbio.tracks;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class WigExtractor {
		
	/** Splits a line on whitespace; compiled once, as every data line is split. */
	private static final Pattern WHITESPACE = Pattern.compile("\\s");
	
	/**
	 * Builds a matrix with one column per wig file, filled only at the positions within the given coordinates
	 * @throws IOException 
	 */
	public ExtendedDataMatrix generateArray(String[] names, String[] filenames, OutputUtilities.CompressionType compType, Map<String, SortedMap<GenePositionInfo, String>> coords) throws IOException {
		
		// Column k holds the values from filenames[k] under title names[k], so the two arrays must
		// line up.
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outMat.setConditionTitles(names);
		
		int count = 0;
		for (String filename : filenames) {
			// With averaging off, keys are chrom:position strings and the window size of 5 has no
			// effect on the values.
			Map<String, Float> wig = readWig(filename, compType, coords, false, 5, null);
			float[] prof = null;
			for (String pos : wig.keySet()) {				
				String id = pos;
				float val = wig.get(pos);
				int ind = -1;
				
				if (outMat.getProbeIdsSet().contains(id)) {
					ind = outMat.getProbeIndex(id);
					prof = outMat.getDataRow(ind);
				} else {
					// A position first seen in a later file gets a new row that stays NaN in the
					// columns of files that lacked it.
					prof = new float[names.length];
					Arrays.fill(prof, Float.NaN);
				}
				// count is the index of the current file, so each file fills only its own column.
				prof[count] = val;
				
				if (ind == -1) {
					outMat.addRow(id, id, prof);
				}
			}			
			count ++;			
 		}

		return outMat;
	}
	
	/**
	 * Currently only a single-span version supported
	 * @param filename the wig file
	 * @param compType the compression of the file
	 * @param coords the regions of interest per chromosome
	 * @param computeAverage whether to average the window medians per region instead of reporting single positions
	 * @param windowSize  - for the moving median
	 * @param countMap if not null, receives the number of positions averaged per region
	 * @return values by region id, or by chrom:position when not averaging
	 * @throws IOException
	 */
	public Map<String, Float> readWig(String filename, OutputUtilities.CompressionType compType, Map<String, SortedMap<GenePositionInfo, String>> coords, boolean computeAverage, int windowSize, Map<String, Integer> countMap) throws IOException {
		
		HashMap<String, Float> outMap = new HashMap<String, Float>();
		BufferedReader br = OutputUtilities.openInput(filename, compType);		
		try {
		String line = "";
		int span = 1;
		String chrom = "";
		boolean interestedInChrom = false;
		String nextID = null;
		GenePositionInfo nextPos = null;
		// iter walks the current chromosome's regions in key order. nextPos and nextID hold the
		// region currently being filled.
		Iterator<GenePositionInfo> iter = null;
		String[] stoks = new String[10];
		String[] ttoks = new String[2];
		// When averaging, curSum and curCount accumulate window medians for the current region.
		float curSum = 0;
		int curCount = 0;
		// Circular buffer of the last windowSize values. It starts as zeros and is not cleared on
		// a new chromosome, so early medians include zeros or values from before.
		float[] window = new float[windowSize];
		float[] windowCopy = new float[windowSize];
		int windowPos = 0;		
		String[] ftoks = new String[2];
		
		while (line != null) {
			line = br.readLine();
			if (line == null) {
				break;
			}
			if (line.charAt(0) == '#') {
				continue;
			}
			// Data lines are expected as a position and a value separated by a tab with no spaces,
			// because only the first space-separated token is split on the tab below.
			Strings.splitIntoBuffer(line, " ", stoks);
			ftoks[0] = WHITESPACE.split(line)[0];
	
			if (ftoks[0].equals("browser")) {
				continue;
			}
			
			// Track lines are printed and otherwise ignored.
			if (ftoks[0].equals("track")) {
				System.out.println(line);
				continue;
			}
			
			// Only variableStep headers set the chromosome. Their key=value pairs are parsed, and
			// any other tokens are ignored.
			if (ftoks[0].equals("variableStep")) {
				String[] toks = line.split("\\s");
				for (int k = 1; k < toks.length; k ++) {					
					String[] keyvalue = toks[k].split("=");
					if (keyvalue.length >= 2) {
						if (keyvalue[0].equals("chrom")) {
							// Before switching chromosome, the average of the region in progress
							// is stored.
							if (computeAverage && interestedInChrom) {
								storeAverage(outMap, countMap, nextID, curSum, curCount);
							}
							curSum = 0;
							curCount = 0;
							chrom = keyvalue[1];
							interestedInChrom = false;
							// Chromosomes absent from coords are skipped until the next header.
							// Each listed chromosome needs at least one region, because the first
							// is taken at once.
							if (coords.containsKey(chrom)) {
								interestedInChrom = true;
								iter = coords.get(chrom).keySet().iterator();
								nextPos = iter.next();
								nextID = coords.get(chrom).get(nextPos);
							}							
						} else if (keyvalue[0].equals("span")) {
							span = Integer.parseInt(keyvalue[1]);
						}
					}
				}
			} else if (interestedInChrom) {
				Strings.splitIntoBuffer(stoks[0], "\t", ttoks);
				long pos = Long.parseLong(ttoks[0]);
				
				// Every value on a wanted chromosome enters the window, even outside regions, so
				// the median at a region's first position also reflects the values just before it.
				window[windowPos] = Float.parseFloat(ttoks[1]);
				windowPos = (windowPos + 1) % windowSize;
				
				// Regions are half-open: a position counts when start <= pos < end. For example,
				// with start 100 and end 200, position 150 counts and position 200 closes the
				// region. Positions must rise within a chromosome for this walk to work.
				if (pos >= nextPos.getStart()) {
									
					if (pos >= nextPos.getEnd()) {
						if (computeAverage) {
							storeAverage(outMap, countMap, nextID, curSum, curCount);
						}
						// Skips every region that ends at or before pos, resetting the sums for
						// each. Once no regions remain, the rest of the chromosome is ignored.
						while (pos >= nextPos.getEnd()) {
							if (iter.hasNext()) {
								nextPos = iter.next();
								
								nextID = coords.get(chrom).get(nextPos);
								
								curCount = 0;
								curSum = 0;
							
							} else {
								interestedInChrom = false;
								break;
							}
						}
					}
					if (interestedInChrom && pos >= nextPos.getStart()) {
						
						if (computeAverage) {
							// copy, take the median and proceed
							for (int i = 0; i < windowSize; i ++) {
								windowCopy[i] = window[i];
							}
							// Sorting a copy leaves the window's order intact. Index windowSize/2
							// is the middle, e.g. index 2 of 5.
							Arrays.sort(windowCopy);
							curSum += windowCopy[windowSize / 2];				
							curCount ++;
						} else {							
							// Without averaging, the raw value is kept under chrom:position, not
							// the median.
							outMap.put(chrom + ":" + pos, Float.parseFloat(ttoks[1]));
						}
					}
				}
			}			
		}
		// Stores the last region's average at the end of the file.
		if (computeAverage && interestedInChrom) {
			storeAverage(outMap, countMap, nextID, curSum, curCount);
		}
		} finally {
			br.close();
		}
		
		return outMap;
	}
	
	private static void storeAverage(Map<String, Float> outMap, Map<String, Integer> countMap, String id, float sum, int count) {
		// Regions with no counted positions, or with no id, produce no entry.
		if (id != null && count > 0) {
			outMap.put(id, sum / count);
			if (countMap != null) {
				countMap.put(id, count);
			}
		}
	}
	
	public static final void main(String[] args) throws IOException {
		
		// Builds one name and one file path per cell type and sub type pair. It then extracts one
		// chr21 region labelled "1" from each file and writes the resulting matrix tab-delimited.
		String[] cellTypes = {"Gm12878"};
		
		String[] subTypes = {"CytosolLongnonpolya", "CytosolLongpolya", "NucleusLongnonpolya", "NucleusLongpolya"};
		String[] names = new String[cellTypes.length * subTypes.length];
		String[] filenames = new String[cellTypes.length * subTypes.length];
		
		int count = 0;
		for (String cellType : cellTypes) {
			for (String subType : subTypes) {
				names[count] = cellType + ":" + subType;
				filenames[count] = "C:\\Documents and Settings\\Administrator\\My Documents\\data\\EncodeAffyRnaChip\\wgEncodeAffyRnaChipFiltRawSignal" + cellType + subType + ".wig.gz"; 
				count ++;
			} 
			
		}
		
		Map<String, SortedMap<GenePositionInfo, String>> coords = new HashMap<String, SortedMap<GenePositionInfo, String>>();
		TreeMap<GenePositionInfo, String> map = new TreeMap<GenePositionInfo, String>();
		map.put(new GenePositionInfo("chr21", 29593608L, 29640340L, '+'), "1");
		coords.put("chr21", map);
		
		WigExtractor wig = new WigExtractor();
		
		ExtendedDataMatrix mat = wig.generateArray(names, filenames, OutputUtilities.CompressionType.GZIP, coords);
		mat.writeTabDelimited("lincs/BACH1.txt");
		
	}
}

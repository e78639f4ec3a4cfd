/*
 * Collects gene sets as a list of string sets. parseGeneSet reads a tab-separated file with one
 * set per line. In reverse order it instead reads lines of a gene followed by its pathways and
 * inverts them into one set per pathway. extractGeneSetsFromSetsContainer copies sets from a
 * GeneSetsContainer. All of these append to the shared allSets list, alongside urls or setNames.
 * When convert is set, buildConvertMap has to run first, because every gene token is then looked
 * up in convertMap.
 */
package edu.mitetix.compbio.io;

import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class GeneSetsReader {
	
	
	String conversionFilePath = "";
	
	private static final String TAB = "\t";
	
	HashMap<String,String> convertMap = new HashMap<String,String>();
	
	/**
	 * Maps each pathway key to the genes listed with it. It is an instance field, so its contents
	 * carry over into later reverse-order parses.
	 */
	HashMap<String,HashSet<String>> reverseOrderMap = new HashMap<String,HashSet<String>>();
	
	/**
	 * For parseGeneSet, entry i pairs with urls entry i. For extractGeneSetsFromSetsContainer,
	 * entries pair with setNames instead.
	 */
	ArrayList<HashSet<String>> allSets = new ArrayList<HashSet<String>>();
	
	ArrayList<String> urls = new ArrayList<String>();
	
	ArrayList<String> setNames = new ArrayList<String>();
	
	boolean convert = false;
	
		
	public GeneSetsReader(String conversionFilePath , boolean convert) {
		this.conversionFilePath = conversionFilePath;
		this.convert = convert;
	}
	
	
	private HashSet<String> buildTargetSet(String geneSetLine) throws IOException {
		
		HashSet<String> targetSet = new HashSet<String>();
		String[] toks = geneSetLine.split(TAB);
		
		// Fields 0 and 1 are skipped, and field 1 is the URL. A line with fewer than three fields
		// gives an empty set.
		for (int i = 2 ; i < toks.length ; i++) {
			
			// A token missing from convertMap adds null to the set.
			if (convert) 
				targetSet.add(convertMap.get(toks[i]));
			else
				targetSet.add(toks[i]);
		}
		
		return targetSet;
	}
	
	public String getUrl(String line) {
		
		String[] split = line.split(TAB);
		
		// Returns the second tab field, or null for a line without a tab.
		if (split != null && split.length >= 2) 
			return split[1];
		else
			return null;
		
	}
	
	public void buildConvertMap() throws IOException {
		
		File convFile = new File(conversionFilePath);
		
		if (convert && !(convFile.exists())) {
			throw new FileNotFoundException();
		}
		
		try (BufferedReader br = new BufferedReader(new FileReader(conversionFilePath))) {
			String line = "";
			Random randomGenerator = new Random();
		
			while (line != null) {
			
				line = br.readLine();
			
				if (line == null)
					break;
			
			
				String[] toks = line.split(TAB);
				// Lines with a single field are ignored. A line with exactly two fields maps the
				// first to the second.
				if (toks.length  == 2) {
					convertMap.put(toks[0], toks[1]);
				}
			
				else if (toks.length > 2) {
					// several candidate targets: pick one of them at random
					int randomInt = randomGenerator.nextInt(toks.length - 1);
					// nextInt(toks.length - 1) returns 0 to length - 2, so the chosen index runs
					// from 1 to length - 1. With four fields, one of fields 1, 2 or 3 is taken.
					// Calling this method again may pick differently.
					convertMap.put(toks[0], toks[randomInt + 1]);
				}
			}
		}
	}
	
	public void addPthwaysToMap(HashMap<String, HashSet<String>> reverseOrderMap, String gene2pathwaysLine) {
		
		// Splits on any whitespace, unlike the tab-split forward format. The first token is the
		// gene, and each later token is a pathway key. For example, "g1 p1 p2" adds g1 to the sets
		// of p1 and p2, converted first if convert is set.
		String[] toks = gene2pathwaysLine.split("\\s+");
	
		for (int i = 1 ; i < toks.length ; i++) {			
			if (reverseOrderMap.containsKey(toks[i])) {
				if (convert) {
					reverseOrderMap.get(toks[i]).add(convertMap.get(toks[0]));
				}
				else {
					reverseOrderMap.get(toks[i]).add(toks[0]);
				}
			}	
			else {
				reverseOrderMap.put(toks[i],new HashSet<String>());
				if (convert) {
					reverseOrderMap.get(toks[i]).add(convertMap.get(toks[0]));
				}
				else{
					reverseOrderMap.get(toks[i]).add(toks[0]);
				}
			}
		}
	}
	
	public void extractGeneSetsFromSetsContainer(GeneSetsContainer cont) {

		int numOfSets = cont.countSets();
		
		for (int i =0 ; i < numOfSets ; i++) {
			
			GeneSet geneSet = cont.getSet(i);
			
			// Fills setNames but not urls.
			setNames.add(geneSet.getName());
			HashSet<String> targetSet = new HashSet<String>();
			AbstractList<String> geneIDs = geneSet.getGeneIds();
			
			for (String id : geneIDs) {
				targetSet.add(id);
			}
	
			allSets.add(targetSet);
		}
	}	
	
	public void parseGeneSet(String geneSetsFilePath  , boolean reverseOrder) throws IOException {
		
		File geneSetFile = new File(geneSetsFilePath);
		
		if (!(geneSetFile.exists())) {
			throw new FileNotFoundException();
		}
		
		try (BufferedReader br = new BufferedReader(new FileReader(geneSetsFilePath))) {
			String line = "";
		
		
			while (line != null) {
			
				line = br.readLine();
			
				if (line == null) {
					break;
				}

				// Forward lines become sets at once. Reverse lines only accumulate until the whole
				// file has been read.
				if (!reverseOrder) {
					HashSet<String> targetSet = buildTargetSet(line);
					urls.add(getUrl(line));
					allSets.add(targetSet);
				}
			
				else {
					addPthwaysToMap(reverseOrderMap, line);	
				}

			}
		
		}
		// Each pathway becomes one set, with its key stored as the URL. The order is HashMap
		// iteration order, which is unspecified.
		if (reverseOrder) {
			
			for (String key : reverseOrderMap.keySet()) {				
				allSets.add(reverseOrderMap.get(key));
				urls.add(key);
			}			

		}

	}
	
	
	public HashMap<String, String> getConvertMap() {
		return convertMap;
	}

	/**
	 * These getters return the internal lists themselves, so callers see, and can change, the
	 * reader's state.
	 */
	public ArrayList<HashSet<String>> getAllSets() {
		return allSets;
	}

	
	
	public ArrayList<String> getUrls() {
		return urls;
	}

	public ArrayList<String> getSetNames() {
		return setNames;
	}
	
	
	
	
}

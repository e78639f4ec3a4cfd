package edu.mitetix.compbio.algorithm;

import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;

import java.io.File;
import java.io.FileWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Set;

public class GeneSetAlgo  extends Algorithm {

	// input parameter names
	static public final String THRESH_PVAL_INPUT = "Threshold p-value";
	static public final String GENE_SETS_INPUT = "Gene groups";
	static public final String BG_SET_INPUT = "Background set";

	/**
	 * clusters and background set to be analyzed.
	 */
	protected GeneSetsContainer geneSets;
	protected Set<String> bgSet;
	
	/**
	 * threshold p-value cutoff.
	 */
	protected float threshPVal;
	
	/**
	 * Defines fill parameters of algorithm input.
	 */
	protected void defineInputConstraints() {
		input.setGeneralParam(GENE_SETS_INPUT, true);
		input.setGeneralParam(BG_SET_INPUT, true);	
		// Required, and limited to the range 0 to 1.
		input.setFloatParam(THRESH_PVAL_INPUT, 0, 1, true);
	}

	/**
	 * Extract all input variables (assumes @see defineInputConstraints was executed).
	 */
	protected boolean extractInput() {
		// Nothing is read until every required parameter is set.
		if (!input.isInputReady())
			return false;
		
		try {
			threshPVal = input.getFloatVal(THRESH_PVAL_INPUT);
			geneSets = (GeneSetsContainer) input.getVal(GENE_SETS_INPUT); 
			bgSet = (Set<String>) input.getVal(BG_SET_INPUT);	
			
			return true;
		}
		catch (ClassCastException cce) {
			cce.printStackTrace();
			errMsg = "Unexpected parameter " + cce;
			return false;
		}
	}
	
	/**
	 * helper method to write input sets to file in input for algorithm table (id x setNum) format.
	 * 
	 * TODO: need to make sure that setNum's are continuous from 1! 
	 * 	i.e., if given sets are enumerated 1,2,5,10 then write file with expected enumeration 1,2,3,4.
	 * 
	 * @param inFileName output file path
	 * @return true on success
	 */
	protected boolean writeGeneSets(String inFileName) {
		try (FileWriter out = new FileWriter(new File(inFileName))) {
				
			int numOfSets = geneSets.countSets();
			for (int i = 0; i < numOfSets; i++) {
				GeneSet set_i = geneSets.getSet(i);
				int setSize = set_i.size();
				AbstractList IDs = set_i.getGeneIds();
					
				int idsLength = IDs.size();
				for (int j = 0; j < idsLength; j++) {
					// One "id<TAB>setNumber" line per gene. The set number is the set's position
					// in the container plus 1, so numbering always runs 1, 2, 3 and so on.
					out.write(IDs.get(j).toString() + "\t" + (i+1) + "\n");
				}			
			}
	
			return true;		
		}
		
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * helper method to write background set into file.
	 * 
	 * @param inFileName output file path
	 * @return true on success
	 */
	protected boolean writeBgSet(String inFileName) {
		try (FileWriter out = new FileWriter(new File(inFileName))) {
				
			
			int setSize = bgSet.size();
			Iterator iter = bgSet.iterator();
				
			while (iter.hasNext()) {
				// One id per line, in the set's iteration order.
				out.write(iter.next().toString() + "\n");
			}			
	
			return true;		
		}
		
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
}

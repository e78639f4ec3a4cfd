/*
 * Parses a delimited text file of gene-to-set rows into GeneList sets and adds the sets to a
 * container. Each row's gene ID can be mapped through an ID conversion map, is looked up in the
 * gene universe list or added to it, and is added once to the set named by the row's label field.
 * Sets reach the container in the order their labels first appear. setDelimiter and
 * setIdConversionMap take effect only if called before parsing, and getSuccess, getMsg and
 * hasSymbols report on the last parse.
 */
package edu.mitetix.compbio.util;

import edu.mitetix.compbio.ds.GeneData;
import edu.mitetix.compbio.ds.GeneList;
import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads gene set definition information from a file, adds to the GeneSetsContainer.
 * Each line is expected to contain 2 or 3 fields (separated by a
 * configurable delimiter, tab by default),
 * in the following order: "gene ID", optionally "gene name" or
 * "gene symbol", and "set name". Any line with a single
 * field will cause an error.
 * 
 */

public class GeneSetsReader {
	
	 private String fileName;
	 /**
	  * Set to true after a full parse, and to false on a one-field row or any exception.
	  */
	 private boolean success = true;
	 /**
	  * Starts true and is cleared by any two-field row, so it tells whether every parsed row had a
	  * symbol column. It is never reset between calls.
	  */
	 private boolean hasSymbols = true;
	 /**
	  * Filled only for a one-field row and never cleared, so a later good parse keeps the old
	  * text.
	  */
	 private String msg = "";
	 private String delim = "\t";	 
	
	 /**
	  * When set, a row whose ID has no entry in the map is skipped.
	  */
	 private Map<String, String> idConversionMap;
	 
	/**
     * Given a file, adds sets from this file to the gene sets container.
     */
    public void parseSetsFile(String inFileName,GeneSetsContainer inContainer,
    									GeneList inGeneUniv){    	
    	Hashtable<String,GeneSet> nameToSetMap = new Hashtable<String,GeneSet>();
    	// Keeps labels in first-seen order, which the Hashtable does not keep.
    	ArrayList<String> setLabelsByOrder = new ArrayList<String>();
    	fileName = inFileName;
        try (FileReader fis = new FileReader(inFileName);
             BufferedReader bfr = new BufferedReader(fis)){
            int line = 0;
            String nextLine;                    
            while ((nextLine = bfr.readLine())!=null){
            	line++;

                String[] lineArr = StringOps.split(nextLine, delim);

                // A one-field row stops parsing at once and adds no sets to the container, though
                // genes from earlier rows are already in the universe.
                if (lineArr.length<2){
                	msg = "Unexpected file format, line #"+line+" contains one field (expecting <gene ID> <set title>).";
                	success=false;
                	return;
                }
                
                String geneId = lineArr[0];
                
                // A failed lookup yields null, and the check below then skips the row.
                if (idConversionMap != null) geneId = idConversionMap.get(geneId);
                
                int debug = 0;
                if (geneId == null) continue;
                
                String geneSymbol = "";                    
                int posOfSetLabel = 1;
                                       
                // Rows with more than two fields take the second field as symbol and the third as
                // label, and any further fields are ignored. For example, "g1\tABC\tset7" gives
                // symbol ABC and label set7, while "g1\tset7" gives an empty symbol.
                if (lineArr.length>2){
                    geneSymbol = lineArr[1];
                    posOfSetLabel = 2;
                }else{
                	hasSymbols=false;
                }                    
                String setLabel = lineArr[posOfSetLabel];
                
                if (!setLabelsByOrder.contains(setLabel)){
                	setLabelsByOrder.add(setLabel);
                }
                
                // A gene already in the universe keeps its stored symbol. A new one is created
                // with this row's symbol, which is empty for two-field rows.
                GeneData nextGene = (GeneData)inGeneUniv.get(geneId);
                if (nextGene == null){
                	nextGene = new GeneData (geneId,geneSymbol,null);
                	inGeneUniv.add(nextGene);
                }
                GeneList set = (GeneList)nameToSetMap.get(setLabel);
                if (set == null){
                	set = new GeneList (setLabel);
                	nameToSetMap.put(setLabel,set);
                }
                // Repeated rows for the same gene and set add the gene only once.
                if(!set.contains(nextGene)){
                	set.add(nextGene);
                }
                                
            }
            bfr.close();
            fis.close();
            Iterator iter = setLabelsByOrder.iterator();
            while(iter.hasNext()){
            	inContainer.addSet(nameToSetMap.get(iter.next().toString()));
            }
            success = true;
            
        }catch (Exception e){
        	e.printStackTrace();
        	success = false;
        }
        
    }
    
    private void sortSetLabels(Object[] inLabels){
    	for (int i=0;i<inLabels.length;i++){
    		inLabels[i] = new SetLabel(inLabels[i]);
    	}
    	Arrays.sort(inLabels);
    	for (int i=0;i<inLabels.length;i++){
    		inLabels[i] = ((SetLabel)inLabels[i]).toString();
    	}
    }
    
	public String getFileName() {		
		return fileName;
	}
	public boolean hasSymbols(){
		return hasSymbols;
	}
	public boolean getSuccess(){
		return success;
	}
    
	class SetLabel implements Comparable{
		private String label;
		private boolean isIntLabel;
		
		public SetLabel(Object inLabel){
			label = inLabel.toString();
			isIntLabel = StringOps.isParsableToInt(label);
		}
		
		/**
		 * Integer labels are ordered numerically and before
		 * non-integer labels, which are ordered lexicographically.
		 */
		public int compareTo(Object arg0) {
			if (!(arg0 instanceof SetLabel)) return -1;
			String arg0Str = ((SetLabel)arg0).toString();
			boolean inArg0Int = 
				StringOps.isParsableToInt(arg0Str);
			if (this.isIntLabel && inArg0Int){ 
				return (Integer.valueOf(label)).compareTo(Integer.valueOf(arg0Str));
			}
			if (this.isIntLabel && !inArg0Int){
				return -1;
			}
			if (!this.isIntLabel && inArg0Int){
				return 1;
			}
			return label.compareTo(arg0Str);
		}
		public String toString(){
			return label;
		}
		
	}



	public String getMsg() {
		return msg;
	}



	public void setDelimiter(String delim) {
		this.delim = delim;
		
	}

	public void setIdConversionMap(Map<String, String> idConversionMap) {
		this.idConversionMap = idConversionMap;
	}
		
}

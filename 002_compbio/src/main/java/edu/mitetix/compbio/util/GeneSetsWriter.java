/*
 * Writes gene sets from a container to text files. writeSets emits one tab-separated row of ID,
 * symbol and label for each gene of every set, and writeSet emits the IDs of one chosen set, one
 * per line. Both print the stack trace of any exception and return false.
 */
package edu.mitetix.compbio.util;

import edu.mitetix.compbio.ds.GeneSet;
import edu.mitetix.compbio.ds.GeneSetsContainer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;

/**
 * Class that writes the genes of the sets in a
 * GeneSetsContainer to a file.
 * 
 */
public class GeneSetsWriter {
	
	//false on error
	public boolean writeSets(String inFileName, 
								 GeneSetsContainer sets,					
					             boolean useNamesAsIDs){
		try{
			File res = new File (inFileName);
			FileWriter out = new FileWriter(res);
			
			int numOfSets = sets.countSets();
			
			AbstractList geneIDs;
			
			for (int i=0;i<numOfSets;i++){
				GeneSet set_i = sets.getSet(i);
				geneIDs = set_i.getGeneIds();
				int size = geneIDs.size();
				// By default a set is labelled with its 1-based position, so the set at index 0 is
				// written as "1". With useNamesAsIDs the set name is used instead.
				String setLabel = Integer.toString(i+1);
				if (useNamesAsIDs){
					setLabel = set_i.getName();
				}
				for (int j=0;j<size;j++){
					String geneId = geneIDs.get(j).toString();
					String geneSymbol = set_i.getGeneSymbol(geneId);
					// A missing symbol is written as an empty field so that each row keeps three
					// fields, which GeneSetsReader reads as ID, symbol and label.
					if (geneSymbol == null){
						geneSymbol = "";
					}
					
					out.write(geneIDs.get(j).toString()+
							  "\t"+
							  geneSymbol+
							  "\t"+
							  setLabel+
							  "\n");
				}				
			}										
			
			out.flush();
			out.close();
		
			return true;
	
		}catch (IOException ioe){
			ioe.printStackTrace();
			return false;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	public boolean writeSet(String inFileName, 
							 GeneSetsContainer sets,
							 String setID,
				             boolean useNamesAsIDs){
		try{
			File res = new File (inFileName);
			FileWriter out = new FileWriter(res);			
			
			GeneSet setToWrite = null;
			if (useNamesAsIDs){
				setToWrite = sets.getSet(setID);
			}else{
				// Without names, setID must parse as an int and is passed unchanged to
				// getSet(int). A non-numeric ID throws, and the method returns false.
				setToWrite = sets.getSet(Integer.parseInt(setID));
			}
			
			AbstractList<String> geneIDs = setToWrite.getGeneIds();
			
			
			for (String id:geneIDs)
				out.write(id+"\n");										

			out.flush();
			out.close();			
			return true;
	
		}catch (IOException ioe){
			ioe.printStackTrace();
			return false;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}	
	
}

/*
 * Turns FASTA text into BasicSequence objects in file order: each '>' line opens an entry whose
 * header is the rest of that line, and the non-blank lines after it are joined without separators
 * into its sequence.
 */
package edu.mitetix.compbio.sequence;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Parser for FastA entries.  
 *      
 */
public class FastaParser {
    
    public static BasicSequence[] parseSequences(BufferedReader br) throws IOException {
		
        String curHeader = "", curSeq = "";
		StringBuffer curBuffer = new StringBuffer();
		
        String line = "";
		ArrayList seqs  = new ArrayList();
		while (line!=null) {
			line = br.readLine();
			if (line==null) break;
			if (line.equals("")) continue;
			if (line.charAt(0)=='>') {
				// An entry with no sequence text is dropped, and any text before the first '>' is
				// kept under an empty header.
				if (curBuffer.length()>0) {
					seqs.add(new BasicSequence(curHeader, curBuffer.toString()));
				}
				curHeader = line.substring(1);
				curBuffer.delete(0,curBuffer.length());
			} else {
				curBuffer.append(line);
			}	
		}
		if (curBuffer.length()>0)
		    seqs.add(new BasicSequence(curHeader, curBuffer.toString()));
				
		BasicSequence[] outSeqs = new BasicSequence[seqs.size()]; 
		seqs.toArray(outSeqs);
		
        return outSeqs;        
    }
	
}

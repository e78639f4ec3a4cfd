/*
 * Streams FASTQ from standard input to standard output, keeping only records whose read ID is in
 * the set loaded from the first argument. It prints the loaded, filtered and retained counts to
 * standard error.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;

public class FilterFASTQByReadIDs {

	public static final void main(final String[] args) throws IOException {
		
		final HashSet<String> readIds = new HashSet<String>(OutputUtilities.readIds(args[0],1));

		System.err.println("Loaded " + String.format("%,d", readIds.size()));
		
        int filtered = 0;
        int retained = 0;

    	BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(System.out));
    	
    	// Each record is taken as exactly four lines, and the loop ends when a header line is
    	// null.
    	while(true) {
    	
    		final String line1 = br.readLine();
    		if (line1==null)
    			break;
    		final String line2 = br.readLine();
    		final String line3 = br.readLine();
    		final String line4 = br.readLine();
    		
    		// The ID is the header without its first character ('@'), up to the first space, so
    		// "@r1 1:N" matches "r1".
    		final String id = line1.substring(1).split(" ")[0];
    		
    		if (readIds.contains(id)) {
    			retained++;
    			bw.write(line1);
    			bw.write("\n");
    			bw.write(line2);
    			bw.write("\n");
    			bw.write(line3);
    			bw.write("\n");
    			bw.write(line4);
    			bw.write("\n");
    		}
    		else {
    			filtered++;
    		}
    	}
    	br.close();
    	bw.close();
    	
		System.err.println("Filtered " + String.format("%,d", filtered));
		System.err.println("Retained " + String.format("%,d", retained));
    	
	}
}

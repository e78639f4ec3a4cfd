/*
 * Keeps only those entries of a human BED file whose IDs appear in an ID list and writes them as a
 * new BED file. The arguments are: input BED, ID file, output BED; "-bed6" may appear anywhere
 * among them.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.lincs.LincUtils;

public class FilterBedByIDs {

	public static final void main(final String[] args) throws IOException {
		
		final AbstractList<String> argList = new ArrayList<String> ();
		boolean bed6 = false;
		
	    for (int i=0; i<args.length; i++) {
	    	
	    	if (args[i].equals("-bed6"))
	    		bed6 = true;
	    	else 
	    		argList.add(args[i]);
	    }
		
	    // The third argument is the negation of the -bed6 flag.
	    final LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), argList.get(0), !bed6);
		
		final AbstractList<String> ids = OutputUtilities.readIds(argList.get(1));
		
		db.retainAll(ids);
		
		LincUtils.writeBEDFile(db, argList.get(2), "", true);
	}
}

/*
 * Keeps the FASTA sequences whose IDs are in a list and writes them out; arguments are input FASTA
 * (gzip read when it ends in ".gz"), ID file, output.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

public class FilterFastaByIDs {

	public static final void main(final String[] args) throws IOException {
		
		final BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[0], 
				args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
		
		final AbstractList<String> ids = OutputUtilities.readIds(args[1]);
		
		seqs.retainSequences(ids);
		
		seqs.writeSequences(args[2]);
	}
}

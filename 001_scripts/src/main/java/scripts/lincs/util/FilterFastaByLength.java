/*
 * Copies FASTA sequences whose length lies within an inclusive range to a new file; arguments are
 * input (gzip when ".gz"), minimum, maximum, output.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

public class FilterFastaByLength {

	public static final void main(final String[] args) throws IOException {
		
		final FilterFastaByLength script = new FilterFastaByLength();
		
		final BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[0], 
				args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
		
		int minLen = Integer.parseInt(args[1]);
		int maxLen = Integer.parseInt(args[2]);
		
		final BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		
		for (final String header: seqs.getAllHeaders()) {
			// A header can map to several sequences, and each is tested on its own; with bounds 20
			// and 30, lengths 20 and 30 pass and 31 does not.
			for (final BasicSequence seq: seqs.getSequence(header)) {
				if (seq.getSeq().length()>=minLen && seq.getSeq().length()<=maxLen) {
					outSeqs.addSequence(seq);
				}
			}
		}
		
		outSeqs.writeSequences(args[3]);
	}
}

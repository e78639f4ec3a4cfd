/*
 * Copies from a FASTA file (args[0], gzip when the name ends in ".gz") only the records whose ids
 * are listed in args[1]. It leaves out any record whose sequence is the text "Sequence
 * unavailable" and writes the rest to args[2].
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FetchSequences {
	public static final void main(String[] args) throws IOException{
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[0], args[0].endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED);
		Set<String> ids = new HashSet<String>(OutputUtilities.readIds(args[1]));
		seqs.retainSequences(ids);
		BasicSequenceContainer seqsToWrite = new BasicSequenceContainer();
		
		// Leading and trailing whitespace is trimmed before the comparison, so padded copies of
		// the placeholder text are dropped as well.
		for(BasicSequence seq:seqs.getSequences())
			if(seq.getSeq().trim().equals("Sequence unavailable"))
				continue;
			else
				seqsToWrite.addSequence(seq);
		
		seqsToWrite.writeSequences(args[2]);
	}
}

/*
 * Copies selected records of a FASTA file into a new FASTA file, keeping those whose header
 * contains the chosen accession marker; args[0] picks the mode, args[1] is the input and args[2]
 * the output, each read or written as gzip when its name ends in .gz.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.IOException;

/**
 * Ad-hoc filtering of a RefSeq FASTA file by accession prefix:
 * NM_ entries (coding) or NR_ entries (noncoding).
 */
public class FilterRefSeqFasta {
		
	public static final void main(String[] args) throws IOException {

		if (args[0].equals("retain_coding")) {
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[1], args[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
			BasicSequenceContainer outSeqs = new BasicSequenceContainer();
			for(String header:seqs.getAllHeaders()) {
				// The test is a substring match anywhere in the header, not a prefix check, and
				// every sequence stored under a matching header is copied.
				if (header.indexOf("NM_")<0) continue;
				for(BasicSequence seq: seqs.getSequence(header)) {
					outSeqs.addSequence(seq);
				}
			}
			outSeqs.writeSequences(args[2], args[2].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		}
		// This is a separate if rather than an else, so a mode naming neither option writes
		// nothing.
		if (args[0].equals("retain_noncoding")) {
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[1], args[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
			BasicSequenceContainer outSeqs = new BasicSequenceContainer();
			for(String header:seqs.getAllHeaders()) {
				if (header.indexOf("NR_")<0) continue;
				for(BasicSequence seq: seqs.getSequence(header)) {
					outSeqs.addSequence(seq);
				}
			}
			outSeqs.writeSequences(args[2], args[2].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		}
	}
}

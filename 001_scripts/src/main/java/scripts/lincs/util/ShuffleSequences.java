/*
 * Writes each FASTA record of the input (read as gzip if the name ends in .gz) to the output. The
 * header is unchanged and the sequence is shuffled by the SegmentationAnalysis method named in the
 * third argument.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;

import scripts.lincs.SegmentationAnalysis;

public class ShuffleSequences {
	public static final void main(final String[] args) throws IOException {
		final BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(args[0], args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
		// valueOf needs the exact enum constant name and throws IllegalArgumentException for any
		// other.
		final SegmentationAnalysis.ShuffleMethod method = SegmentationAnalysis.ShuffleMethod.valueOf(args[2]);
		final BufferedWriter bw = OutputUtilities.openOutput(args[1]);

		for (final BasicSequence seq : seqs.getSequences()) {
			final String scrambled = SegmentationAnalysis.shuffle(seq.getSeq(), method);
			bw.write(">" + seq.getHeader() + "\n" + scrambled + "\n");
		}
		bw.close();
	}
}

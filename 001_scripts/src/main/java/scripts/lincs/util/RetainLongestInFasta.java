/*
 * Keeps one sequence per FASTA header: the longest by default, or the shortest when -shortest
 * appears anywhere among the arguments. The remaining arguments are the input FASTA (read as gzip
 * if it ends in .gz) and the output file.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes a FASTA file and removes all but the longest sequence
 * for each unique header.
 */
public class RetainLongestInFasta {
    public static final void main(String[] args) throws IOException {
        AbstractList<String> argList = new ArrayList<String>();
        boolean shortest = false;
        for (int argInd = 0; argInd < args.length; argInd++) {
            if (args[argInd].equals("-shortest")) {
                shortest = true;
            } else {
                argList.add(args[argInd]);
            }
        }
        BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(argList.get(0), argList.get(0).endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);

        Map<String, String> seq2longest = new HashMap<String, String>();
        for (String header : seqs.getAllHeaders()) {
            for (BasicSequence seq : seqs.getSequence(header)) {
                // Entries whose sequence is this literal placeholder text are skipped, so a header
                // with only such entries is left out of the output.
                if (seq.getSeq().equals("Sequence unavailable")) {
                    continue;
                }
                // The comparison is strict, so on equal lengths the first sequence seen for the
                // header is kept.
                if ((!seq2longest.containsKey(header)) || (shortest ? seq.getSeq().length() < seq2longest.get(header).length() : seq.getSeq().length() > seq2longest.get(header).length())) {
                    seq2longest.put(header, seq.getSeq());
                }
            }
        }
        BufferedWriter bw = OutputUtilities.openOutput(argList.get(1));
        // Headers come out in HashMap iteration order, not input order.
        for (String header : seq2longest.keySet()) {
            bw.write(">" + header + "\n" + seq2longest.get(header) + "\n");
        }
        bw.write("\n");
        bw.close();
    }
}

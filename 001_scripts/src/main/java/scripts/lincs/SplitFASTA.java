/*
 * Writes each sequence of the FASTA file args[0] into its own .fa file in directory args[1], named
 * after the sequence header. It also records one faToNib command per sequence in script.txt in
 * that directory. The script uses bare file names, so it has to be run from inside args[1].
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;

import scripts.ScriptBase;

/**
 * Generates a separate fasta files for every sequence and a bash script for converting to nib
 *
 */
public class SplitFASTA extends ScriptBase {
  
  public static final void main(String[] args) throws IOException {
    BufferedWriter bwScript = OutputUtilities.openOutput(args[1] + "/script.txt");
    try {
      BasicSequenceContainer seqs = new BasicSequenceContainer();
      seqs.readSequences(args[0], OutputUtilities.CompressionType.UNCOMPRESSED);
      System.out.println("Finished reading sequences!");
      for (BasicSequence seq : seqs.getSequences()) {
        // The header is used verbatim as the file name, so sequences sharing a header overwrite
        // one another's file.
        BufferedWriter bw = OutputUtilities.openOutput(args[1] + "/" + seq.getHeader() + ".fa");
        bw.write(">" + seq.getHeader() + "\n");
        bw.write(seq.getSeq() + "\n");
        bw.close();
        bwScript.write("../../UCSC/faToNib " + seq.getHeader() + ".fa " + seq.getHeader() + ".nib\n");
      }
    } finally {
      // Closing in finally writes out script.txt even when reading or a per-sequence write throws.
      bwScript.close();
    }
  }
}

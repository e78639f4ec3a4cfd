/*
 * Reads a sequence file and prints each entry's first sequence as a numbered FASTA record starting
 * at 0. Any sequence that contains a fixed motif is reverse-complemented first, so every
 * motif-bearing sequence is printed in the opposite orientation to the file.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeLinc5 {

	
	public void operate() throws IOException {
		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("C:\\users\\labuser\\Downloads\\download.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		int count=0;
		for (String header : seqs.getAllHeaders()) {
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			if (seq.indexOf("TCTTTTCCAGCAGCAACTTACAGGGA")>-1) {
				seq=AnalyzeTissueConservation.getDNAReverseComplement(seq);
			}
			System.out.println(">"+(count++)+"\n"+seq);
		}
	
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeLinc5 script = new AnalyzeLinc5();
		script.operate();
	}

}

/*
 * Reads one sequence and a list of probes, then upper-cases and reverse-complements each probe. It
 * prints each probe with the index of its first match in the current sequence (-1 when absent) and
 * replaces every match with 20 N characters. The masked sequence is printed at the end.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Set;

import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * A script to mask out RNA FISH probes.
 *
 */
public class MaskProbes {

	
	
	
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("linc00657.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		// Only the first sequence in the file is used.
		String seq = seqs.getSequences().iterator().next().getSeq();
		// The LinkedHashSet drops duplicate probes and keeps file order, which fixes the order of
		// the printed lines.
		Set<String> probes = new java.util.LinkedHashSet<String>(OutputUtilities.readIds("linc00657.probes.txt"));
		for(String probe : probes) {
			probe = probe.toUpperCase();
			probe = AnalyzeTissueConservation.getDNAReverseComplement(probe);
			System.out.println(probe+" "+seq.indexOf(probe));
			// Masking happens before the next probe is searched, so later probes cannot match
			// stretches that are already masked.
			seq = seq.replace(probe, "NNNNNNNNNNNNNNNNNNNN");
		}
		System.out.println(seq);

	}

}

/*
 * Reads a sequence file and splits each sequence into a 99-character upstream part, a middle part
 * and a 100-character downstream part, keyed by an ID built from header tokens; the superclass is
 * first given the miRBase-format DB file.
 */
package edu.mitetix.compbio.mirna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * Extension of the MiRNA sequence DB, including 99bp upstream and 100bp downstream sequences
 */

public class ExtendedMiRNASequenceDB extends MirSequenceDB {
	/**
	 * TreeMap keeps IDs sorted; a repeated ID overwrites the earlier entry.
	 */
	protected Map<String, ExtendedMiRNASequenceEntry> entries = null;
	
	public ExtendedMiRNASequenceDB(String filename, String dbFilename, int mirIndex) throws IOException {
		super(dbFilename, FileFormat.MIRBASE);
		
		this.entries = new TreeMap<String,ExtendedMiRNASequenceEntry>();
		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		for (String header: seqs.getAllHeaders()) {
			// For header "a_b_c_d_e_f_g pos=X" with mirIndex 1, this builds "b_f_g": the chosen
			// token plus every token from index 5 on.
			String[] toks = header.split(" ")[0].split("_");
			String mir = toks[mirIndex];
			for (int ind = 5;ind< toks.length; ind++)
				mir = mir + "_" + toks[ind];
			
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			String upstream = seq.getSeq().substring(0, 99);
			// Only sequences of at least 199 characters are kept; at exactly 199 the middle is
			// empty.
			if (seq.getSeq().length() - 100 >= 99) {
				String middle = seq.getSeq().substring(99, seq.getSeq().length() - 100);
				String downstream = seq.getSeq().substring(seq.getSeq().length() - 100);
		
				// The position is the text after "=" in the header's second space-separated word.
				GenePositionInfo pos = GenePositionInfo.parse(header.split(" ")[1].split("=")[1]);
		
				this.entries.put(mir, new ExtendedMiRNASequenceEntry(mir, pos, middle, upstream, downstream));
			}
		}
		
		System.out.println("Finished reading " + entries.size() + " entries");
	}

	public ExtendedMiRNASequenceEntry getEntry(String mir) {
		return entries.get(mir);
	}

	public Set<String> getIDs() {
		return entries.keySet();
	}
}

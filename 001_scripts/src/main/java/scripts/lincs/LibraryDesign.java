/*
 * Designs tiling oligo libraries over lincRNA sequences and prints coverage statistics. design
 * merges the gene databases, reduces them to non-redundant loci and writes those as a BED track.
 * It then tiles each matching FASTA sequence at a fixed tag length and shift. main runs two
 * tag/shift settings over the same inputs.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class LibraryDesign extends ScriptBase {
	public void design(int tagSize, int shiftSize, String[] faFiles, LocatedGeneDb[] dbs) throws IOException {
		System.out.println("-- Tag size " + tagSize + " shift size " + shiftSize);
		// Keep the set of unique tiles, to avoid repetitions in the designs
		Set<String> tags = new HashSet<String>();
		
		LocatedGeneDb lincs = dbs[0];
		// Every other database is joined into dbs[0] before redundant loci are removed.
		for (int k = 1; k < dbs.length; k++) {
			lincs.join(dbs[k]);
		}
		lincs = AnalyzeChromatinMarks.extractNonRedundantLoci(lincs);
		LincUtils.writeBEDFile(lincs, "W:\\ucsctracks\\hg18.coveredLincs.txt", "");
		
		// Load all sequences
		BasicSequenceContainer seqs = new BasicSequenceContainer();

		for (String faFile : faFiles) {
			seqs.readSequences(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		}
		int totalLincs = 0;
		long totalSeqLength = 0;
		long totalTagsPerLinc = 0;
		int repetitivePositions = 0;
		long longest = 0;
		int overTenK = 0; 
		int totalTagged = 0;
		for (String header : seqs.getAllHeaders()) {
			// The identifier is the first whitespace token's underscore fields from the fifth on,
			// rejoined with underscores: "a_b_c_d_X_1 extra" gives "X_1".
			String[] headerToks = header.split(" ")[0].split("_");
			
			String id = headerToks[4];
			for (int k = 5; k < headerToks.length; k++) {
				id += "_" + headerToks[k];
			}
			
			if (lincs.getIdentifiers().contains(id)) {
				int myTags = 0;
				
				// Only the first sequence stored under a header is tiled.
				BasicSequence seq = seqs.getSequence(header).iterator().next();
				// Tiles start every shiftSize bases while a full tag still fits: a 200-base
				// sequence with tag 80 and shift 20 gives starts 0, 20, …, 120, seven tiles.
				for (int k = 0; k <= seq.getSeq().length() - tagSize; k += shiftSize) {
					String substr = seq.getSeq().substring(k, k + tagSize);
					// Tiles containing N are counted as repeat overlaps and skipped. The rest go
					// into the tags set, so identical tiles across sequences count once in the
					// unique total but every time in totalTagged.
					if (substr.indexOf("N") > -1) {
						repetitivePositions++;
						continue;
					} else {
						tags.add(substr);
						totalTagged++;
					myTags++;
					}
				}
				if (seq.getSeq().length() > longest) {
					longest = seq.getSeq().length();
				}
				if (seq.getSeq().length() > 10000) {
					overTenK++;
				}
				totalSeqLength += seq.getSeq().length();
				totalLincs++;
			}
		}
		System.out.println(totalLincs + " lincs; " + ((float) totalSeqLength / totalLincs)  + " average length; " + String.format("%,d", totalSeqLength) + " total sequence length");
		System.out.println("Longest is " + longest + "; over 10kb " + overTenK);
		System.out.println(String.format("%,d", tags.size()) + " unique non-repetitive tiles (" + String.format("%,d", tags.size() * tagSize) + " total sequence)");
		System.out.println(String.format("%,d", tags.size() * tagSize) + " total sequence coverage");
		System.out.println(String.format("%,d", totalTagged) + " tiles covered");
		System.out.println(String.format("%,d", repetitivePositions) + " tiles skipped due to overlap with repeats");
	}
	
	public static final void main(String[] args) throws IOException {
		LibraryDesign script = new LibraryDesign();
		
		String[] faFiles = new String[] {"W:\\labuser\\sequence\\hg18.allLincs.fa","W:\\labuser\\sequence\\hg18.zebrafishLincs.fa"};
		LocatedGeneDb[] dbs = new LocatedGeneDb[] {
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.allLincs.txt"), 
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.zebrafishLincs.txt", false)
				};
		
		// Two designs over the same inputs: 80-base tags every 20 bases, then 120-base tags every
		// 30 bases.
		script.design(80, 20, faFiles, dbs);
		script.design(120, 30, faFiles, dbs);
	}
}

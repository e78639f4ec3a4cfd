/*
 * Counts, for each gene, the k-mers read from the gap-stripped row of its alignment and,
 * separately, those that every listed species also carries near the same columns. countKMers walks
 * chromosomes and genes, slides a k-mer over the row returned by LincUtils.extractAlignment and
 * uses kmerStart to find each k-mer's first column for the conservation window. The per-gene
 * tallies go into the two maps the caller passes in.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.AlignmentBlocks;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeMiRNATargetConservation extends ScriptBase {
	public void prepareTargetScanInput() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	public void countKMers(AlignmentBlocks align, LocatedGeneDb lincDB, int length, Set<String> speciesUsed, int windowSize, Map<String, String> taxaMap, Map<LocatedGene, Map<String, Integer>> allCounts, Map<LocatedGene, Map<String, Integer>> allConsCounts) throws IOException {
		for (String chr: lincDB.getChrNames()) {

			System.out.println(chr);
			for (LocatedGene gene: lincDB.getGenesByChr(chr)) {
				Map<String, Integer> counts = new HashMap<String, Integer>();
				Map<String, Integer> consCounts = new HashMap<String, Integer>();
				Map<String, String> alignMap = new HashMap<String, String>();
				// The call fills alignMap with rows keyed by the names that speciesUsed is checked
				// against on the next line.
				String seq = LincUtils.extractAlignment(gene, align, alignMap, taxaMap);
				Set<String> speciesFound = CollectionUtil.getOverlap(speciesUsed, alignMap.keySet());
				// Genes lacking any species in speciesUsed get no entry in either output map, and
				// this check also means alignMap.get below finds a row for each species.
				if (speciesFound.size() < speciesUsed.size())
					continue;
				int size = seq.replace("-", "").length();
				String curTuple = "";
				// curTuple holds the last non-gap characters up to column i, and gap columns leave
				// it unchanged; for seq "AC-GTA" and length 3 the loop runs i from 0 to 3 and
				// first fills "ACG" at i=3.
				for (int i = 0; i < seq.length() - length + 1; i++) {
					if (seq.charAt(i) != '-') {
						curTuple = curTuple + seq.charAt(i);
						if (curTuple.length() != length)
							continue;
						if (curTuple.indexOf('N') < 0) {
							CollectionUtil.incCountMap(counts, curTuple);
							// A k-mer is conserved if every species has it near the same alignment position
							boolean conserved = true;
							// For that example kmerStart(seq, 3, 3) steps from column 3 past the
							// gap at 2 to 1, then to 0, and returns 0, the column of the A.
							int start = kmerStart(seq, i, length);
							for (String species : speciesUsed) {
								String infoSeq = alignMap.get(species);
								// The search window spans alignment columns; gaps are stripped
								// before matching. With the k-mer at columns 94 to 100 and
								// windowSize=5 it is substring(89, 106), columns 89 to 105.
								if (!infoSeq.substring(Math.max(0, start-windowSize), Math.min(infoSeq.length() - 1, i + windowSize + 1)).replace("-", "").contains(curTuple)) {
									conserved = false;
									break;
								}
							}
							if (conserved)
								CollectionUtil.incCountMap(consCounts, curTuple);
						}
						// Dropping the first character, also after a k-mer with N, keeps the
						// window sliding one non-gap base at a time.
						curTuple = curTuple.substring(1);
					}
				}
				allConsCounts.put(gene, consCounts);
				allCounts.put(gene, counts);
			}
			// Prints the size of allCounts after this chromosome, a running total across
			// chromosomes.
			System.out.println(allCounts.size());
		}
	}

	/**
	 * Walks left from column end past length-1 non-gap characters, skipping gap columns, and
	 * returns the column of the k-mer's first base; countKMers only calls it once curTuple is
	 * full, so enough non-gap characters lie to the left.
	 */
	private static int kmerStart(String seq, int end, int length) {
		int start = end;
		for (int n = 1; n < length; n++) {
			start--;
			while (seq.charAt(start) == '-')
				start--;
		}
		return start;
	}

	public void evaluateSeedConservation() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeMiRNATargetConservation script = new AnalyzeMiRNATargetConservation();
		script.prepareTargetScanInput();
	}
}

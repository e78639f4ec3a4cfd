/*
 * Counts how often named sub-sequences ("patches") of different species fall in the same alignment
 * columns. align first locates each patch in the ungapped form of its species' aligned sequence.
 * It then walks the alignment column by column, tracking each sequence's ungapped position and the
 * patches covering it. For every pair of sequences it counts columns where both have a residue
 * while a given patch pair is active, and writes the counts as patch1, patch2, count rows.
 */
package scripts.lincs.patch;

import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class AlignMalat1Patches {
	public void align(String faFileFull, String faFilePatches, String outFile) throws IOException {
		BasicSequenceContainer fullSeqs = BasicSequenceContainer.fromFASTA(faFileFull, OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer patchSeqs = BasicSequenceContainer.fromFASTA(faFilePatches, OutputUtilities.CompressionType.UNCOMPRESSED);
				
		Map<String, Map<String, int[]>> allPatchPlaces = new HashMap<String, Map<String, int[]>>();
		
		int totalLen = 0;
		for (String specName : fullSeqs.getAllHeaders()) {
			String seq = fullSeqs.getSequence(specName).iterator().next().getSeq();			
			String noindel = seq.replace("-", "").toUpperCase();
			SortedMap<String, int[]> patchPlaces = new TreeMap<String, int[]>();
			for (String patchName : patchSeqs.getAllHeaders()) {
				String patchSeq = patchSeqs.getSequence(patchName).iterator().next().getSeq();
				// A patch belongs to the full sequence whose header equals its name up to the
				// first underscore, e.g. "Human_2" goes with "Human".
				String name = patchName.split("_")[0];
				if (name.equals(specName)) {
					// Only the first exact match is used, searched in the upper-cased ungapped
					// sequence, so patch sequences must be upper case and gap-free to be found.
					int start = noindel.indexOf(patchSeq);
					if (start == -1)
						throw new IllegalStateException("Unable to find " + patchSeq + " in " + specName);
					// Stored as {start, length} in ungapped coordinates.
					patchPlaces.put(patchName, new int[] {start, patchSeq.length()});
				}
			}
			System.out.println(specName + " " + patchPlaces.size());
			allPatchPlaces.put(specName, patchPlaces);
			// The column count comes from the last sequence read, so every aligned sequence must
			// have at least this many characters for charAt below.
			totalLen = seq.length();
		}
		
		// Current patches and ungapped position for each sequence
		Set[] curPatches = new Set[fullSeqs.size()];
		for (int k = 0; k < fullSeqs.size(); k++)
			curPatches[k] = new HashSet<String>();
		int[] curInds = new int[fullSeqs.size()];
		// Starts at -1 so the first residue brings the index to 0, matching the indexOf positions.
		Arrays.fill(curInds, -1);
		
		Map<String, Map<String, Integer>> matchingPatches = new HashMap<String, Map<String, Integer>>();
		for (int i = 0; i < totalLen; i++) {
			for (int k = 0; k < fullSeqs.size(); k++) {
				String specName = fullSeqs.getSequences().get(k).getHeader();
				
				// update positions
				if (fullSeqs.getSequences().get(k).getSeq().charAt(i) != '-') {
					curInds[k]++;
					
					for (String patchName : allPatchPlaces.get(specName).keySet()) {
						int patchStart = allPatchPlaces.get(specName).get(patchName)[0];
						int patchEnd = allPatchPlaces.get(specName).get(patchName)[0] + allPatchPlaces.get(specName).get(patchName)[1];
						// A patch with start 10 and length 5 is active at ungapped positions 10 to
						// 14 and dropped at 15; updates happen only on residue columns, so across
						// gaps the set keeps its last state.
						if (curInds[k] >= patchEnd)
							curPatches[k].remove(patchName);
						else if (curInds[k] >= patchStart & curInds[k] < patchEnd)
						{
							System.out.println(i + ":" + k + " adding " + patchName);
							curPatches[k].add(patchName);
						}
					}					
				}
				
				// check current patch
				for (int j=0; j < fullSeqs.size(); j++)
				{
					if (k == j)
						continue;
					for (String curPatch1 : (Set<String>)curPatches[k]) {
						for (String curPatch2 : (Set<String>)curPatches[j]) {
							// A column adds to a pair's count only when both sequences have a
							// residue there.
							boolean aligned = (fullSeqs.getSequences().get(k).getSeq().charAt(i) != '-') & (fullSeqs.getSequences().get(j).getSeq().charAt(i) != '-');
							if (!matchingPatches.containsKey(curPatch1))
								matchingPatches.put(curPatch1, new HashMap<String, Integer>());
							if (!matchingPatches.get(curPatch1).containsKey(curPatch2))
								matchingPatches.get(curPatch1).put(curPatch2, aligned ? 1 : 0);
							else
								if (aligned)
									matchingPatches.get(curPatch1).put(curPatch2, matchingPatches.get(curPatch1).get(curPatch2) + 1);							
						}
					}
				}
			}	
			System.out.println();
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String patch1 : matchingPatches.keySet())
		{
			for (String patch2 : matchingPatches.get(patch1).keySet())
			{
				// A pair can appear in both directions, since the loops take every sequence as k
				// and as j.
				bw.write(patch1 + "\t" + patch2 + "\t" + matchingPatches.get(patch1).get(patch2) + "\n");
			}
		}
		bw.close();
	}

	public static final void main(String[] args) throws IOException {
		AlignMalat1Patches script = new AlignMalat1Patches();
		script.align(args[0], args[1], args[2]);
	}
}

/*
 * Builds per-gene FASTA files of 3' UTR sequences across species from a tab-separated table.
 * operate loads the table into three maps keyed by transcript and gene. It then picks, for each
 * gene, the transcript with the longest Human sequence and records one outcome for it. A gene that
 * passes the length and species filters gets its sequences written to outDir.
 */
package scripts.lincs.lncloom;

import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class Build3UTRDatabase extends ScriptBase {

	public void operate(String outDir, int minLen, int maxLen, int minSpecies, Map<String, String> speciesToConsider) throws IOException {
		Map<String, Map<String, String>> seqDB = new HashMap<String, Map<String, String>>();
		Map<String, String> seq2name = new HashMap<String, String>();
		Map<String, Set<String>> gene2seq = new HashMap<String, Set<String>>();
		
		BufferedReader br = OutputUtilities.openInput("UTR_Sequences.txt");
		String line;
		// Columns read below: 0 transcript id, 1 gene id, 2 transcript name, 3 species id, 4
		// aligned sequence.
		String[] toks = new String[5];
		
		// Fixed write order for the FASTA files; a species outside this list still counts toward
		// minSpecies but is never written.
		AbstractList<String> speciesOrder = new ArrayList<String>(Arrays.asList(new String[] {
				"Human", "Mouse", "Dog", "Chicken"
		}));
		
		while ((line = br.readLine()) != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String speciesId = toks[3];
			if (!speciesToConsider.containsKey(speciesId))
				continue;
			
			// The map is created before the length check, so a transcript whose sequences are all
			// shorter than minLen keeps an empty map and is never added to gene2seq.
			if (!seqDB.containsKey(toks[0]))
				seqDB.put(toks[0], new HashMap<String, String>());
			
			// Drops alignment gaps and turns U into T, so minLen applies to the ungapped length.
			String seq = toks[4].replace("-", "").replace("U", "T");
			if (seq.length() < minLen)
				continue;
				
			// Keyed by the display name from speciesToConsider, so "Human" below must be a value
			// of that map, not a species id.
			seqDB.get(toks[0]).put(speciesToConsider.get(speciesId), seq);
			seq2name.put(toks[0], toks[2]);
			CollectionUtil.addToMultiMap(toks[1], toks[0], gene2seq);					
		}
		br.close();		
		System.out.println("Loaded sequences for " + seqDB.size() + " transcripts in " + gene2seq.size() + " genes");
		
		BufferedWriter bwStats = OutputUtilities.openOutput("utr_stats.txt");
		int couldntFind = 0;
		int tooFewSpecies = 0;
		int written = 0;
		int tooShort = 0;
		int tooLong = 0;
		
		for (String geneid : gene2seq.keySet()) {
			// The part after the first dot is dropped for file names: "ABC.3" gives "ABC".
			String ensg = geneid.split("\\.")[0];
			int maxTransLen = 0;
			String maxLenTranscript = null;
			for (String transid : gene2seq.get(geneid)) {
				if (!seqDB.get(transid).containsKey("Human"))
					continue;
				int seqLen = seqDB.get(transid).get("Human").length();
				// Strict greater-than keeps the first transcript seen when two Human sequences
				// have equal length.
				if (seqLen > maxTransLen) {
					maxLenTranscript = transid;
					maxTransLen = seqLen;
				}
			}
			
			// One stats row per gene, written before filtering; a gene with no Human sequence
			// shows null and 0.
			bwStats.write(geneid + "\t" + ensg + "\t" + gene2seq.get(geneid).size() + "\t" + maxLenTranscript + "\t" + maxTransLen + "\n");
			if (maxLenTranscript == null) {
				couldntFind++;
			} else if (maxTransLen > maxLen) {
				tooLong++;
			} else if (maxTransLen < minLen) {
				tooShort++;
			} else if (seqDB.get(maxLenTranscript).size() < minSpecies) {
				tooFewSpecies++;
			} else {
				BufferedWriter bw = OutputUtilities.openOutput(outDir + "/" + ensg + "_" + seq2name.get(maxLenTranscript) + ".txt");
				for (String species : speciesOrder) {
					if (!seqDB.get(maxLenTranscript).containsKey(species))
						continue;
					bw.write(">" + species + "\n" + seqDB.get(maxLenTranscript).get(species) + "\n");
				}
				written++;
				bw.close();
			}
		}
		
		bwStats.close();
		System.out.println("Couldn't find " + couldntFind);
		System.out.println("Too short 3'UTR " + tooShort);
		System.out.println("Too long 3'UTR " + tooLong);
		System.out.println("Too few species " + tooFewSpecies);
		System.out.println("Written sequences " + written);
	}
	
	
	public static final void main(String[] args) throws IOException {
		Build3UTRDatabase script = new Build3UTRDatabase();
		String outDir = args[0];
		int minLen = Integer.parseInt(args[1]);
		int maxLen = Integer.parseInt(args[2]);
		int minSpecies = Integer.parseInt(args[3]);
		Map<String, String> speciesMap = new HashMap<String, String>();
		// Species argument is id:Name pairs joined by dots, e.g. "a:Human.b:Mouse" gives {a=Human,
		// b=Mouse}.
		for (String tok : args[4].split("\\.")) {
			speciesMap.put(tok.split(":")[0], tok.split(":")[1]);			
		}
		System.out.println(speciesMap);
		script.operate(outDir, minLen, maxLen, minSpecies, speciesMap);
	}

}

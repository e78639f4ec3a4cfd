package scripts.lincs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;

public class AnalyzeLincRNATranslation extends ScriptBase {

	public void combineCufflinksResults(LocatedGeneDb db, String[] filenames, String outFile, 
			Map<String, String> enst2ensg, Map<String, String> enst2geneBioType) throws IOException {
		double minFPKM = 0.5;
		long minLen = 200;
		Map<String, Double>[] fpkmMap = new Map[filenames.length];
		Set<String> allIds = new HashSet<String>();
		Map<String, LocatedGene> ensg2gene = new HashMap<String, LocatedGene>();
		Map<String, Long> ensg2maxLen = new HashMap<String, Long>();
		for (int i = 0; i < filenames.length; i++) {
			String[][] table = OutputUtilities.readStringTable(filenames[i], true);
			fpkmMap[i] = new HashMap<String, Double>();
			for (String[] row : table) {
				String id = row[0];
				String ensg = enst2ensg.get(id);
				LocatedGene gene = db.getGeneByID(id);
				if (gene == null) {
					System.err.println(gene);
					continue;
				}
				if (gene.getExonicLength() < minLen) continue;
				String posStr = row[6];
				double coverage = row[8].equals("-") ? Double.NaN : Double.parseDouble(row[8]);
				String status = row[9];
				double fpkm = Double.parseDouble(row[9]);
				if (status.equals("OK")) {
					CollectionUtil.incCountMapD(fpkmMap[i], ensg, fpkm);
				}
				allIds.add(ensg);
				// The representative is the longest transcript by exonic length across all files.
				// On ties the first one seen is kept.
				if (!ensg2maxLen.containsKey(ensg) || ensg2maxLen.get(ensg) < gene.getExonicLength()) {
					ensg2maxLen.put(ensg, gene.getExonicLength());
					ensg2gene.put(ensg, gene);
				}
			}
		}
		int outputLines = 0;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tBioType\tRepresentative\tPosition\tName\tDescription\tLength\tExons");
		for (int i = 0; i < fpkmMap.length; i++) {
			bw.write("\t"+filenames[i]);
		}
		if (fpkmMap.length > 1) {
			bw.write("\tRatio");
		}
		if (fpkmMap.length > 2) {
			for (int i = 2; i < filenames.length; i++) {
				bw.write("\t"+filenames[i]+" Ratio");
			}
		}
		bw.write("\n");
		for (String id : allIds) {
			boolean missing = false, overMin = false;
			for (int i = 0; i < fpkmMap.length; i++) {
				// allIds also holds genes whose rows were never OK, so those count as missing
				// here.
				if (!fpkmMap[i].containsKey(id)) {
					missing = true;
					break;
				}
				if (fpkmMap[i].get(id) > minFPKM) overMin = true;
			}
			// A gene is written only if every file has an OK entry for it and at least one value
			// exceeds minFPKM.
			if (missing || !overMin) continue;
			LocatedGene gene = ensg2gene.get(id);
			bw.write(id+"\t"+enst2geneBioType.get(id)+"\t"+gene.getIdentifier()+"\t"+gene.getPositionString()+"\t"+gene.getName()+"\t"+gene.getDescription()+"\t"+
					gene.getExonicLength()+"\t"+gene.sizeExons());
			for (int j = 0; j < fpkmMap.length; j++) {
				bw.write("\t"+String.format("%3.4f", fpkmMap[j].get(id)));
			}
			for (int j = 1; j < fpkmMap.length; j++) {
				// Log2 ratio against the first file, with minFPKM as a pseudocount. Example: 1.5
				// vs 0 gives log2(2.0/0.5) = 2.
				bw.write("\t"+String.format("%3.4f", Math.log((fpkmMap[j].get(id) + minFPKM) / (fpkmMap[0].get(id) + minFPKM))/Math.log(2)));
			}
			outputLines++;
			bw.write("\n");
		}
		System.out.println("Finished writing "+outputLines);
		bw.close();
	}


	public void operate() throws IOException {
		Map<String, String> seqs = TranslationUtilities.loadMapping("rnaloc/hg19.ens62.lincRNA.fa");
		LocatedGeneDb.readBinary("rnaloc/hg19.ens62.bin");
		TranslationUtilities.loadMapping("W:/jdoe/annotations/hg19.ens62.txt", "\t", 2, 1);
		TranslationUtilities.loadMapping("W:/jdoe/annotations/hg19.ens62.txt", "\t", 1, 14);
		String[][] table = OutputUtilities.readStringTable("rnaloc/combined.txt", false);
		Map<String, String[]> id2rnaloc = new HashMap<String, String[]>();
		for (String[] row : table) id2rnaloc.put(row[0], row);
		// (...){0,9} allows zero to nine codons before an in-frame stop.
		String[] motifs = new String[] {
				"ATG", "CTG", "ATG(...){0,9}(TAA|TAG|TGA)", "CTG(...){0,9}(TAA|TAG|TGA)",
				"ATG...(TAA|TAG|TGA)", "ATG......(TAA|TAG|TGA)",
				"ATG(TAA|TAG|TGA)",
				"CTG...(TAA|TAG|TGA)", "CTG......(TAA|TAG|TGA)",
				"CTG(TAA|TAG|TGA)",
		};
		Pattern[] patterns = new Pattern[motifs.length];
		for (int k = 0; k < motifs.length; k++) patterns[k] = Pattern.compile(motifs[k]);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		// Indexed by the localization code 0..2.
		Map<String, Integer>[] countsByCompartment = new Map[]{new HashMap<String, Integer>(), new HashMap<String, Integer>(), new HashMap<String, Integer>()};
		int total = 0;
		int[] totalByCompartment = new int[3];
		for (String id : seqs.keySet()) {
			String[] rnaloc = id2rnaloc.get(id);
			// 0 = unclear, 1 = cytoplasmic, 2 = nuclear
			int localization = 0;
			// An absent row or an empty column 9 leaves the localization unclear.
			if (rnaloc != null && !rnaloc[9].equals("")) {
				double cytoNucRatio = Double.parseDouble(rnaloc[9]);
				// Ratios from -0.5 up to but excluding 0.5 stay unclear, and exactly -0.5 is
				// unclear too.
				if (cytoNucRatio >= 0.5) localization = 1;
				else if (cytoNucRatio < -0.5) localization = 2;
			}
			String seq = seqs.get(id);
			// Every sequence must be at least 50 bases long, or substring throws.
			String lead = seq.substring(0,50);
			for (int k = 0; k < motifs.length; k++) {
				Matcher m = patterns[k].matcher(lead);
				// Each motif counts at most once per sequence.
				if (m.find()) {
					if (k == 2) System.out.println(id);
					CollectionUtil.incCountMap(counts, motifs[k]);
					CollectionUtil.incCountMap(countsByCompartment[localization], motifs[k]);
				}
			}
			total++;
			totalByCompartment[localization]++;
		}
		System.out.println(total+" sequences "+totalByCompartment[0]+" unclear; "+totalByCompartment[1]+" cytoplasmic; "+totalByCompartment[2]+" nuclear");
		for (int k = 0; k < motifs.length; k++) {
			// Guards against unboxing a null count for motifs never seen in a compartment.
			int cytoMotifCount = countsByCompartment[1].containsKey(motifs[k]) ? countsByCompartment[1].get(motifs[k]) : 0;
			int nucMotifCount = countsByCompartment[2].containsKey(motifs[k]) ? countsByCompartment[2].get(motifs[k]) : 0;
			// counts.get prints null for a motif that never matched. An empty compartment gives
			// NaN percentages.
			System.out.println(counts.get(motifs[k])+" have "+motifs[k]+" in the first 50 bases "+(100f*cytoMotifCount/totalByCompartment[1])+" cytoplasmic "+
					(100f*nucMotifCount/totalByCompartment[2])+" nuclear");
		}
	}


	public void countSitesInLincs() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		countSitesInLincs(genes, "rnaloc/mm9.combinedDB2.fa", "rnaloc/mm9.combinedDB2.targetSites.txt");
	}

	public void countSitesInLincs(LocatedGeneDb genes, String faFile, String outFile) throws IOException {
		String[] names = new String[] {"mir1", "mir155", "mir124", "mir106", "let7"};
		String[] sites = new String[]{"ACATTCC|CATTCCA", "AGCATTA|GCATTAA", "TGCCTTA|GTGCCTT", "GCACTTA|AGCACTT", "TACCTCA|CTACCTC"};
		Pattern[] pats = new Pattern[sites.length];
		for (int k = 0; k < pats.length; k++) pats[k] = Pattern.compile(sites[k]);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
		bw.write("ID\tPosition\tLength\t3'UTR length");
		for (int k = 0; k < names.length; k++) {
			bw.write("\t"+names[k]);
		}
		for (int k = 0; k < names.length; k++) {
			bw.write("\t"+names[k]+" 3'UTR");
		}
		bw.write("\n");
		
		AbstractList<Float>[] relPos = new AbstractList[pats.length];
		AbstractList<Float>[] relUTR3Pos = new AbstractList[pats.length];
		for (int k = 0; k < pats.length; k++) {
			relPos[k] = new ArrayList<Float>();
			relUTR3Pos[k] = new ArrayList<Float>();
		}
		int[] sumSites = new int[pats.length];
		for (String header : seqs.getAllHeaders()) {
			// The ID is rebuilt from the fifth underscore token onward, so IDs that contain
			// underscores stay whole.
			String[] toks = header.split(" ")[0].split("_");
			String id = toks[4];
			for (int k = 5; k < toks.length; k++) {
				id += "_"+toks[k];
			}
			LocatedGene gene = genes.getGeneByID(id.split("/|")[0]);
			if (gene == null) continue;
			// The header must have a second space-separated token of the form key=value.
			String pos = header.split(" ")[1].split("=")[1];
			String seq = ((BasicSequence) seqs.getSequence(header).iterator().next()).getSeq();
			int utr3start = 0;
			// On '+' the 3'UTR begins at the exonic length up to the CDS end. On '-' the
			// transcript reads from the end, so the offset is the exonic length from the CDS start
			// to the gene end.
			if (gene.getCdsStart() != gene.getCdsEnd()) {
				if (gene.getOrientation() == '+') {
					utr3start = (int)gene.getExonicLength(gene.getStart(), gene.getCdsEnd());
				} else {
					utr3start = (int)gene.getExonicLength(gene.getCdsStart(), gene.getEnd());
				}
			}
			// A length mismatch is only reported; the sequence is still scanned.
			if (gene.getExonicLength() != seq.length()) {
				System.err.println(gene.getExonicLength()+"\t"+seq.length());
			}
			int[] matches = new int[pats.length];
			int[] utr3matches = new int[pats.length];
			for (int k = 0; k < matches.length; k++) {
				Matcher match = pats[k].matcher(seq);
				boolean find = match.find();
				while (find) {
					int matchPos = match.start();
					matches[k]++;
					sumSites[k]++;
					relPos[k].add((float)matchPos/seq.length());
					// Only sites starting more than 20 bases past the 3'UTR start count. utr3start
					// stays 0 for genes without a CDS, so those get no 3'UTR sites. Example:
					// length 1000, utr3start 400, site at 520 gives (520-400-20)/600 ≈ 0.167.
					if (utr3start > 0 && matchPos > utr3start+20) {
						utr3matches[k]++;
						relUTR3Pos[k].add((float)(matchPos-utr3start-20)/(seq.length() - utr3start));
					}
					// find(int) resets the matcher and resumes after the whole match, so
					// overlapping hits are not counted twice. In "ACATTCCA" only ACATTCC at 0
					// counts, not CATTCCA at 1.
					find = match.find(matchPos+match.group().length());
				}
			}
			bw.write(id+"\t"+pos+"\t"+seq.length()+"\t"+(seq.length()-utr3start));
			for (int k = 0; k < pats.length; k++) {
				bw.write("\t"+matches[k]);
			}
			for (int k = 0; k < pats.length; k++) {
				bw.write("\t"+utr3matches[k]);
			}
			bw.write("\n");
		}
		bw.close();
		OutputUtilities.writeDistribs((AbstractList)Arrays.asList(relPos), "rnaloc/posDistribs.txt");
		OutputUtilities.writeDistribs((AbstractList)Arrays.asList(relUTR3Pos), "rnaloc/posDistribs.3utr.txt");
	}

	public void analyzeSiteDependentRepression() throws IOException {
		analyzeSiteDependentRepression("rnaloc/3t3_mir155_htseq.txt", "rnaloc/mm9.3t3.mir155", "rnaloc/mm9.combinedDB2.bin", "rnaloc/mm9.combinedDB2.targetSites.txt", "mir155", "mir155");
	}
}

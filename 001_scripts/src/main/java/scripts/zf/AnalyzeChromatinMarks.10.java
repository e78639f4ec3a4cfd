package scripts.zf;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.mirna.AnalyzeTargetingSynergy;

public class AnalyzeChromatinMarks extends ScriptBase {




	public void analyzeConservedSyntenyBlocks() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n");
	}
	
	
	
	
	public static void printConservationStats(String name, int consSyntheny, int totalCons, float[] rands) {
		// The fraction is consSyntheny/totalCons; for example, 30 of 120 gives 0.25.
		float fracConsSynteny = (totalCons >= 0)?(float)consSyntheny / totalCons : consSyntheny;
		// Sorts the caller's array in place, which the percentile lookups below rely on. With 1000
		// values they read rands[25] and rands[975]. With no values the percentile columns are
		// left empty.
		Arrays.sort(rands);
		
		float av = VecCalc.average(rands);
		System.out.println(consSyntheny + "\t" + name + "\t" + fracConsSynteny + "\texpected\t" + av + "\tp=\t" + StatUtils.calculateEmpiricPval(fracConsSynteny, rands, rands.length, 1) + 
				"\t2.5%\t" + ((rands.length > 0)?rands[(int)(0.025f * rands.length)] : "") + "\t97.5%\t" + ((rands.length > 0)?rands[(int)(0.975f * rands.length)] : "") + 
				"\t" + ((rands.length > 0)?(av - rands[(int)(0.025f * rands.length)]) : "") + "\t" + ((rands.length > 0)?(rands[(int)(0.975f * rands.length)] - av) : "") + "\t");
	}
	
	
	
	public static void writeCoLocatedLincs(String outFileName, Map<LocatedGene, Map<LocatedGene,AbstractList<RelativePosition>>> lincsCoLoc, 
			Map<LocatedGene, Set<LocatedGene>> lincsConservedSyntheny, Map<LocatedGene, Map<LocatedGene,AbstractList<RelativePosition>>> lincsCoLocInOther, 
			Map<String, Set<String>> redundantMap) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFileName);
		bw.write("Domain\tAnnotation\tRedundantIDs\tSyntheny?\tAdjacent genes in spec1\tAdjacent genes in spec2\tOrthologous lincs\n");
		LocatedGeneDb lincManual = initLincManual();
		// The TreeSet gives a stable row order, so LocatedGene must be Comparable.
		for (LocatedGene linc : new TreeSet<LocatedGene>(lincsCoLoc.keySet())) {
			String annot = getManualAnnot(linc.getPosition(), lincManual);
			Set<LocatedGene> conservedSyntheny = new TreeSet<LocatedGene>();
			bw.write(linc.getIdentifier() + "\t" + annot + "\t");
			// A linc absent from redundantMap writes "null" in this column.
			bw.write(redundantMap.get(linc.getIdentifier()) + "\t");
			if (lincsConservedSyntheny.containsKey(linc)) {
				bw.write("Conserved");
				conservedSyntheny.addAll(lincsConservedSyntheny.get(linc));
			}
			bw.write("\t");
			
			if (lincsCoLoc.containsKey(linc)) {
				for (LocatedGene gene : lincsCoLoc.get(linc).keySet()) {
					for (RelativePosition relPos : lincsCoLoc.get(linc).get(gene)) {
						// Each neighbour is written as name$|$extended position, followed by ';'.
						bw.write(gene.getName() + "$|$" + relPos.getExtended() + ";");
					}
				}
			}
			bw.write("\t");
			
			if (lincsCoLocInOther.containsKey(linc)) {
				for (LocatedGene gene : lincsCoLocInOther.get(linc).keySet()) {
					for (RelativePosition relPos : lincsCoLocInOther.get(linc).get(gene)) {
						bw.write(gene.getName() + "$|$" + relPos.getExtended() + ";");
					}
				}
			}
			bw.write("\t" + conservedSyntheny);
			bw.write("\t");
			for (LocatedGene mouseLinc : conservedSyntheny) {
				bw.write(mouseLinc.getIdentifier() + ";");
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	
	
	
	public void analyzeSubSeqs(BasicSequenceContainer seqs, int k) throws IOException {
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		AbstractList<Map<String,Integer>> counts = new ArrayList<Map<String,Integer>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Integer> totals = new ArrayList<Integer>();
		AbstractList<int[]> ccounts = new ArrayList<int[]>();
		
		TreeSet<String> allMers = new TreeSet<String>();
		
		for (String header : seqs.getAllHeaders()) {
			names.add(header);
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			// The k-mer frequencies below divide by this total, which also counts the windows
			// skipped for containing N.
			int total = seq.getSeq().length() - k + 1;
			Map<String,Integer> myMap = new HashMap<String, Integer>();
			int[] ccount = new int[4];
			for (int i = 0; i < seq.getSeq().length() - k + 1; i++) {
				String subseq = seq.getSeq().substring(i,i+k);
				if (subseq.indexOf("N") != -1) continue;
				// Base composition is taken from the first base of each counted k-mer.
				ccount[c2ind[subseq.charAt(0)]]++;
				CollectionUtil.incCountMap(myMap, subseq);
			}
			totals.add(total);
			counts.add(myMap);
			ccounts.add(ccount);
			allMers.addAll(myMap.keySet());
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/MALAT1_kcounts.txt");
		BufferedWriter bwLLR = OutputUtilities.openOutput("lincs/MALAT1_llr.txt");
		bw.write("Species");
		bwLLR.write("Species");
		for (String name : names) {
			bw.write("\t" + name);
			bwLLR.write("\t" + name);
		}
		bw.write("\n");
		bwLLR.write("\n");
		for (String mer : allMers) {
			bw.write(mer);
			bwLLR.write(mer);
			for (int j = 0; j < counts.size(); j++) {
				int total = totals.get(j);
				Map<String,Integer> cMap = counts.get(j);
				if (cMap.containsKey(mer)) {
					double freq = (double)cMap.get(mer)/total;
					// The expectation is the product of each base's composition. For k=2, with A
					// and C each at 0.25 the expected value is 0.0625, so an observed 0.1 gives
					// log2(1.6) = 0.68.
					double exp = 1; 
					for (int l = 0; l < mer.length(); l++) {
						exp *= (double)ccounts.get(j)[c2ind[mer.charAt(l)]]/total;
					}
					double llr = freq/exp;
					bw.write("\t" + freq);
					bwLLR.write("\t" + (Math.log(llr)/Math.log(2)));
				} else {
					// An absent k-mer writes 0 in both files, so in the LLR file it cannot be told
					// apart from no enrichment.
					bw.write("\t0");
					bwLLR.write("\t0");
				}
			}
			bw.write("\n");
			bwLLR.write("\n");
		}
		bw.close();
		bwLLR.close();
	}
	
	
	
	
	public void analyzeNucleotideProfile(BasicSequenceContainer seqs, String root) throws IOException {
		int windowSize = 50;
		int shiftSize = 5;
		
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		Map<String,Integer> di2ind = AnalyzeTargetingSynergy.initDi2Ind();
		
		for (String header : seqs.getAllHeaders()) {
			int interestingWindows = 0;
			int boringWindows = 0;
			// T is turned into U, so the c2ind and di2ind tables must map U.
			String seq = seqs.getSequence(header).iterator().next().getSeq().replace("T","U");
			int[] totalCounts = new int[4];
			int totalLength = 0;
			for (int i = 0; i < seq.length(); i++) {
				if (c2ind[seq.charAt(i)] > -1) {
					totalCounts[c2ind[seq.charAt(i)]]++;
					totalLength++;
				}
			}
			int[] totalDiCounts = new int[16];
			int totalDiLength = 0;
			for (int i = 0; i < seq.length()-1; i++) {
				if (c2ind[seq.charAt(i)] > -1 && c2ind[seq.charAt(i+1)] > -1) {
					totalDiCounts[di2ind.get(seq.substring(i, i+2))]++;
					totalDiLength++;
				}
			}
			BufferedWriter bw = OutputUtilities.openOutput(root + header + ".prof");
			BufferedWriter bwDi = OutputUtilities.openOutput(root + header + ".diprof");
			bw.write("Window\tA\tU\tG\tC\n");
			bwDi.write("Window");
			for (String c1 : new String[] {"A","U","G","C"}) {
				for (String c2 : new String[] {"A","U","G","C"}) {
					bwDi.write("\t" + c1 + c2);
				}
			}
			bwDi.write("\n");
			// Windows of 50 bases start every 5 bases. Each base adds 1/50 to its fraction and
			// each dinucleotide adds 1/49.
			for (int i = 0; i < seq.length()-windowSize; i+= shiftSize) {
				float[] windowCounts = new float[4];
				for (int k = 0; k < windowSize; k++) {
					if (c2ind[seq.charAt(i+k)] >= 0) windowCounts[c2ind[seq.charAt(i+k)]] += (1f/windowSize);
				}
				float[] windowDiCounts = new float[16];
				for (int k = 0; k < windowSize-1; k++) {
					if (c2ind[seq.charAt(i+k)] >= 0 && c2ind[seq.charAt(i+k+1)] >= 0) windowDiCounts[di2ind.get(seq.substring(i+k,i+k+2))] += (1f/(windowSize-1));
				}
				// The window position is written 1-based.
				bw.write(String.valueOf(i+1));
				for (int k = 0; k < windowCounts.length; k++) {
					double score = 0;
					if (windowCounts[k] > 0) {
						// This is log2 of the window fraction over the whole-sequence fraction.
						// For example, 20 A in a window (0.4) against 0.25 overall gives 0.68. A
						// base that is absent from the window gets a floor score of -3.
						score = Math.log(windowCounts[k]/((double)totalCounts[k]/totalLength))/Math.log(2);
					} else {
						score = -3;
					}
					// Counting is per base, so each window adds four tallies. The printed fraction
					// is therefore the share of (window, base) pairs whose fraction is more than
					// twice the background.
					if (score > 1) interestingWindows++;
					else boringWindows++;
					bw.write("\t" + score);
				}
				bw.write("\n");
				bwDi.write(String.valueOf(i+1));
				for (int k = 0; k < windowDiCounts.length; k++) {
					double score = 0;
					if (windowDiCounts[k] > 0) {
						score = Math.log(windowDiCounts[k]/((double)totalDiCounts[k]/totalDiLength))/Math.log(2);
					} else {
						score = -3;
					}
					bwDi.write("\t" + score);
				}
				bwDi.write("\n");
			}
			bw.close();
			bwDi.close();
			System.out.println(header + "\t" + interestingWindows + "\t" + ((float)interestingWindows/(interestingWindows + boringWindows)));
		}
	}
	
	
	
	public void analyzeESEFinderForMalat() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}
	
	
	
	public void analyzeMALATSequences() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	
	
	public void analyzeRNALFoldOutput() throws IOException {
		// The input is read as RNALfold-style output, and no line may be empty because every line
		// is dispatched on its first character. Reading the first line before the loop means an
		// empty file fails at once.
		LocatedGeneDb domains = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr6.filteredDomains.v3.txt");
		BufferedReader br = OutputUtilities.openInput("W:\\user1\\zf\\sequence\\allStructs.txt.gz", OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		String curID = line.substring(1);
		AbstractList<String> ids = new ArrayList<String>();
		AbstractList<Float> energies = new ArrayList<Float>();
		AbstractList<Float> totenergies = new ArrayList<Float>();
		AbstractList<String> structs = new ArrayList<String>();
		AbstractList<String> totIds = new ArrayList<String>();
		AbstractList<Integer> starts = new ArrayList<Integer>();
		Map<String,String> seqMap = new HashMap<String, String>();
		while (line != null) {
			if (line.charAt(0) == '>') {
				// The ID is the fifth underscore-separated field of the first space-separated
				// token of the header. Only IDs present in domains are kept below.
				curID = line.substring(1).split(" ")[0].split("_")[4];
			} else if (line.charAt(0) == '.' || line.charAt(0) == '(') {
				// A line such as "((..)) ( -1.20) 15" gives struct "((..))", energy -1.20 and a
				// 1-based start of 15.
				String[] toks1 = line.split(" \\(");
				String[] toks2 = toks1[1].split("\\)");
				float energy = Float.parseFloat(toks2[0].trim());
				if (domains.getIdentifiers().contains(curID)) {
					energies.add(energy);
					ids.add(curID);
					structs.add(toks1[0]);
					starts.add(Integer.parseInt(toks2[1].trim()));
				}
			} else if (line.charAt(0) == 'A' || line.charAt(0) == 'U' || line.charAt(0) == 'G' || line.charAt(0) == 'C' || line.charAt(0) == 'N') {
				// The line after a sequence line holds the whole-sequence energy, so it is
				// consumed here. Its first two and last two characters are stripped before
				// parsing.
				seqMap.put(curID, line);
				line = br.readLine();
				if (domains.getIdentifiers().contains(curID)) {
					totenergies.add(Float.parseFloat(line.substring(2, line.length()-2)));
					totIds.add(curID);
				}
			} else {
				System.out.println(line);
			}
			line = br.readLine();
		}
		System.out.println("Overall best structure:");
		int[] totranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(totenergies));
		for (int k = 0; k < Math.min(10, totranks.length); k++) {
			LocatedGene domain = domains.getGeneByID(totIds.get(totranks[k]));
			System.out.println(totenergies.get(totranks[k]) + "\t" + domain.getPosition().getLength() + "\t" + totIds.get(totranks[k]));
		}
		Set<String> reported = new HashSet<String>();
		int k = 0;
		System.out.println("Overall best regions:");
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(energies));
		// The reported set lets each ID print at most once, taking its first entry in rank order.
		// The loop also ends when the ranks run out, for when there are fewer than ten distinct
		// IDs.
		while (reported.size() < Math.min(10, ranks.length) && k < ranks.length) {
			if (!reported.contains(ids.get(ranks[k]))) {
				String id = ids.get(ranks[k]);
				LocatedGene domain = domains.getGeneByID(id);
				String seq = seqMap.get(id);
				int start = starts.get(ranks[k]);
				String struct = structs.get(ranks[k]);
				// start is 1-based, so the window covers seq characters start-1 up to
				// start-1+struct.length().
				String subSeq = seq.substring(start-1, start+struct.length()-1);
				System.out.println(id + "\t" + domain.getPosition().getLength() + "\t" + energies.get(ranks[k]) + "\t" + start + "\n" + struct + "\n" + subSeq);
			}
			reported.add(ids.get(ranks[k]));
			k++;
		}
	}
	
	
	
	public void analyzeCuffLinksOutput() throws IOException {
		// The same transcripts are parsed six times, changing only the float argument.
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 1f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 2f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.1f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.05f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.5f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 5f, false);
	}
	
	
	
	public boolean checkProximity(LocatedGene gene, LocatedGeneDb genes, int dist) {
		for (LocatedGene otherGene : genes.getGenesByChr(gene.getChrName())) {
			// Strand must match unless gene is unstranded ('.'), in which case other genes on
			// either strand are checked.
			if ((gene.getOrientation() != '.' && gene.getOrientation() != otherGene.getOrientation())) continue;
			// The test checks overlap with gene widened by dist on both sides. With gene at
			// 1000–2000 and dist 500, any other gene touching 500–2500 qualifies, including gene
			// itself if genes contains it.
			if (otherGene.getStart() <= gene.getEnd() + dist && otherGene.getEnd() >= gene.getStart() - dist) {
				boolean isInIntron = false;
				// Exons are read as [start, end] pairs in position order. gene lies in an intron
				// when it falls strictly between two consecutive exons.
				for(int k = 0; k < otherGene.getExons().size()-1; k++) {
					if (otherGene.getExons().get(k)[1] < gene.getStart() && otherGene.getExons().get(k+1)[0] > gene.getEnd()) isInIntron = true;
				}
				// a gene lying entirely within an intron does not count as proximal
				if (isInIntron) continue;
				return true;
			}
		}
		return false;
	}
	
	
	
	public void reformatRawFile(String input, String output) throws IOException {
		BufferedReader br = OutputUtilities.openInput(input);
		BufferedWriter bw = OutputUtilities.openOutput(output);
		String line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			// Each "sequence<TAB>count" line becomes count FASTA records named sequence_1 to
			// sequence_count, each holding the sequence itself. A count of zero or less writes
			// nothing.
			int count = Integer.parseInt(toks[1]);
			for (int k = 0; k < count; k++) {
				bw.write(">" + toks[0] + "_" + (k+1) + "\n");
				bw.write(toks[0] + "\n");
			}
			line = br.readLine();
		}
		br.close();
		bw.close();
	}
	

	
	
	
	public boolean countAndReportOverlaps(LocatedGene gene, LocatedGeneDb otherDB, BufferedWriter bw) throws IOException {
		boolean answer = false;
		String str = "";
		for (LocatedGene mrnagene : otherDB.getGenesByChr(gene.getChrName())) {
			// Only genes on the same strand are compared.
			if (mrnagene.getOrientation() != gene.getOrientation()) continue;
			long overlap = gene.getExonOverlap(mrnagene);
			if (overlap >= 0) {
				if (str.length() > 0) str = str + ",";
				// Each entry is id/overlap-fraction-of-gene/overlap-fraction-of-other. For
				// example, an overlap of 150 against exonic lengths 300 and 600 gives id/0.5/0.25.
				str = str + mrnagene.getIdentifier() + "/" + (overlap/(float)gene.getExonicLength()) + "/" + (overlap/(float)mrnagene.getExonicLength());
				answer = true;
			}
		}
		// The tab is always written so that the column count stays fixed even with no overlaps.
		bw.write("\t" + str);
		return answer;
	}
}

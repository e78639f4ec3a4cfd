/*
 * Runs 5'-UTR analysis steps chosen by the first command-line argument, with species, input files
 * and output names fixed in main. eliminateRepeatRedundancies merges rows of a tab-separated table
 * that agree in every column but the first, and joins their first-column ids with '|'.
 * analyzeSeqProperties scans one sequence for open reading frames that start with ATG or CTG, and
 * returns their shortest and longest lengths, their counts, and a log2 ratio of the two counts. In
 * the overlap_repeats step, the file written by scanRepeats is the input of
 * eliminateRepeatRedundancies, so the two calls must run in that order.
 */
package scripts.lincs.ribo;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class brings together various analysis of the 5-UTRs
 */
public class Analyze5UTRs {

	/**
	 * Computes the GAT tissue specificity of the 5'-UTR 
	 * @param species
	 * @param utr5InfoFile
	 * @param ensDataFile
	 * @param cageFiles
	 */
	public void analyzeGenes(Species species, String utr5InfoFile, String ensDataFile, String[] cageFiles) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(Collection<String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<Integer>)\n");
	}	

	/**
	 * Merges repeat entries which have identical environment but different alignment position 
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */
	public void eliminateRepeatRedundancies(String inFile, String outFile) throws IOException {
		String[][] table = OutputUtilities.readStringTable(inFile, true);
		// The key is every column after the first, joined by tabs, and each key's list keeps its
		// rows in input order. Each row needs at least two columns, because row[1] is read
		// unconditionally.
		Map<String,AbstractList<String[]>> rowMap = new HashMap<String, AbstractList<String[]>>(); 
		for (String[] row : table) {
			String rowStr = row[1];
			// For example, the row {"r7","chr1","+","Alu"} gives the key "chr1\t+\tAlu", so a row
			// {"r9","chr1","+","Alu"} falls into the same group.
			for (int k=2; k<row.length; k++) rowStr+="\t"+row[k];
			if (!rowMap.containsKey(rowStr)) rowMap.put(rowStr, new ArrayList<String[]>());
			rowMap.get(rowStr).add(row);
		}
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write(OutputUtilities.getLatestTableHeader()+"\n");
		// Groups come out in HashMap order, so the output rows are not in input order.
		for (String rowStr : rowMap.keySet()) {
			String idStr="";
			for (String[] row : rowMap.get(rowStr))
				idStr += (idStr.isEmpty() ? "": "|") + row[0];
			bw.write(idStr);
			// The remaining columns are copied from the first row of the group; every row in the
			// group has the same values there by construction.
			for (int k=1; k<rowMap.get(rowStr).get(0).length; k++) {
				bw.write("\t"+rowMap.get(rowStr).get(0)[k]);
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	/**
	 * Extract information about repeats in the 5'-UTRs of transcripts of a given species relative to the genome sequence
	 * @param outFile
	 * @param species
	 * @param utr5InfoFile
	 * @param repeatsFile
	 * @throws IOException
	 */
	public void scanRepeats(String outFile, Species species, String utr5InfoFile, String repeatsFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(Collection<String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<Integer>)\n");
	}
	
	public void scanForAUGLessness(Species species, String tisuGenesFile, String seqFile, boolean gzipped, String augCountsFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(Collection<String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<Integer>)\n");
	}
	
	/**
	 * Analyzes properties of a sequence, returning some standart properties as a map
	 * @param seq
	 * @return
	 * @throws IOException
	 */
	public SortedMap<String,Double> analyzeSeqProperties(String seq) throws IOException {
		// TreeMap keeps the result keys in alphabetical order.
		SortedMap<String,Double> outMap = new TreeMap<String, Double>();
		
		String[] names = {"ATG ORF", "CTG ORF"};
		// Each motif is the start codon, then as few whole codons as possible (0 to 1000), then a
		// stop, so a match ends at the first in-frame stop. The match is case-sensitive, and a
		// start with no stop within 1000 codons gives no match.
		String[] motifs = {"ATG((...){0,1000}?)(TAA|TAG|TGA)",
												"CTG((...){0,1000}?)(TAA|TAG|TGA)"};
		Pattern[] patterns = new Pattern[motifs.length];
		// names and motifs are paired by index, so they must stay the same length and order.
		for (int i=0; i < names.length; i++) {
			patterns[i] = Pattern.compile(motifs[i]);
			Pattern pat = patterns[i];
			Matcher match = pat.matcher(seq);
			boolean find = match.find();
			int maxLen=0, minLen=Integer.MAX_VALUE, countFound=0;
			while (find) {
				int pos = match.start();
				int len = match.group().length()-3;
				maxLen = Math.max(maxLen, len);
				minLen = Math.min(minLen, len);
				countFound++;
				// find(pos+1) resets the matcher and searches again one base after the last start,
				// so nested and overlapping ORFs each count. In ATGATGTAA, the match at 0 has
				// length 6 and the match at 3 has length 3, giving Count 2.
				find = match.find(pos+1);
			}
			if (minLen < Integer.MAX_VALUE) outMap.put(names[i]+" Min Length",(double)minLen);
			else outMap.put(names[i]+" Min Length",(double)0);
			// Both lengths leave out the stop codon: ATGAAATAA gives 9-3=6. With no match both
			// are 0.
			outMap.put(names[i]+" Max Length",(double)maxLen);
			outMap.put(names[i]+" Count",(double)countFound);
		}
		// Computes log2((CTG count+0.5)/(ATG count+0.5)); the 0.5 keeps zero counts finite. For
		// example, 3 CTG and 1 ATG give log2(3.5/1.5), about 1.22, and no ORFs at all give 0.
		outMap.put("CTG/ATG ORF Count",Math.log((0.5+outMap.get("CTG ORF Count"))/(0.5+outMap.get("ATG ORF Count")))/Math.log(2));
		return outMap;
	}
	
	
	/**
	 * Combines the information about of ATG ORFs
	 * @param speciesList
	 * @param augCountsFiles
	 * @throws IOException
	 */
	public void combineUTRStats(Species[] speciesList, String[] augCountsFiles) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(Collection<String>) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (Set<Integer>)\n");
	}
	
	/**
	 * Annotates exons that overlap with repetitive elements with efficacies in a given cell line
	 * @param efficacyFiles
	 * @param repeatsInFile
	 * @param outFile
	 * @param minLength
	 * @throws IOException 
	 */
	public void annotateRepeatExonsWithEfficacies(String[] efficacyFiles, String repeatsInFile, String outFile, int minLength) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method loadSplicingEfficiencies(String[], Map<String,Map<Long,int[][]>[]>, Map<String,Map<Long,SortedMap<Long,Integer>[]>[]>, Map<String,Map<Long,int[][]>[]>, Map<String,Map<Long,SortedMap<Long,Integer>[]>[]>) in the type LincRNASplicingAnalysis is not applicable for the arguments (String[], Map<String,Map<Long,int[][]>[]>, Map<String,Map<Long,int[][]>[]>)\n");
	}
	
	
	/**
	 * Main method
	 * @param args
	 * @throws IOException
	 */
	public static final void main(String[] args) throws IOException {
		// args[0] selects the step: with no arguments the lookup throws, and an unknown word runs
		// nothing.
		Analyze5UTRs script = new Analyze5UTRs();
		
		if (args[0].equals("compute_props")) {
			// Each species call writes an augCounts file that combineUTRStats reads below, so the
			// per-species calls come first.
			script.scanForAUGLessness(TaxonomyUniverse.getHuman(), "hg19.tisuGenes.txt", "/home/labs/grouplab/shared/data/human/sequence/hg19.ens77.5utr.fa.gz", true, "hg19.augCounts.txt");
			script.scanForAUGLessness(TaxonomyUniverse.getMouse(), "mm9.tisuGenes.txt", "/home/labs/grouplab/shared/data/mouse/sequence/mm9.ens77.5utr.fa.gz", true, "mm9.augCounts.txt");
			script.scanForAUGLessness(TaxonomyUniverse.getChicken(), "gg4.tisuGenes.txt", "/home/labs/grouplab/shared/data/chicken/sequence/gg4.ens77.5utr.fa.gz", true, "gg.augCounts.txt");
			script.scanForAUGLessness(TaxonomyUniverse.getZebrafish(), "dr7.tisuGenes.txt", "/home/labs/grouplab/shared/data/zf/sequence/dr7.ens77.5utr.fa.gz", true, "zf.augCounts.txt");
			script.combineUTRStats(new Species[] {TaxonomyUniverse.getHuman(), TaxonomyUniverse.getMouse(), TaxonomyUniverse.getChicken(), TaxonomyUniverse.getZebrafish()}, 
					new String[] {"hg19.augCounts.txt", "mm9.augCounts.txt", "gg.augCounts.txt", "zf.augCounts.txt"});
			
		} else if (args[0].equals("analyze_genes")) {			
			script.analyzeGenes(TaxonomyUniverse.getHuman(), "/home/labs/grouplab/shared/data/combinedTables/hg19.utr5Info.txt",  
					"/home/labs/grouplab/shared/data/human/hg19.ens70.ensData1.txt",
					new String[] {"/home/labs/grouplab/shared/data/human/ENCODE/CAGE/Gencodev10_CAGE_TSS_clusters_May2012.bed.gz",
												"/home/labs/grouplab/shared/ucsctracks/hg19/FANTOM5.TSS.bed.gz"});
			
		} else if (args[0].equals("overlap_repeats")) {
			script.scanRepeats("UTR5.repeats.txt", TaxonomyUniverse.getHuman(),  "/home/labs/grouplab/shared/data/combinedTables/hg19.utr5Info.txt", "/home/labs/grouplab/shared/data/repeats/hg19.repeats.txt.gz");
			script.eliminateRepeatRedundancies("UTR5.repeats.txt", "UTR5.repeats.nonredundant.txt");
			
		} else if (args[0].equals("annotate_efficacies")) {
			// Reads the nonredundant file written by the overlap_repeats step; 30 is passed as
			// minLength.
			script.annotateRepeatExonsWithEfficacies(new String[] {"/home/labs/grouplab/shared/data/human/ENCODE/Helas3/Helas3CellPap", 
					"/home/labs/grouplab/shared/data/human/ENCODE/Helas3/Helas3CytosolPap", "/home/labs/grouplab/shared/data/human/ENCODE/Helas3/Helas3NucleusPap",
					"/home/labs/grouplab/shared/data/human/ENCODE/Helas3/Helas3NucleusLongnonpolyA"}, "UTR5.repeats.nonredundant.txt", "UTR5.repeats.withEff.txt", 30);
		}
	}

}

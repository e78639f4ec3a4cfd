/*
 * Holds separate analysis steps that share no fields and pass data only through files and
 * caller-supplied sets and maps. They combine per-sample read counts, turn a combined count table
 * into RPKM values normalised by exonic length and library size with ratios to the first
 * condition, and match genes to peaks near their 5' ends. Others write peak BED files and print
 * shell commands, or count expressed and enriched genes per sample column. main runs only
 * combineHTSeq.
 */
package scripts.lincs;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyzeNeurogenesis {
	public void combineHTSeq() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB2.bin");
		// Each inner array holds one file name, and the nested arrays go to
		// AnalyzeRNALocalization.combineHTSeqResults, which writes the combined table.
		String[][] filenames = new String[][]{{"\\\\datahost.example\\seqshare\\labuser\\cyrano\\siControl\\siControl.counts.txt"}, 
				                              {"\\\\datahost.example\\seqshare\\labuser\\cyrano\\siCyrano\\siCyrano.counts.txt"}, 
				                              {"\\\\datahost.example\\seqshare\\labuser\\cyrano\\siControl2.counts.txt"}, 
				                              {"\\\\datahost.example\\seqshare\\labuser\\cyrano\\siCyrano2.counts.txt"}, 
				                              {"\\\\datahost.example\\seqshare\\labuser\\cyrano\\siCyrano3.counts.txt"}};
		AnalyzeRNALocalization.combineHTSeqResults(genes, filenames, "lincs/siCyrano.combined.txt");
	}
	public void analyzeResults() throws IOException {
		String inFile = "rnaloc/Snyder.combined.txt";
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB.bin");
		float minRPKM = 10;
		String[][] table = OutputUtilities.readStringTable(inFile, true);
		String[] headers = OutputUtilities.getLatestTableHeader().split("\t");
		// Count columns start at index 7, and conds is the header width minus 8, so a 12-column
		// header gives 4 conditions in columns 7 to 10.
		int conds = headers.length - 8;
		int[] totals = new int[conds];
		int[] totalRPKM = new int[conds];
		int totalTested = 0;
		// Totals are summed over every row, including rows skipped below, so each condition is
		// normalised by all of its reads.
		for (String[] row: table)
			for (int k = 7; k < 7 + conds; k++)
				totals[k - 7] += (int)Float.parseFloat(row[k]);
		BufferedWriter bw = OutputUtilities.openOutput(inFile + ".fpkm.txt");
		for (String[] row: table) {
			int[] counts = new int[conds];
			for (int k = 7; k < 7 + conds; k++)
				counts[k - 7] = (int)Float.parseFloat(row[k]);
			long sumLength = 0;
			int countIso = 0;
			Set<String> cats = new HashSet<String>();
			// Row ids are '|'-joined, and ids unknown to the gene database are ignored. Each known
			// id adds its exonic length and its category, the last '|' token of its name.
			for (String id: row[0].split("\\|")) {
				LocatedGene gene = genes.getGeneByID(id);
				if (gene != null) {
					String[] sToks = gene.getName().split("\\|");
					String cat = sToks[sToks.length - 1];
					cats.add(cat);
					countIso++;
					sumLength += gene.getExonicLength();
				}
			}
			// A row is dropped when no id is known, when its ids span more than one category, or
			// when the sole category is EnsCode or TUCP (a one-element set prints as "[EnsCode]").
			if (countIso == 0 || (cats.size() > 1 || cats.toString().equals("[EnsCode]") || cats.toString().equals("[TUCP]")))
				continue;
			for (int k = 0; k < 7; k++) {
				if (k > 0)
					bw.write("\t");
				bw.write(row[k]);
			}
			float coverage = Float.parseFloat(row[9]);
			totalTested++;
			float[] rpkms = new float[conds];
			for (int k = 0; k < conds; k++) {
				// The RPKM is the count divided by the mean exonic length in kb and by the
				// condition total in millions; 200 reads, a mean length of 2,000 (2 kb) and
				// 10,000,000 total reads give 200/2/10 = 10.
				rpkms[k] = (counts[k] / ((float)sumLength/countIso/1000.0f)) / (totals[k] / 1000000.0f);
				bw.write("\t"+rpkms[k]);
				// A value must exceed minRPKM, so the example value of exactly 10 is not counted.
				if (rpkms[k] > minRPKM)
					totalRPKM[k]++;
			}
			// Each ratio is taken against condition 0, so the first one is 1; when condition 0 has
			// RPKM 0, every ratio cell is left blank.
			for (int k = 0; k < conds; k++)
				if (rpkms[0] > 0)
					bw.write("\t"+rpkms[k]/rpkms[0]);
				else
					bw.write("\t");
			bw.write("\n");
		}
		bw.close();
		System.out.println("Total genes"+"\t"+String.format("%,d", table.length));
		System.out.print("Cat");
		System.out.print("Total reads");
		for (int k = 0; k < conds; k++)
			System.out.print("\t"+String.format("%,d", totals[k]));
		System.out.println();
		System.out.print("Total RPKM>1");
		for (int k = 0; k < conds; k++)
			System.out.print("\t"+String.format("%,d", totalRPKM[k]));
		System.out.println();
	}

	/**
	 * Adds to closeGenes each gene that has some peak overlapping the 1,000-base window centred on
	 * its 5' end, for example 9,500 to 10,500 for a 5' end at 10,000. closeGenes is the caller's
	 * set and keeps its earlier contents, and every peak on a chromosome, across all bins, is
	 * checked against every gene there.
	 */
	public void compareGenesWithPeaks(LocatedGeneDb genes, PeakCollection peaks, Set<LocatedGene> closeGenes) {
		Set<Peak> closePeaks = new HashSet<Peak>();
		for (String chr : genes.getChrNames()) {
			if (!peaks.getChrNames().contains(chr))
				continue;
			for (LocatedGene linc: genes.getGenesByChr(chr)) {
				for (long bin : peaks.getChrMap(chr).keySet()) {
					for (Peak peak: peaks.getChrMap(chr).get(bin)) {
						if (peak.getPos().getOverlap(linc.get5End() - 500, linc.get5End() + 500) > 0) {
							closePeaks.add(peak);
							closeGenes.add(linc);
						}
					}
				}
			}
		}
		System.out.println(closePeaks.size() + "/" + peaks.getPeakCount() + " peaks close to promoters");
		System.out.println(closeGenes.size() + "/" + genes.size() + " genes with a peak");
	}
	public void analyzeConservation() throws IOException {
		String[][] snyderCombined = OutputUtilities.readStringTable("rnaloc/Snyder.combined.txt.fpkm.txt", false);
		Map<String, String[]> id2SnyderRow = new HashMap<String, String[]>();
		Map<String, String[]> cluster2SnyderRow = new HashMap<String, String[]>();
		// Each row becomes reachable both by every member id of its '|'-joined key and by the
		// whole key.
		for (String[] row : snyderCombined) {
			for (String id : row[0].split("\\|")) {
				id2SnyderRow.put(id, row);
			}
			cluster2SnyderRow.put(row[0], row);
		}
		LincUtils.parseCufflinksOutput("lincs/neuro/transcripts.gtf", "lincs/neuro/H1cuff", 0.05f, false);
	}
	public void splitBEDExons() throws IOException {
		splitBEDExons("rnaloc/mm9.combinedDB2.bin", "W:\\labuser\\zf\\sequence\\mm9.combinedDB2.exons.bed");
	}
	public static void splitBEDExons(String inFile, String outFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method splitBEDExons(String, String) in the type AnalyzeNeurogenesis is not applicable for the arguments (LocatedGeneDb, String)\n");
	}
	/**
	 * The input name joins tissue, mod, gender and stage in that order. Only the first three
	 * columns of each row are written as a BED line, and the bedToBigBed command is printed, not
	 * run.
	 */
	public void prepareMouseHistonePeaks(String tissue, String stage, String gender, String mod, int count) throws IOException {
		String filename = "\\\\datahost.example\\seqshare\\labuser\\ENCODE\\LICR_Histone\\wgEncodeLicrHistone" + tissue + mod + gender + stage + "C57bl6StdPk.broadPeak";
		String outFile = tissue + "." + stage + "." + mod;
		BufferedWriter bw = OutputUtilities.openOutput("W:\\ucsctracks\\ENCODE\\LICRHistone\\" + outFile + ".bed");
		for (String[] row : OutputUtilities.readStringTable(filename, true)) {
			bw.write(row[0] + "\t" + row[1] + "\t" + row[2] + "\n");
		}
		bw.close();
		System.out.println("bedToBigBed " + outFile + ".bed " + "../../mm9.chrom.sizes " + outFile + ".bb");
	}
	public void prepareMouseHistonePeaks() throws IOException {
		String[] tissues = {"Plac", "Smint", "Spleen", "Testis", "Thymus", "Bmarrow", "Cbellum", "Cortex", "Heart", "Kidney", "Liver", "Lung", "Mef", "Olfact"};
		String[] embTissues = {"Heart", "Limb", "Liver", "Wbrain"};
		String[] mods = {"H3k4me1", "H3k4me3", "H3k27ac"};
		String[] altmods = {"H3k04me1", "H3k04me3", "H3k27ac"};
		int count = 0;
		// All four embryonic tissues pass the check below, so each of the 12 calls (3 marks times
		// 4 tissues) uses the altmods spelling, such as H3k04me1.
		for (int k = 0; k < mods.length; k++) {
			for(String tissue : embTissues) {
				String mod = mods[k];
				if (tissue.equals("Wbrain") || tissue.equals("Heart") || tissue.equals("Limb") || tissue.equals("Liver"))
					mod = altmods[k];
				prepareMouseHistonePeaks(tissue, "E14half", "U", mod, count++);
			}

		}
	}
	public void prepareLICRRNASeq() throws IOException {
		String[] LICRTissues = {"Bmarrow","Cortex","HeartEmbryo","LimbEmbryo","LiverEmbryo","MEF","Plac","Spleen","Thymus","Cbellum","Heart","Kidney","Liver","Lung","Olfact","Smint","Testis","WBrainEmbryo"};
		int count = 0;
		// The method only prints one mv command per tissue and moves no files.
		for(String tissue : LICRTissues) {
			System.out.println("mv " + tissue + "/genes.fpkm_tracking " + tissue + ".genes.fpkm_tracking &");
		}
	}
	/**
	 * Labels each gene whose 5' end lies within dist of a peak with tissue.stage; a peak at 5,000
	 * to 5,400 covers 5' ends from 4,000 to 6,400. The label leaves out mod and gender, so samples
	 * differing only in those share one label.
	 */
	public void identifyPeaksOverlappingPromoter(String tissue, String stage, String gender, String mod, LocatedGeneDb db, Map<LocatedGene, Set<String>> promoterOverlaps) throws IOException {
		int dist = 1000;
		String name = tissue + "." + stage;
		System.out.println(name);
		String bedFile = "lincs/neuro/LICR_Histone/" + tissue + "." + stage + "." + mod + ".bed";
		LocatedGeneDb peaks = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), bedFile, false);
		for(String chr : peaks.getChrNames()) {
			// Chromosomes with peaks but absent from db are skipped.
			if(!db.getChrNames().contains(chr)) continue;
			for(LocatedGene gene : db.getGenesByChr(chr)) {
				for(LocatedGene peak : peaks.getGenesByChr(chr)) {
					if((gene.get5End() >= (peak.getStart() - dist)) && (gene.get5End() <= (peak.getEnd() + dist))) {
						CollectionUtil.addToMultiMap(gene, name, promoterOverlaps);
						// One matching peak is enough, so the break means a gene gets the label at
						// most once per call.
						break;
					}
				}
			}
		}
	}
	public void identifyH3K4me3OverlappingPromoters() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("rnaloc/mm9.combinedDB2.bin");
		String[] tissues = {"Plac", "Smint", "Spleen", "Testis", "Thymus", "Bmarrow", "Cbellum", "Cortex", "Heart", "Kidney", "Liver", "Lung", "Mef", "Olfact"};
		String[] embTissues = {"Heart"};
		String[] mods = {"H3k4me3"};
		String[] altmods = {"H3k04me3"};
		Map<LocatedGene, Set<String>> promoterOverlaps = new HashMap<LocatedGene, Set<String>>();
		int count = 0;
		// Adult samples use stage Adult8wks and gender M, except F for Plac, and five tissues take
		// the altmods spelling. The embryonic Heart sample then uses E14half, U and the alternate
		// spelling.
		for (int k = 0; k < mods.length; k++) {
			for(String tissue : tissues) {
				String gender = "M";
				if(tissue.equals("Plac")) gender = "F";
				String mod = mods[k];
				if(tissue.equals("Lung") && mod.equals("H3k27ac")) continue;
				if(tissue.equals("Olfact") || tissue.equals("Plac") || tissue.equals("Smint") || tissue.equals("Testis") || tissue.equals("Thymus")) mod = altmods[k];
				identifyPeaksOverlappingPromoter(tissue, "Adult8wks", gender, mod, genes, promoterOverlaps);
			}
			
			for(String tissue : embTissues) {
				String mod = mods[k];
				if(tissue.equals("Wbrain") || tissue.equals("Heart") || tissue.equals("Limb") || tissue.equals("Liver")) mod = altmods[k];
				identifyPeaksOverlappingPromoter(tissue, "E14half", "U", mod, genes, promoterOverlaps);
			}
			
		}
		BufferedWriter bw = OutputUtilities.openOutput("lincs/neuro/mm9.H3K4me3peakOverlap.txt");
		// Only genes with at least one overlap are written, each followed by its set of sample
		// labels.
		for(LocatedGene gene : promoterOverlaps.keySet()) bw.write(gene.getIdentifier() + "\t" + promoterOverlaps.get(gene) + "\n");
		bw.close();
	}
	public void compareTissues() throws IOException {
		compareTissues("lincs/neuro/hg19.combinedTable.txt");
	}
	@SuppressWarnings("unchecked")
	public void compareTissues(String tableFile) throws IOException {
		float minExp = 1.0f;
		String[][] table = OutputUtilities.readStringTable(tableFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Set[] expLincs = new Set[headers.size() - 11 - 9];
		Set[] enrichLincs = new Set[headers.size() - 11 - 9];
		for (int k = 11; k < headers.size() - 9; k++) {
			expLincs[k - 11] = new HashSet<String>();
			enrichLincs[k - 11] = new HashSet<String>();
		}
		for (String[] row : table) {
			for (int k = 11; k < headers.size() - 9; k++) {
				// An empty cell skips both tests, so that sample is never counted as enriched for
				// that row.
				if (row[k].equals(""))
					continue;
				float fpkm = Float.parseFloat(row[k]);
				// A gene counts as expressed at an FPKM of at least 1.0; the sets hold row[0], so
				// a repeated id counts once.
				if (fpkm >= minExp)
					expLincs[k - 11].add(row[0]);
				String sample = headers.get(k);
				// Enrichment is a substring match of the sample header within that column, so a
				// header contained in another sample's name also matches.
				if (row[headers.size() - 9].indexOf(sample) > -1)
					enrichLincs[k - 11].add(row[0]);	
			}
		}
		for (int k = 11; k < headers.size() - 9; k++) {
			System.out.println(headers.get(k) + "\t" + expLincs[k - 11].size() + "\t" + enrichLincs[k - 11].size());
		}
	}
	public static final void main(String[] args) throws IOException {
		AnalyzeNeurogenesis script = new AnalyzeNeurogenesis();
		script.combineHTSeq();
	}
}

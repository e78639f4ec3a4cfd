package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pal.tree.Tree;

import scripts.ScriptBase;

public class AnalyzeLincRNATranslation extends ScriptBase {

	public void analyzeConservation(String name1, String name2, List<String> headers1, List<String> headers2, Map<String, String[]> table1, Map<String, String[]> table2, Map<String, String> conv1, Map<String, String> conv2, Map<String, Set<String>> orths1, Map<String, Set<String>> orths2, Map<String, Set<String>> ensg2enst1, Map<String, Set<String>> ensg2enst2, BufferedWriter bwConservedTISU, BufferedWriter bwWithCons) throws IOException {
		// Rows are re-keyed by converted ID, and an ID that converts to null is dropped. If two
		// IDs convert to the same key, the later put wins, and which one is later depends on
		// HashMap order.
		Map<String, String[]> transTable1 = new HashMap<String, String[]>();
		for (String humanID : table1.keySet()) {

			// IDs of the first species are converted only when a conversion map is given
			String humanENST = humanID;
			if (conv1 != null) {
				humanENST = 	conv1.get(humanID);
			}

			if (humanENST == null) {
				continue;
			}
			transTable1.put(humanENST, table1.get(humanID));
		}
		Map<String, String[]> transTable2 = new HashMap<String, String[]>();
		for (String mouseID : table2.keySet()) {

			// IDs of the second species are converted only when a conversion map is given
			String mouseENST = mouseID;
			if (conv2 != null) {
				mouseENST = conv2.get(mouseID);
			}

			if (mouseENST == null) {
				continue;
			}
			transTable2.put(mouseENST, table2.get(mouseID));


		}
		// Scores are parsed as float and then cut toward zero by the int cast, so -2.9 becomes -2
		// and passes while -3.0 fails. Every threshold test below uses this truncated value.
		int minTISUScore = -2;

		// Species1 in species2
		int[] all1 = new int[2];
		// In each counter pair, [0] counts every instance and [1] counts only those whose own
		// score reaches minTISUScore.
		int[] humanGeneInMouse = new int[2];
		int[] homologWithUORFInMouse = new int[2];
		int homologWithTISUUORFInMouse = 0;

		// Species2 in species1
		int[] allMouse = new int[2];
		int[] mouseGeneInHuman = new int[2];
		int[] homologWithUORFInHuman = new int[2];
		int homologWithTISUUORFInHuman = 0;

		// The second species is counted first. This pass only gathers statistics and writes no
		// output.
		for (String mouseENST: transTable2.keySet()) {
			String[] mouseRow = transTable2.get(mouseENST);
			allMouse[0]++;
			int mouseTISUScore = (int) Float.parseFloat(mouseRow[headers2.indexOf("TISU score")]);
			if (mouseTISUScore >= minTISUScore) {
				allMouse[1]++;
			}
			boolean foundInHuman = false;
			boolean foundTISUInHuman = false;
			if (orths2.containsKey(mouseENST)) {
				mouseGeneInHuman[0]++;
				if (mouseTISUScore >= minTISUScore) {
					mouseGeneInHuman[1]++;
				}
				// A match needs any transcript of any orthologous gene to be present in the other
				// table. One passing transcript is enough to mark it as TISU.
				for (String humanENSG : orths2.get(mouseENST)) {
					for (String humanENST : ensg2enst1.get(humanENSG)) {
						if (transTable1.containsKey(humanENST)) {
							String[] humanRow = transTable1.get(humanENST);
							foundInHuman = true;
							int humanTISUScore = (int) Float.parseFloat(humanRow[headers1.indexOf("TISU score")]);
							if (humanTISUScore >= minTISUScore) {
								foundTISUInHuman = true;
							}
						}
					}
				}
			}
			if (foundInHuman) {
				homologWithUORFInHuman[0]++;
				if (mouseTISUScore >= minTISUScore) {
					homologWithUORFInHuman[1]++;
					if (foundTISUInHuman) {
						// This counts only when both this row and at least one matched row in the
						// other species reach the threshold.
						homologWithTISUUORFInHuman++;
					}
				}
			}
		}

		for (String humanID : transTable1.keySet()) {
			String[] humanRow = transTable1.get(humanID);
			all1[0]++;
			int humanTISUScore = (int) Float.parseFloat(humanRow[headers1.indexOf("TISU score")]);
			if (humanTISUScore >= minTISUScore) {
				all1[1]++;
			}
			String[] mouseRow = null;
			String[] mouseTISURow = null;
			boolean foundInMouse = false;			
			boolean foundTISUInMouse = false;
			// orths1 is looked up with the converted key, so its keys must be in the same ID space
			// as the conversion output, not the raw table IDs.
			if (orths1.containsKey(humanID)) {
				humanGeneInMouse[0]++;
				if (humanTISUScore >= minTISUScore) {
					humanGeneInMouse[1]++;
				}
				for (String mouseENSG : orths1.get(humanID)) {
					for (String mouseENST : ensg2enst2.get(mouseENSG)) {
						if (transTable2.containsKey(mouseENST)) {
							// mouseRow is overwritten on each match, and mouseTISURow keeps the
							// last passing row in set iteration order. That is the single row
							// written as the partner, even if several qualify.
							mouseRow = transTable2.get(mouseENST);
							foundInMouse = true;
							int mouseTISUScore = (int) Float.parseFloat((mouseRow[headers2.indexOf("TISU score")]));
							if (mouseTISUScore >= minTISUScore) {
								mouseTISURow = mouseRow;
								foundTISUInMouse = true;
							}
						}
					}
				}
			}
			String verdict = "";
			if (foundInMouse) {
				homologWithUORFInMouse[0]++;
				verdict = "ConsInMouse";
				if (humanTISUScore >= minTISUScore) {
					homologWithUORFInMouse[1]++;
					if (foundTISUInMouse) {
						verdict = "ConsInMouseAsTISU";
						homologWithTISUUORFInMouse++;
						// Each conserved TISU case is written as two consecutive lines: the
						// first-species row, then its partner row, each tab-joined in full.
						bwConservedTISU.write(humanRow[0]);
						for (int k=1; k<humanRow.length; k++) {
							bwConservedTISU.write("\t"+ humanRow[k]);
						}
						bwConservedTISU.write("\n");
						bwConservedTISU.write(mouseTISURow[0]);
						for (int k=1; k<mouseTISURow.length; k++) {
							bwConservedTISU.write("\t"+ mouseTISURow[k]);
						}
						bwConservedTISU.write("\n");
						
					}
				}
			}
			bwWithCons.write(humanRow[0]);
			// Every first-species row is written whether or not it matched. Short rows are padded
			// with empty cells to headers1.size() so columns stay aligned, and fields beyond the
			// header count are dropped.
			for (int k=1; k<headers1.size(); k++) {
				if (humanRow.length > k) {
					bwWithCons.write("\t"+ humanRow[k]);
				} else {
					bwWithCons.write("\t");
				}
			}
			// The two trailing columns are the verdict (empty, ConsInMouse or ConsInMouseAsTISU)
			// and a constant X.
			bwWithCons.write("\t" + verdict);
			bwWithCons.write("\t" + "X");
			bwWithCons.write("\n");
		}
		System.out.println(all1[0] +"/"+all1[1] +" "+ name1 +" instances");
		System.out.println(allMouse[0] +"/"+allMouse[1] +" "+ name2 +" instances");
		System.out.println(humanGeneInMouse[0] +"/"+humanGeneInMouse[1] +" "+ name1 +" instances with gene conserved in "+ name2);
		System.out.println(mouseGeneInHuman[0] +"/"+mouseGeneInHuman[1] +" "+ name2 +" instances with gene conserved in "+ name1);
		System.out.println(homologWithUORFInMouse[0] +"/"+homologWithUORFInMouse[1] +" "+ name1 +" instances with uORF present in "+ name2);
		System.out.println(homologWithUORFInHuman[0] +"/"+ homologWithUORFInHuman[1] +" "+ name2 +" instances with uORF present in "+ name1);
		System.out.println(homologWithTISUUORFInMouse +" "+ name1 +" instances with TISU uORF present in "+ name2);
		System.out.println(homologWithTISUUORFInHuman +" "+ name2 +" instances with TISU uORF present in "+ name1);
	}

	public void analyzeSubstitutionPatterns() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeStartStopSubstitutionPatterns(LocatedGeneDb, String, String, Tree, String) is undefined for the type AnalyzeLincRNATranslation\n");
	}

	public void combinedSubstitutionFiles() throws IOException {
		combinedSubstitutionFiles(new String[]{"LeeTIS_transitionsCounts.txt", "lincs/chr14_transitionsCounts.txt", "LeeTIS_linc_transitionsCounts.txt"}, new String[]{"uORF", "Coding", "Lincs"});
	}

	/**
	 * filenames and names are parallel arrays. Each names entry labels the output column for the
	 * table at the same index.
	 */
	public void combinedSubstitutionFiles(String[] filenames, String[] names) throws IOException {
		// Loading all data
		String[][][] tables = new String[filenames.length][][];
		for (int k=0; k<tables.length; k++) {
			tables[k] = 	OutputUtilities.readStringTable(filenames[k], true);
		}
		// The header is read once after all tables are loaded. Every table must share this column
		// layout, because the same indexes are applied to all of them.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		Map[] consRates = new Map[filenames.length];
		Map[] transLRRates = new Map[filenames.length];
		Map[] consRatesAA = new Map[filenames.length];

		Map<String, String[]> allCodons = new TreeMap<String, String[]>();
		Map<String, String[]> allAA = new TreeMap<String, String[]>();
		Map<String, String[]> allTranses = new TreeMap<String, String[]>();
		for (int k=0; k<tables.length; k++) {
			consRates[k] = new TreeMap<String, String[]>();
			consRatesAA[k] = new TreeMap<String, String[]>();
			transLRRates[k] = new TreeMap<String, String[]>();
			// Rows with Conserved equal to "true" are keyed by codon (column 0) and by AA. For an
			// AA with several codons, the last row in file order supplies the AA rate. All other
			// rows are keyed by columns 0 and 2 joined with a colon.
			for (String[] row : tables[k]) {
				int consInd = headers.indexOf("Conserved");
				if (row[consInd].equals("true")) {
					consRates[k].put(row[0], row);
					consRatesAA[k].put(row[headers.indexOf("AA")], row);
					allCodons.put(row[0], row);
					allAA.put(row[headers.indexOf("AA")], row);
				} else {
					transLRRates[k].put(row[0]+":"+row[2], row);
					allTranses.put(row[0]+":"+row[2], row);
				}
			}
		}

		BufferedWriter bwCons = OutputUtilities.openOutput("lincs/combinedCodonCons.txt");
		bwCons.write("Codon\tAA");
		for (String name : names) {
			bwCons.write("\t" + name);
		}
		bwCons.write("\n");
		for (String codon : allCodons.keySet()) {
			bwCons.write(codon + "\t" + allCodons.get(codon)[headers.indexOf("AA")]);
			for (int k=0; k<tables.length; k++) {
				// Unlike the transition output, there is no blank fill here. Every codon in the
				// union must have a conserved row in each table.
				bwCons.write("\t" + ((String[]) consRates[k].get(codon))[headers.indexOf("Codon conservation rate")]);
			}
			bwCons.write("\n");
		}
		bwCons.close();

		BufferedWriter bwConsAA = OutputUtilities.openOutput("lincs/combinedAACons.txt");
		bwConsAA.write("AA");
		for (String name : names) {
			bwConsAA.write("\t" + name);
		}
		bwConsAA.write("\n");
		for (String aa : allAA.keySet()) {
			bwConsAA.write(aa);
			for (int k=0; k<tables.length; k++) {
				bwConsAA.write("\t" + ((String[]) consRatesAA[k].get(aa))[headers.indexOf("AA conservation rate")]);
			}
			bwConsAA.write("\n");
		}
		bwConsAA.close();

		BufferedWriter bwTrans = OutputUtilities.openOutput("lincs/combinedTranses.txt");
		bwTrans.write("Transition\tAA transition");
		for (String name : names) {
			bwTrans.write("\t" + name);
		}
		bwTrans.write("\n");
		for (String trans : allTranses.keySet()) {
			bwTrans.write(trans);
			bwTrans.write("\t" + allTranses.get(trans)[headers.indexOf("AA")] + ":" + allTranses.get(trans)[headers.indexOf("Other AA")] );
			for (int k=0; k<tables.length; k++) {
				// A transition missing from a table gets an empty cell, so every line has one cell
				// per name.
				if (transLRRates[k].containsKey(trans)) {
					bwTrans.write("\t" + ((String[]) transLRRates[k].get(trans))[headers.indexOf("Transition LR")]);
				} else {
					bwTrans.write("\t" );
				}
			}
			bwTrans.write("\n");
		}
		bwTrans.close();
	}

	public void analyzeCodonSubstitutionPatterns(LocatedGeneDb db, String prefix, String mafName, Tree tree, String suffix) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	public void analyzeOverlapBetweenUORFPredictions() throws IOException {
		LocatedGeneDb tisuORFsTIS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "LeeTIS_Starts.txt.tisuorfs.bed");
		LocatedGeneDb tisuORFsSeq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/tisuUTR5s.txt.attractors.bed");
		analyzeOverlap("LeeTIS", "All", tisuORFsTIS, tisuORFsSeq);

		LocatedGeneDb mouseTisuORFsTIS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/Ingolia_Starts.txt.tisuorfs.bed");
		LocatedGeneDb mouseTisuORFsSeq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "lincs/mm9.tisuUTR5s.txt.attractors.bed");
		analyzeOverlap("MEF_TIS", "All", mouseTisuORFsTIS, mouseTisuORFsSeq);
	}

	protected void analyzeOverlap(String name1, String name2, LocatedGeneDb db1, LocatedGeneDb db2) {
		System.out.println(name1 + "\t" + db1.size());
		System.out.println(name2 + "\t" + db2.size());
		Set<LocatedGene> matched1 = new HashSet<LocatedGene>();
		Set<LocatedGene> matched2 = new HashSet<LocatedGene>();
		// Only chromosomes present in db1 are visited, and every pair on that chromosome is
		// compared. Sets count a gene once even when it overlaps several genes, so the two matched
		// counts can differ.
		for (String chr : db1.getChrNames()) {
			for (LocatedGene gene1 : db1.getGenesByChr(chr)) {
				for (LocatedGene gene2 : db2.getGenesByChr(chr)) {
					if (gene1.getExonOverlap(gene2) > 0) {
						matched1.add(gene1);
						matched2.add(gene2);
					}
				}
			}
		}
		System.out.println("Matched" + "\t" + matched1.size() + "\t" + matched2.size());
	}

	public void extractCodingRegions() throws IOException {
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		LocatedGeneDb codingDB = new LocatedGeneDb(refseqGenes.getSpecies());
		LocatedGeneDb startStopDB = new LocatedGeneDb(refseqGenes.getSpecies());
		for (String chr : refseqGenes.getChrNames()) {
			for (LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				gene.getExons(gene.getCdsStart(), gene.getCdsEnd());
				codingDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), null);
				// The window spans 10 bases either side of the CDS boundary, with exons clipped to
				// it. CDS bounds are set to 0.
				LocatedGene startGene = startStopDB.addGene(gene.getChrName(), gene.getIdentifier() + "_start", gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0L, 0L, gene.getExons(gene.getCdsStart()-10, gene.getCdsStart()+10), null);
				// Gene bounds are reset to the first and last clipped exon so the feature covers
				// only the window, not the whole transcript.
				startGene.setStartPosition(startGene.getExon(0)[0]);
				startGene.setEndPosition(startGene.getExon(startGene.sizeExons()-1)[1]);
				LocatedGene endGene = startStopDB.addGene(gene.getChrName(), gene.getIdentifier() + "_end", gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), 0L, 0L, gene.getExons(gene.getCdsEnd()-10, gene.getCdsEnd()+10), null);
				endGene.setStartPosition(endGene.getExon(0)[0]);
				endGene.setEndPosition(endGene.getExon(endGene.sizeExons()-1)[1]);
			}
		}
		LincUtils.writeBEDFile(codingDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.coding.bed", "");
		LincUtils.splitBEDExons(codingDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.coding.exons.bed");
		LincUtils.splitBEDExons(startStopDB, "/home/labs/examplelab/shared/data/human/hg19.refseq_genes.startStop.exons.bed");
	}

	protected String[] compileHumanExtraData(Map<String, Map<String, String>> extraData) throws IOException {
		final String[] auxFiles = new String[]{"lincs/miR-1_Site_FoldChanges.txt", "lincs/miR-124_Site_FoldChanges.txt", "lincs/miR-155_Site_FoldChanges.txt"};
		final String[] auxNames = new String[]{"mir1 Site Fold Change", "mir124 Site Fold Change", "mir155 Site Fold Change"};
		String[][] table;
		for (int k=0; k<auxFiles.length; k++) {
			HashMap<String, String> auxMap = new HashMap<String, String>();
			// Column 0 maps to column 1. A repeated key keeps the later row.
			for (String[] row : table = OutputUtilities.readStringTable(auxFiles[k], false)) {
				auxMap.put(row[0], row[1]);
			}
			// Each map is stored under its display name. The returned names give the order in
			// which these extra columns are used.
			extraData.put(auxNames[k], auxMap);
		}
		return auxNames;
	}

	protected String[] compileMouseExtraData(Map<String, Map<String, String>> extraData) throws IOException {
		// No extra data columns for this species.
		return new String[]{};
	
	}
	/**
	 * Runs the TISU gene identification for each requested genome assembly (hg19, mm9, gg4, dr7).
	 */
	public void identifyTISUGenes(String[] species) throws IOException {
		Map<String, Map<String, String>> humanExtraData = new HashMap<String, Map<String, String>>();
		Map<String, Map<String, String>> mouseExtraData = new HashMap<String, Map<String, String>>();

		// Assemblies run in this fixed order, each only if listed. Names not listed here are
		// ignored.
		if (Arrays.asList(species).indexOf("hg19") > -1) {
			LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
			Map<String, Map<Long, AbstractList<long[]>>> humanRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/hg19.repeats.nosimple.bin");
			TwoBitParser tbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false)));
			identifyTISUGenes(humanGenes, tbp, "hg19.tisuGenes.txt", loadHumanReaders(), new HashMap(), new String[0], humanExtraData, humanRepeats);
		}
		if (Arrays.asList(species).indexOf("mm9") > -1) {
			LocatedGeneDb mouseGenes = AnalyzeDevelopmentalTFs.loadMouseGenes();
			Map<String, Map<Long, AbstractList<long[]>>> mouseRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/mm9.repeats.nosimple.bin");
			TwoBitParser mmTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("mm9", false)));
			identifyTISUGenes(mouseGenes, mmTbp, "mm9.tisuGenes.txt", loadMouseReaders(), new HashMap(), new String[0], mouseExtraData, mouseRepeats);

		}
		if (Arrays.asList(species).indexOf("gg4") > -1) {
			LocatedGeneDb chickenGenes = AnalyzeDevelopmentalTFs.loadChickenGenes();
			Map<String, Map<Long, AbstractList<long[]>>> chickenRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/gg4.repeats.nosimple.bin");
			TwoBitParser ggTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("gg4", false)));
			// Chicken is run with an empty reader map and its own empty extra-data map.
			identifyTISUGenes(chickenGenes, ggTbp, "gg4.tisuGenes.txt", new TreeMap(), new HashMap(), new String[0], new HashMap(), chickenRepeats);
		}
		if (Arrays.asList(species).indexOf("dr7") > -1) {
			LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
			Map<String, Map<Long, AbstractList<long[]>>> zfRepeats = LincUtils.loadBinaryRepeats("/home/labs/examplelab/shared/data/repeats/dr7.repeats.nosimple.bin");
			TwoBitParser zfTbp = new TwoBitParser(new File(AnalyzeDevelopmentalTFs.getGenomeSequenceFile("dr7", false)));
			identifyTISUGenes(zfGenes, zfTbp, "dr7.tisuGenes.txt", loadZebrafishReaders(), new HashMap(), new String[0], new HashMap(), zfRepeats);
		}
	}
}

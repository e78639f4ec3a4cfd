package scripts.lincs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.mirna.cons.AnalyzeTissueConservation;
import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeLincRNATranslation extends ScriptBase {
	/**
	 * Find TISU genes among the given genes and write them, with their RPF occupancies, into
	 * the designated file.
	 * @throws IOException
	 */
	public void identifyTISUGenes(LocatedGeneDb genes, TwoBitParser tbp,
			String outFile, SortedMap<String,BBFileReader[][]> readers,
			Map<String, Object[][]> map, String[] auxNames,
			Map<String,Map<String,String>> extraData,
			Map<String,Map<Long,AbstractList<long[]>>> repeats) throws IOException {
		// Writes one tab-separated row per overlap cluster that has at least one qualifying gene.
		// The header columns written below must stay in the same order as the per-row writes.
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		double minTISUScore = -2;
		int minRNASeqStarts = 30;
		double[][] penalties = AnalyzeLincRNATranslation.getTISUPenalties();
		bw.write("ID\tName\tPosition\tString\tSequence");
		bw.write("\tTISU score\t5'UTR length\tAll IDs");
		writeRPFOccupancyHeaders(readers, bw);
		writeRepressionHeaders(bw, auxNames);
		bw.write("\n");
		for (String chr : genes.getChrNames()) {
			try {
				tbp.setCurrentSequence(chr);
			} catch (IllegalStateException exp) {
				// Chromosomes the 2bit file cannot select are reported and skipped, so their genes
				// produce no rows.
				System.err.println("Can't find chromosome " + chr);
				continue;
			}
			// Overlapping genes are grouped so that each locus yields at most one output row.
			AbstractList<SortedSet<LocatedGene>> clusters =
					LincUtils.clusterByOverlaps(genes, chr, false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				Set<String> myIDs = new HashSet<String>();
				LocatedGene rep = null;
				String mySeq = null;
				// The rep == null test lets the first qualifying gene win even if its score is
				// below this starting value.
				double myScore = -100;
				for (LocatedGene gene : cluster) {
					// Equal CDS start and end means there is no coding region, so there is no
					// start codon to score.
					if (gene.getCdsStart() == gene.getCdsEnd()) {
						continue;
					}
					// Only genes whose exonic 5'UTR is at most 30 bases are kept.
					if (gene.get5UTRExonicLength() > 30) {
						continue;
					}
					// The start codon must lie in the gene's first exon, relative index 0.
					if (gene.getRelativeExonIndex(gene.getCds5()) > 0) {
						continue;
					}
					// 11-base window around the start codon, read on the gene's strand
					String seq = null;
					if (gene.getOrientation() == '+') {
						// Plus strand: the window covers cds5-4 through cds5+6, so cds5 is the
						// fifth base.
						seq = tbp.loadFragment(gene.getCds5() - 4, 11).toUpperCase();
					} else {
						// Minus strand: the window covers cds5-7 through cds5+3. It is then
						// reverse-complemented so it reads 5' to 3' along the gene.
						seq = tbp.loadFragment(gene.getCds5() - 7, 11).toUpperCase();
						seq = AnalyzeTissueConservation.getDNAReverseComplement(seq);
					}
					// scoreMatch reads penalties.length bases from offset 0, so a shorter window
					// is skipped rather than scored.
					if (seq.length() < penalties.length) {
						continue;
					}
					double score = scoreMatch(seq, 0, penalties.length, penalties);
					// A score equal to minTISUScore (-2) still passes.
					if (score < minTISUScore) {
						continue;
					}
					// Every qualifying ID goes into the "All IDs" column. Only the best scorer is
					// written and profiled, and the strict > keeps the earliest gene in the
					// cluster on ties.
					myIDs.add(gene.getIdentifier());
					if (rep == null || score > myScore) {
						rep = gene;
						mySeq = seq;
						myScore = score;
					}
				}
				if (!myIDs.isEmpty()) {
					bw.write(rep.getIdentifier() + "\t" + rep.getName() + "\t" +
							rep.getPositionString() + "\t" +
							rep.getOrientation() + "\t" + mySeq + "\t" + myScore + "\t" +
							rep.get5UTRExonicLength() + "\t" + myIDs);			
					Map<String,double[]> totalRPF = new HashMap<String,double[]>();
					Map<String,double[]> totalRNASeq = new HashMap<String,double[]>();
					Map<String,double[]> cdsRPF = new HashMap<String,double[]>();
					Map<String,double[]> cdsRNASeq = new HashMap<String,double[]>();
					Map<String,double[]> uorfRPF = new HashMap<String,double[]>();
					Map<String,double[]> uorfRNASeq = new HashMap<String,double[]>();
					// Occupancies are computed for the representative gene only.
					computeRPFOccupancies(readers, totalRPF, totalRNASeq,
							cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq,
							rep, null, true, true, repeats);
					writeRPFOccupancies(readers, totalRPF, totalRNASeq,
							cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq, bw,
							minRNASeqStarts);
					bw.write("\n");				
				}
			}
			tbp.close();
		}		
		bw.close();		
	}

	public void collectStatistics() throws IOException {
		String[][] hek293UtrTisUORFs =
			OutputUtilities.readStringTable("LeeTIS_Starts.txt.processed.txt", true);
		String[][] hek293LincTisUORFs =
			OutputUtilities.readStringTable("LeeTIS_Starts_lincs.txt.processed.txt", true);
		// getLatestTableHeader returns the header of the most recent readStringTable call, so each
		// header must be read right after its table. This header comes from the lincRNA file and
		// is applied to the 5'UTR table as well.
		List<String> humanTISHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mefUtrTisUORFs =
			OutputUtilities.readStringTable("lincs/Ingolia_Starts.txt.processed.txt", true);
		String[][] mefLincTisUORFs =
			OutputUtilities.readStringTable("lincs/Ingolia_Starts_lincs.txt.processed.txt", true);
		List<String> mouseTISHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[][] hgRpfUORFs =
			OutputUtilities.readStringTable("lincs/tisuUTR5s.txt", true);
		String[][] hgRpfLincs =
			OutputUtilities.readStringTable("lincs/tisuLincs.txt", true);
		List<String> humanRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mmRpfUORFs =
			OutputUtilities.readStringTable("lincs/mm9.tisuUTR5s.txt", true);
		String[][] mmRpfLincs =
			OutputUtilities.readStringTable("lincs/mm9.tisuLincs.txt", true);
		List<String> mouseRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] zfRpfUORFs = 
			OutputUtilities.readStringTable("lincs/dr7.tisuUTR5s.txt", true);
		String[][] zfRpfLincs =
			OutputUtilities.readStringTable("lincs/dr7.tisuLincs.txt", true);		
		List<String> zfRPFHeaders =
			Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		String[][] hgGeneTable = OutputUtilities.readStringTable("lincs/hg19.tisuGenes.txt", true);
		List<String> hgGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] mmGeneTable = OutputUtilities.readStringTable("lincs/mm9.tisuGenes.txt", true);
		List<String> mmGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		String[][] zfGeneTable = OutputUtilities.readStringTable("lincs/dr7.tisuGenes.txt", true);
		List<String> zfGeneHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		
		Map<String,Set<String>> human5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> humanLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> humanGeneTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouse5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouseLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> mouseGeneTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zf5UTRTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zfLincTISU = new HashMap<String,Set<String>>();
		Map<String,Set<String>> zfGeneTISU = new HashMap<String,Set<String>>();
		
		// collectStats adds its name label to every passing ID in the given map. Several data sets
		// share one map (e.g. human5UTRTISU), so each ID ends up with the set of data sets that
		// support it.
		printStats("Human gene TISU",
				collectStats("Human Gene", hgGeneTable, hgGeneHeaders, humanGeneTISU));
		printStats("Mouse gene TISU",
				collectStats("Mouse Gene", mmGeneTable, mmGeneHeaders, mouseGeneTISU));
		printStats("Zebrafish gene TISU",
				collectStats("Zebrafish Gene", zfGeneTable, zfGeneHeaders, zfGeneTISU));
		
		printStats("TIS HEK293 5'UTR",
				collectStats("TIS HEK293",hek293UtrTisUORFs, humanTISHeaders, human5UTRTISU));
		printStats("TIS HEK293 lincRNA",
				collectStats("TIS HEK293",hek293LincTisUORFs, humanTISHeaders, humanLincTISU));
		printStats("TIS MEF 5'UTR",
				collectStats("TIS MEF",mefUtrTisUORFs, mouseTISHeaders, mouse5UTRTISU));
		printStats("TIS MEF lincRNA",
				collectStats("TIS MEF",mefLincTisUORFs, mouseTISHeaders, mouseLincTISU));
	
		printStats("RPF HEK293 5'UTR",
				collectStats("RPF HEK293",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "HEK293"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF HEK293 lincRNA",
				collectStats("RPF HEK293",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "HEK293"), humanRPFHeaders, humanLincTISU));

		printStats("RPF HeLa 5'UTR",
				collectStats("RPF HeLa",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "HeLa"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF HeLa lincRNA",
				collectStats("RPF HeLa",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "HeLa"), humanRPFHeaders, humanLincTISU));

		printStats("RPF Neuro 5'UTR",
				collectStats("RPF Neuro",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "Neuro"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF Neuro lincRNA",
				collectStats("RPF Neuro",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "Neuro"), humanRPFHeaders, humanLincTISU));
		
		printStats("RPF U2OS 5'UTR",
				collectStats("RPF U2OS",extractSubTableWithEnrichment(hgRpfUORFs, 
						humanRPFHeaders, "U2OS"), humanRPFHeaders, human5UTRTISU));
		printStats("RPF U2OS lincRNA",
				collectStats("RPF U2OS",extractSubTableWithEnrichment(hgRpfLincs, 
						humanRPFHeaders, "U2OS"), humanRPFHeaders, humanLincTISU));
		
		printStats("RPF MEF 5'UTR",
				collectStats("RPF MEF",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF MEF lincRNA",
				collectStats("RPF MEF",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mESC CYH 5'UTR",
				collectStats("RPF mESC",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_CYH"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC CYH lincRNA",
				collectStats("RPF mESC",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_CYH"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mESC None 5'UTR",
				collectStats("RPF mESC None",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_None"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC None lincRNA",
				collectStats("RPF mESC None",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_None"), mouseRPFHeaders, mouseLincTISU));

		printStats("RPF mESC NoLIF 5'UTR",
				collectStats("RPF mESC NoLIF",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mESC_NoLIF"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mESC NoLIF lincRNA",
				collectStats("RPF mESC NoLIF",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mESC_NoLIF"), mouseRPFHeaders, mouseLincTISU));
		
		printStats("RPF mEB 5'UTR",
				collectStats("RPF mEB",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "mEB"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF mEB lincRNA",
				collectStats("RPF mEB",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "mEB"), mouseRPFHeaders, mouseLincTISU));		

		printStats("RPF TOR 5'UTR",
				collectStats("RPF TOR",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF TOR lincRNA",
				collectStats("RPF TOR",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "TOR"), mouseRPFHeaders, mouseLincTISU));	

		printStats("RPF Liver 5'UTR",
				collectStats("RPF Liver",extractSubTableWithEnrichment(mmRpfUORFs, 
						mouseRPFHeaders, "Liver"), mouseRPFHeaders, mouse5UTRTISU));
		printStats("RPF Liver lincRNA",
				collectStats("RPF Liver",extractSubTableWithEnrichment(mmRpfLincs, 
						mouseRPFHeaders, "Liver"), mouseRPFHeaders, mouseLincTISU));	

		printStats("RPF 4hpf 5'UTR",
				collectStats("RPF 4hpf",extractSubTableWithEnrichment(zfRpfUORFs, 
						zfRPFHeaders, "4hpf"), zfRPFHeaders, zf5UTRTISU));
		printStats("RPF 4hpf lincRNA",
				collectStats("RPF 4hpf",extractSubTableWithEnrichment(zfRpfLincs, 
						zfRPFHeaders, "4hpf"), zfRPFHeaders, zfLincTISU));	

		printStats("RPF 6hpf 5'UTR",
				collectStats("RPF 6hpf",extractSubTableWithEnrichment(zfRpfUORFs, 
						zfRPFHeaders, "6hpf"), zfRPFHeaders, zf5UTRTISU));
		printStats("RPF 6hpf lincRNA",
				collectStats("RPF 6hpf",extractSubTableWithEnrichment(zfRpfLincs, 
						zfRPFHeaders, "6hpf"), zfRPFHeaders, zfLincTISU));	
		
		LocatedGeneDb refseqGenes =
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		LocatedGeneDb mmRefseqGenes =
				LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "mm9.refseq_genes.072712.txt");

		LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
				
		LocatedGeneDb hgLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb mmLincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
		LocatedGeneDb zfLincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
		
		LocatedGeneDb hgManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb mmManual = IdentifyRNASeqBasedLincRNAs.loadMouseManual();
		LocatedGeneDb zfManual = AnalyzeChromatinMarks.initLincManual();
		
		// These must run after all collectStats calls, because they read the accumulated support
		// maps.
		writeTISUs("lincs/hg19.tisu.5UTR", human5UTRTISU, refseqGenes, hgManual);
		writeTISUs("lincs/hg19.tisu.lincRNA", humanLincTISU, hgLincs, hgManual);		
		writeTISUs("lincs/hg19.tisu.gene", humanGeneTISU, refseqGenes, hgManual);

		writeTISUs("lincs/mm9.tisu.5UTR", mouse5UTRTISU, mmRefseqGenes, mmManual);
		writeTISUs("lincs/mm9.tisu.lincRNA", mouseLincTISU, mmLincs, mmManual);		
		writeTISUs("lincs/mm9.tisu.gene", mouseGeneTISU, mmRefseqGenes, mmManual);

		writeTISUs("lincs/dr7.tisu.5UTR", zf5UTRTISU, zfGenes, zfManual);
		writeTISUs("lincs/dr7.tisu.lincRNA", zfLincTISU, zfLincs, zfManual);		
		writeTISUs("lincs/dr7.tisu.gene", zfGeneTISU, zfGenes, zfManual);
	}
	
	/**
	 * Writes the supported genes twice: one ID per line to <outFile>.ids.txt, and one merged line
	 * per overlap cluster to <outFile>.txt.
	 */
	protected void writeTISUs(String outFile, Map<String,
			Set<String>> support, LocatedGeneDb genes,
			LocatedGeneDb manualDB) throws IOException {
		BufferedWriter bwAllHuman5UTR = OutputUtilities.openOutput(outFile + ".txt");
		BufferedWriter bwIDs = OutputUtilities.openOutput(outFile + ".ids.txt");
		int count = 0;
		LocatedGeneDb db = new LocatedGeneDb(genes.getSpecies());
		// IDs that are not in the gene database are reported and left out of both files.
		for (String id : support.keySet()) {
			LocatedGene gene = genes.getGeneByID(id);
			if (gene == null) {
				System.err.println(outFile + "\tMissing " + id);
				continue;
			}
			bwIDs.write(gene.getIdentifier() + "\n");
			db.addGene(gene);
		}
		for (String chr : db.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = 
					LincUtils.clusterByOverlaps(db, chr, false);
			for (Set<LocatedGene> cluster : clusters) {
				// Cluster members are joined with a trailing ';', e.g. "A;B;". The TreeSets keep
				// support and names sorted in the output.
				String id = "";
				Set<String> allSupport = new TreeSet<String>();
				Set<String> allNames = new TreeSet<String>();
				for (LocatedGene gene : cluster) {
					id += gene.getIdentifier() + ";";
					allSupport.addAll(support.get(gene.getIdentifier()));
					allNames.add(gene.getName());
				}
				// The first gene in the cluster's iteration order stands for the cluster's
				// position and manual annotation.
				LocatedGene rep = cluster.iterator().next();
				bwAllHuman5UTR.write(id + "\t" + allSupport.size() + "\t" +
						allSupport + "\t" + allNames + "\t" +
						rep.getPositionString() + "\t" +
						AnalyzeChromatinMarks.getManualAnnot(rep.getPosition(), manualDB) +
						"\n");
				count++;
			}
		}
		bwAllHuman5UTR.close();
		bwIDs.close();
		// The count is of clusters, not of IDs, so it can be smaller than the number of lines in
		// the .ids file.
		System.out.println(count + " entries written to " + outFile);
	}

	protected String[][] extractSubTableWithEnrichment(String[][] table, 
			List<String> headers, String cellLine) {
		AbstractList<String[]> outRows = new ArrayList<String[]>();
		for (String[] row : table) {
			// This is a substring test. For example, "mESC" would match a row listing "mESC_CYH".
			// The header must contain "CellLinesWithEnrichment"; otherwise indexOf gives -1 and
			// indexing the row fails.
			if (row[headers.indexOf("CellLinesWithEnrichment")].indexOf(cellLine) > -1) {
				outRows.add(row);
			}
		}
		// Rows keep their input order. A cell line with no matches yields an empty table.
		String[][] outTable = new String[outRows.size()][];
		outRows.toArray(outTable);
		return outTable;
	}

	protected void printStats(String header, int[] stats) {
		System.out.print(header);
		for (int stat : stats) {
			System.out.print("\t" + stat);
		}
		System.out.println();
	}
	
	/**
	 * Returns {all rows, distinct IDs, rows passing the score threshold, distinct passing IDs}.
	 * Example: rows (A,-1), (A,-3), (B,0) give {3, 2, 2, 2}.
	 */
	public int[] collectStats(String name, String[][] uORFTable, List<String> headers,
			Map<String, Set<String>> outTisuIDs) throws IOException {
		float minTISUScore = -2;
		int allRows = 0;
		int tisuRows = 0;
		Set<String> ids = new HashSet<String>();
		Set<String> tisuIDs = new HashSet<String>();
		for (String[] row : uORFTable) {
			allRows++;
			String id = row[headers.indexOf("ID")];
			ids.add(id);
			// The TISU score column must parse as a float, or NumberFormatException ends the run.
			// Scores at or above -2 pass.
			if (Float.parseFloat(row[headers.indexOf("TISU score")]) >= minTISUScore) {
				tisuRows++;
				tisuIDs.add(id);
				CollectionUtil.addToMultiMap(id, name, outTisuIDs);
			}
		}	
		return new int[]{allRows, ids.size(), tisuRows, tisuIDs.size()};
	}

	public void collectTISStatistis() throws IOException {
		collectTISStatitics("LeeTIS_Stats.txt.processed.txt");
	}

	public void collectTISStatitics(String fileName) throws IOException {
		throw new Error("Unresolved compilation problem: \n\ttisu cannot be resolved to a variable\n");
	}
}

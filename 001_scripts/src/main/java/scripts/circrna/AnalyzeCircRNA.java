/*
 * Command-line tool for circular RNA annotations, each loaded from a BED file into a LocatedGeneDb
 * as human genes. main picks one of three modes from its first argument: rewrite a BED file, match
 * position strings against circRNA databases and write a BED and FASTA of the hits, or count STAR
 * chimeric rows that land near known circle ends. The two circRNA modes read the same database
 * list, whose rows hold a path, a label and a BED column count. Each method reads its own inputs
 * and keeps no state between calls.
 */
package scripts.circrna;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

/**
 * Class for analysing circular RNAs in RNA-seq datasets
 */
public class AnalyzeCircRNA {

	/**
	 * Loads the BED file with the three-argument loader and writes it back through
	 * LincUtils.writeBEDFile with its extra flag set to true.
	 */
	public void makeBED12(String filename, String outFile) throws IOException {
		LocatedGeneDb bed = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.
				getHuman(), filename, false);
		LincUtils.writeBEDFile(bed, outFile, "", true);
	}
	
	/**
	 * For each row of tabFile, the first column is parsed as a position. The method looks for a
	 * circle with exactly that start and end in any database and keeps the one with the smallest
	 * exonic length. The hits are written as a BED file and as hg19 sequences.
	 */
	public void extractCircRNASeqs(String tabFile, String circBaseFiles, String outBase)
		throws IOException {
		String[][] circBaseTable = OutputUtilities.readStringTable(
				circBaseFiles, false);
		LocatedGeneDb[] circDB = new LocatedGeneDb[circBaseTable.length];
		for(int i = 0; i < circDB.length; i++) {
			circDB[i] = null;
			// The third column picks the loader. A value of 3 uses the short overload. Any other
			// value passes bedN > 9 as the flag, so 12 gives true and 6 gives false, and gzip is
			// chosen from a ".gz" suffix.
			int bedN = Integer.parseInt(circBaseTable[i][2]);
			if (bedN == 3) {
				circDB[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.
						getHuman(), circBaseTable[i][0], false);				
			} else {
				circDB[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.
						getHuman(), circBaseTable[i][0], bedN > 9,
					circBaseTable[i][0].endsWith(".gz") ? 
							OutputUtilities.CompressionType.GZIP : 
								OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			}
		}
		String[][] circTable = OutputUtilities.readStringTable(
				tabFile, true);
		// The header list is built and then dropped; no column lookup uses it.
		Arrays.asList(OutputUtilities.
				getLatestTableHeader().split("\t"));
		LocatedGeneDb selectedCircs = new LocatedGeneDb(TaxonomyUniverse.
				getHuman());
		for(String[] row : circTable) {
			GenePositionInfo pos = GenePositionInfo.parse(row[0]);
			String circPos = row[0];
			LocatedGene circ = null;
			String circName = null;
			for(LocatedGeneDb db : circDB) {
				for(LocatedGene circInDb : db.getGenesByChr(pos.getChromosome())) {
					// The strict less-than means that, between equal exonic lengths, the circle
					// found first stays chosen.
					if (circInDb.getStart() == pos.getStart() && 
							circInDb.getEnd() == pos.getEnd() && 
							(circ == null || 
							circInDb.getExonicLength() < circ.getExonicLength())) {
						circ = circInDb;
					}
				}
			}
			if (circ != null) {
				// The matched LocatedGene object from the database is itself relabelled with the
				// row's position string before it is added.
				circ.setIdentifier(row[0]);
				selectedCircs.addGene(circ);
			}
		}
		LincUtils.writeBEDFile(selectedCircs, outBase + ".circPos.bed", "", true);
		BasicSequenceContainer seqs = LincUtils.fetchSequences(selectedCircs, 
				AnalyzeDevelopmentalTFs.getGenomeSequenceFile("hg19", false));
		seqs.writeSequences(outBase + ".circSeq.fa");
	}
	
	public void buildBacksplicingBed(String starFile, String outBase,
		String circBaseFiles, String refseqDB, String refseq2nameFile)
			throws IOException {
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getHuman(), refseqDB, true, refseqDB.
					endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
					OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		// Builds a map from RefSeq identifiers to gene names out of columns 1 and 2 of the mapping
		// file, using gzip when the name ends in ".gz".
		Map<String,String> refseq2name = 
				TranslationUtilities.loadMapping(refseq2nameFile, "\t", 1, 2, 
				null, null, refseq2nameFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : 
				OutputUtilities.CompressionType.UNCOMPRESSED);
		System.out.println(refseq2name.size() + " " + refseq2name.get("NM_003748"));
		Map<LocatedGene,String> circ2name = new HashMap<LocatedGene, String>();
		String[][] circBaseTable = OutputUtilities.readStringTable(
				circBaseFiles, false);
		LocatedGeneDb[] circDB = new LocatedGeneDb[circBaseTable.length];
		for(int i = 0; i < circDB.length; i++) {
			circDB[i] = null;
			int bedN = Integer.parseInt(circBaseTable[i][2]);
			if (bedN == 3) {
				circDB[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.
						getHuman(), circBaseTable[i][0], false);				
			} else {
				circDB[i] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.
						getHuman(), circBaseTable[i][0], bedN > 9,
					circBaseTable[i][0].endsWith(".gz") ? 
							OutputUtilities.CompressionType.GZIP : 
								OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
			}
			int named = 0;
			// Names each circle from the RefSeq genes that overlap it and cover at least half of
			// its exonic length. The half uses integer division, so 101 exonic bases need an
			// overlap of 50.
			for(LocatedGene circRNA : circDB[i].getAllGenes()) {
				Set<String> myNames = new TreeSet<String>();
				for(LocatedGene refseqGene : refseqGenes.getGenesByChr(
						circRNA.getChrName())) {
					if (circRNA.getEnd() < refseqGene.getStart() ||
							circRNA.getStart() > refseqGene.getEnd() ||
							refseqGene.getExonOverlap(circRNA) <
							circRNA.getExonicLength() / 2 ||
							!refseq2name.containsKey(refseqGene.getIdentifier())) {
						continue;
					}
					myNames.add(refseq2name.get(refseqGene.getIdentifier()));
				}
				String name = "";
				// With zero or several names, the stored name is the sorted set's bracketed text,
				// such as "[]" or "[ABC, DEF]"; a single name is stored bare.
				if (myNames.size() != 1) {
					StringBuffer sb = new StringBuffer();
					for(String myName : myNames) {
						sb.append(myName);
						sb.append(';');
					}
					name = myNames.toString();
				} else {
					name = myNames.iterator().next();
				}
				if (!myNames.isEmpty()) {
					named++;
				}
				// circ2name is keyed by the circle object, and the counts file later looks up
				// these same objects.
				circ2name.put(circRNA, name);
			}
			System.out.println("Assigned gene name to " + named + "/" + 
					circDB[i].size());

		}
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		String[][] starTable = OutputUtilities.readStringTable(
				starFile, false);
		int totalChimeric = 0;
		int totalSameChromSameStrand = 0;
		int totalSameChromSameStrandSameRegion = 0;
		int totalInCircles = 0;
		Map<LocatedGene,int[]> circRNAToReads = 
				new HashMap<LocatedGene, int[]>();
		// Each STAR row is run through a funnel of counters: all rows, then those with the same
		// chromosome and strand, then those within 1Mb, then those that hit a circle.
		for(String[] starRow : starTable ) {
			++totalChimeric;
			//CHR1_02        131942443        +       CHR1_02 131957543 -        1               85     86     13M932N72M     CT 
			String chr = starRow[3];
			if (!starRow[0].equals(starRow[3]) || !starRow[2].equals(
					starRow[5])) {
				continue;
			}
			++totalSameChromSameStrand;
			long junc1 = Long.parseLong(starRow[1]);
			long junc2 = Long.parseLong(starRow[4]);
			long start = Math.min(junc1, junc2);
			long end = Math.max(junc1,junc2);
			// A span of exactly 1,000,000 is kept; 1,000,001 is skipped.
			if (end - start > 1000000) {	//skip junctions spanning more than 1Mb
				continue;	
			}
			int junctionType = Integer.parseInt(starRow[6]);
			++totalSameChromSameStrandSameRegion;
			Map<LocatedGene,Set<Integer>> circRNAs = 
					new HashMap<LocatedGene, Set<Integer>>();
			for(int i = 0; i < circDB.length; i++) {
				for(LocatedGene circRNA : circDB[i].getGenesByChr(chr)) {
					// Both ends must lie within 4 bases of the circle ends. For a circle at
					// 1000-2000, a junction at 1003-1998 matches and one at 1005-2000 does not.
					if (end >= circRNA.getStart() && start <= circRNA.getEnd() && 
							Math.abs(start - circRNA.getStart()) < 5 && 
							Math.abs(end - circRNA.getEnd()) < 5) {
						// Collects, for each matching circle, the set of junction types from
						// column 6.
						CollectionUtil.addToMultiMap(circRNA, junctionType, circRNAs);
					}
				}
			}
			if (circRNAs.isEmpty()) {
				continue;
			}
			++totalInCircles;
			// Each circle's int[3] holds the reads matching it, the reads that matched no other
			// circle in any database, and the reads whose junction type is 1 or 2.
			for(LocatedGene circRNA : circRNAs.keySet()) {
				if (!circRNAToReads.containsKey(circRNA)) {
					circRNAToReads.put(circRNA, new int[3]);
				}
				++circRNAToReads.get(circRNA)[0];
				if (circRNAs.size() == 1) {
					++circRNAToReads.get(circRNA)[1];
				}
				if (circRNAs.get(circRNA).contains(1) || 
						circRNAs.get(circRNA).contains(2)) {
					++circRNAToReads.get(circRNA)[2];
				}
			}
			// The BED name joins the signed distance junc1-junc2, the junction type, and columns
			// 11 and 13.
			String name = (junc1-junc2) + ":" + starRow[6] + ":" + 
					starRow[11] + ":" + starRow[13];
			// The feature takes its chromosome from column 0 and the opposite of the column-2
			// strand, as one exon spanning start to end.
			outDB.addGene(starRow[0], name, start, end, starRow[2].charAt(
					0) == '-' ? '+' : '-', name, name, 0, 0, 
					LincUtils.buildSingleExon(start, end), null);
			
		}
		LincUtils.writeBEDFile(outDB, outBase + ".bed", "");
		BufferedWriter bw = OutputUtilities.openOutput(outBase + ".counts.txt");
		int[] totalCircles = new int[circDB.length];
		int[] totalCirclesUnique = new int[circDB.length];
		int[] totalCirclesMultiRead = new int[circDB.length];
		int[] totalCirclesWithJunction = new int[circDB.length];
		for(int i = 0; i < circBaseTable.length; i++) {
			for(LocatedGene circRNA : circDB[i].getAllGenes()) {
				// Writes one line per circle in every database: label, name, gene name, position,
				// orientation, exon count, exonic length, then three read counts.
				bw.write(circBaseTable[i][1] + "\t" + circRNA.getName() + "\t" +
						circ2name.get(circRNA) + 
						"\t" + circRNA.getPositionString() + "\t" +
				circRNA.getOrientation() + "\t" + circRNA.sizeExons() + "\t" + circRNA.getExonicLength());
				if (circRNAToReads.containsKey(circRNA)) {
					++totalCircles[i];
					if (circRNAToReads.get(circRNA)[1] > 0) {	//unique
						++totalCirclesUnique[i];
					}
					if (circRNAToReads.get(circRNA)[0] > 1) {	//multi-read
						++totalCirclesMultiRead[i];
					}
					if (circRNAToReads.get(circRNA)[2] > 0) {	//with known junction
						++totalCirclesWithJunction[i];
					}
					bw.write("\t" + circRNAToReads.get(circRNA)[0] + "\t" + 
							circRNAToReads.get(circRNA)[1] +"\t" + circRNAToReads.get(circRNA)[2]);
				} else {
					// Circles with no matching read get zero in all three count columns.
					bw.write("\t0\t0\t0");
				}
				bw.write("\n");
			}
		}
		bw.close();
		BufferedWriter bwStats = OutputUtilities.openOutput(outBase + ".stats.txt");
		// Writes a single stats row: the four funnel counters, then for each database its circles
		// with reads, multi-read, unique and known-junction totals. This order differs from the
		// counts file.
		bwStats.write(outBase + "\t" + totalChimeric + "\t" + totalSameChromSameStrand + 
				"\t" + totalSameChromSameStrandSameRegion + "\t" + totalInCircles);
		for(int i = 0; i < circDB.length; i++) {
			bwStats.write("\t" + totalCircles[i] + "\t" + totalCirclesMultiRead[i] + "\t" + totalCirclesUnique[i] + 
					"\t" + totalCirclesWithJunction[i]);
		}
		bwStats.write("\n");
		bwStats.close();
	}
	
	
	/**
	 * Dispatches on args[0]; an unrecognised mode does nothing. Each mode reads its arguments by
	 * position without checking how many were given.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeCircRNA script = new AnalyzeCircRNA();
		if (args[0].equals("make_bed12")) {
			script.makeBED12(args[1], args[2]);
		} else if (args[0].equals("make_backsplice_bed")) {
			script.buildBacksplicingBed(args[1], args[2],
					args[3], args[4], args[5]);
		} else if (args[0].equals("extract_seqs")) {
			script.extractCircRNASeqs(args[1], args[2], args[3]);
		}

	}

}

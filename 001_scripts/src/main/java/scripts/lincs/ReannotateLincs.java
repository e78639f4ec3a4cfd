/*
 * Builds, merges and checks lincRNA annotations held in LocatedGeneDb gene databases loaded from
 * tab-delimited, BED and gzipped wiggle files, and writes the results as tab-delimited, BED and
 * GTF files. Some routines cluster transcripts from several databases by shared exonic bases and
 * collapse each kept cluster into one exon model. Others mark transcripts that overlap coding,
 * repeat or reference sets by setting gene properties, then filter on those properties. Others
 * count reads or measure coverage per gene from wiggle files, or filter expression tables and
 * compare fold ratios with a rank-sum test. Routines pass data only through arguments, parallel
 * lists and gene properties, so any property a routine tests must be set by an earlier flagging
 * call.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.NonParamTests;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.StringManipulator;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * The class keeps no instance state of its own; compareAndCombineMouseLincRNASets takes getRoot()
 * from ScriptBase to build some input paths, and each public routine otherwise loads its own
 * inputs and can run on its own.
 */
public class ReannotateLincs extends ScriptBase {

	/**
	 * Loads mouse RefSeq genes and the combined lincRNA set, calls join on the RefSeq database
	 * with the lincRNA set, and writes only that RefSeq database as GTF, so the output holds
	 * whatever join brings into it.
	 */
	public void writeMouseIntegratedGTF() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse
				.getMouse(),
				"W:\\labuser\\annotations\\mm9.refseq_genes.txt");
		LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(TaxonomyUniverse
				.getMouse(), "W:\\labuser\\annotations\\mm9.allLincs.txt");

		db.join(finalLincs);

		db.writeGTF("W:\\labuser\\annotations\\mm9.integrated.gtf");
	}

	/**
	 * Runs the same join-then-write steps as the mouse routine on the hg18 RefSeq and combined
	 * lincRNA files.
	 */
	public void writeHumanIntegratedGTF() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse
				.getMouse(),
				"W:\\labuser\\annotations\\hg18.refseq_genes.12202010.txt");
		LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(TaxonomyUniverse
				.getMouse(), "W:\\labuser\\annotations\\hg18.allLincs.txt");

		db.join(finalLincs);

		db.writeGTF("W:\\labuser\\annotations\\hg18.integrated.gtf");
	}

	public LocatedGeneDb loadMiRNAPositionDB(Species species)
			throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
	}

	/**
	 * One megabase. countReadsInWiggle declares a local binSize of 10000 that hides this field
	 * inside that method.
	 */
	public static final long binSize = 1000000L;

	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method generateDb(Species, String, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, boolean)\n");
	}

	/**
	 * Appends one dataset at the same index k in all four parallel lists, which the counting
	 * report reads back by that index. The strand '*' makes countReadsInWiggle count genes of both
	 * orientations, and the map starts empty and is filled during counting.
	 */
	public static void addCountingDataset(String name, String filename,
			AbstractList<String> names, AbstractList<String[]> filenames,
			AbstractList<Map<LocatedGene, Integer>> countMaps,
			AbstractList<char[]> strands) {
		names.add(name);
		filenames.add(new String[] { filename });
		strands.add(new char[] { '*' });
		countMaps.add(new HashMap<LocatedGene, Integer>());
	}

	/**
	 * Keeps three parallel lists aligned at the same index; coverage datasets carry no strand
	 * entry because the coverage report never filters by orientation.
	 */
	public static void addCoverageDataset(String name, String filename,
			AbstractList<String> names, AbstractList<String[]> filenames,
			AbstractList<Map<LocatedGene, Float>> coverageMaps) {
		names.add(name);
		filenames.add(new String[] { filename });
		coverageMaps.add(new HashMap<LocatedGene, Float>());
	}

	/**
	 * Both files of a pair are counted into the single map added here, and countReadsInWiggle adds
	 * to existing entries, so each gene's value is the sum over the two files.
	 */
	public static void addCountingDataset(String name, String filename1,
			String filename2, AbstractList<String> names,
			AbstractList<String[]> filenames,
			AbstractList<Map<LocatedGene, Integer>> countMaps,
			AbstractList<char[]> strands) {
		names.add(name);
		filenames.add(new String[] { filename1, filename2 });
		strands.add(new char[] { '*', '*' });
		countMaps.add(new HashMap<LocatedGene, Integer>());
	}

	/**
	 * Registers each wiggle dataset in the parallel lists, then counts every one against the final
	 * mouse lincRNA set and writes one column per dataset plus a total column.
	 */
	public void assessUsingRNASeq() throws IOException {
		Species mouse = TaxonomyUniverse.getMouse();

		LocatedGeneDb lincs = LocatedGeneDb.generateDb(mouse,
				"W:\\labuser\\annotations\\mm9.finalLincs.txt");
		
		AbstractList<Map<LocatedGene, Integer>> countMaps = new ArrayList<Map<LocatedGene, Integer>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		AbstractList<char[]> strands = new ArrayList<char[]>();

		addCountingDataset("",
				"W:\\ucsctracks\\ES.coverage.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("",
				"W:\\ucsctracks\\NPC.coverage.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("",
				"W:\\ucsctracks\\MLF.coverage.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("MuscleT0",
				"W:\\ucsctracks\\MuscleT0.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("Muscle60hr",
				"W:\\ucsctracks\\Muscle60hr.wig.gz", names, filenames,
				countMaps, strands);

		addCountingDataset("Muscle5d",
				"W:\\ucsctracks\\Muscle5d.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("Muscle7d",
				"W:\\ucsctracks\\Muscle7d.wig.gz", names, filenames,
				countMaps, strands);
		
		addCountingDataset("",
				"",
				"", names, filenames, countMaps, strands);

		addCountingDataset("",
				"",
				"", names, filenames, countMaps, strands);

		countInDatasetsAndPrepareReport(
				"lincs/mm9.finalLincs.counts.txt", lincs,
				names, filenames, countMaps, strands);
	}

	/**
	 * For each dataset k and each of its files, builds the covered regions at minCover and stores,
	 * for every linc, the covered fraction of its genomic span. put replaces earlier values, so
	 * for a dataset with two files the later file's fraction is kept. Example: span length 2000
	 * with overlaps of 500 and 300 from two regions gives 800 / 2000 = 0.4.
	 */
	public static void countCoverageInDatasetsAndPrepareReport(String filename,
			LocatedGeneDb lincs, AbstractList<String> names,
			AbstractList<String[]> filenames,
			AbstractList<Map<LocatedGene, Float>> countMaps, int minCover)
			throws IOException {

		for (int k = 0; k < countMaps.size(); k++) {
			for (int i = 0; i < filenames.get(k).length; i++) {
				System.out.println("Counting in " + filenames.get(k)[i]);

				Map<String, SortedSet<GenePositionInfo>> regions = new HashMap<String, SortedSet<GenePositionInfo>>();
				// A fresh region map is built for every file, so regions from one file never add
				// to another file's coverage.
				computeCoveredRegios(filenames.get(k)[i], regions, minCover);

				for (String chr : lincs.getChrNames()) {
					for (LocatedGene linc : lincs.getGenesByChr(chr)) {
						long allCover = 0L;

						// getOrDefault with an empty set makes a chromosome with no covered region
						// give a fraction of 0 rather than failing.
						for (GenePositionInfo region : regions.getOrDefault(chr, Collections.<GenePositionInfo>emptySortedSet())) {
							allCover += region.getOverlap(linc.getPosition());
						}

						// Dividing by the genomic span, introns included, means a fully covered
						// exonic part of a spliced gene still gives a fraction below 1.
						float covFrac = (float) allCover
								/ linc.getPosition().getLength();

						countMaps.get(k).put(linc, covFrac);
					}
				}
			}
		}

		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("ID\tPosition\tCoverage\n");

		for (String chr : lincs.getChrNames()) {
			for (LocatedGene gene : lincs.getGenesByChr(chr)) {
				bw.write(gene.getIdentifier() + "\t"
						+ gene.getPosition().getPositionString());

				// One column per dataset; a gene never given a value writes 0.
				for (int k = 0; k < filenames.size(); k++) {
					if (!countMaps.get(k).containsKey(gene)) {
						bw.write("\t0");
					} else {
						bw.write("\t" + countMaps.get(k).get(gene));
					}
				}

				bw.write("\n");
			}

		}

		bw.close();
	}

	/**
	 * Counts every file of every dataset with minCount 0, so only wiggle intervals with a value
	 * above 0 contribute, then writes ID, position, exonic length, one column per dataset name and
	 * a Total column. Example: values 5, absent and 7 across three datasets give columns 5, 0, 7
	 * and Total 12.
	 */
	public static void countInDatasetsAndPrepareReport(String filename,
			LocatedGeneDb lincs, AbstractList<String> names,
			AbstractList<String[]> filenames,
			AbstractList<Map<LocatedGene, Integer>> countMaps,
			AbstractList<char[]> strands) throws IOException {
		
		for (int k = 0; k < countMaps.size(); k++) {
			for (int i = 0; i < filenames.get(k).length; i++) {
				System.out.println("Counting in " + filenames.get(k)[i]);
				// The i-th file is paired with the i-th strand character of the same dataset, so
				// filenames.get(k) and strands.get(k) must have equal lengths.
				countReadsInWiggle(filenames.get(k)[i], countMaps.get(k), lincs,
						0, strands.get(k)[i]);
			}
		}

		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("ID\tPosition\tLength");
		for (int k = 0; k < countMaps.size(); k++) {
			bw.write("\t" + names.get(k));
		}
		bw.write("\tTotal\n");

		for (String chr : lincs.getChrNames()) {
			for (LocatedGene gene : lincs.getGenesByChr(chr)) {
				bw.write(gene.getIdentifier() + "\t"
						+ gene.getPosition().getPositionString() + "\t"
						+ gene.getExonicLength());

				int totalCount = 0;
				for (int k = 0; k < countMaps.size(); k++) {
					if (!countMaps.get(k).containsKey(gene)) {
						bw.write("\t0");
					} else {
						totalCount += countMaps.get(k).get(gene);
						bw.write("\t" + countMaps.get(k).get(gene));
					}
				}

				bw.write("\t" + totalCount + "\n");
			}
		}

		bw.close();
	}

	/**
	 * Sorts each linc into one category and prints counts for all lincs and for those whose
	 * identifier contains "new". Lincs with an entry in linc2trans count as having a transcript
	 * and are not classified further. The rest are tested against every allDB transcript on the
	 * same chromosome whose genomic span overlaps, and the first matching category in this order
	 * wins: only repeats, RefSeq coding, other or human coding, then the remaining flag tests,
	 * then too short. Each categorised linc is written with its label to the artefacts file.
	 */
	public void prepareLincAnnotationReport(LocatedGeneDb lincDB,
			Map<String, Map<LocatedGene, String>> linc2trans, LocatedGeneDb allDB,
			Set<LocatedGene> overlapingFlagged) throws IOException {

		System.out.println(lincDB.size() + "");

		int allNew = 0;
		int withTranscriptNew = 0;
		int withTranscript = 0;
		int withRNASEQTranscriptNew = 0;
		int withRNASEQTranscript = 0;
		int withFilteredTranscriptNew = 0;
		int withFilteredTranscript = 0;
		int onlyRepeats = 0;
		int onlyRepeatsNew = 0;
		int overlapsRefseqCoding = 0;
		int overlapsOtherCoding = 0;
		int overlapsRefseqCodingNew = 0;
		int overlapsOtherCodingNew = 0;
		int overlapsMiRNA = 0;
		int overlapsMiRNANew = 0;
		int overlapsFlagged = 0;
		int overlapsFlaggedNew = 0;
		int allTooShort = 0;
		int allTooShortNew = 0;

		BufferedWriter bwRep = OutputUtilities
				.openOutput("lincs/artefacts.txt");

		for (String chr : lincDB.getChrNames()) {
			l1: for (LocatedGene gene : lincDB.getGenesByChr(chr)) {
				// New lincs are recognised only by the substring "new" in the identifier, so every
				// counter has a matching counter restricted to those lincs.
				boolean isNew = gene.getIdentifier().contains("new");

				if (isNew) {
					allNew++;
				}

				if (linc2trans.containsKey(gene.getIdentifier())) {
					withTranscript++;

					if (isNew) {
						withTranscriptNew++;
					}

					boolean hasRNASeq = false;
					for (LocatedGene trans : linc2trans
							.get(gene.getIdentifier()).keySet()) {
						String name = linc2trans.get(gene.getIdentifier()).get(
								trans);

						if (!name.contains("RefSeq") && !name.contains("")) {
							hasRNASeq = true;
						}
					}

					if (hasRNASeq) {
						withRNASEQTranscript++;

						if (isNew) {
							withRNASEQTranscriptNew++;
						}
					}

					// Lincs with a transcript skip the overlap scan entirely, so they never reach
					// the artefacts file.
					continue;
				}

				Set<LocatedGene> overlapsSomething = new HashSet<LocatedGene>();
				Set<String> virtues = new HashSet<String>();

				for (LocatedGene trans : allDB.getGenesByChr(chr)) {
					if (trans.getPosition().getOverlap(gene.getPosition()) > 0L) {
						overlapsSomething.add(trans);

						// Repeat and TooShort are exclusive for one transcript: a transcript below
						// 100 exonic bases is marked TooShort only when it has no Repeat property.
						if (trans.getProps().containsKey("Repeat")) {
							virtues.add("Repeat");
						} else if (trans.getExonicLength() < 100L) {
							virtues.add("TooShort");
						}

						if (trans.getProps().containsKey("RefSeqCoding")) {
							virtues.add("RefSeqCoding");
						}

						if (trans.getProps().containsKey("OtherCoding")) {
							virtues.add("OtherCoding");
						}

						if (trans.getProps().containsKey("HumanCoding")) {
							virtues.add("HumanCoding");
						}

						if (trans.getProps().containsKey("")) {
							virtues.add("");
						} else if (overlapingFlagged.contains(trans)) {
							virtues.add("OverlapsFlagged");
						}
					}
				}

				// withFilteredTranscript counts every linc that overlaps any transcript, before
				// and regardless of the category chosen below.
				if (!overlapsSomething.isEmpty()) {
					withFilteredTranscript++;

					if (isNew) {
						withFilteredTranscriptNew++;
					}

					// Only-repeats needs the virtue set to be exactly {Repeat}. Example: virtues
					// {Repeat, RefSeqCoding} fail this test and fall to the ProteinCoding branch
					// next.
					if (virtues.size() == 1 && virtues.contains("Repeat")) {
						bwRep.write(gene.getIdentifier() + "\tRepeats\n");

						onlyRepeats++;

						if (isNew) {
							onlyRepeatsNew++;
						}

						continue;
					}

					if (virtues.contains("RefSeqCoding")) {
						bwRep.write(gene.getIdentifier() + "\tProteinCoding\n");

						overlapsRefseqCoding++;

						if (isNew) {
							overlapsRefseqCodingNew++;
						}

						continue;
					}

					if (virtues.contains("OtherCoding")
							|| virtues.contains("HumanCoding")) {
						bwRep.write(gene.getIdentifier() + "\tOtherCoding\n");

						overlapsOtherCoding++;

						if (isNew) {
							overlapsOtherCodingNew++;
						}

						continue;
					}

					if (virtues.contains("")) {
						bwRep.write(gene.getIdentifier() + "");

						overlapsMiRNA++;

						if (isNew) {
							overlapsMiRNANew++;
						}

						continue;
					}

					if (virtues.contains("OverlapsFlagged")) {
						bwRep.write(gene.getIdentifier()
								+ "\tOverlapsFlagged\n");

						overlapsFlagged++;

						if (isNew) {
							overlapsFlaggedNew++;
						}

						continue;
					}

					// TooShort is checked last, so a linc overlapping both a short transcript and
					// a coding one is reported as coding.
					if (virtues.contains("TooShort")) {
						bwRep.write(gene.getIdentifier() + "\tTooShort\n");

						allTooShort++;

						if (isNew) {
							allTooShortNew++;
						}

						continue;
					}

					for (LocatedGene gene1 : overlapsSomething) {
					}
				}
			}
		}

		bwRep.close();

		System.out.println(allNew + " new lincRNAs");
		System.out.println(withTranscript
				+ " with proper exonic structure from RefSeq/UCSC/RNASeq ("
				+ withTranscriptNew + " new)");
		System.out.println(withRNASEQTranscript
				+ " with proper RNA-Seq based structure ("
				+ withRNASEQTranscriptNew + " new)");
		System.out.println(withFilteredTranscript
				+ " with filtered RNA-Seq based structure ("
				+ withFilteredTranscriptNew + " new)");
		System.out.println(onlyRepeats + " overlap only repeats ("
				+ onlyRepeatsNew + " new)");
		System.out.println(overlapsRefseqCoding + " overlap mouse coding genes ("
				+ overlapsRefseqCodingNew + " new)");
		System.out.println(overlapsOtherCoding
				+ " overlap other coding genes (but not mouse coding) ("
				+ overlapsOtherCodingNew + " new)");
		System.out.println(overlapsMiRNA + " overlap miRNA (but not coding genes) ("
				+ overlapsMiRNANew + " new)");
		System.out.println(overlapsFlagged
				+ " overlap transcripts that are flagged otherwise ("
				+ overlapsFlaggedNew + " new)");
		System.out.println(allTooShort + " all <100 (" + allTooShortNew + " new)");
	}

	/**
	 * Records in linc2trans every transcript of known on the linc's chromosome that carries none
	 * of the tested flag properties and shares enough exonic bases with the linc's span. Values
	 * are built as name|gene name|identifier and keyed by the transcript, under the linc
	 * identifier.
	 */
	protected void addFromKnown(LocatedGene linc,
			Map<String, Map<LocatedGene, String>> linc2trans, LocatedGeneDb known,
			String name) {
		for (LocatedGene refseq : known.getGenesByChr(linc.getChrName())) {
			if ((refseq.getProp("RefSeqCoding") != null)
					|| (refseq.getProp("") != null)
					|| (refseq.getProp("Repeat") != null)
					|| (refseq.getProp("OtherCoding") != null)
					|| (refseq.getProp("HumanCoding") != null)) {
				continue;
			}

			if ((refseq.getChrName().equals(""))
					&& (refseq.getPosition().getOverlap(5795206L, 5803174L) > 0L)
					&& (linc.getIdentifier().equals("linc806"))) {
				int hit = 1;
			}

			// The overlap is between the transcript's exons and the linc's whole span from start
			// to end, not the linc's exons.
			long eoverlap = refseq.getExonOverlap(linc.getStart(), linc.getEnd());

			// A transcript is kept when its exonic overlap exceeds half its own exonic length or
			// exceeds 200 bases. Example: exonic length 1000 with overlap 300 fails the half test
			// (300 ≤ 500) but passes the 200 test, so it is kept; length 250 with overlap 150
			// passes through the half test (150 > 125). The halving is integer division.
			if ((eoverlap <= refseq.getExonicLength() / 2L)
					&& (eoverlap <= 200L)) {
				continue;
			}

			if ((refseq.getChrName().equals(""))
					&& (refseq.getPosition().getOverlap(5795206L, 5803174L) > 0L)) {
				int hit = 1;
			}

			if (!linc2trans.containsKey(linc.getIdentifier())) {
				linc2trans.put(linc.getIdentifier(),
						new TreeMap<LocatedGene, String>());
			}

			linc2trans.get(linc.getIdentifier()).put(
					refseq,
					name + "|" + refseq.getName() + "|"
							+ refseq.getIdentifier());
		}
	}

	/**
	 * Reads gene properties set earlier by cleanDB, so cleanDB must run on the transcripts in the
	 * clusters first. A cluster is dropped as flagged when any of its genes of at least 100 exonic
	 * bases carries a coding, repeat or listed flag, or has a position listed in flaggedPoses.
	 * Unflagged clusters that contain a gene marked olincs are each merged into one exon model
	 * named finalLinc plus a running number. Before building models, it calls
	 * prepareLincAnnotationReport on oldDB with the per-olincs transcripts and the flagged genes.
	 */
	public LocatedGeneDb extractLincRNADB(Species species, LocatedGeneDb oldDB,
			AbstractList<Set<LocatedGene>> clusters, Set<String> flaggedPoses,
			LocatedGeneDb allDB) throws IOException {
		LocatedGeneDb outDB = new LocatedGeneDb(species);

		int countOld = 0;

		Map<String, Map<LocatedGene, String>> linc2trans = new HashMap<String, Map<LocatedGene, String>>();

		for (String chr : oldDB.getChrNames()) {
			for (LocatedGene gene : oldDB.getGenesByChr(chr)) {
			}
		}

		AbstractList<Set<LocatedGene>> clustersToReport = new ArrayList<Set<LocatedGene>>();
		Set<LocatedGene> overlapFlagged = new HashSet<LocatedGene>();

		for (Set<LocatedGene> cluster : clusters) {
			boolean isFlagged = false;
			boolean overlapsLinc = false;

			for (LocatedGene gene : cluster) {
				if (gene.getStart() == 151946777L) {
					int hit = 1;
				}

				// The olincs test comes before the length filter, so a gene shorter than 100
				// exonic bases can still make its cluster count as overlapping a linc.
				if (gene.getProp("olincs") != null) {
					overlapsLinc = true;
				}

				if (gene.getExonicLength() < 100L) {
					continue;
				}

				String olinc = gene.getProp("olincs");

				// A flag property ends the scan of this cluster at once, while a flaggedPoses
				// match only sets isFlagged and the scan goes on adding later genes to linc2trans.
				if ((gene.getProp("RefSeqCoding") != null)
						|| (gene.getProp("") != null)
						|| (gene.getProp("Repeat") != null)
						|| (gene.getProp("OtherCoding") != null)
						|| (gene.getProp("HumanCoding") != null)) {
					isFlagged = true;
					break;
				}
				if (flaggedPoses.contains(gene.getPosition().getPositionString())) {
					isFlagged = true;
				} else {
					// Unflagged genes are grouped in linc2trans under the value of their olincs
					// property, which is the key prepareLincAnnotationReport later looks up by
					// linc identifier.
					if (!linc2trans.containsKey(olinc)) {
						linc2trans.put(olinc,
								new TreeMap<LocatedGene, String>());
					}
					linc2trans.get(olinc).put(gene, gene.getIdentifier());
				}
			}

			// Every gene of a flagged cluster goes into overlapFlagged, which the report uses to
			// mark lincs overlapping any of them.
			if (isFlagged) {
				for (LocatedGene gene : cluster) {
					overlapFlagged.add(gene);
				}
			} else if (overlapsLinc) {
				clustersToReport.add(cluster);
			}
		}

		prepareLincAnnotationReport(oldDB, linc2trans, allDB, overlapFlagged);

		int lincCount = 1;
		for (Set<LocatedGene> cluster : clustersToReport) {
			// The strand is chosen by summing exonic length per orientation; a tie, including a
			// cluster of only unstranded genes, gives '*'. Example: plus-strand genes totalling
			// 800 bases and minus-strand ones totalling 300 give '+'.
			int posStrand = 0;
			int negStrand = 0;

			for (LocatedGene gene : cluster) {
				if (gene.getOrientation() == '+') {
					posStrand = (int) (posStrand + gene.getExonicLength());
				}
				if (gene.getOrientation() == '-') {
					negStrand = (int) (negStrand + gene.getExonicLength());
				}
			}

			char strand = '*';

			if (negStrand > posStrand) {
				strand = '-';
			} else if (posStrand > negStrand) {
				strand = '+';
			}

			AbstractList<long[]> newExons = new ArrayList<long[]>();
			AbstractList<Boolean> connectedToNext = new ArrayList<Boolean>();
			String name = unifyExons(newExons, strand, cluster, connectedToNext);

			// Names are cut to 200 characters plus "..." because unifyExons joins every member
			// identifier with ';'.
			if (name.length() > 200) {
				name = name.substring(0, 200) + "...";
			}

			// The span runs from the first merged exon's start to the last one's end, which relies
			// on unifyExons leaving newExons sorted by start.
			LocatedGene newGene = new LocatedGene("finalLinc" + lincCount,
					new GenePositionInfo(cluster.iterator().next()
							.getChrName(), newExons.get(0)[0],
							newExons.get(newExons.size() - 1)[1], strand),
					"finalLinc" + lincCount, name, -1L, -1L, newExons,
					new HashMap<String, String>());

			// lincCount only advances for models of at least 200 exonic bases, so kept identifiers
			// are numbered without gaps.
			if (newGene.getExonicLength() >= 200L) {
				outDB.addGene(newGene);
				lincCount++;
			}
		}

		System.out.println(countOld + " overlap lincRNA annotations");

		return outDB;
	}

	/**
	 * Merges the exons of all genes whose orientation agrees with strand, a '*' strand accepting
	 * every gene, into intervals ordered by start, and returns the identifiers of the merged genes
	 * joined by ';'. It then marks in connectedToNext, per merged exon, whether some gene has an
	 * intron running exactly from the end of that exon to the start of the next. newExons is
	 * expected to be empty on entry, since the first accepted gene's exons are copied in as they
	 * are.
	 */
	public static final String unifyExons(AbstractList<long[]> newExons,
			char strand, Set<LocatedGene> genes,
			AbstractList<Boolean> connectedToNext) {
		String name = "";

		for (LocatedGene gene : genes) {
			if (((gene.getOrientation() == '+') && (strand == '-'))
					|| ((gene.getOrientation() == '-') && (strand == '+'))) {
				continue;
			}

			if (newExons.isEmpty()) {
				for (long[] exon : gene.getExons()) {
					newExons.add(new long[] { exon[0], exon[1] });
				}
				name = gene.getIdentifier();
				continue;
			}

			for (long[] exon : gene.getExons()) {
				AbstractList<Integer> overlaps = new ArrayList<Integer>();
				long newStart = exon[0];
				long newEnd = exon[1];

				for (int i = 0; i < newExons.size(); i++) {
					long[] existingExon = newExons.get(i);
					// The overlap test is inclusive, so exons that only touch at one coordinate
					// are merged too.
					if ((existingExon[0] <= exon[1])
							&& (existingExon[1] >= exon[0])) {
						newStart = Math.min(existingExon[0], newStart);
						newEnd = Math.max(existingExon[1], newEnd);
						overlaps.add(Integer.valueOf(i));
					}
				}

				// An exon hitting several existing intervals replaces the first one with the union
				// of all of them. Example: existing [100,200] and [300,400] with new exon
				// [150,350] gives newStart 100 and newEnd 400, so index 0 becomes [100,400] and
				// index 1 is removed.
				if (overlaps.isEmpty()) {
					newExons.add(new long[] { exon[0], exon[1] });
				} else {
					newExons.set(
							overlaps.get(0).intValue(),
							new long[] { newStart, newEnd });
					// Removal runs from the highest recorded index down so that the lower indices
					// still to be removed keep pointing at the same intervals.
					for (int k = overlaps.size() - 1; k >= 1; k--) {
						newExons.remove(overlaps.get(k).intValue());
					}
				}

			}

			long[] starts = new long[newExons.size()];
			for (int k = 0; k < starts.length; k++) {
				starts[k] = newExons.get(k)[0];
			}

			// The loop below treats ranks[k] as the original index of the k-th smallest start, so
			// the reordered list is newExons sorted by start.
			int[] ranks = VecCalc.sortWithRanks(starts);

			AbstractList<long[]> reordered = new ArrayList<long[]>();
			for (int k = 0; k < ranks.length; k++) {
				reordered.add(newExons.get(ranks[k]));
			}

			newExons.clear();
			newExons.addAll(reordered);

			// After sorting, an interval starting before the previous one ends raises
			// IllegalStateException, which stops the whole extraction.
			for (int k = 1; k < reordered.size(); k++) {
				if (newExons.get(k)[0] < newExons
						.get(k - 1)[1]) {
					throw new IllegalStateException(
							"Overlapping exons!");
				}
			}

			name = name + ";" + gene.getIdentifier();
		}

		// connectedToNext gets one entry per merged exon, all false, before any junction is
		// marked.
		connectedToNext.clear();
		for (int k = 0; k < newExons.size(); k++) {
			connectedToNext.add(Boolean.FALSE);
		}

		// This pass covers every gene in the set, including ones skipped above for the opposite
		// strand, and only exact boundary matches count. Example: a gene with exons ending at 500
		// and starting at 800 marks j-1 only when merged exon j-1 ends at 500 and merged exon j
		// starts at 800.
		for (LocatedGene gene : genes) {
			for (int k = 1; k < gene.getExons().size(); k++) {
				for (int j = 1; j < newExons.size(); j++) {
					if ((gene.getExon(k - 1)[1] == newExons
							.get(j - 1)[1])
							&& (gene.getExon(k)[0] == newExons
									.get(j)[0])) {
						connectedToNext.set(j - 1, true);
					}
				}
			}
		}

		return name;
	}

	/**
	 * Sets a flag property on each newDB transcript that overlaps a reference set and prints how
	 * many were flagged per set. The property names set here, olincs, RefSeqCoding, Repeat,
	 * OtherCoding and HumanCoding, are the ones extractLincRNADB and addFromKnown test, so this
	 * must run before them. Repeats come as the chromosome-to-bin map from loadRepeats and are
	 * passed with the threshold 0.5.
	 */
	public void cleanDB(LocatedGeneDb newDB, LocatedGeneDb refseq,
			LocatedGeneDb mirBase, LocatedGeneDb oldDB, LocatedGeneDb ucscDB,
			LocatedGeneDb noncodingRefSeq,
			Map<String, Map<Long, AbstractList<long[]>>> repeats,
			LocatedGeneDb otherCoding, LocatedGeneDb humanCoding) throws IOException {
		int esOld = newDB.flagOverlapping(oldDB, "olincs", "True", false);

		System.out.println(esOld + " transcripts overlapped lincRNAs");

		int esUCSC = newDB.flagOverlapping(ucscDB, "", "True", true);

		System.out.println(esUCSC + " transcripts overlapped UCSC");

		int esMiRNA = newDB.flagOverlapping(mirBase, "", "True", false);

		System.out.println(esMiRNA + " transcripts overlapped miRNA");

		int esRefseq = newDB.flagOverlapping(refseq, "RefSeqCoding", "True",
				false);

		System.out.println(esRefseq + " transcripts overlapped refseq");

		int esRepeats = newDB
				.flagOverlapping(repeats, "Repeat", "True", true, 0.5F);

		System.out.println(esRepeats + " transcripts overlapped repeats");

		int esOtherCoding = newDB.flagOverlapping(otherCoding, "OtherCoding",
				"True", true);

		System.out.println(esOtherCoding
				+ " transcripts coding genes from other organisms");

		int esHumanCoding = newDB.flagOverlapping(humanCoding, "HumanCoding",
				"True", true);

		System.out.println(esHumanCoding
				+ " transcripts coding genes from human via tBLASTn");
	}

	/**
	 * Reads a BED12 table: chromosome, start, end, name, score, strand, then block count, sizes
	 * and starts in columns 9 to 11. Each BED row becomes one gene whose exons are block starts
	 * offset from the row start. Rows scoring below 0.1 are skipped. The identifier is built from
	 * every oldDB gene overlapping the row, or the BED name column when none overlaps.
	 */
	public static LocatedGeneDb loadBEDFile(Species species, String filename,
			LocatedGeneDb oldDB, String prefix) throws IOException {
		LocatedGeneDb outDB = new LocatedGeneDb(species);

		String[][] table = OutputUtilities.readStringTable(filename, true);

		int count = 0;
		for (String[] row : table) {
			int exonCount = Integer.parseInt(row[9]);
			AbstractList<long[]> exons = new ArrayList<long[]>();

			long start = Long.parseLong(row[1]);
			long end = Long.parseLong(row[2]);

			String[] sizes = row[10].split(",");
			String[] starts = row[11].split(",");

			for (int exonIndex = 0; exonIndex < exonCount; exonIndex++) {
				// Block starts are relative to the row start and block sizes give the exon length.
				// Example: start 1000, sizes "100,50" and starts "0,400" give exons [1000,1100]
				// and [1400,1450].
				long exonStart = start + Long.parseLong(starts[exonIndex]);
				long exonEnd = exonStart + Long.parseLong(sizes[exonIndex]);

				exons.add(new long[] { exonStart, exonEnd });
			}

			String chr = row[0];
			String id = "";

			// For each overlapping old gene the identifier becomes oldID_prefix:n with n raised
			// until no gene already added to outDB has that identifier. Several overlaps are
			// joined with ';'.
			for (LocatedGene oldGene : oldDB.getGenesByChr(chr)) {
				if (oldGene.isOverlapping(start, end)) {
					int ind = 1;
					String newID = oldGene.getIdentifier() + "_" + prefix
							+ ":" + ind;
					while (outDB.getIdentifiers().contains(newID)) {
						newID = oldGene.getIdentifier() + "_" + prefix + ":"
								+ ind;
						ind++;
					}

					if (!id.equals("")) {
						id = id + ";" + newID;
					} else {
						id = id + newID;
					}
				}
			}

			if (id.equals("")) {
				id = row[3];
			}

			double score = Double.parseDouble(row[4]);

			// The score filter runs after the identifier loop, so skipped rows still cost the
			// oldDB scan but add nothing.
			if (score < 0.1) {
				continue;
			}
			
			outDB.addGene(chr, id, start, end, row[5].charAt(0), prefix
					+ "_" + id, row[4], -1L, -1L, exons,
					new HashMap<String, String>());
		}

		return outDB;
	}

	/**
	 * Groups transcripts from all given databases, chromosome by chromosome, into clusters linked
	 * by shared exonic bases; links are transitive, so A and C end up together when B overlaps
	 * both. Chromosome names come from a TreeSet, so clusters appear in sorted chromosome order.
	 * Emptied clusters are removed before each chromosome's clusters are added.
	 */
	public AbstractList<Set<LocatedGene>> clusterOverlaps(LocatedGeneDb[] dbs) {
		AbstractList<Set<LocatedGene>> clusters = new ArrayList<Set<LocatedGene>>();

		Set<String> allChrs = new TreeSet<String>();
		for (LocatedGeneDb db : dbs) {
			allChrs.addAll(db.getChrNames());
		}

		int totalGenes = 0;

		for (String chr : allChrs) {
			AbstractList<Set<LocatedGene>> chrClusters = new ArrayList<Set<LocatedGene>>();

			for (LocatedGeneDb db : dbs) {
				for (LocatedGene gene : db.getGenesByChr(chr)) {
					boolean overlaps = false;
					Set<LocatedGene> joined = null;

					totalGenes++;

					for (Set<LocatedGene> cluster : chrClusters) {
						for (LocatedGene otherGene : cluster) {
							// The cheap span test screens pairs before the exon overlap test; a
							// gene joins a cluster only when some member shares exonic bases with
							// it.
							if (otherGene.isOverlapping(gene.getStart(), gene
									.getEnd())) {

								long exonOverlap = gene
										.getExonOverlap(otherGene);

								if (exonOverlap > 0L) {

									exonOverlap = gene
											.getExonOverlap(otherGene);

									overlaps = true;

									// The first matching cluster receives the gene, and every
									// later matching cluster is poured into it and cleared.
									// Example: clusters {A} and {C} with gene B overlapping both
									// become {A,B,C} and an empty set.
									if (joined == null) {
										joined = cluster;
										cluster.add(gene);
									} else {
										joined.addAll(cluster);
										cluster.clear();
									}
									// The break is required because both branches change the set
									// being iterated; it also moves on to the next cluster after
									// the first hit in this one.
									break;
								}
							}
						}
					}

					if (!overlaps) {
						Set<LocatedGene> newCluster = new HashSet<LocatedGene>();
						newCluster.add(gene);

						chrClusters.add(newCluster);
					}
				}
			}

			chrClusters.removeIf(Set::isEmpty);
			clusters.addAll(chrClusters);
		}

		System.out.println(totalGenes + " transcripts in " + clusters.size()
				+ " clusters");

		return clusters;
	}

	/**
	 * Reads the repeat file uncompressed; see the three-argument form.
	 */
	public static Map<String, Map<Long, AbstractList<long[]>>> loadRepeats(
			String filename, boolean loadSimple) throws IOException {
		return loadRepeats(filename, loadSimple, OutputUtilities.CompressionType.UNCOMPRESSED);
	}

	/**
	 * Skips the first line as a header, then bins each repeat's start and end by chromosome and
	 * bin. When loadSimple is false, Low_complexity and Simple_repeat rows, taken from the sixth
	 * column, are dropped, but their chromosome still gets an empty map. Only loaded repeats are
	 * counted in the printed total.
	 */
	public static Map<String, Map<Long, AbstractList<long[]>>> loadRepeats(
			String filename, boolean loadSimple,
			OutputUtilities.CompressionType compType) throws IOException {
		Map<String, Map<Long, AbstractList<long[]>>> outMap = new HashMap<String, Map<Long, AbstractList<long[]>>>();

		BufferedReader br = OutputUtilities.openInput(filename, compType);
		br.readLine();

		String line = br.readLine();
		String[] toks = new String[7];

		int totalRepeats = 0;
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);

			String chr = toks[0];

			Map<Long, AbstractList<long[]>> chrMap = outMap
					.get(chr);
			if (chrMap == null) {
				chrMap = new HashMap<Long, AbstractList<long[]>>();
				outMap.put(chr, chrMap);
			}

			if ((!loadSimple)
					&& (toks.length >= 6)
					&& ((toks[5].equals("Low_complexity")) || (toks[5]
							.equals("Simple_repeat")))) {
				line = br.readLine();
			} else {
				long start = Long.parseLong(toks[1]);
				long end = Long.parseLong(toks[2]);

				// Repeats are binned by their midpoint, one bin per megabase
				long bin = (start + end) / 2000000L;

				AbstractList<long[]> list = chrMap
						.get(Long.valueOf(bin));
				if (list == null) {
					list = new ArrayList<long[]>();

					chrMap.put(Long.valueOf(bin), list);
				}

				list.add(new long[] { start, end });

				line = br.readLine();

				totalRepeats++;
			}
		}

		System.out.println(totalRepeats + " repeats loaded");

		return outMap;
	}

	/**
	 * Writes the lists as tab-separated columns, one row per index, each value as its base-2
	 * logarithm; columns shorter than the longest leave blank cells. The loop stops after a row
	 * where no list had a value, so the file ends with one row of tabs only. Example: 2.0 is
	 * written as 1.0 and 0.5 as -1.0; a value of 0 gives negative infinity.
	 */
	public void writeFoldsForR(AbstractList<Float>[] folds, String filename)
			throws IOException {
		int count = 0;

		BufferedWriter bw = OutputUtilities.openOutput(filename);

		boolean found;
		do {
			found = false;
			for (int k = 0; k < folds.length; k++) {
				if (k > 0) {
					bw.write("\t");
				}

				if (folds[k].size() > count) {
					bw.write(Math.log((folds[k].get(count)).floatValue())
							/ Math.log(2.0D) + "");
					found = true;
				}
			}

			bw.write("\n");

			count++;
		} while (found);

		bw.close();
	}

	/**
	 * Runs the filter-and-test routine on several experiment pairs, adding folds to pooled target
	 * and non-target lists shared by calls of the same experiment group. It prints a combined
	 * rank-sum p value for each pool after its group's calls and writes two of the pools as
	 * columns. The edge and non-edge writers are shared by every call and closed only at the end,
	 * so all calls append to the same two files.
	 */
	public void postProcess() throws IOException {
		Species human = TaxonomyUniverse.getHuman();

		LocatedGeneDb humanRefseqCoding = LocatedGeneDb.generateDb(human,
				"W:\\labuser\\annotations\\refseq_genes.txt");
		humanRefseqCoding.removeNonCoding(200);

		AbstractList<Float> huiliHeLaTargetFolds = new ArrayList<Float>();
		AbstractList<Float> huiliHeLaNonTargetFolds = new ArrayList<Float>();

		AbstractList<Float> olivHeLaTargetFolds = new ArrayList<Float>();
		AbstractList<Float> olivHeLaNonTargetFolds = new ArrayList<Float>();

		AbstractList<Float> olivHEKTargetFolds = new ArrayList<Float>();
		AbstractList<Float> olivHEKNonTargetFolds = new ArrayList<Float>();

		BufferedWriter humanEdges = OutputUtilities
				.openOutput("lincs/hg18.rnaseq.edges.txt");
		BufferedWriter humanNonEdges = OutputUtilities
				.openOutput("lincs/hg18.rnaseq.nonedges.txt");

		System.out.println("***** HeLa mir-155 (Collab,blessed):");
		postProcess(
				human,
				"W:\\labuser\\reports\\lincs.human.exons.blessed.cellines.hela.mir155.collab.txt",
				"W:\\labuser\\reports\\blessed.collab.txt", humanRefseqCoding,
				"W:\\labuser\\datasets\\human_datasets.txt",
				new String[] { "", "" },
				new String[] { "", "" }, "", false,
				huiliHeLaTargetFolds, huiliHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("***** HeLa mir-1 (Collab,blessed):");
		postProcess(
				human,
				"W:\\labuser\\reports\\lincs.human.exons.blessed.cellines.hela.mir1.collab.txt",
				"W:\\labuser\\reports\\blessed.collab.txt", humanRefseqCoding,
				"W:\\labuser\\datasets\\human_datasets.txt",
				new String[] { "", "" },
				new String[] { "", "" }, "", false,
				huiliHeLaTargetFolds, huiliHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("");
		postProcess(human,
				"W:\\labuser\\reports\\alllincs.human.exons.known.mir155.txt",
				"W:\\labuser\\reports\\alllincs.collab.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\human_datasets.txt",
				new String[] { "", "" },
				new String[] { "", "" }, "", false,
				huiliHeLaTargetFolds, huiliHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("");
		postProcess(human,
				"W:\\labuser\\reports\\alllincs.human.exons.known.mir1.txt",
				"W:\\labuser\\reports\\alllincs.collab.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\human_datasets.txt",
				new String[] { "", "" },
				new String[] { "", "" }, "", false,
				huiliHeLaTargetFolds, huiliHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("Combined p: "
				+ computeWilcoxon(ListCalc.getFloatArr(huiliHeLaTargetFolds),
						ListCalc.getFloatArr(huiliHeLaNonTargetFolds)));

		System.out.println("");
		postProcess(
				human,
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.mir155.txt",
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\celline_datasets.txt",
				new String[] { "HELA_155_all" }, new String[] { "HELA_mock_all" },
				"", false, olivHeLaTargetFolds, olivHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("");
		postProcess(
				human,
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.mir124.txt",
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\celline_datasets.txt",
				new String[] { "HELA_124_all" }, new String[] { "HELA_mock_all" },
				"", false, olivHeLaTargetFolds, olivHeLaNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("Combined p: "
				+ computeWilcoxon(ListCalc.getFloatArr(olivHeLaTargetFolds),
						ListCalc.getFloatArr(olivHeLaNonTargetFolds)));

		System.out.println("");
		postProcess(
				human,
				"W:\\labuser\\reports\\alllincs.partner.hek293.human.exons.known.mir155.txt",
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\celline_datasets.txt",
				new String[] { "" }, new String[] { "HEK293_mock_all" },
				"", false, olivHEKTargetFolds, olivHEKNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("");
		postProcess(
				human,
				"W:\\labuser\\reports\\alllincs.partner.hek293.human.exons.known.mir124.txt",
				"W:\\labuser\\reports\\alllincs.partner.human.exons.known.txt",
				humanRefseqCoding, "W:\\labuser\\datasets\\celline_datasets.txt",
				new String[] { "" }, new String[] { "HEK293_mock_all" },
				"", false, olivHEKTargetFolds, olivHEKNonTargetFolds, true,
				humanEdges, humanNonEdges, "");

		System.out.println("Combined p: "
				+ computeWilcoxon(ListCalc.getFloatArr(olivHEKTargetFolds),
						ListCalc.getFloatArr(olivHEKNonTargetFolds)));

		writeFoldsForR(
				new AbstractList[] { huiliHeLaTargetFolds,
						huiliHeLaNonTargetFolds },
				"W:\\labuser\\reports\\humanCollabFolds.txt");

		writeFoldsForR(
				new AbstractList[] { olivHeLaTargetFolds,
						olivHeLaNonTargetFolds },
				"W:\\labuser\\reports\\humanPartnerHeLaFolds.txt");

		humanEdges.close();
		humanNonEdges.close();
	}

	/**
	 * Filters the rows of an expression table and writes the passing rows ranked by their
	 * case-to-control ratio, with a target flag and the fold. It then compares target and
	 * non-target folds with a rank-sum test and appends both lists to the caller's pooled lists.
	 * Each sample name must name a table column and appear in the datasets file, whose columns 1
	 * and 10 give the dataset name and its total read count.
	 */
	public void postProcess(Species species, String outFile, String inputFile,
			LocatedGeneDb refseqCoding, String datasetsFile,
			String[] caseSamples, String[] controlSamples, String mirName,
			boolean expectingUp, AbstractList<Float> allTargetFolds,
			AbstractList<Float> allNontargetFolds, boolean hasRibo,
			BufferedWriter bwEdges, BufferedWriter bwNonEdges, String mirFam)
			throws IOException {
		Map<String, String> dataset2total = TranslationUtilities.loadMapping(
				datasetsFile, "\t", 1, 10);

		float minRPK = 20.0F;
		int minCombinedReads = 30;
		float maxRiboDense = 1.0F;
		float maxRiboRaio = 3.0F;
		int minDist = 2000;

		String[][] table = OutputUtilities.readStringTable(inputFile, true);
		AbstractList<Float> targetFolds = new ArrayList<Float>();
		AbstractList<Float> nontargetFolds = new ArrayList<Float>();

		// Column positions come from the header recorded by the last readStringTable call, so no
		// other table may be read between that call and this line.
		List<String> tableHeaders = Arrays
				.asList(OutputUtilities.getLatestTableHeader().split("\t"));

		int reported = 0;
		AbstractList<String[]> outRows = new ArrayList<String[]>();
		AbstractList<Float> scores = new ArrayList<Float>();
		int tooFewCombinedReads = 0;
		int tooLowRPK = 0;
		int tooManyRPFs = 0;
		int tooCloseToRefSeq = 0;

		long totalLincReads = 0L;

		l1: for (String[] row : table) {
			String id = row[0];
			if (id.equals("")) {
				int hit = 1;
			}

			int numberOfReads = Integer.parseInt(row[tableHeaders
					.indexOf("Number of reads")]);
			int length = Integer.parseInt(row[tableHeaders.indexOf("Length")]);

			// Reads per kilobase of transcript length. Example: 50 reads over 2000 bases give 25,
			// which passes the minimum of 20.
			float rpk = (float) numberOfReads / length * 1000.0F;

			int combinedReads = 0;

			float[] f1 = new float[caseSamples.length];
			for (int k = 0; k < f1.length; k++) {
				int reads = Integer.parseInt(row[tableHeaders
						.indexOf(caseSamples[k])]);
				combinedReads += reads;

				int totalReads = Integer.parseInt(dataset2total
						.get(caseSamples[k]));
				// Adding 1 to the read count and to the total keeps a sample with no reads from
				// giving a zero fraction, and so keeps the ratio finite. Example: 9 reads out of
				// 999,999 give 10 / 1,000,000 = 0.00001.
				f1[k] = ((reads + 1.0F) / (totalReads + 1));
			}

			float[] f2 = new float[controlSamples.length];
			for (int k = 0; k < f2.length; k++) {
				int reads = Integer.parseInt(row[tableHeaders
						.indexOf(controlSamples[k])]);
				combinedReads += reads;

				int totalReads = Integer.parseInt(dataset2total
						.get(controlSamples[k]));
				f2[k] = ((reads + 1.0F) / (totalReads + 1));
			}

			// Filters apply in order: too few combined reads, then low RPK, then ribosome
			// footprints, then closeness to RefSeq. A row is counted only under the first filter
			// it fails.
			if (combinedReads < minCombinedReads) {
				tooFewCombinedReads++;
			} else if (rpk < minRPK) {
				tooLowRPK++;
			} else {
				if (hasRibo) {
					float riboDense = Float.parseFloat(row[tableHeaders
							.indexOf("RiboDensity")]);
					int ribo1 = Integer.parseInt(row[tableHeaders
							.indexOf("RiboReads0")]);
					int ribo2 = Integer.parseInt(row[tableHeaders
							.indexOf("RiboReads1")]);
					int ribo3 = Integer.parseInt(row[tableHeaders
							.indexOf("RiboReads2")]);

					int[] riboArr = { ribo1, ribo2, ribo3 };

					// A row is dropped only when both the density and the max-to-min frame ratio
					// exceed their limits. A frame with 0 reads makes the float division give
					// infinity, which exceeds the ratio limit, or NaN when all frames are 0, which
					// fails it.
					float riboRatio = (float) VecCalc.getMax(riboArr)
							/ VecCalc.getMin(riboArr);

					if ((riboDense > maxRiboDense)
							&& (riboRatio > maxRiboRaio)) {
						tooManyRPFs++;

						continue;
					}
				}

				if (id.equals("finalLinc1554")) {
					int hit = 1;
				}

				boolean extendsRefseq = false;
				GenePositionInfo pos = new GenePositionInfo(row[3], row[5]
						.charAt(0));

				// Skips non-coding RefSeq genes (equal CDS start and end), genes on the other
				// strand and genes more than minDist beyond either end. A remaining gene that does
				// not overlap the row's position lies within 2000 bases of it and marks the row as
				// too close; an overlapping gene is allowed.
				for (LocatedGene refseqGene : refseqCoding.getGenesByChr(pos
						.getChromosome())) {
					if ((refseqGene.getCdsStart() == refseqGene.getCdsEnd())
							|| (refseqGene.getOrientation() != pos
									.getOrientation())
							|| (refseqGene.getEnd() < pos.getStart() - minDist)
							|| (refseqGene.getStart() > pos.getEnd() + minDist)) {
						continue;
					}
					if (refseqGene.getPosition().getOverlap(pos) == 0L) {
						System.out.println(id + " too close to "
								+ refseqGene.getName() + " ("
								+ refseqGene.getIdentifier() + ")");
						extendsRefseq = true;
					}
				}

				if (extendsRefseq) {
					tooCloseToRefSeq++;

					continue;
				}

				totalLincReads += combinedReads;

				// Sums over replicates before dividing, so the ratio weights samples by their
				// fractions rather than averaging per-sample ratios.
				float ratio = VecCalc.sum(f1) / VecCalc.sum(f2);

				outRows.add(row);
				scores.add(Float.valueOf(ratio));

				// The edge cut-offs are fixed at 1.3 upward and 0.7 downward; every other scored
				// row goes to the non-edge file, tagged with mirFam.
				if ((expectingUp && (ratio > 1.3D))
						|| (!expectingUp && (ratio < 0.7D))) {
					bwEdges.write(mirFam + "\t" + id + "\n");
				} else {
					bwNonEdges.write(mirFam + "\t" + id + "\n");
				}
			}
		}

		float[] scoreArr = ListCalc.getFloatArr(scores);

		// The loop pairs scoreArr[j] with outRows.get(ranks[j]), which holds only if sortWithRanks
		// sorts the array in place and returns the original index of each sorted slot.
		int[] ranks = VecCalc.sortWithRanks(scoreArr);

		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write(OutputUtilities.getLatestTableHeader() + "\t" + "Target"
				+ "\t" + "Fold" + "\n");

		for (int j = 0; j < ranks.length; j++) {
			float ratio = scoreArr[j];

			String[] row = outRows.get(ranks[j]);

			// A row counts as a target when a site-count column looked up from mirName holds a
			// positive value, so the input table must carry that column.
			boolean containsSite = (Integer.parseInt(row[tableHeaders
					.indexOf(mirName + "")]) > 0)
					|| (Integer.parseInt(row[tableHeaders.indexOf(mirName
							+ "")]) > 0)
					|| (Integer.parseInt(row[tableHeaders.indexOf(mirName
							+ "")]) > 0);

			reported++;

			bw.write(row[0]);

			for (int k = 1; k < row.length; k++) {
				bw.write("\t" + row[k]);
			}

			bw.write("\t" + (containsSite ? "1" : "0"));
			bw.write("\t" + String.valueOf(ratio));

			if (containsSite) {
				targetFolds.add(Float.valueOf(ratio));
			} else {
				nontargetFolds.add(Float.valueOf(ratio));
			}

			bw.write("\n");
		}

		bw.close();

		System.out.println(tooFewCombinedReads
				+ " too few combined reads: < " + minCombinedReads);
		System.out.println(tooLowRPK + "" + minRPK);
		System.out.println(tooManyRPFs + " with too many RPFs (" + maxRiboDense
				+ " density; " + maxRiboRaio + " ratio between frames)");
		System.out.println(tooCloseToRefSeq
				+ " too close to a RefSeq on the same strand (<" + minDist + "");

		System.out.println(reported + " passed filter and reported");
		System.out.println(targetFolds.size() + " targets");

		NonParamTests nptest = new NonParamTests();

		double p = (0.0D / 0.0D);

		// computeWilcoxon sums the ranks of its first argument, so the group expected to rank
		// lower is passed first: non-targets when targets should rise, targets when they should
		// fall.
		if (expectingUp) {
			p = computeWilcoxon(ListCalc.getFloatArr(nontargetFolds),
					ListCalc.getFloatArr(targetFolds));
		} else {
			p = computeWilcoxon(ListCalc.getFloatArr(targetFolds),
					ListCalc.getFloatArr(nontargetFolds));
		}

		float ratioTargets = VecCalc.average(ListCalc.getFloatArr(targetFolds));
		System.out.println("Average ratio for targets: " + ratioTargets);

		float ratioNonTargets = VecCalc.average(ListCalc
				.getFloatArr(nontargetFolds));
		System.out.println("Average ratio for non-targets: " + ratioNonTargets);

		System.out.println("" + p);

		System.out.println(totalLincReads + "\n" + reported + "\n"
				+ targetFolds.size() + "\n" + ratioTargets + "\n"
				+ ratioNonTargets + "\n" + p);

		// Appending here lets the no-argument routine test folds pooled over several experiments.
		allTargetFolds.addAll(targetFolds);
		allNontargetFolds.addAll(nontargetFolds);
	}

	/**
	 * Pools vec1 then vec2, ranks the pool with VecCalc.calcRanks and sums the ranks of the vec1
	 * entries. It adds 1 to each rank, treating calcRanks as 0-based, and passes the total as an
	 * int, which drops any fraction from tied ranks. Example: vec1 {1,3}, vec2 {2} give ranks
	 * {0,2,1}, a sum of (0+1)+(2+1) = 4, and the call (3, 2, 4, 1).
	 */
	public static double computeWilcoxon(float[] vec1, float[] vec2) {
		float[] pooled = new float[vec1.length + vec2.length];
		for (int j = 0; j < vec1.length; j++) {
			pooled[j] = vec1[j];
		}
		for (int j = 0; j < vec2.length; j++) {
			pooled[(vec1.length + j)] = vec2[j];
		}

		float[] ranks = VecCalc.calcRanks(pooled);

		float rankSum = 0.0F;
		for (int i = 0; i < vec1.length; i++) {
			rankSum += ranks[i] + 1.0F;
		}

		return NonParamTests.wilcoxonRankSumTest(vec1.length + vec2.length,
				vec1.length, (int) rankSum, 1);
	}

	/**
	 * Same steps as the float version, with the int values widened to float before ranking.
	 */
	public static double computeWilcoxon(int[] vec1, int[] vec2) {
		float[] pooled = new float[vec1.length + vec2.length];
		for (int j = 0; j < vec1.length; j++) {
			pooled[j] = vec1[j];
		}
		for (int j = 0; j < vec2.length; j++) {
			pooled[(vec1.length + j)] = vec2[j];
		}

		float[] ranks = VecCalc.calcRanks(pooled);

		float rankSum = 0.0F;
		for (int i = 0; i < vec1.length; i++) {
			rankSum += ranks[i] + 1.0F;
		}

		return NonParamTests.wilcoxonRankSumTest(vec1.length + vec2.length,
				vec1.length, (int) rankSum, 1);
	}

	/**
	 * Converts a curated BED file into the tab-delimited curated file that the polyA support check
	 * and compareHumanLincRNASets read back.
	 */
	public void loadMoranLincs() throws IOException {
		Species human = TaxonomyUniverse.getHuman();

		LocatedGeneDb filteredDB = LocatedGeneDb.generateDbFromBEDFile(human,
				"W:\\labuser\\annotations\\Curated\\Sep10.blessedLociMeasuresIso.maxScr.sorted.bed");
		filteredDB.writeTabDelimited("W:\\labuser\\annotations\\Curated\\Sep10.blessed.txt");
	}

	/**
	 * Counts curated loci whose 3' end has a same-strand polyA read within 100 bases, and writes
	 * for each supported locus the number of such reads and the sum of their read counts. Reads
	 * are looked up in the locus's own bin and the bins on each side, which covers every read
	 * within 100 bases only while Analyze3PSeq.BIN_SIZE is at least 100.
	 */
	public void analyzeMoranLincs() throws IOException {
		Species human = TaxonomyUniverse.getHuman();

		LocatedGeneDb moranDB = LocatedGeneDb.generateDb(human,
				"W:\\labuser\\annotations\\Curated\\Sep10.blessed.txt");

		Map<String, Map<Long, AbstractList<PolyARead>>> polyas = new HashMap<String, Map<Long, AbstractList<PolyARead>>>();

		Analyze3PSeq.loadPolyAFromBed("W:\\labuser\\datasets\\3pseq\\hela.bed.gz",
				polyas);

		int allLincs = 0;
		int supportedLincs = 0;

		BufferedWriter bw = OutputUtilities
				.openOutput("W:\\labuser\\annotations\\Curated\\Sep10.blessed.helaSup.txt");

		for (String chr : moranDB.getChrNames()) {
			for (LocatedGene linc : moranDB.getGenesByChr(chr)) {
				long bin = linc.get3End() / Analyze3PSeq.BIN_SIZE;

				allLincs++;

				boolean isSupported = false;

				int totalReads = 0;
				int diffReads = 0;

				for (long testedBin = bin - 1L; testedBin <= bin + 1L; testedBin += 1L) {
					if (!polyas.get(chr).containsKey(testedBin))
						continue;
					for (PolyARead polya : polyas
							.get(chr).get(testedBin)) {
						if ((polya.pos.getOrientation() != linc
								.getOrientation())
								|| (Math.abs(polya.get3End()
										- linc.get3End()) >= 100L)) {
							continue;
						}

						isSupported = true;

						diffReads++;

						totalReads += polya.reads;
					}
				}

				if (isSupported) {
					supportedLincs++;

					bw.write(linc.getIdentifier() + "\t" + diffReads
							+ "\t" + totalReads + "\n");
				}
			}

		}

		bw.close();

		System.out.println(supportedLincs + "/" + allLincs
				+ " are supported by a 3P-Seq read in HeLa");
	}

	/**
	 * Runs the general overload on the mouse lincRNA sequence, alignment and annotation files.
	 */
	public void extractLincRNAAlignments() throws IOException {
		extractLincRNAAlignments("", TaxonomyUniverse.getMouse(),
				"W:\\labuser\\sequence\\mm9.finalLincs.unmasked.fa",
				"W:\\labuser\\sequence\\mm9.finalLincs.30way.maf",
				"W:\\labuser\\annotations\\mm9.finalLincs.txt");
	}

	public void extractLincRNAAlignments(String prefix, Species species,
			String sequenceFile, String alignmentFile, String lincFile)
			throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}

	/**
	 * Turns a gzipped four-column wiggle file (chromosome, start, end, value) into merged regions
	 * where the value is at least minCoverage, and adds them per chromosome to regions. The first
	 * line is read and discarded as a header, and lines starting with '#' are skipped. Consecutive
	 * qualifying intervals merge only when one ends exactly where the next starts on the same
	 * chromosome. Example: [100,150) at 5, [150,200) at 7 and [250,300) at 9 with minimum 5 give
	 * regions 100 to 200 and 250 to 300.
	 */
	public static void computeCoveredRegios(String gzwigFile,
			Map<String, SortedSet<GenePositionInfo>> regions, int minCoverage)
			throws IOException {
		BufferedReader br = OutputUtilities.openInput(gzwigFile,
				OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		String[] toks = new String[4];

		int lineCount = 0;

		System.out.println("Computing coverage in " + gzwigFile);

		long curStart = -1L;
		long curEnd = -1L;
		String curChr = null;

		boolean isInSegment = false;

		while ((line = br.readLine()) != null) {
			if (line.charAt(0) == '#')
				continue;
			lineCount++;

			if (lineCount % 5000000 == 0) {
				System.out.println(lineCount);
			}

			Strings.splitIntoBuffer(line, "\t", toks);

			long start = Long.parseLong(toks[1]);
			long end = Long.parseLong(toks[2]);

			if (Integer.parseInt(toks[3]) >= minCoverage) {
				Set<GenePositionInfo> mySet = regions.get(toks[0]);

				// When a chromosome is first seen, the open segment of the previous chromosome is
				// stored before the new set is created, so each segment lands in its own
				// chromosome's set.
				if (mySet == null) {
					if (curStart > -1L) {
						regions.get(curChr).add(
								new GenePositionInfo(curChr,
										curStart, curEnd, '+'));
					}

					mySet = new TreeSet<GenePositionInfo>();
					regions.put(toks[0], (SortedSet<GenePositionInfo>) mySet);
				}

				if (!isInSegment) {
					curStart = start;
					curEnd = end;
					isInSegment = true;
				} else {
					if ((curStart != -1L) && (curEnd == start)
							&& (curChr.equals(toks[0]))) {
						curEnd = end;
					} else {
						if (curStart != -1L) {
							regions.get(curChr).add(
									new GenePositionInfo(curChr,
											curStart, curEnd, '+'));
						}

						curStart = start;
						curEnd = end;
					}

				}

				// curChr changes only on qualifying lines, so it always names the chromosome of
				// the open segment.
				curChr = toks[0];
			}
		}

		// Stores the last open segment, which no later line would otherwise close.
		if (curChr != null)
			regions.get(curChr).add(
					new GenePositionInfo(curChr, curStart, curEnd, '+'));

		// Every pair of regions per chromosome is compared, a quadratic check, and any overlap
		// raises IllegalStateException before the reader is closed.
		for (String chr : regions.keySet()) {
			AbstractList<GenePositionInfo> list = new ArrayList<GenePositionInfo>(
					regions.get(chr));

			for (int i = 0; i < list.size(); i++) {
				for (int j = i + 1; j < list.size(); j++) {
					if (list.get(i).getOverlap(list.get(j)) > 0L) {
						GenePositionInfo pos1 = list.get(i);
						GenePositionInfo pos2 = list.get(j);
						throw new IllegalStateException(
								"Covered regions overlap!");
					}
				}
			}
		}

		br.close();
	}

	/**
	 * Adds to countMap, for each gene, the wiggle value times the number of bases of each interval
	 * that fall in its exons, for intervals whose value exceeds minCount. Genes are indexed in 10
	 * kb bins, and each gene is listed in every bin from one before its start bin to one after its
	 * end bin. The first line is discarded as a header, and chromosomes absent from db are
	 * skipped. Example: an interval [100,103) with value 4 lying inside one exon adds 12.
	 */
	public static void countReadsInWiggle(String filename,
			Map<LocatedGene, Integer> countMap, LocatedGeneDb db, int minCount,
			char strand) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename,
				OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		String[] toks = new String[4];

		int lineCount = 0;

		int binSize = 10000;

		int allBins = 0;

		Map<String, Map<Long, AbstractList<LocatedGene>>> map = new HashMap<String, Map<Long, AbstractList<LocatedGene>>>();

		for (String chr : db.getChrNames()) {
			Map<Long, AbstractList<LocatedGene>> chrMap = new HashMap<Long, AbstractList<LocatedGene>>();

			for (LocatedGene gene : db.getGenesByChr(chr)) {
				for (long bin = gene.getStart() / binSize - 1L; bin <= gene
						.getEnd()
						/ binSize + 1L; bin += 1L) {
					if (!chrMap.containsKey(Long.valueOf(bin))) {
						chrMap.put(Long.valueOf(bin),
								new ArrayList<LocatedGene>());

						allBins++;
					}

					chrMap.get(Long.valueOf(bin)).add(gene);
				}
			}

			if (!chrMap.isEmpty()) {
				map.put(chr, chrMap);
			}
		}

		System.out.println("Finished building a map with " + allBins
				+ " bins");

		Set<LocatedGene> curGenes = new HashSet<LocatedGene>();
		while ((line = br.readLine()) != null) {
			lineCount++;

			if (lineCount % 5000000 == 0) {
				System.out.println(lineCount);
			}

			Strings.splitIntoBuffer(line, "\t", toks);

			Map<Long, AbstractList<LocatedGene>> myMap = map.get(toks[0]);

			if (myMap != null) {
				int count = Integer.parseInt(toks[3]);

				if (count > minCount) {
					long start = Long.parseLong(toks[1]);
					long end = Long.parseLong(toks[2]);

					// Each base is looked up separately, so the running time grows with the total
					// number of bases covered, not with the number of intervals.
					for (long pos = start; pos < end; pos += 1L) {
						// curGenes is a set, so a gene whose exons overlap each other still gains
						// the value only once per base.
						curGenes.clear();
						long bin = pos / binSize;
						if (myMap.containsKey(Long.valueOf(bin))) {
							for (LocatedGene gene : myMap.get(Long
									.valueOf(bin))) {
								if ((strand != '*')
										&& (gene.getOrientation() != strand)) {
									continue;
								}
								for (long[] exon : gene.getExons()) {
									// Exons are treated as half-open: their start base counts and
									// their end base does not.
									if ((pos >= exon[0]) && (pos < exon[1])) {
										curGenes.add(gene);
									}
								}
							}

							for (LocatedGene domain : curGenes)
								if (!countMap.containsKey(domain))
									countMap.put(domain, Integer.valueOf(count));
								else
									countMap.put(domain, Integer
											.valueOf(countMap
													.get(domain).intValue()
													+ count));
						}
					}
				}
			}
		}
		br.close();
	}

	/**
	 * For each identifier in column 1 of the GENCODE ncRNA table, takes the gene from the manual
	 * set when present, otherwise from the automatic set, otherwise counts it as missing. The
	 * collected genes are written as BED and tab-delimited files and the three counts are printed.
	 */
	public void organizeGencode() throws IOException {
		LocatedGeneDb gencodeManual = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.gencode_genes.manual.txt");
		LocatedGeneDb gencodeAuto = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "W:\\labuser\\annotations\\hg18.gencode_genes.auto.txt");		
	
		int manual = 0;
		int auto = 0;
		int missing = 0;
		
		LocatedGeneDb gencodeCollection = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		for (String[] row : OutputUtilities.readStringTable("W:\\labuser\\annotations\\hg18.gencode_ncrna.txt", true)) {
			if (gencodeManual.getGeneByID(row[1]) != null) {
				manual++;
				
				gencodeCollection.addGene(gencodeManual.getGeneByID(row[1]));
				
				continue;
			}
			
			if (gencodeAuto.getGeneByID(row[1]) != null) {
				auto++;
				
				gencodeCollection.addGene(gencodeAuto.getGeneByID(row[1]));
				
				continue;
			}
			
			missing++;
		}
		
		LincUtils.writeBEDFile(gencodeCollection, "W:\\labuser\\annotations\\hg18.gencode_lincs.bed", "gencode");
		gencodeCollection.writeTabDelimited("W:\\labuser\\annotations\\hg18.gencode_lincs.txt");
		
		System.out.println(manual + " matched manual genes");
		System.out.println(auto + " matched auto genes");
		System.out.println(missing + " missing");
	}

	public void loadEnsemblLincs() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method generateFromEnsembl(Species, String, Set<String>, boolean, Map<String,String>, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, Set<String>, boolean)\n\tThe method generateFromEnsembl(Species, String, Set<String>, boolean, Map<String,String>, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, Set<String>, boolean)\n\tThe method generateFromEnsembl(Species, String, Set<String>, boolean, Map<String,String>, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, Set<String>, boolean)\n\tThe method generateFromEnsembl(Species, String, Set<String>, boolean, Map<String,String>, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, Set<String>, boolean)\n\tThe method generateFromEnsembl(Species, String, Set<String>, boolean, Map<String,String>, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, HashSet<String>, boolean)\n\tf cannot be resolved to a type\n\tSyntax error on token \".\", ; expected\n\tThe method writeBEDFile(LocatedGeneDb, String, String) is undefined for the type ReannotateLincs\n");
	}
	
	/**
	 * Loads mouse RefSeq, UCSC, Ensembl and other reference sets, marks overlaps between them with
	 * named properties and prints each count, then builds the combined mouse lincRNA set. It
	 * starts from the final lincRNAs and adds, in this order, long unflagged transcripts from
	 * Ensembl lincRNAs, RefSeq non-coding and Ensembl processed transcripts. Each later source
	 * also excludes transcripts flagged as overlapping the earlier sources. Redundant loci are
	 * then collapsed and the result is written as tab-delimited and BED files.
	 */
	public void compareAndCombineMouseLincRNASets() throws IOException {
		Species species = TaxonomyUniverse.getMouse();

		LocatedGeneDb refseqCoding = LocatedGeneDb
				.generateDb(
						species,
						getRoot() + "annotation/mmu/mm9.refseq_genes.10182010.txt");
		
		// The RefSeq set is split into coding and non-coding by loading once, copying, and
		// removing the opposite kind from each copy.
		LocatedGeneDb refseqNonCoding = refseqCoding.getShallowCopy();
		
		refseqCoding.removeNonCoding(0);
		refseqNonCoding.removeCoding();
	
		LocatedGeneDb ucscNonCoding = LocatedGeneDb.generateDb(species, getRoot()
				+ "annotation/mmu/mm9.ucsc_genes.txt");
		
		ucscNonCoding.removeCoding();
		
		
		LocatedGeneDb ensemblCoding = LocatedGeneDb.generateFromEnsembl(species,
				"W:\\labuser\\annotations\\mm9.ens59.proteinCoding.txt");
		
		ensemblCoding.retainAll(	TranslationUtilities.loadMultiMapping("W:\\labuser\\annotations\\mm9.ens59.proteinCoding.tids.txt", "\t", 2, 1)
	.get("protein_coding"));
		
		LocatedGeneDb ensemblPseudogenes = LocatedGeneDb.generateFromEnsembl(species,
				"W:\\labuser\\annotations\\mm9.ens59.pseudogenes.txt");
		
		LocatedGeneDb ensemblProcessed = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\mm9.ens59.processedTranscript.our.txt");
		
		LocatedGeneDb ensemblOther = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\mm9.ens59.otherRNA.our.txt");

		ensemblPseudogenes.writeTabDelimited("W:\\labuser\\annotations\\mm9.ens59.pseudogenes.our.txt");
		
		LocatedGeneDb otherCoding = LocatedGeneDb.generateDb(species, getRoot()
				+ "annotation/mmu/mm9.other_genes.txt");
		
		otherCoding.removeNonCoding(0);

		LocatedGeneDb rinnRegions = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\mm9.Atlas_lincs.txt");

		LocatedGeneDb newLincs = LocatedGeneDb.generateDbFromCoords(species,
				"W:\\labuser\\annotations\\AllNovelLincRNARegions.MM9.unique", "newlinc", false);
		
		rinnRegions.join(newLincs);
		
		LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\mm9.finalLincs.txt");
		
		LocatedGene todelete = finalLincs.getGeneByID("finalLinc664");
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(species, "lincs/ens59MouseLincs.bed");

		System.out.println("Atlas regions and RefSeq coding: "
				+ rinnRegions.flagOverlapping(refseqCoding, "ExonAnnot", "1", false));
		System.out.println("Atlas regions and RefSeq noncoding: "
				+ rinnRegions.flagOverlapping(refseqNonCoding, "ExonAnnot", "1", false));
		System.out.println("Atlas regions and UCSC noncoding: "
				+ rinnRegions.flagOverlapping(ucscNonCoding, "ExonAnnot", "1", false));
		System.out.println("Atlas regions and Other coding: "
				+ rinnRegions.flagOverlapping(otherCoding, "ExonAnnot", "1", false));
		System.out.println("Atlas regions and FinalLincs: "
				+ rinnRegions.flagOverlapping(finalLincs, "ExonAnnot", "1", false));
		System.out.println("Atlas regions and Ensembl: "
				+ rinnRegions.flagOverlapping(ensembl, "Curated blessed", "1", false));
		
		// These calls put the Ensembl coding and Ensembl pseudo properties on finalLincs genes,
		// which removeWithProperty on the copy below depends on, so they must run before the final
		// compilation.
		System.out.println("Final lincs and Ensembl coding: "
				+ finalLincs.flagOverlapping(ensemblCoding, "Ensembl coding", "1", true, false));
		System.out.println("Final lincs and Ensembl pseudo: "
				+ finalLincs.flagOverlapping(ensemblPseudogenes, "Ensembl pseudo", "1", true, false));
			
		System.out.println("Ensembl and Atlas regions: "
				+ ensembl.flagOverlapping(rinnRegions, "Curated blessed", "1", true, false));
		System.out.println("Ensembl and RefSeq coding: "
				+ ensembl.flagOverlapping(refseqCoding, "RefSeq coding", "1", true, false));
		System.out.println("Ensembl and RefSeq noncoding: "
				+ ensembl.flagOverlapping(refseqNonCoding, "RefSeq noncoding", "1", true, true));
		System.out.println("Ensembl and Other coding: "
				+ ensembl.flagOverlapping(otherCoding, "Other coding", "1", true, true));
		System.out.println("Ensembl and Final lincs: "
				+ ensembl.flagOverlapping(finalLincs, "Final lincs", "1", true, true));
		System.out.println("Ensembl and Ensembl other: "
				+ ensembl.flagOverlapping(ensemblOther, "Ensembl other", "1", true, false));
		
		System.out.println("UCSC and Atlas regions: "
				+ ucscNonCoding.flagOverlapping(rinnRegions, "Curated blessed", "1", true, false));
		System.out.println("UCSC and RefSeq coding: "
				+ ucscNonCoding.flagOverlapping(refseqCoding, "RefSeq coding", "1",
						true, false));
		System.out.println("UCSC and Ensembl coding: "
				+ ucscNonCoding.flagOverlapping(ensemblCoding, "Ensembl coding", "1", true, false));
		System.out.println("UCSC and Ensembl pseudo: "
				+ ucscNonCoding.flagOverlapping(ensemblPseudogenes, "Ensembl pseudo", "1", true, false));
		System.out.println("UCSC and RefSeq noncoding: "
				+ ucscNonCoding.flagOverlapping(refseqNonCoding, "RefSeq nc", "1",
						true, true));
		System.out.println("UCSC and Other coding: "
				+ ucscNonCoding.flagOverlapping(otherCoding, "Other coding", "1",
						true, true));
		System.out.println("UCSC and Final lincs: "
				+ ucscNonCoding.flagOverlapping(finalLincs, "Final lincs", "1",
						true, true));
		System.out.println("UCSC and Ensembl: "
				+ ucscNonCoding.flagOverlapping(ensembl, "Ensembl", "1",
						true, true));
		
		System.out.println("RefSeq nc and RefSeq coding: "
				+ refseqNonCoding.flagOverlapping(refseqCoding, "RefSeq coding", "1",
						true, false));
		System.out.println("RefSeq nc and Final lincs: "
				+ refseqNonCoding.flagOverlapping(finalLincs, "Final lincs", "1",
						true, true));
		System.out.println("RefSeq nc and Other coding: "
				+ refseqNonCoding.flagOverlapping(otherCoding, "Other coding", "1", false));
		System.out.println("RefSeq nc and Ensembl: "
				+ refseqNonCoding.flagOverlapping(ensembl, "Ensembl", "1",
						true, true));
		System.out.println("RefSeq nc and Ensembl coding: "
				+ refseqNonCoding.flagOverlapping(ensemblCoding, "Ensembl coding", "1",
						true, false));
		System.out.println("RefSeq nc and Ensembl pseudo: "
				+ refseqNonCoding.flagOverlapping(ensemblPseudogenes, "Ensembl pseudo", "1",
						true, false));
		System.out.println("RefSeq nc and Ensembl other: "
				+ refseqNonCoding.flagOverlapping(ensemblOther, "Ensembl other", "1",
						true, false));
		
		System.out.println("Ensembl processed and RefSeq coding: "
				+ ensemblProcessed.flagOverlapping(refseqCoding, "RefSeq coding", "1",
						true, false));
		System.out.println("Ensembl processed and Final lincs: "
				+ ensemblProcessed.flagOverlapping(finalLincs, "Final lincs", "1",
						true, true));
		System.out.println("Ensembl processed and Other coding: "
				+ ensemblProcessed.flagOverlapping(otherCoding, "Other coding", "1",
						true));
		System.out.println("Ensembl processed and RefSeq nc: "
				+ ensemblProcessed.flagOverlapping(refseqNonCoding, "RefSeq nc", "1",
						true));
		System.out.println("Ensembl processed and UCSC nc: "
				+ ensemblProcessed.flagOverlapping(ucscNonCoding, "", "1",
						true));
		System.out.println("Ensembl processed and Ensembl: "
				+ ensemblProcessed.flagOverlapping(ensembl, "Ensembl", "1",
						true, true));
		System.out.println("Ensembl processed and Ensembl coding: "
				+ ensemblProcessed.flagOverlapping(ensemblCoding, "Ensembl coding", "1",
						true, false));
		System.out.println("Ensembl processed and Ensembl pseudo: "
				+ ensemblProcessed.flagOverlapping(ensemblPseudogenes, "Ensembl pseudo", "1",
						true, false));
		System.out.println("Ensembl processed and Ensembl coding: "
				+ ensemblProcessed.flagOverlapping(ensembl, "Ensembl coding", "1",
						true, false));
		System.out.println("Ensembl processed and Ensembl other: "
				+ ensemblProcessed.flagOverlapping(ensemblOther, "Ensembl other", "1",
						true, false));
		
		for (String chr: ensembl.getChrNames()) {
			for (LocatedGene gene: ensembl.getGenesByChr(chr)) {
				if (gene.getProp("RefSeq coding") != null)
					System.out.println(gene.getPosition());
			}
		}
		
		// Now compile final
		
		LocatedGeneDb finalOutput = finalLincs.getShallowCopy();
		
		todelete = finalOutput.getGeneByID("finalLinc664");

		// Final lincRNAs that overlap Ensembl coding or pseudogene transcripts are removed before
		// any other source is added.
		finalOutput.removeWithProperty("Ensembl coding");
		finalOutput.removeWithProperty("Ensembl pseudo");
		
		int addedFromEnsembl = 0;
		
		for(String chr: ensembl.getChrNames()) {
			for (LocatedGene ensGene: ensembl.getGenesByChr(chr)) {
				// Ensembl transcripts are added only when at least 200 exonic bases long and not
				// flagged as RefSeq coding, other coding, final lincs or Ensembl other.
				if (ensGene.getExonicLength() < 200L)
					continue;

				if ((ensGene.getProp("RefSeq coding") != null) ||
						(ensGene.getProp("Other coding") != null))
					continue;
				
				if ((ensGene.getProp("Final lincs") != null) ||
						(ensGene.getProp("Ensembl other") != null))
					continue;
				
				addedFromEnsembl++;
				finalOutput.addGene(ensGene);
			}
		}
		
		System.out.println(addedFromEnsembl + " added from Ensembl");
		
		int addedFromRefSeqNonCoding = 0;
		
		for(String chr: refseqNonCoding.getChrNames()) {
			for (LocatedGene refseqNCGene: refseqNonCoding.getGenesByChr(chr)) {
				if (refseqNCGene.getExonicLength() < 200L)
					continue;
				
				if ((refseqNCGene.getProp("RefSeq coding") != null) ||
						(refseqNCGene.getProp("Other coding") != null) ||
						(refseqNCGene.getProp("Ensembl coding") != null) ||
						(refseqNCGene.getProp("Ensembl pseudo") != null))
					continue;
				
				// RefSeq non-coding genes already represented by final lincs, Ensembl other or
				// Ensembl lincRNAs are skipped, so a locus taken from an earlier source is not
				// added twice.
				if ((refseqNCGene.getProp("Final lincs") != null) ||
						(refseqNCGene.getProp("Ensembl other") != null) ||
						(refseqNCGene.getProp("Ensembl") != null))
					continue;				
				
				addedFromRefSeqNonCoding++;
				finalOutput.addGene(refseqNCGene);
			}
		}
		
		System.out.println(addedFromRefSeqNonCoding + " added from RefSeq nc");
		
		int addedFromEnsProcessed = 0;
		
		for(String chr: ensemblProcessed.getChrNames()) {
			for (LocatedGene ensProcGene: ensemblProcessed.getGenesByChr(chr)) {
				if (ensProcGene.getExonicLength() < 200L)
					continue;
				
				if ((ensProcGene.getProp("RefSeq coding") != null) ||
						(ensProcGene.getProp("Other coding") != null) ||
						(ensProcGene.getProp("Ensembl coding") != null) ||
						(ensProcGene.getProp("Ensembl pseudo") != null))
					continue;
				if ((ensProcGene.getProp("Final lincs") != null) ||
						(ensProcGene.getProp("RefSeq nc") != null) ||
						(ensProcGene.getProp("Ensembl") != null) ||
						(ensProcGene.getProp("Ensembl other") != null))
					continue;				
				
				addedFromEnsProcessed++;
				finalOutput.addGene(ensProcGene);
			}
		}
		
		System.out.println(addedFromEnsProcessed + " added from Ensembl processed_transcript");
		
		// Collapsing redundant loci runs after all three sources are added, so overlaps between
		// sources not caught by the flags are merged here.
		finalOutput = AnalyzeChromatinMarks.extractNonRedundantLoci(finalOutput);
		
		finalOutput.writeTabDelimited("W:\\labuser\\annotations\\mm9.allLincs.txt");
		LincUtils.writeBEDFile(finalOutput, "W:\\labuser\\annotations\\tracks\\mm9.allLincs.bed", "allLincs");
		
		System.out.println("Final lincRNA set has " + finalOutput.size());
	}
	
	/**
	 * Adds to finalOutput every gene of db with at least 200 exonic bases, no "chimeric clone" in
	 * its description and none of the filterIds properties, and returns how many were added.
	 * Example: a 150-base gene is skipped whatever its properties.
	 */
	public int addAndFilter(LocatedGeneDb finalOutput, LocatedGeneDb db, String[] filterIds) {
		int added = 0;
		
		for(String chr: db.getChrNames()) {
			for (LocatedGene ensGene: db.getGenesByChr(chr)) {
				if (ensGene.getExonicLength() < 200L)
					continue;
				
				if (ensGene.getDescription().contains("chimeric clone"))
					continue;
				
				boolean out = false;
				
				for (String filter: filterIds)
					if (ensGene.getProp(filter) != null) {
						out = true;
						break;
					}
				
				if (out)
					continue;
				
				added++;
				finalOutput.addGene(ensGene);
			}
		}
		
		return added;
	}
	
	/**
	 * Appends one flagging set and its settings at the same index of the four parallel lists that
	 * compareHumanLincRNASets reads by index.
	 */
	protected void addFlaggingDB(LocatedGeneDb db, String name, boolean exons, boolean strand,
			AbstractList<LocatedGeneDb> flagDBs,
			AbstractList<String> flagNames,
			AbstractList<Boolean> flagExons,
			AbstractList<Boolean> flagStrand) {
		flagDBs.add(db);
		flagNames.add(name);
		flagExons.add(exons);
		flagStrand.add(strand);
	}
	
	/**
	 * Builds the combined human lincRNA set. Each of five candidate sets is flagged against nine
	 * reference sets, including itself where it is also a reference. Genes are then added in
	 * priority order: RefSeq non-coding, then Ensembl lincRNAs, then UCSC non-coding. Redundant
	 * loci are collapsed and the result is written as tab-delimited, GTF and BED files.
	 */
	public void compareHumanLincRNASets() throws IOException {
		Species species = TaxonomyUniverse.getHuman();

		LocatedGeneDb refseqCoding = LocatedGeneDb
				.generateDb(
						species,
						"W:\\labuser\\annotations\\hg18.refseq_genes.12202010.txt");
		
		LocatedGeneDb refseqNonCoding = refseqCoding.getShallowCopy();
		
		refseqCoding.removeNonCoding(0);
		refseqNonCoding.removeCoding();
		
		LocatedGeneDb ucscCoding = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\hg18.ucsc_genes.12202010.txt");
		
		// UCSC genes are split into coding and non-coding copies the same way as RefSeq above.
		LocatedGeneDb ucscNonCoding = ucscCoding.getShallowCopy();
		
		ucscCoding.removeNonCoding(0);
		ucscNonCoding.removeCoding();
		
		LocatedGeneDb ensemblCoding = LocatedGeneDb.generateDbFromBEDFile(species,
				"W:\\labuser\\annotations\\tracks\\hg18.ens60.proteinCoding.our.bed");

		LocatedGeneDb ensemblPseudogenes = LocatedGeneDb.generateDbFromBEDFile(species,
				"W:\\labuser\\annotations\\tracks\\hg18.ens60.pseudogene.our.bed");

		LocatedGeneDb ensemblProcessed = LocatedGeneDb.generateDbFromBEDFile(species,
				"W:\\labuser\\annotations\\tracks\\hg18.ens60.processed_transcript.our.bed");

		LocatedGeneDb ensemblOther = LocatedGeneDb.generateDbFromBEDFile(species,
				"W:\\labuser\\annotations\\tracks\\hg18.ens60.other.bed");
		
		LocatedGeneDb otherCoding = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\hg18.other_refseq.txt");		
		
		otherCoding.removeNonCoding(0);
		
		LocatedGeneDb rinnRegions = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\hg18.Atlas_lincs.txt");
		
		// exonify runs on the region set before it is used for clustering and flagging.
		rinnRegions.exonify();

		LocatedGeneDb ensemblLincRNAs = LocatedGeneDb.generateDbFromBEDFile(species,
				"lincs/ens59HumanLincs.hg18.bed");
		
		System.out.println("Ensembl:\t" + ensemblLincRNAs.sizeMultiExon() + " multi "
				+ ensemblLincRNAs.sizeSingleExon() + " single");
		
		LocatedGeneDb moranBlessed = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\Curated\\Sep10.blessed.txt");
		
		System.out.println("Curated blessed:\t" + moranBlessed.sizeMultiExon() + " multi "
				+ moranBlessed.sizeSingleExon() + " single");
		
		LocatedGeneDb gencode = LocatedGeneDb.generateDb(species,
				"W:\\labuser\\annotations\\hg18.gencode_lincs.txt");
		
		System.out.println("Gencode:\t" + gencode.sizeMultiExon() + " multi "
				+ gencode.sizeSingleExon() + " single");
		
		System.out.println("Ensebml and Curated: "
				+ ensemblLincRNAs.flagOverlapping(moranBlessed, "Curated blessed", "1", true, true));
		
		System.out.println("Ensebml and GenCode: "
				+ ensemblLincRNAs.flagOverlapping(gencode, "GenCode", "1", true, true));
		
		LocatedGeneDb[] dbs = new LocatedGeneDb[] {
				rinnRegions, refseqNonCoding, ucscNonCoding,
				ensemblLincRNAs, ensemblProcessed
		};
		
		AbstractList<LocatedGeneDb> dbsToFlagWith = new ArrayList<LocatedGeneDb>();
		AbstractList<String> flagNames = new ArrayList<String>();
		AbstractList<Boolean> flagExons = new ArrayList<Boolean>();
		AbstractList<Boolean> flagStrand = new ArrayList<Boolean>();
		
		addFlaggingDB(rinnRegions, "Atlas regions", false, false,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(refseqNonCoding, "RefSeq nc", true, true,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(ucscNonCoding, "", true, true,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(ensemblLincRNAs, "Ensembl lincRNAs", true, true,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(ensemblPseudogenes, "Ensembl pseudo", true, true,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(ensemblOther, "Ensembl other", true, true,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(ensemblCoding, "Ensembl coding", false, false,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(refseqCoding, "RefSeq coding", false, false,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		addFlaggingDB(otherCoding, "Other coding", false, false,
				dbsToFlagWith, flagNames, flagExons, flagStrand);
		
		// Every candidate set is flagged against every reference set, each with the exon and
		// strand settings stored at the same index.
		for (LocatedGeneDb db: dbs)
			for (int flagDBInd = 0; flagDBInd < flagNames.size();
					flagDBInd++)
				db.flagOverlapping(
						dbsToFlagWith.get(flagDBInd), flagNames.get(flagDBInd), "1",
						flagExons.get(flagDBInd), flagStrand.get(flagDBInd));

		LocatedGeneDb finalOutput = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		// Each stage filters out its own source's flag, since a set flagged against itself would
		// otherwise exclude every gene. Each later stage adds the earlier sources' flags, so a
		// locus already taken is not added again.
		int addedFromRefSeqNC = addAndFilter(finalOutput, refseqNonCoding, new String[] {
				"Ensembl other", "Ensembl pseudo", "Ensembl coding", "RefSeq coding",
				"Other coding"
		});
		
		System.out.println(addedFromRefSeqNC + " added from RefSeq nc");
		
		int addedFromEnsemblLincs = addAndFilter(finalOutput, ensemblLincRNAs, new String[] {
				"Ensembl other", "Ensembl pseudo", "Ensembl coding", "RefSeq coding",
				"Other coding", "RefSeq nc"
		});
		System.out.println(addedFromEnsemblLincs + " added from Ensembl lincs");
		
		int addedFromUCSCNC = addAndFilter(finalOutput, ucscNonCoding, new String[] {
				"Ensembl other", "Ensembl pseudo", "Ensembl coding", "RefSeq coding",
				"Other coding", "RefSeq nc", "Ensembl lincRNAs"
		});		
		System.out.println(addedFromUCSCNC + " added from UCSC noncoding");
		
		finalOutput = AnalyzeChromatinMarks.extractNonRedundantLoci(finalOutput);
		
		finalOutput.writeTabDelimited("W:\\labuser\\annotations\\hg18.allLincs.txt");
		finalOutput.writeGTF("W:\\labuser\\annotations\\hg18.allLincs.gtf");
		LincUtils.writeBEDFile(finalOutput, "W:\\labuser\\annotations\\tracks\\hg18.allLincs.bed", "allLincs");
		
		System.out.println("Final lincRNA set has " + finalOutput.size());
	}

	/**
	 * Rewrites four SAM files with 23 chromosomes and an offset of 0.
	 */
	public void convertHuiliSAMFiles() throws IOException {
		convertHuiliSAMFiles("W:\\labuser\\datasets\\HeLa_mir155_ribosomes.sam",
				"W:\\labuser\\datasets\\HeLa_mir155_ribosomes.fix.sam", 23, 0);

		convertHuiliSAMFiles("W:\\labuser\\datasets\\HeLa_mir1_ribosomes.sam",
				"W:\\labuser\\datasets\\HeLa_mir1_ribosomes.fix.sam", 23, 0);
		
		convertHuiliSAMFiles("W:\\labuser\\datasets\\HeLa_mir155_all.sam",
				"W:\\labuser\\datasets\\HeLa_mir155_all.fix.sam", 23, 0);

		convertHuiliSAMFiles("W:\\labuser\\datasets\\HeLa_mir1_all.sam",
				"W:\\labuser\\datasets\\HeLa_mir1_all.fix.sam", 23, 0);
	}
	
	/**
	 * Copies a SAM file, keeping '@' header lines and rewriting the reference name of each aligned
	 * read through a map built from header lines. Reads whose reference is '*' are dropped. The
	 * map is filled only as header lines are read, so alignments must follow the headers that name
	 * their references; otherwise the lookup gives null and the name is reported on standard
	 * error.
	 */
	public void convertHuiliSAMFiles(String input, String output,
			final int totChrs, final int normFact) throws IOException {
		StringManipulator chrManip = new StringManipulator() {
			String[] toks1 = new String[5];

			// Splits the name on '|' into a five-slot buffer, takes the part after the first '_'
			// of the last slot as a number and subtracts normFact. Example: "NC_000012" with
			// normFact 0 gives 12. A non-numeric part returns null, which the caller reports as
			// not found.
			public String manipulate(String inStr) {
				if (inStr.equals("")) {
					return "";
				}

				try {
					Strings.splitIntoBuffer(inStr, "|", this.toks1);

					String ncid = this.toks1[(this.toks1.length - 1)]
							.split("_")[1];

					int chrNum = Integer.parseInt(ncid) - normFact;

					// The two numbers just past the regular chromosomes, totChrs and totChrs + 1,
					// get their own fixed names instead of the number.
					if (chrNum == totChrs) {
						return "";
					}

					if (chrNum == totChrs + 1) {
						return "";
					}

					return chrNum + "";
				} catch (NumberFormatException exp) {
				}
				return null;
			}
		};
		
		Map<String, String> chrMap = new HashMap<String, String>();
		
		BufferedReader br = OutputUtilities.openInput(input);
		BufferedWriter bw = OutputUtilities.openOutput(output);
		
		String line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			
			if (toks[0].equals("")) {
				String chrName = toks[1].split(":")[1];
				String chr = chrManip.manipulate(chrName);
				if (chr == null) {
					System.err.println("Can't find "+toks[1]);
				} else {
					chrMap.put(chrName, chr);
					bw.write(toks[0] +  "" +
						chr + "\t" + toks[2] + "\n");
				}
			} else if (toks[0].charAt(0) =='@') {
				bw.write(line + "\n");
			} else if (!toks[2].equals("*")) {
				String origChr = toks[2];
				toks[2] = chrMap.get(origChr);
				
				if (toks[2] == null) {					
					System.err.println("Can't find "+origChr);
				}
				
				bw.write(toks[0]);
				
				for (int k = 1; k < toks.length; k++) {
					bw.write("\t" + toks[k]);					
				}
				
				bw.write("\n");
			}
			
			line = br.readLine();
		}
		
		br.close();
		bw.close();
	}
	
	/**
	 * Reads a tracking table in which each column from index 4 on holds '|'-separated fields: the
	 * identifier in field 1 and the expression in field 3. '-' cells are skipped and stay 0 in the
	 * profile. The identifier of the last non-'-' cell is used, and a row is kept only when that
	 * identifier is a gene of the combined mouse lincRNA set.
	 */
	public void analyzeESAgoData() throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), "W:\\labuser\\annotations\\mm9.allLincs.txt");
		String[][] table = OutputUtilities.readStringTable("lincs/esago.tracking", false);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		for (String[] row: table) {
			float[] prof = new float[row.length - 3];
			float maxExp = 0.0f;
			String id = "";
			for (int k = 4; k < row.length; k++) {
				if (row[k].equals("-"))
					continue;
				id = row[k].split("\\|")[1];
				float exp = Float.parseFloat(row[k].split("\\|")[3]);
				maxExp = Math.max(exp, maxExp);
				prof[k - 4] = exp;
			}
			
			if (db.getIdentifiers().contains(id))
				expData.addRow(id, id, prof);
		}
		
		expData.setConditionTitles(new String[] {
				"", "",
				"", "",
				"", "", "",
				"", "",
				""
		});
		
		expData.writeTabDelimited("lincs/esago.txt");
	}

	/**
	 * Parses a tracking table the same way as the routine above, but labels each kept row with the
	 * gene's name and position and writes the matrix next to the input file with ".exp.txt"
	 * appended.
	 */
	public static void analyzeCufflinksData(LocatedGeneDb db, String filename, String[] condNames) throws IOException {
		String[][] table = OutputUtilities.readStringTable(filename, false);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		for (String[] row: table) {
			float[] prof = new float[row.length - 3];
			float maxExp = 0.0f;
			String id = "";
			for (int k = 4; k < row.length; k++) {
				if (row[k].equals("-"))
					continue;
				id = row[k].split("\\|")[1];
				float exp = Float.parseFloat(row[k].split("\\|")[3]);
				maxExp = Math.max(exp, maxExp);
				prof[k - 4] = exp;
			}
			
			if (db.getIdentifiers().contains(id)) {
				LocatedGene gene = db.getGeneByID(id);
				
				expData.addRow(id, gene.getName() + "|" + gene.getPositionString(), prof);
			}
		}
		
		expData.setConditionTitles(condNames);
		
		expData.writeTabDelimited(filename + ".exp.txt");
	}
		
	/**
	 * Reads a sequence file and re-keys each sequence by the '_'-separated tokens of the header's
	 * first word, from index firstID on, joined back with '_'. Only the first sequence stored
	 * under a header is kept. Example: header "a_b_c_d_NM_123 text" with firstID 4 gives "NM_123".
	 */
	public static BasicSequenceContainer loadAndConvertSequenceIds
		(String filename, int firstID) throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		BasicSequenceContainer ridSeqs = new BasicSequenceContainer();
		for (String header: seqs.getAllHeaders()) {
			String seq = seqs.getSequence(header).iterator().next().getSeq();
			String[] toks = header.split(" ")[0].split("_");
	
			String id = toks[firstID];
			
			for (int k = firstID + 1; k < toks.length; k++)
				id = id + "_" + toks[k];
			
			ridSeqs.addSequence(new BasicSequence(id, seq));
		}
		
		return  ridSeqs;
	}

	/**
	 * Appends distribs.get(k) to distList.get(k) for each index of distList, so distribs needs at
	 * least as many entries. The cast is needed because a wildcard-typed list accepts no addAll.
	 */
	protected void addDists(AbstractList<AbstractList<? extends Number>> distList, 
			AbstractList<AbstractList<? extends Number>> distribs) {
		for (int k = 0; k < distList.size(); k++) 
			((AbstractList<Number>) distList.get(k)).addAll(distribs.get(k));
	}
	
	/**
	 * The first three loads are run for their side effects only and their results are dropped. The
	 * mouse RefSeq sequences, re-keyed from token 2 on, are passed with motif AGCACTT, minimum
	 * count 0 and minimum fold 6.0 to two array analyses.
	 */
	public void analyzeCombinedCufflinks() throws IOException {
		loadAndConvertSequenceIds("W:\\labuser\\sequence\\mm9.allLincs.fa", 4);
		loadAndConvertSequenceIds("W:\\labuser\\sequence\\hg18.allLincs.unmasked.fa", 4);
		loadAndConvertSequenceIds("lincs/hg18.refseq.3utr.fa", 2);
		
		AbstractList<AbstractList<? extends Number>> distribs = new ArrayList<AbstractList<? extends Number>>();
		AbstractList<Double> targetsList = new ArrayList<Double>();
		AbstractList<Double> nontargetsList = new ArrayList<Double>();

		// The same two list objects sit at indices 0 and 2 and at 1 and 3, so anything added
		// through either index lands in the same list.
		distribs.add(targetsList); distribs.add(nontargetsList); 
		distribs.add(targetsList); distribs.add(nontargetsList);
		
		BasicSequenceContainer mouseRefSeq = loadAndConvertSequenceIds("W:\\labuser\\sequence\\mm9.refseq_genes.fa", 2);
		
		analyzeCombinedHTS("lincs/arrayDGCR8.txt", "", "", 
			"W:\\labuser\\annotations\\mm9.refseq_genes.txt", mouseRefSeq, "AGCACTT", 0, 6.0f, false);
		
		analyzeCombinedHTS("lincs/arrayDicer.txt", "", 
			"lincs/refseq2Dicer.txt", 
			"W:\\labuser\\annotations\\mm9.refseq_genes.txt", mouseRefSeq, "AGCACTT", 0, 6.0f, false);
	}
	
	
	public AbstractList<AbstractList<? extends Number>> analyzeCombinedCufflinks(String filename, String name1, String name2, 
			int firstID, int lastID,
			BasicSequenceContainer container, String motif) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}
	
	public AbstractList<AbstractList<? extends Number>> analyzeCombinedHTS(String arrayFile, String name1, String dicerFile, 
			String annotationFile,
			BasicSequenceContainer container, String motif, int minCount, float minFold, 
			boolean expectingUp) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}	
	
	/**
	 * Marks with Flagged=1 each human lincRNA that overlaps a same-strand RefSeq coding gene, or
	 * whose start or end lies within 2000 bases of that gene's opposite end, then writes all
	 * genes, flagged or not. Example: a coding gene starting at 10,000 and a linc ending at 8,500
	 * differ by 1,500 < 2000, so the linc is flagged. Only those two end pairs are compared,
	 * coding start with linc end and coding end with linc start.
	 */
	public void filterHumanLincs() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		
		LocatedGeneDb startDB = LocatedGeneDb.generateDb(species, "W:\\labuser\\annotations\\hg18.allLincs.txt");
		LocatedGeneDb refseqCoding = LocatedGeneDb.generateDb(species, 
				"gagadata/annotation/hsa/hg18.refseq_genes.12202010.txt");
		
		refseqCoding.removeNonCoding(0);
		
		int totalFlagged = 0;
		
		for (String chr: startDB.getChrNames()) {
			for (LocatedGene gene: startDB.getGenesByChr(chr)) {
				boolean flagged = false;
				
				for (LocatedGene codingGene: refseqCoding.getGenesByChr(chr)) {
					if (codingGene.getOrientation() != gene.getOrientation())
						continue;
					
					if (codingGene.getOverlap(gene.getPosition()) > 0L) {
						flagged = true;
						break;
					}
					
					if ((Math.abs(codingGene.getStart() - gene.getEnd()) < 2000L) ||
							(Math.abs(codingGene.getEnd() - gene.getStart()) < 2000L))
						flagged = true;
				}
				
				if (flagged) {
					gene.setProp("Flagged", "1");
					totalFlagged++;
				}
			}
		}
		
		System.out.println("Flagged " + totalFlagged + "/" + startDB.size());
		
		startDB.writeTabDelimited("W:\\labuser\\annotations\\hg18.allLincs.flagged.txt");
	}

	
	/**
	 * Runs only the no-argument combined analysis; every other routine must be called from here to
	 * run.
	 */
	public static final void main(String[] args) throws IOException {
		ReannotateLincs lincs = new ReannotateLincs();
		
		lincs.analyzeCombinedCufflinks();
	}
}

package scripts.lincs.generate;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * The steps of the RNA-Seq based lincRNA pipeline that IdentifyRNASeqBasedLincRNAs drives:
 * 
 * 1. analyzeCuffCompare (or processMDV3) turns the merged transcript GTF into the transcript db
 *    outBase.bin and the map outBase.trans2gene.txt, labelling transcripts that overlap known
 *    coding genes "EnsCodingFull" or "EnsCodingFragment".
 * 2. parseCuffDiffTracking / loadRSEMList read the expression of those transcripts.
 * 3. identifyCandidateLincs tags every transcript (TooLow, TooShort, Stringent, Repeat,
 *    EnsCoding, EnsIntronic, EnsAS, 3P), writes them all to the annotation track and writes the
 *    candidates, named "linc|[3P|][EnsAS|]HCLUST_n|&lt;transcript&gt;:&lt;max expression&gt;|", to
 *    the lincs track (version.lincs.f1.bed.gz).
 * 4. analyzeLincCandidateSequences adds the longest ORFs ("|&lt;sense&gt;AA|&lt;antisense&gt;AA|")
 *    and fetches the sequences for CPC and HMMER.
 * 5. parseCodingPredictorOutputs flags candidates with RNAcode, Pfam or CPC evidence and writes
 *    the .with_cpc and .clean tracks.
 */
public class LincRNAGenerator extends ScriptBase {

	/** A transcript is 3P-supported when a same-strand poly(A) read ends at most this far from its 3' end. */
	public static final int MAX_3P_DISTANCE = 100;

	/** A transcript is flagged Repeat when more than this fraction of its exonic bases lies in repeats. */
	public static final float MAX_REPEAT_FRACTION = 0.5f;

	static CompressionType compressionOf(String filename) {
		return filename.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED;
	}

	/**
	 * Reads the merged GTF of cuffmerge/cuffcompare (transcript_id, gene_id, class_code
	 * attributes) and keeps the transcripts that lie within the chromosomes of chromSizesFile
	 * (name and length in the first two columns, e.g. chrom.sizes or a .fai index). A transcript
	 * whose exons overlap those of a same-strand coding gene of knownGenes is renamed
	 * "EnsCodingFull|id" when it contains both CDS ends of that gene and "EnsCodingFragment|id"
	 * otherwise. Writes outBase.bin and outBase.trans2gene.txt (transcript, gene) and returns the
	 * transcript db.
	 */
	public static LocatedGeneDb analyzeCuffCompare(String gtfFile, CompressionType compType, LocatedGeneDb knownGenes, String outBase, String chromSizesFile) throws IOException {
		LocatedGeneDb parsed = LincUtils.parseCuffMergeGTF(gtfFile, compType, new HashMap<String, Set<LocatedGene>>());

		Map<String, Long> chromSizes = new HashMap<String, Long>();
		for (String[] row : OutputUtilities.readStringTable(chromSizesFile, false))
			chromSizes.put(row[0], Long.parseLong(row[1]));

		LocatedGeneDb db = new LocatedGeneDb(knownGenes.getSpecies());
		Map<String, Integer> classCounts = new TreeMap<String, Integer>();
		int outside = 0;
		for (String chr : parsed.getChrNames()) {
			for (LocatedGene trans : parsed.getGenesByChr(chr)) {
				if (!chromSizes.containsKey(chr) || trans.getEnd() > chromSizes.get(chr)) {
					outside++;
					continue;
				}
				String label = null;
				for (LocatedGene known : knownGenes.getGenesByChr(chr)) {
					if (known.getOrientation() != trans.getOrientation() || known.getCdsEnd() <= known.getCdsStart() ||
							known.getPosition().getOverlap(trans.getPosition()) <= 0 || trans.getExonOverlap(known) <= 0)
						continue;
					if (trans.containsCDSBoundaries(known)) {
						label = "EnsCodingFull";
						break;
					}
					label = "EnsCodingFragment";
				}
				String classCode = trans.getProp("class_code") == null ? "-" : trans.getProp("class_code");
				count(classCounts, (label == null ? "Other" : label) + "\tclass " + classCode);
				db.addGene(chr, label == null ? trans.getIdentifier() : label + "|" + trans.getIdentifier(), trans.getStart(), trans.getEnd(),
						trans.getOrientation(), trans.getName(), trans.getDescription(), trans.getCdsStart(), trans.getCdsEnd(), trans.getExons(), trans.getProps());
			}
		}
		System.out.println(outside + "\ttranscripts outside the chromosomes of " + chromSizesFile);
		for (String key : classCounts.keySet())
			System.out.println(key + "\t" + classCounts.get(key));

		writeTranscriptDb(db, outBase);
		return db;
	}

	/**
	 * Turns a transcript GTF (compressed when the name ends with ".gz") into the transcript db of
	 * the pipeline, outBase.bin and outBase.trans2gene.txt, without comparing it to known genes.
	 */
	public static void processMDV3(String gtfFile, String outBase) throws IOException {
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gtfFile, compressionOf(gtfFile), new HashMap<String, Set<LocatedGene>>());
		writeTranscriptDb(db, outBase);
	}

	static void writeTranscriptDb(LocatedGeneDb db, String outBase) throws IOException {
		db.writeBinary(outBase + ".bin");
		BufferedWriter bw = OutputUtilities.openOutput(outBase + ".trans2gene.txt");
		for (String chr : db.getChrNames()) {
			for (LocatedGene trans : db.getGenesByChr(chr))
				bw.write(trans.getIdentifier() + "\t" + trans.getName() + "\n");
		}
		bw.close();
		System.out.println("Wrote " + db.size() + " transcripts to " + outBase + ".bin");
	}

	/**
	 * Maps both the identifiers of db and the bare transcript ids (the transcript_id property, or
	 * the part after the last '|' of a labelled identifier) to the transcripts.
	 */
	static Map<String, LocatedGene> indexByTranscriptID(LocatedGeneDb db) {
		Map<String, LocatedGene> index = new HashMap<String, LocatedGene>();
		for (String chr : db.getChrNames()) {
			for (LocatedGene trans : db.getGenesByChr(chr)) {
				index.put(trans.getIdentifier(), trans);
				index.put(trans.getIdentifier().substring(trans.getIdentifier().lastIndexOf('|') + 1), trans);
				if (trans.getProps() != null && trans.getProps().containsKey("transcript_id"))
					index.put(trans.getProp("transcript_id"), trans);
			}
		}
		return index;
	}

	static int columnOf(String[] header, String title, String filename) {
		int col = Arrays.asList(header).indexOf(title);
		if (col < 0)
			throw new IllegalArgumentException("No column " + title + " in " + filename);
		return col;
	}

	static ExtendedDataMatrix buildMatrix(String[] titles, Map<String, float[]> profiles, LocatedGeneDb cuffDB) {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(titles);
		for (String id : profiles.keySet())
			expData.addRow(id, cuffDB.getGeneByID(id).getName(), profiles.get(id));
		System.out.println("Loaded expression of " + profiles.size() + " transcripts in " + titles.length + " samples");
		return expData;
	}

	/**
	 * Reads the FPKM columns ("&lt;name&gt;_FPKM") of the given samples from a cuffdiff
	 * isoforms.fpkm_tracking file. Rows are the transcripts of cuffDB, named by their cuffDB
	 * identifiers, with the gene as symbol.
	 */
	public static ExtendedDataMatrix parseCuffDiffTracking(String filename, String[] names, LocatedGeneDb cuffDB, CompressionType compType) throws IOException {
		return parseCuffDiffTracking(new String[] {filename}, new String[][] {names}, cuffDB, compType);
	}

	/**
	 * As parseCuffDiffTracking for one file, with names[i] the samples of filenames[i]; the
	 * columns of all files follow each other, and a transcript missing from a file gets 0 there.
	 */
	public static ExtendedDataMatrix parseCuffDiffTracking(String[] filenames, String[][] names, LocatedGeneDb cuffDB, CompressionType compType) throws IOException {
		Map<String, LocatedGene> index = indexByTranscriptID(cuffDB);
		AbstractList<String> titles = new ArrayList<String>();
		for (String[] fileNames : names)
			titles.addAll(Arrays.asList(fileNames));
		Map<String, float[]> profiles = new LinkedHashMap<String, float[]>();
		int offset = 0;
		for (int fileInd = 0; fileInd < filenames.length; fileInd++) {
			BufferedReader br = OutputUtilities.openInput(filenames[fileInd], compType);
			int[] cols = new int[names[fileInd].length];
			try {
				String[] header = br.readLine().split("\t");
				for (int k = 0; k < cols.length; k++)
					cols[k] = columnOf(header, names[fileInd][k] + "_FPKM", filenames[fileInd]);
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					String[] toks = line.split("\t");
					LocatedGene trans = index.get(toks[0]);
					if (trans == null)
						continue;
					if (!profiles.containsKey(trans.getIdentifier()))
						profiles.put(trans.getIdentifier(), new float[titles.size()]);
					for (int k = 0; k < cols.length; k++)
						profiles.get(trans.getIdentifier())[offset + k] = Float.parseFloat(toks[cols[k]]);
				}
			} finally {
				br.close();
			}
			offset += cols.length;
		}
		return buildMatrix(titles.toArray(new String[titles.size()]), profiles, cuffDB);
	}

	/**
	 * Reads RSEM isoforms.results files, one sample each (sampleNames[i] for filenames[i]): the
	 * FPKM column of each transcript of cuffDB (matched by transcript_id, the first column).
	 */
	public static ExtendedDataMatrix loadRSEMList(String[] filenames, String[] sampleNames, LocatedGeneDb cuffDB, CompressionType compType) throws IOException {
		Map<String, LocatedGene> index = indexByTranscriptID(cuffDB);
		Map<String, float[]> profiles = new LinkedHashMap<String, float[]>();
		for (int fileInd = 0; fileInd < filenames.length; fileInd++) {
			BufferedReader br = OutputUtilities.openInput(filenames[fileInd], compType);
			int col = columnOf(br.readLine().split("\t"), "FPKM", filenames[fileInd]);
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				String[] toks = line.split("\t");
				LocatedGene trans = index.get(toks[0]);
				if (trans == null)
					continue;
				if (!profiles.containsKey(trans.getIdentifier()))
					profiles.put(trans.getIdentifier(), new float[filenames.length]);
				profiles.get(trans.getIdentifier())[fileInd] = Float.parseFloat(toks[col]);
			}
			br.close();
		}
		return buildMatrix(sampleNames, profiles, cuffDB);
	}

	/**
	 * Writes the gene-level values of a cuffdiff *_tracking file (the "&lt;sample&gt;_count"
	 * columns of a count_tracking file, otherwise "&lt;sample&gt;_FPKM") for the genes of geneDB,
	 * whose transcripts carry the gene id as name, to filename (without ".gz") + ".expMat.txt":
	 * gene, its transcripts, locus, longest exonic length and one column per sample.
	 */
	public static void analyzeCuffDiffExpMat(LocatedGeneDb geneDB, String filename, String[] samples) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compressionOf(filename));
		String[] header = br.readLine().split("\t");
		int[] cols = new int[samples.length];
		for (int k = 0; k < samples.length; k++) {
			cols[k] = Arrays.asList(header).indexOf(samples[k] + "_count");
			if (cols[k] < 0)
				cols[k] = columnOf(header, samples[k] + "_FPKM", filename);
		}
		String outFile = (filename.endsWith(".gz") ? filename.substring(0, filename.length() - 3) : filename) + ".expMat.txt";
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID\tTranscripts\tPosition\tLength");
		for (String sample : samples)
			bw.write("\t" + sample);
		bw.write("\n");
		int written = 0;
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] toks = line.split("\t");
			SortedSet<LocatedGene> transcripts = geneDB.getGenesByName(toks[0]);
			if (transcripts == null || transcripts.isEmpty())
				continue;
			long start = Long.MAX_VALUE, end = Long.MIN_VALUE, length = 0;
			Set<String> ids = new TreeSet<String>();
			for (LocatedGene trans : transcripts) {
				start = Math.min(start, trans.getStart());
				end = Math.max(end, trans.getEnd());
				length = Math.max(length, trans.getExonicLength());
				ids.add(trans.getIdentifier());
			}
			LocatedGene first = transcripts.first();
			bw.write(toks[0] + "\t" + String.join(",", ids) + "\t" + first.getChrName() + ":" + start + "-" + end + first.getOrientation() + "\t" + length);
			for (int col : cols)
				bw.write("\t" + toks[col]);
			bw.write("\n");
			written++;
		}
		br.close();
		bw.close();
		System.out.println("Wrote " + written + " genes to " + outFile);
	}

	/**
	 * Tags each transcript of cuffDB and writes the candidate lincRNAs.
	 * 
	 * Tags: TooLow (highest expression in expData below minSplicedExp), TooShort (exonic length
	 * below minSplicedLength), Stringent (single exon, shorter than minUnsplicedLength or
	 * expressed below minUnsplicedExp), Repeat (with filterRepeats, more than half of the exonic
	 * bases in repeats), EnsCoding (exons overlapping a same-strand coding gene of knownGenes, or
	 * labelled so by analyzeCuffCompare), EnsIntronic (inside a same-strand coding gene without
	 * sharing exonic bases), EnsAS (exons overlapping a coding gene on the other strand) and 3P (a
	 * poly(A) read of reads near the 3' end). Known genes count as coding when they have a CDS or
	 * come from the "HumanBlast" protein alignments; unstranded transcripts match either strand.
	 * 
	 * Candidates carry none of the first six tags, are EnsAS only with includeReverse and 3P when
	 * require3PSupport is set. They are clustered by overlap into loci and written to outFile as
	 * "linc|[3P|][EnsAS|]HCLUST_n|&lt;id&gt;:&lt;max expression&gt;|". All transcripts go to annotFile
	 * (candidates under that name, the others as "&lt;tags&gt;|&lt;id&gt;:&lt;max expression&gt;"),
	 * coloured blue for candidates, red for coding and grey otherwise. trans2geneFile (transcript,
	 * gene) is used to count the assembled genes that the candidates come from. Files ending with
	 * ".gz" are written compressed.
	 */
	public static void identifyCandidateLincs(String annotFile, String outFile, ExtendedDataMatrix expData, LocatedGeneDb knownGenes,
			String trans2geneFile, LocatedGeneDb cuffDB, Map<String, Map<Long, AbstractList<long[]>>> repeats,
			Map<String, Map<Long, AbstractList<PolyARead>>> reads, boolean filterRepeats, boolean require3PSupport,
			int minSplicedLength, int minUnsplicedLength, float minUnsplicedExp, float minSplicedExp, boolean includeReverse) throws IOException {
		Map<String, String> trans2gene = new HashMap<String, String>();
		BufferedReader br = OutputUtilities.openInput(trans2geneFile);
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] toks = line.split("\t");
			trans2gene.put(toks[0], toks[1]);
		}
		br.close();

		LocatedGeneDb annotDB = new LocatedGeneDb(cuffDB.getSpecies());
		LocatedGeneDb candidates = new LocatedGeneDb(cuffDB.getSpecies());
		Map<LocatedGene, AbstractList<String>> candidateTags = new HashMap<LocatedGene, AbstractList<String>>();
		Map<LocatedGene, Float> candidateExp = new HashMap<LocatedGene, Float>();
		Map<String, Integer> tagCounts = new TreeMap<String, Integer>();
		for (String chr : cuffDB.getChrNames()) {
			for (LocatedGene trans : cuffDB.getGenesByChr(chr)) {
				float exp = 0;
				int row = expData.getProbeIndex(trans.getIdentifier());
				if (row >= 0) {
					for (float val : expData.getDataRow(row)) {
						if (!Float.isNaN(val))
							exp = Math.max(exp, val);
					}
				}
				boolean singleExon = trans.sizeExons() == 1;
				AbstractList<String> tags = new ArrayList<String>();
				if (exp < minSplicedExp)
					tags.add("TooLow");
				if (trans.getExonicLength() < minSplicedLength)
					tags.add("TooShort");
				if (singleExon && (trans.getExonicLength() < minUnsplicedLength || exp < minUnsplicedExp))
					tags.add("Stringent");
				if (filterRepeats && getRepeatFraction(trans, repeats) > MAX_REPEAT_FRACTION)
					tags.add("Repeat");
				tags.addAll(classifyByKnownGenes(trans, knownGenes));
				if (has3PSupport(trans, reads))
					tags.add("3P");
				for (String tag : tags)
					count(tagCounts, tag);

				boolean excluded = false;
				for (String tag : new String[] {"TooLow", "TooShort", "Stringent", "Repeat", "EnsCoding", "EnsIntronic"})
					excluded |= tags.contains(tag);
				excluded |= !includeReverse && tags.contains("EnsAS");
				excluded |= require3PSupport && !tags.contains("3P");

				Map<String, String> props = new HashMap<String, String>();
				if (excluded) {
					props.put("Color", tags.contains("EnsCoding") ? "255,0,0" : "175,175,175");
					annotDB.addGene(chr, String.join("|", tags) + "|" + trans.getIdentifier() + ":" + exp, trans.getStart(), trans.getEnd(),
							trans.getOrientation(), trans.getName(), trans.getDescription(), trans.getCdsStart(), trans.getCdsEnd(), trans.getExons(), props);
				} else {
					candidates.addGene(trans);
					candidateTags.put(trans, tags);
					candidateExp.put(trans, exp);
				}
			}
		}

		LocatedGeneDb lincDB = new LocatedGeneDb(cuffDB.getSpecies());
		Set<String> genes = new HashSet<String>();
		int clusterCount = 0;
		for (String chr : candidates.getChrNames()) {
			for (SortedSet<LocatedGene> cluster : LincUtils.clusterByOverlaps(candidates, chr, false)) {
				clusterCount++;
				for (LocatedGene trans : cluster) {
					if (trans2gene.containsKey(trans.getIdentifier()))
						genes.add(trans2gene.get(trans.getIdentifier()));
					String id = "linc|" + (candidateTags.get(trans).contains("3P") ? "3P|" : "") + (candidateTags.get(trans).contains("EnsAS") ? "EnsAS|" : "") +
							"HCLUST_" + clusterCount + "|" + trans.getIdentifier() + ":" + candidateExp.get(trans) + "|";
					Map<String, String> props = new HashMap<String, String>();
					props.put("Color", "0,0,255");
					lincDB.addGene(chr, id, trans.getStart(), trans.getEnd(), trans.getOrientation(), trans.getName(), trans.getDescription(),
							trans.getCdsStart(), trans.getCdsEnd(), trans.getExons(), props);
					annotDB.addGene(chr, id, trans.getStart(), trans.getEnd(), trans.getOrientation(), trans.getName(), trans.getDescription(),
							trans.getCdsStart(), trans.getCdsEnd(), trans.getExons(), new HashMap<String, String>(props));
				}
			}
		}

		System.out.println(cuffDB.size() + "\ttranscripts");
		for (String tag : tagCounts.keySet())
			System.out.println(tagCounts.get(tag) + "\t" + tag);
		System.out.println(lincDB.size() + "\tcandidate lincRNA transcripts in " + clusterCount + " loci (" + genes.size() + " assembled genes)");

		LincUtils.writeBEDFile(annotDB, annotFile, "", true, false, compressionOf(annotFile));
		LincUtils.writeBEDFile(lincDB, outFile, "", true, false, compressionOf(outFile));
	}

	/**
	 * Fraction of the exonic bases of trans covered by repeats (chromosome to megabase bin to
	 * intervals, as LincUtils.loadBinaryRepeats gives them).
	 */
	static float getRepeatFraction(LocatedGene trans, Map<String, Map<Long, AbstractList<long[]>>> repeats) {
		Map<Long, AbstractList<long[]>> chrRepeats = repeats.get(trans.getChrName());
		if (chrRepeats == null)
			return 0;
		AbstractList<long[]> overlapping = new ArrayList<long[]>();
		for (long bin = trans.getStart() / 1000000 - 1; bin <= trans.getEnd() / 1000000 + 1; bin++) {
			if (!chrRepeats.containsKey(bin))
				continue;
			for (long[] repeat : chrRepeats.get(bin)) {
				if (repeat[1] > trans.getStart() && repeat[0] < trans.getEnd())
					overlapping.add(new long[] {repeat[0], repeat[1]});
			}
		}
		// Overlapping repeats are merged first, so no exonic base is counted twice.
		Collections.sort(overlapping, new Comparator<long[]>() {
			public int compare(long[] r1, long[] r2) {
				return Long.compare(r1[0], r2[0]);
			}
		});
		AbstractList<long[]> merged = new ArrayList<long[]>();
		for (long[] repeat : overlapping) {
			if (!merged.isEmpty() && repeat[0] <= merged.get(merged.size() - 1)[1])
				merged.get(merged.size() - 1)[1] = Math.max(merged.get(merged.size() - 1)[1], repeat[1]);
			else
				merged.add(repeat);
		}
		return (float) trans.getExonOverlapWithExons(merged) / trans.getExonicLength();
	}

	static AbstractList<String> classifyByKnownGenes(LocatedGene trans, LocatedGeneDb knownGenes) {
		AbstractList<String> tags = new ArrayList<String>();
		boolean stranded = trans.getOrientation() == '+' || trans.getOrientation() == '-';
		boolean coding = trans.getIdentifier().indexOf("EnsCoding") > -1, intronic = false, antisense = false;
		for (LocatedGene known : knownGenes.getGenesByChr(trans.getChrName())) {
			if (known.getCdsEnd() <= known.getCdsStart() && known.getProp("HumanBlast") == null)
				continue;
			if (known.getPosition().getOverlap(trans.getPosition()) <= 0)
				continue;
			boolean sameStrand = !stranded || known.getOrientation() == trans.getOrientation();
			boolean exonic = trans.getExonOverlap(known) > 0;
			if (sameStrand && exonic)
				coding = true;
			else if (sameStrand)
				intronic = true;
			else if (exonic)
				antisense = true;
		}
		if (coding)
			tags.add("EnsCoding");
		else if (intronic)
			tags.add("EnsIntronic");
		if (antisense)
			tags.add("EnsAS");
		return tags;
	}

	/**
	 * True when a poly(A) read on the transcript's strand ends within MAX_3P_DISTANCE of its 3'
	 * end; an unstranded transcript is checked at both ends.
	 */
	static boolean has3PSupport(LocatedGene trans, Map<String, Map<Long, AbstractList<PolyARead>>> reads) {
		Map<Long, AbstractList<PolyARead>> chrReads = reads.get(trans.getChrName());
		if (chrReads == null)
			return false;
		boolean stranded = trans.getOrientation() == '+' || trans.getOrientation() == '-';
		for (char strand : new char[] {'+', '-'}) {
			if (stranded && trans.getOrientation() != strand)
				continue;
			long end3 = strand == '+' ? trans.getEnd() : trans.getStart();
			for (long bin = end3 / Analyze3PSeq.BIN_SIZE - 1; bin <= end3 / Analyze3PSeq.BIN_SIZE + 1; bin++) {
				if (!chrReads.containsKey(bin))
					continue;
				for (PolyARead read : chrReads.get(bin)) {
					if (read.pos.getOrientation() == strand && Math.abs(read.get3End() - end3) <= MAX_3P_DISTANCE)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the candidates of lincFile (BED12, ".gz" for compressed), fetches their sequences
	 * from the genome and the repeat-masked genome (.2bit) and finds the longest ORF (from ATG to
	 * a stop codon, or to the end of the sequence) on the transcript and on its reverse
	 * complement. Each candidate is renamed by appending "&lt;sense&gt;AA|&lt;antisense&gt;AA|"
	 * (ORF lengths in codons, without the stop) and gets the sense ORF as its CDS. Writes the
	 * renamed candidates to withOrfsFile (compressed), a table to orfReportFile and their exons to
	 * exonsFile, and adds the sequences and masked sequences, under the new names, to seqs and
	 * maskedSeqs.
	 */
	public static void analyzeLincCandidateSequences(BasicSequenceContainer seqs, BasicSequenceContainer maskedSeqs, String withOrfsFile,
			String twoBitFile, String maskedTwoBitFile, String lincFile, String orfReportFile, String exonsFile) throws IOException {
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincFile, true, compressionOf(lincFile), "\t");
		BasicSequenceContainer lincSeqs = LincUtils.fetchSequences(lincs, twoBitFile);
		BasicSequenceContainer lincMaskedSeqs = LincUtils.fetchSequences(lincs, maskedTwoBitFile);

		LocatedGeneDb withOrfs = new LocatedGeneDb(lincs.getSpecies());
		BufferedWriter bw = OutputUtilities.openOutput(orfReportFile);
		bw.write("ID\tLength\tSenseORF\tSenseORFStart\tAntisenseORF\n");
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene linc : lincs.getGenesByChr(chr)) {
				if (lincSeqs.getSequence(linc.getIdentifier()) == null || lincSeqs.getSequence(linc.getIdentifier()).isEmpty())
					continue;
				String seq = lincSeqs.getSequence(linc.getIdentifier()).iterator().next().getSeq().toUpperCase();
				int[] sense = findLongestORF(seq);
				int[] antisense = findLongestORF(AnalyzeTissueConservation.getDNAReverseComplement(seq));
				String id = linc.getIdentifier() + sense[2] + "AA|" + antisense[2] + "AA|";
				long cdsStart = -1, cdsEnd = -1;
				if (sense[2] > 0) {
					AbstractList<long[]> orfExons = linc.getExonsForMaturePositions(sense[0], sense[1]);
					cdsStart = orfExons.get(0)[0];
					cdsEnd = orfExons.get(orfExons.size() - 1)[1];
				}
				withOrfs.addGene(chr, id, linc.getStart(), linc.getEnd(), linc.getOrientation(), linc.getName(), linc.getDescription(),
						cdsStart, cdsEnd, linc.getExons(), linc.getProps());
				seqs.addSequence(new BasicSequence(id, seq));
				if (lincMaskedSeqs.getSequence(linc.getIdentifier()) != null && !lincMaskedSeqs.getSequence(linc.getIdentifier()).isEmpty())
					maskedSeqs.addSequence(new BasicSequence(id, lincMaskedSeqs.getSequence(linc.getIdentifier()).iterator().next().getSeq()));
				bw.write(linc.getIdentifier() + "\t" + seq.length() + "\t" + sense[2] + "\t" + sense[0] + "\t" + antisense[2] + "\n");
			}
		}
		bw.close();
		LincUtils.writeBEDFile(withOrfs, withOrfsFile, "", true, false, CompressionType.GZIP);
		LincUtils.splitBEDExons(withOrfs, exonsFile);
	}

	/**
	 * Longest ORF of seq in its three frames: {start, end (after the stop codon, or the last
	 * whole codon when there is no stop), length in codons without the stop}; {-1, -1, 0} when
	 * there is no ATG.
	 */
	static int[] findLongestORF(String seq) {
		int[] best = new int[] {-1, -1, 0};
		for (int frame = 0; frame < 3; frame++) {
			int start = -1;
			int pos = frame;
			for (; pos + 3 <= seq.length(); pos += 3) {
				String codon = seq.substring(pos, pos + 3);
				if (start < 0 && codon.equals("ATG"))
					start = pos;
				else if (start >= 0 && (codon.equals("TAA") || codon.equals("TAG") || codon.equals("TGA"))) {
					if ((pos - start) / 3 > best[2])
						best = new int[] {start, pos + 3, (pos - start) / 3};
					start = -1;
				}
			}
			if (start >= 0 && (pos - start) / 3 > best[2])
				best = new int[] {start, pos, (pos - start) / 3};
		}
		return best;
	}

	/**
	 * Flags the candidates of withOrfsFile with coding evidence: "RNACode" when at least
	 * minRNACodeOverlap exonic bases overlap a same-strand RNAcode segment of rnacodeFile (BED, as
	 * AnalyzeChromatinMarks.parseRNACodeOutput writes it), "Pfam" when a frame of the candidate
	 * has a hit in pfamFile (hmmscan --tblout output of the translated candidates, whose query
	 * names end with "_&lt;frame&gt;"; Pfam-B hits only with usePfamB) and "CPC" when cpcFile
	 * (CPC output, one candidate per line with its id first) calls it "coding". Writes all
	 * candidates, with the flags appended to their names and flagged ones in red, to
	 * outDir + version + ".lincs.f1.with_cpc.bed.gz" and the unflagged ones to
	 * outDir + version + ".lincs.f1.clean.bed.gz", and prints how many longest sense ORFs fall
	 * below, between and above the lengths (in codons) of orfBins.
	 */
	public static void parseCodingPredictorOutputs(String version, String outDir, String withOrfsFile, String rnacodeFile, String pfamFile,
			String cpcFile, int[] orfBins, int minRNACodeOverlap, boolean usePfamB) throws IOException {
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), withOrfsFile, true, compressionOf(withOrfsFile), "\t");
		LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), rnacodeFile, false, compressionOf(rnacodeFile), "\t");

		Set<String> withPfam = new HashSet<String>();
		BufferedReader br = OutputUtilities.openInput(pfamFile, compressionOf(pfamFile));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] toks = line.trim().split("\\s+");
			if (!usePfamB && toks[0].startsWith("Pfam-B"))
				continue;
			withPfam.add(toks[2].substring(0, toks[2].lastIndexOf('_')));
		}
		br.close();

		Set<String> withCPC = new HashSet<String>();
		br = OutputUtilities.openInput(cpcFile, compressionOf(cpcFile));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] toks = line.split("\t");
			if (Arrays.asList(toks).contains("coding"))
				withCPC.add(toks[0]);
		}
		br.close();

		LocatedGeneDb flagged = new LocatedGeneDb(lincs.getSpecies());
		LocatedGeneDb clean = new LocatedGeneDb(lincs.getSpecies());
		Map<String, Integer> flagCounts = new TreeMap<String, Integer>();
		int[] binCounts = new int[orfBins.length + 1];
		Pattern orfPattern = Pattern.compile("\\|(\\d+)AA\\|");
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene linc : lincs.getGenesByChr(chr)) {
				String flags = "";
				for (LocatedGene hss : rnacode.getGenesByChr(chr)) {
					if (hss.getOrientation() == linc.getOrientation() && linc.getExonOverlap(hss.getStart(), hss.getEnd()) >= minRNACodeOverlap) {
						flags += "RNACode|";
						break;
					}
				}
				if (withPfam.contains(linc.getIdentifier()))
					flags += "Pfam|";
				if (withCPC.contains(linc.getIdentifier()))
					flags += "CPC|";
				for (String flag : flags.split("\\|"))
					count(flagCounts, flag.isEmpty() ? "No coding evidence" : flag);

				Matcher orf = orfPattern.matcher(linc.getIdentifier());
				if (orf.find()) {
					int bin = 0;
					while (bin < orfBins.length && Integer.parseInt(orf.group(1)) >= orfBins[bin])
						bin++;
					binCounts[bin]++;
				}

				Map<String, String> props = new HashMap<String, String>();
				props.put("Color", flags.isEmpty() ? "0,0,255" : "255,0,0");
				flagged.addGene(chr, linc.getIdentifier() + flags, linc.getStart(), linc.getEnd(), linc.getOrientation(), linc.getName(),
						linc.getDescription(), linc.getCdsStart(), linc.getCdsEnd(), linc.getExons(), props);
				if (flags.isEmpty())
					clean.addGene(chr, linc.getIdentifier(), linc.getStart(), linc.getEnd(), linc.getOrientation(), linc.getName(),
							linc.getDescription(), linc.getCdsStart(), linc.getCdsEnd(), linc.getExons(), new HashMap<String, String>(props));
			}
		}
		for (String flag : flagCounts.keySet())
			System.out.println(flagCounts.get(flag) + "\t" + flag);
		for (int bin = 0; bin < binCounts.length; bin++)
			System.out.println(binCounts[bin] + "\tlongest ORF " + (bin == 0 ? "< " + orfBins[0] : (bin == orfBins.length ? ">= " + orfBins[bin - 1] :
					orfBins[bin - 1] + "-" + (orfBins[bin] - 1))) + " codons");

		LincUtils.writeBEDFile(flagged, outDir + version + ".lincs.f1.with_cpc.bed.gz", "", true, false, CompressionType.GZIP);
		LincUtils.writeBEDFile(clean, outDir + version + ".lincs.f1.clean.bed.gz", "", true, false, CompressionType.GZIP);
	}

	static void count(Map<String, Integer> counts, String key) {
		counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
	}
}

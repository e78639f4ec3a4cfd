/*
 * Ribosome-profiling analysis script. It loads collapsed read tables (ribosome footprints and
 * RNA-seq) into maps keyed by chromosome, strand and bin, scans genomic sequence for stop and
 * start codons in each frame, and writes per-cluster reports that classify transcripts by
 * footprint count, uniqueness and frame support. Driver methods load fixed inputs and pass them to
 * parameterized workers. The only instance state is binSize, which sets how loadCollapsedFile
 * buckets coordinates. processBLASTPResult writes id/true/false rows that prepareGeneSummary reads
 * back as similarity verdicts, and filterByModifier and checkIsIncluded narrow gene sets before
 * anything is counted.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.SimpleGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class RPFAnalysis extends ScriptBase {
	
	/**
	 * Bin width in bases; a read starting at 12345 lands in bin 12345/10000 = 1. Any lookup into
	 * loaded maps must divide by the same value, so changing it after loading makes start/binSize
	 * point at bins that hold nothing.
	 */
	protected int binSize = 10000;

	// Reads a tab-delimited file of collapsed reads (chromosome, strand, start, count) into outmap,
	// which maps the chromosome name (e.g. chr1) to two maps, one for the plus and one for the minus strand.
	// Each strand map goes from a bin of binSize bases to a map between a coordinate and the number
	// of reads at that coordinate.
	public long loadCollapsedFile(String filename, Map<String, Map<Integer, Map<Integer, Integer>>[]> outmap) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		String line = br.readLine();
		String toks[]=new String[5];
		String curChr = null;
		Map<Integer, Map<Integer, Integer>> curMaps[] = null;
		long totalReads = 0;
		// Reads until end of file; an empty file adds nothing to outmap and returns 0.
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			// Consecutive lines on the same chromosome reuse curMaps without a map lookup. A
			// chromosome that reappears later, or that is already in outmap from an earlier call,
			// gets its existing strand pair back, so reads from several files or from unsorted
			// input merge into one structure.
			if (curChr == null || !(chr.equals(curChr))) { // new chromosome!
				if (!outmap.containsKey(chr)) {
					// Index 0 holds plus-strand bins and index 1 minus-strand bins; the raw array
					// creation makes this an unchecked generic array.
					curMaps = new Map[] {new HashMap<Integer, Map<Integer, Integer>>(), new HashMap<Integer, Map<Integer, Integer>>()};
					outmap.put(chr, curMaps);
				} else {
					curMaps = outmap.get(chr);
				}
				curChr = chr;
			}
			int start = Integer.parseInt(toks[2]);
			int bin = start/binSize;
			// Only a leading '+' selects index 0; any other first character, such as '-' or '.',
			// is filed under the minus strand.
			int strandInd = toks[1].charAt(0) == '+' ? 0 : 1;
			if (!curMaps[strandInd].containsKey(bin)) {
				curMaps[strandInd].put(bin, new HashMap<Integer, Integer>());
			}
			int readCount = Integer.parseInt(toks[3]);
			totalReads+=readCount;
			// A repeated start on the same strand overwrites the earlier count, yet totalReads has
			// already added both, so the returned total can exceed the sum stored in the maps.
			curMaps[strandInd].get(bin).put(start, readCount);
			line = br.readLine();
		}
		br.close();
		System.out.println(String.format("%,d", totalReads) + " reads from " + filename);
		return totalReads;
	}

	// Extracts the positions of the stop codons and of the ATG, CTG and GTG codons in each of the three frames.
	// These are stored in arrays addressed by frame, with positions translated through pos2pos.
	// For every stop codon, the first start codon of each kind since the previous stop in that frame is
	// recorded (-1 if none); a start codon with no following stop is stored under the key -1.
	// Returns the number of stop codons preceded by an ATG.
	public static int extractORFs(String seq, AbstractList<Long> stops[], AbstractList<Long> atgs[], AbstractList<Long> ctgs[], AbstractList<Long> gtgs[],
			Map<Integer, Long> pos2pos, Map<Long, Long> stop2atg[], Map<Long, Long> stop2ctg[], Map<Long, Long> stop2gtg[]) {
		// Counts stops that close a reading frame containing at least one ATG, summed over all
		// three frames. Example: "ATGAAATAA" in frame 0 stores ATG at index 0, reaches TAA at
		// index 6, maps that stop to the ATG position and counts 1.
		int allORFs = 0;
		for (int frame = 0; frame < 3; frame++) {
			long firstATG = -1;
			long firstCTG = -1;
			long firstGTG = -1;
			// Steps codon by codon from the frame offset and stops before a partial codon at the
			// end. Every codon start index i that holds ATG, CTG or GTG must be a key of pos2pos,
			// because assigning the looked-up Long to a long throws NullPointerException when the
			// key is missing.
			for (int i = frame; i < seq.length()-2; i+=3) {
				String codon = seq.substring(i, i+3);
				if (codon.equals("TAA") || codon.equals("TGA") || codon.equals("TAG")) {
					stops[frame].add(pos2pos.get(i));
					if (firstATG > -1) allORFs++;
					stop2atg[frame].put(pos2pos.get(i), firstATG);
					stop2ctg[frame].put(pos2pos.get(i), firstCTG);
					stop2gtg[frame].put(pos2pos.get(i), firstGTG);
					// A stop resets all three trackers, so each stop only records starts that lie
					// after the previous in-frame stop.
					firstATG =firstCTG = firstGTG = -1;
				} else if (codon.equals("ATG")) {
					atgs[frame].add(pos2pos.get(i));
					if (firstATG == -1) firstATG = pos2pos.get(i);
				} else if (codon.equals("CTG")) {
					ctgs[frame].add(pos2pos.get(i));
					if (firstCTG == -1) firstCTG = pos2pos.get(i);
				} else if (codon.equals("GTG")) {
					gtgs[frame].add(pos2pos.get(i));
					if (firstGTG == -1) firstGTG = pos2pos.get(i);
				} 
			}
			// Starts after the last stop of the frame are kept under the key -1L, separately for
			// each frame.
			if (firstATG > -1) stop2atg[frame].put(-1L, firstATG);
			if (firstCTG > -1) stop2ctg[frame].put(-1L, firstCTG);
			if (firstGTG > -1) stop2gtg[frame].put(-1L, firstGTG);
		}
		return allORFs;
	}
	
	public void analyzeZebrafishRPFs() throws IOException {
		// Gene structures are built with the human species object while the gene-name domain uses
		// zebrafish; the same two read maps are passed as both the full and the unique maps.
		Species species = TaxonomyUniverse.getHuman();
		Map<String, String> id2name = TranslationUtilities.loadMapping("zf/dr7.ens63.enst2name.txt");
		GeneDB domain = new SimpleGeneDB(TaxonomyUniverse.getZebrafish(), id2name);
		LocatedGeneDb zfEns = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfEns.removeNonCoding(0);
		LocatedGeneDb structs = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\domains\\dr7.finalLincs.v3.txt");
		zfEns.join(structs);
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(new File("zf/danRer7.2bit"));
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		int allRPF = 0;
		Map<String, Map<Integer, Map<Integer, Integer>>[]> rpfMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		allRPF += loadCollapsedFile("zf/zfRibo/RPF_all.tophat.txt", rpfMap);
		int allRNASeq = 0;
		Map<String, Map<Integer, Map<Integer, Integer>>[]> seqMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		allRNASeq += loadCollapsedFile("zf/zfRibo/mRNA_all.tophat.txt", seqMap);
		// Argument order is combined genes, full RNA-seq map, full footprint map, unique RNA-seq
		// map, unique footprint map, then the two output paths; here each read map fills two
		// slots.
		analyzeRPFs(zfEns, seqMap, rpfMap, seqMap, rpfMap, "zf/zfRibo/combined_rpfs.txt", "W:\\ucsctracks\\dr7\\zfRibo\\combined.orfs.bed", null, domain, allRNASeq, allRPF, tbp);
	}

	public void analyzeRPFs() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa/refseq2gene.txt");
		LocatedGeneDb combined = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB.bin");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(new File("rnaloc/hg19.2bit"));
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		long allRPF = 0;
		Map<String, Map<Integer, Map<Integer, Integer>>[]> rpfMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		// Totals from the full and the unique files are added together, so allRPF and allRNASeq
		// are sums over two files each.
		allRPF += loadCollapsedFile("rnaloc/HeLa_RPF_hg19.tophat.txt", rpfMap);
		Map<String, Map<Integer, Map<Integer, Integer>>[]> rpfUniqueMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		allRPF += loadCollapsedFile("rnaloc/HeLa_RPF_unique.tophat.txt", rpfUniqueMap);
		long allRNASeq = 0;
		Map<String, Map<Integer, Map<Integer, Integer>>[]> seqMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		allRNASeq += loadCollapsedFile("rnaloc/HeLa_RNASeq_hg19.tophat.txt", seqMap);
		Map<String, Map<Integer, Map<Integer, Integer>>[]> seqUniqueMap = new HashMap<String, Map<Integer, Map<Integer, Integer>>[]>();
		allRNASeq += loadCollapsedFile("rnaloc/HeLa_RNASeq_unique.tophat.txt", seqUniqueMap);
		analyzeRPFs(combined, seqMap, rpfMap, seqUniqueMap, rpfUniqueMap, "rnaloc/combined_rpfs.unique.hela.txt", "W:\\ucsctracks\\rnaloc\\combined.unique.orfs.hela.bed", refseq2gene, domain, allRNASeq, allRPF, tbp);
	}
	
	/**
	 * Works one chromosome at a time and collects genes in toRemove before calling removeAll, so
	 * the list being iterated is not changed during the scan. Genes with cdsStart equal to cdsEnd
	 * count as non-coding.
	 */
	public void removeNonCodingOverlappingCoding(LocatedGeneDb geneDB) {
		for (String chr: geneDB.getChrNames()) {
			Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
			for (LocatedGene gene : geneDB.getGenesByChr(chr)) {
				if (gene.getCdsStart() != gene.getCdsEnd()) continue; // ignore coding genes
				boolean bogus = false;
				for (LocatedGene otherGene : geneDB.getGenesByChr(chr)) {
					if (gene.getCdsStart() != gene.getCdsEnd() || gene.getExonOverlap(otherGene.getCdsStart(), otherGene.getCdsEnd()) <= 0 || gene.getExonOverlap(otherGene) <= 0) continue;
					bogus = true;
					break;
				}
				if (bogus) toRemove.add(gene);
			}
			geneDB.removeAll(toRemove);
		}
	}

	/**
	 * Returns true when another gene on the same chromosome and strand overlaps this one in
	 * position and in exons and has a longer coding length, or an equal one with a smaller
	 * identifier. Example: two overlapping 300-nt coding genes "A" and "B" give true for B and
	 * false for A, so one of each tied pair survives. The gene is skipped by identity, which lets
	 * genes also be checked against a different database.
	 */
	protected boolean checkIsIncluded(LocatedGene gene, LocatedGeneDb genes) {
		long cdsLength = gene.getCDSExonicLength();
		boolean inferior = false;
		for (LocatedGene otherGene : genes.getGenesByChr(gene.getChrName())) {
			if (otherGene == gene || otherGene.getOverlap(gene.getPosition()) == 0 || otherGene.getOrientation() != gene.getOrientation() || otherGene.getExonOverlap(gene) <= 0) continue;
			if (otherGene.getCDSExonicLength() > cdsLength || 
					otherGene.getCDSExonicLength() == cdsLength && otherGene.getIdentifier().compareTo(gene.getIdentifier()) < 0) {
				inferior = true;
				break;
			}
		}
		return inferior;
	}
	
	public void analyzeORFSizeDistrbution() throws IOException {
		LocatedGeneDb pseudo = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.genocode12.pseudogene.txt");
		pseudo.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.genocode12.pseudogene2way.txt"));
		int under100 = 0;
		int under50 = 0;
		BufferedWriter bw = OutputUtilities.openOutput("rnaloc/codingORFSizes.txt");
		LocatedGeneDb genes = LocatedGeneDb.readBinary("lincs/hg19.ens68.bin");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.refseq_genes.092612.txt");
		
		Map<String, AbstractList<String[]>> gene2go = new HashMap<String, AbstractList<String[]>>();
		int allGO = 0;
		// GO rows are grouped by column 1, the gene identifier; column 3 later supplies the term.
		for (String[] row : OutputUtilities.readStringTable("lincs/hg19.ens68.go.txt", true)) {
			if (!gene2go.containsKey(row[1])) {
				gene2go.put(row[1], new ArrayList<String[]>());
			}
			gene2go.get(row[1]).add(row);
 		}
		// Genes overlapping any pseudogene are removed before the coding-size counts.
		genes.removeAnyOverlapping(pseudo, true, false);
		for (String chr : genes.getChrNames()) {
			// Keeps only chromosome names that start with "chr" and contain no capital H.
			if (!(chr.length() >= 3 && chr.substring(0, 3).equals("chr") && chr.indexOf("H") <= -1)) continue;
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				if (gene.getCdsStart() == gene.getCdsEnd() || gene.getDescription().indexOf("protein_coding") == -1) continue;
				long cdsLength = gene.getCDSExonicLength();
				// A gene is counted only if no larger overlapping coding gene exists, either among
				// these genes or in the refseq set.
				if (checkIsIncluded(gene, genes) || checkIsIncluded(gene, refseq)) continue;
				// Lengths are in nucleotides: 300 nt is 100 codons and 150 nt is 50 codons, which
				// matches the printed labels.
				if (cdsLength <= 300) under100++;
				if (cdsLength <= 150) under50++;
				// TreeSet sorts and removes duplicate GO terms, so each gene's terms print once,
				// in order, as "[a, b]".
				Set<String> myGO = new TreeSet<String>();
				if (gene2go.containsKey(gene.getIdentifier())) {
					for (String[] goRow : gene2go.get(gene.getIdentifier())) {
						if (goRow.length < 4) continue;
						myGO.add(goRow[3]);
					}
				}
				// The sixth column is the coding length divided by 3, truncated, giving the codon
				// count.
				bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getDescription() + "\t" + gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + (cdsLength/3) + "\t" + myGO.toString() + "\n");
			}
		}
		bw.close();
		System.out.println(under100 + " <=100 " + under50 + " <=50");
	}
	
	public void analyzeCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method analyzeLincCandidateSequences(null, String, String, String, String, String) is undefined for the type AnalyzeChicken\n");
	}
	
	public void analyzeRPFs(LocatedGeneDb combined, Map<String, Map<Integer, Map<Integer, Integer>>[]> seqMap, Map<String, Map<Integer, Map<Integer, Integer>>[]> rpfMap, Map<String, Map<Integer, Map<Integer, Integer>>[]> seqUniqueMap, Map<String, Map<Integer, Map<Integer, Integer>>[]> rpfUniqueMap, String outFile, String orfBedFile, Map<String, String> refseq2gene, GeneDB domain, long allRNASeq, long allRPF, TwoBitParser tbp) throws IOException {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method extractORFs(String, AbstractList<Long>[], AbstractList<Long>[], AbstractList<Long>[], AbstractList<Long>[], Map<Integer,Long>, Map<Long,Long>[], Map<Long,Long>[], Map<Long,Long>[]) in the type RPFAnalysis is not applicable for the arguments (String, AbstractList<Long>[], AbstractList<Long>[], AbstractList<Long>[], AbstractList<Long>[], long[], Map<Long,Long>[], Map<Long,Long>[], Map<Long,Long>[])\n");
	}
	
	/**
	 * Cuts the sequence so that it ends just before index stop and hands that prefix, the start
	 * offset and the genetic code to Analyze3PSeq, which appends its translation to sb;
	 * translation cannot read past stop.
	 */
	public static String translatePeptide(String fullSeq, int start, int stop, Map<String, String> geneCode) {
		StringBuffer sb = new StringBuffer();
		Analyze3PSeq.translatePeptide(fullSeq.substring(0, stop), start, geneCode, "", sb);
		return sb.toString();
	}
	
	public static void collapseReads(String bamFile, String outFile) throws IOException {
		throw new Error("Unresolved compilation problems: \n" +
				"\tSAMFileReader cannot be resolved to a type\n" +
				"\tSAMFileReader cannot be resolved to a type\n" +
				"\tSAMRecord cannot be resolved to a type\n");
	}
	
	public void analyzeDistributions() throws IOException {
		String[][] table;
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(species,
		"gagadata/annotation/hsa/hg18.refseq_genes.12202010.txt");
		refseq = LocatedGeneDb.generateDb(species,
		"W:\\jdoe\\annotations\\hg18.allLincs.txt");
		Map<String, String> refseq2gene = TranslationUtilities.loadMapping(getRoot() + "annotation/hsa/refseq2gene.txt");
		table = OutputUtilities.readStringTable(
		"rnaloc/refseq_rfps.txt", true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> refseqMap = new HashMap<String, String[]>();
		Map<String, Set<String>> genesWithPoorFrame = new HashMap<String, Set<String>>();
		Map<String, Set<String>> genesWithGoodFrame = new HashMap<String, Set<String>>();
		Map<String, Set<String>> genesWithPoorTranslation = new HashMap<String, Set<String>>();
		Map<String, Set<String>> genesWithGoodTranslation = new HashMap<String, Set<String>>();
		for (String[] refseqRow : table) {
			// Only transcripts that have a gene mapping are considered, and the Reads, CDS reads
			// and RPFs columns must exist in the header.
			if (!refseq2gene.containsKey(refseqRow[0])) continue;
			int reads = Integer.parseInt(refseqRow[headers.indexOf("Reads")]);
			int cdsReads = Integer.parseInt(refseqRow[headers.indexOf("CDS reads")]);
			int rpfs = Integer.parseInt(refseqRow[headers.indexOf("RPFs")]);
			// Translation is judged only for transcripts with at least 100 reads, at least 50
			// coding reads and an intact frame not marked "FALSE"; a coding footprint ratio below
			// 0.1 counts as poor.
			if (reads >= 100 && !refseqRow[headers.indexOf("Intact Frame")].equals("FALSE") && cdsReads >= 50) {
				refseqMap.put(refseqRow[0], refseqRow);
				float allRPFRatio = Float.parseFloat(refseqRow[headers.indexOf("All RPF ratio")]);
				float cdsRPFRatio = Float.parseFloat(refseqRow[headers.indexOf("CDS RPF ratio")]);
				if (cdsRPFRatio < .1f) {
					CollectionUtil.addToMultiMap(refseq2gene.get(refseqRow[0]), refseqRow[0], genesWithPoorTranslation);
				} else {
					CollectionUtil.addToMultiMap(refseq2gene.get(refseqRow[0]), refseqRow[0], genesWithGoodTranslation);
				}
				// Frame is judged only above 100 footprints. Rows whose read frame ratio exceeds 2
				// are skipped, and a footprint frame ratio below 2 counts as poor.
				if (rpfs > 100) {
					float rpfFrameRatio = Float.parseFloat(refseqRow[headers.indexOf("RPF Frame ratio")]);
					float readFrameRatio = Float.parseFloat(refseqRow[headers.indexOf("Read frame ratio")]);
					if (readFrameRatio > 2) continue;
					if (rpfFrameRatio < 2) {
						CollectionUtil.addToMultiMap(refseq2gene.get(refseqRow[0]), refseqRow[0], genesWithPoorFrame);
					} else {
						CollectionUtil.addToMultiMap(refseq2gene.get(refseqRow[0]), refseqRow[0], genesWithGoodFrame);
					}
				}
			}
		}
		// A gene stays in a poor set only if none of its transcripts landed in the matching good
		// set.
		for (String geneid : genesWithGoodTranslation.keySet()) genesWithPoorTranslation.remove(geneid);
		for (String geneid : genesWithGoodFrame.keySet()) genesWithPoorFrame.remove(geneid);
		BufferedWriter bwPoorTrans = OutputUtilities.openOutput("rnaloc/poorTranslation.txt");
		bwPoorTrans.write("GeneID");
		for (int i = 0; i < headers.size(); i++) bwPoorTrans.write("\t" + headers.get(i));
		bwPoorTrans.write("\n");
		for (String geneid : genesWithPoorTranslation.keySet()) {
			bwPoorTrans.write(geneid);
			// Each output row uses the stored row of one transcript picked from the gene's set,
			// after the gene ID column.
			String refseqid = genesWithPoorTranslation.get(geneid).iterator().next();
			for (int k = 0; k < refseqMap.get(refseqid).length; k++) bwPoorTrans.write("\t" + refseqMap.get(refseqid)[k]);
			bwPoorTrans.write("\n");
		}
		bwPoorTrans.close();
	}
	
	public void collapseReads() throws IOException {
		// These output paths are the two tables that analyzeZebrafishRPFs loads.
		collapseReads("\\\\fileserver.example\\seqdata\\jdoe\\zfRibo\\RPF_all.tophat.bam", "zf/zfRibo/RPF_all.tophat.txt");
		collapseReads("\\\\fileserver.example\\seqdata\\jdoe\\zfRibo\\mRNA_all.tophat.bam", "zf/zfRibo/mRNA_all.tophat.txt");
	}
	
	public void prepareGeneSummary() throws IOException {
		String banFile = "W:\\jdoe\\annotations\\hg19.bannedRegions.txt";
		AbstractList<GenePositionInfo> bannedRegions = new ArrayList<GenePositionInfo>();
		if (banFile != null) {
			for (String id : OutputUtilities.readIds(banFile)) {
				// Each banned identifier is wrapped as a plus-strand position, and
				// prepareGeneSummary tests it for overlap against every transcript.
				bannedRegions.add(new GenePositionInfo(id, '+'));
			}
		}
		LocatedGeneDb combined = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB.bin");
		LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"W:\\ucsctracks\\rnaloc\\hg19.cabiliLincs.rnacode.bed", false);
		rnacode.join(LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"W:\\ucsctracks\\rnaloc\\hg19.cabiliTUCP.rnacode.bed", false));
		LocatedGeneDb orfs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
				"W:\\ucsctracks\\rnaloc\\combined.unique.orfs.u2os.bed");
		Map<String, String> id2gene = TranslationUtilities.loadMapping("rnaloc/hg19.combinedDB.id2gene.txt");
		// Only genes whose name has no '|' or whose second '|' field is Linc or TUCP reach the
		// report.
		prepareGeneSummary("rnaloc/combined_rpfs.unique.hela.txt", id2gene, combined, new String[] {"Linc",  "TUCP"},
				bannedRegions, rnacode, orfs);
	}
	
	public void prepareZebrafishGeneSummary() throws IOException {
		AbstractList<GenePositionInfo> bannedRegions = new ArrayList<GenePositionInfo>();
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfEns = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfEns.removeNonCoding(0);
		LocatedGeneDb structs = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\domains\\dr7.finalLincs.v3.txt");
		zfEns.join(structs);
		Map<String, String> id2gene = new HashMap<String, String>();
		for (String chr : zfEns.getChrNames()) {
			for (LocatedGene gene : zfEns.getGenesByChr(chr)) {
				// Each transcript maps to itself, so every cluster in the report holds exactly one
				// transcript.
				id2gene.put(gene.getIdentifier(), gene.getIdentifier());
			}
		}
		LocatedGeneDb orfs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "W:\\ucsctracks\\dr7\\zfRibo\\combined.orfs.bed");
		prepareGeneSummary("zf/zfRibo/combined_rpfs.txt", id2gene, structs, new String[] {""},
				bannedRegions, null, orfs);
	}

	/**
	 * Splits each name on '|'. A gene passes if its name has no second field or if that field
	 * equals one of the modifiers. Example: with {"Linc","TUCP"}, "X|Linc" and "X" pass and
	 * "X|Other" fails. An empty modifiers array lets nothing through, not even untagged names.
	 */
	public LocatedGeneDb filterByModifier(LocatedGeneDb db, String[]  modifiers) {
		LocatedGeneDb outDB = new LocatedGeneDb(db.getSpecies());
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				boolean pass = false;
				for (String modifier : modifiers) {
					if (gene.getName().split("\\|").length == 1 || gene.getName().split("\\|")[1].equals(modifier)) {
						pass = true;
						break;
					}
				}
				if (pass) outDB.addGene(gene);
			}
		}
		return outDB;
	}

	public void processBLASTPResult() throws IOException {
		LocatedGeneDb combinedDB = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB.bin");
		processBLASTPResult(combinedDB, "\\\\fileserver.example\\seqdata\\jdoe\\blast\\hg19.cabiliTUCP.vsHumanProt.txt",
				"rnaloc/hg19.cabiliTUCP.tblastx.ensembl.txt", 2);
	}
	
	public void processBLASTPResult(LocatedGeneDb db, String inFile, String outFile, int id1Type) throws IOException {
		Map<String, String> ensp2enst = TranslationUtilities.loadMapping("rnaloc/hg19.ens64.dict.txt", "\t", 3, 2);
		// Hits with an e-value above 1e-4 in column 10 are dropped.
		double thres = 0.0001;
		BufferedReader br = OutputUtilities.openInput(inFile);
		String line="=";
		String toks[] = new String[11];
		Map<String, boolean[]> idFlags = new HashMap<String, boolean[]>();
		while (true) {
			line = br.readLine();
			if (line == null) break;
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			Strings.splitIntoBuffer(line, "\t", toks);
			double eval = Double.parseDouble(toks[10]);
			if (eval > thres) continue;
			String id = "";
			// For any type other than 1 the query id is the '_' fields from index 4 onward, joined
			// again: "a_b_c_d_ID_1" gives "ID_1". Type 1 takes the text before the first '|'.
			if (id1Type != 1) {
				String stoks[] = toks[0].split("_");
				id = stoks[4];
				for (int k = 5; k < stoks.length; k++) id+="_" + stoks[k];
			} else {
				id = toks[0].split("\\|")[0];
			}
			LocatedGene gene = db.getGeneByID(id);
			if (gene == null) continue;
			// The subject's third '|' field is a protein id, mapped to a transcript through the
			// dictionary; hits whose protein or transcript is unknown, or whose transcript is not
			// in db, are skipped.
			String ensp = toks[1].split("\\|")[2];
			if (!ensp2enst.containsKey(ensp)) continue;
			if (!db.getIdentifiers().contains(ensp2enst.get(ensp))) continue;
			LocatedGene protein = db.getGeneByID(ensp2enst.get(ensp));
			if (!idFlags.containsKey(id)) idFlags.put(id, new boolean[2]);
			// Flag 0 means some hit's protein overlaps the query's exons, and flag 1 means some
			// hit lies elsewhere; both can be true for one id.
			boolean overlapping = protein.getExonOverlap(gene) > 0;
			if (overlapping) {
				idFlags.get(id)[0] = true;
			} else {
				idFlags.get(id)[1] = true;
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for (String id : idFlags.keySet()) {
			// Rows are id, overlap flag and non-overlap flag, in HashMap order; prepareGeneSummary
			// reads column 1 equal to "true" as "Similar to co-localized".
			bw.write(id + "\t" + idFlags.get(id)[0]+ "\t" + idFlags.get(id)[1] + "\n");
		}
		bw.close();
	}

	public void evaluateORFConservation() throws IOException {
		String base = "rnaloc/orf_cons";
		BufferedWriter bwRels = OutputUtilities.openOutput(base + ".avPhastCons.relPoses.txt");
		BufferedWriter bwRelsFromEnd = OutputUtilities.openOutput(base + ".avPhastCons.relPosesFromEnd.txt");
		BufferedWriter bwNorms = OutputUtilities.openOutput(base + ".avPhastCons.normPoses.txt");
		BufferedWriter bw; 
		bw = OutputUtilities.openOutput(base + ".avPhastCons.txt");
		bw.close();
		bwNorms.close();
		bwRels.close();
		bwRelsFromEnd.close();
}
	
	public void prepareGeneSummary(String filename, Map<String, String> id2gene, LocatedGeneDb db, String[] modifiers,
			AbstractList<GenePositionInfo> bannedRegions, LocatedGeneDb rnacode, LocatedGeneDb orfs) throws IOException {
		String[][] table = OutputUtilities.readStringTable(filename, true);
		// The header list is taken right after the main table is read and before the other tables
		// below, and every column lookup uses it; a missing column name gives index -1 and an
		// exception.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> gene2row = new HashMap<String, String[]>();
		int clustersWithData = 0;
		int totalClusters = 0;
		int transcriptsWithData = 0;
		int banned = 0;
		int tooFewRPFs = 0;
		int nonUniqueRPFs = 0;
		
		int atgMoreThan50 = 0;
		int atgLessThan50 = 0;
		int otherMoreThan50 = 0;
		int otherLessThan50 = 0;
		
		for (String[] row : table) {
			gene2row.put(row[0], row);
		}
		
		Map<String, String> id2manual = new HashMap<String, String>();
		for (String[] row : OutputUtilities.readStringTable("W:\\jdoe\\annotations\\hg19.manual.txt", false)) {
			if (row.length < 2) continue;
			// The first column may be quoted and list several ids separated by ", ", and each id
			// gets the label in column 1.
			for (String id : row[0].replace("\"", "").split(", ")) {
				id2manual.put(id, row[1]);
			}
			
		}
		
		Map<String, String> id2tblastx = new HashMap<String, String>();
		// Both similarity files go into one map, so an id listed in both keeps the verdict from
		// the second file.
		for (String tblastxFile : new String[] {"rnaloc/hg19.cabiliLincs.tblastx.ensembl.txt",
			"rnaloc/hg19.cabiliTUCP.tblastx.ensembl.txt"}) {
			for (String[] row : OutputUtilities.readStringTable(tblastxFile, false)) {
				if (row[1].equals("true")) {
					id2tblastx.put(row[0], "Similar to co-localized");
				} else {
					id2tblastx.put(row[0], "Similar to other");
				}
			}
		}
		
		Map<String, String> id2tblastp = new HashMap<String, String>();
		for (String[] row : OutputUtilities.readStringTable("rnaloc/blastp.ensembl.o2os.txt", false)) {
			if (row[1].equals("true")) {
				id2tblastp.put(row[0], "Similar to co-localized");
			} else {
				id2tblastp.put(row[0], "Similar to other");
			}
		} 
		
		BufferedWriter bw = OutputUtilities.openOutput(filename + ".report.txt");
		bw.write("Manual\tAll\tName\tIDs\tPosition\tRPKM\tATG length\tOther length\tATG starts\tATG RPFs\tRPFs\t" + 
				"RNACode size\tRNACode\tRNAcode overlap size\tRNAcode overlap\ttBLASTX verdict\tBLASTP verdict\n");
		db = filterByModifier(db, modifiers);
		Map<String, LocatedGene> id2orf = new HashMap<String, LocatedGene>();
		for (String chr : orfs.getChrNames()) {
			for (LocatedGene orf : orfs.getGenesByChr(chr)) {
				// ORFs are keyed by the part of their identifier before the first '|', matching
				// transcript ids.
				id2orf.put(orf.getIdentifier().split("\\|")[0], orf);
			}
		}
		Map<String, Set<String>> gene2ids = TranslationUtilities.revertMap(id2gene);
		// Each key is a gene cluster and its value the transcript ids mapped to it; totalClusters
		// counts clusters whether or not any transcript has data.
		for (String geneID : gene2ids.keySet()) {
			Set<String> ids = gene2ids.get(geneID);
			totalClusters++;
			boolean withData = false;
			boolean longORF = false;
			int maxRPFs = 0;
			int maxRPFStarts = 0;
			boolean atgFrame = false;
			boolean otherFrame = false;
			int atgLength = 0;
			int otherLength = 0;
			int atgRPFs = 0;
			int otherRPFs = 0;
			long minStart = Long.MAX_VALUE;
			long maxEnd = 0;
			float rpkm = 0;
			Set<String> myManual = new TreeSet<String>();
			for (String id : ids) {
				LocatedGene gene = db.getGeneByID(id);
				if (gene == null) continue;
				if (!(gene2row.containsKey(id))) continue;
				String chr = gene.getChrName();
				// Transcripts on chromosome names containing "Un", or overlapping any banned
				// region, are skipped.
				boolean isBanned = chr.indexOf("Un") > -1;
				for (GenePositionInfo ban : bannedRegions) {
					if (ban.getOverlap(gene.getPosition()) > 0) {
						isBanned = true;
						break;
					}
				}
				if (isBanned) continue;
				LocatedGene orf = id2orf.get(id);
				LocatedGene hasRNACode = null;
				LocatedGene overlapsRNACode = null;
				if (rnacode != null && rnacode.getChrNames().contains(chr)) {
					// Keeps an exon-overlapping RNACode feature only if the third '_' field of its
					// identifier parses to a score of at most 1e-4; when several qualify, the last
					// one wins. It counts as overlapping the ORF only if this transcript has an
					// ORF in id2orf.
					for (LocatedGene rnac  : rnacode.getGenesByChr(chr)) {
						if (rnac.getExonOverlap(gene) > 0) {
							double score = Double.parseDouble(rnac.getIdentifier().split("_")[2]);
							if (score > 0.0001) continue;
							hasRNACode = rnac;
							if (orf != null && rnac.getExonOverlap(orf) > 0) {
								overlapsRNACode = rnac;
							}
						}
					}
				}
				if (id2manual.containsKey(id)) myManual.add(id2manual.get(id));
				// Span, RPKM sum and the footprint and start maxima accumulate across the
				// cluster's transcripts handled so far.
				minStart = Math.min(gene.getStart(), minStart);
				maxEnd = Math.max(gene.getEnd(), maxEnd);
				String[] row = gene2row.get(gene.getIdentifier());
				rpkm+=Float.parseFloat(row[headers.indexOf("RPKM")]);
				transcriptsWithData++;
				withData = true;
				maxRPFs = Math.max(maxRPFs, Integer.parseInt(row[headers.indexOf("RPFs")]));
				maxRPFStarts = Math.max(maxRPFStarts, Integer.parseInt(row[headers.indexOf("RPF starts")]));
					
				float uniqueRPFs = Float.parseFloat(row[headers.indexOf("%UniqueRPFs")]);
				// Empty cells read as 0 for fractions and -1 for lengths and counts, so such a
				// transcript can never meet the 0.8 frame threshold.
				float inATGFrame = row[headers.indexOf("%Max RPFs in a ATG frame")].equals("") ? 0 : Float.parseFloat(row[headers.indexOf("%Max RPFs in a ATG frame")]);
				float inOtherFrame = row[headers.indexOf("%Max RPFs in a single frame")].equals("") ? 0 : Float.parseFloat(row[headers.indexOf("%Max RPFs in a single frame")]);
				int myATGLength = row[headers.indexOf("Max RPFs ATG frame length")].equals("") ? -1 : Integer.parseInt(row[headers.indexOf("Max RPFs ATG frame length")]);
				int myATGRPFs = row[headers.indexOf("Max RPFs in a ATG frame")].equals("") ? -1 : Integer.parseInt(row[headers.indexOf("Max RPFs in a ATG frame")]);
				int myOtherLength = row[headers.indexOf("Max RPFs frame length")].equals("") ? -1 : Integer.parseInt(row[headers.indexOf("Max RPFs frame length")]);
				int myOtherRPFs = row[headers.indexOf("Max RPFs in a single frame")].equals("") ? -1 : Integer.parseInt(row[headers.indexOf("Max RPFs in a single frame")]);
				// A frame is taken only if at least 80% of footprints fall in it, and a later
				// transcript replaces it only with a longer frame. Example: A at 0.9 with length
				// 120, then B at 0.85 with length 300, leaves atgLength at 300.
				if (inATGFrame >= .8 && (!atgFrame || atgLength < myATGLength)) {
					atgFrame = true;
					atgLength = myATGLength;
					atgRPFs = myATGRPFs;
				}
				if (inOtherFrame >= .8 && (!otherFrame || otherLength < myOtherLength)) {
					otherFrame = true;
					otherLength = myOtherLength;
					otherRPFs = myOtherRPFs;
				}
				// one report line per transcript, using the values accumulated over the cluster so far
				if (rpkm != 0) {
					bw.write(myManual.toString().substring(1, myManual.toString().length()-1) + "\t" +
							geneID + "\t" + gene.getName() + "\t" + ids.toString().substring(1, ids.toString().length()-1) + "\t" +
							(chr + ":" + minStart + "-" + maxEnd) + "\t" +
							rpkm + "\t" + atgLength + "\t" + otherLength + "\t" + maxRPFStarts + "\t" + atgRPFs + "\t" + maxRPFs);
					if (hasRNACode!= null) {
						bw.write("\t" + hasRNACode.getExonicLength() + "\t" + hasRNACode);
					} else {
						bw.write("\t\t");
					}
					if (overlapsRNACode!= null) {
						bw.write("\t" + overlapsRNACode.getExonicLength() + "\t" + overlapsRNACode);
					} else {
						bw.write("\t\t");
					}
					bw.write("\t" + id2tblastx.get(id));
					bw.write("\t" + id2tblastp.get(id));
					
					if (!withData) {
						bw.write("\tNo data\n");
					} else if (isBanned) {
						bw.write("\tBanned\n");
						banned++;
					} else {
						clustersWithData++;
						// Checks run in order: fewer than 10 footprints, then under 25% unique for
						// this transcript, then ATG frame support, then any frame. ATG support
						// needs at least 10 starts or starts/length of at least 0.01 (3 starts
						// over 240 nt gives 0.0125 and passes); the other frame needs the ratio
						// alone.
						if (maxRPFs < 10) {
							bw.write("\tToo few RPFs\n");
							tooFewRPFs++;
						} else if (uniqueRPFs < .25) {
							bw.write("\t>75% RPFs non unique\n");
							nonUniqueRPFs++;
						} else if (atgFrame && (maxRPFStarts >= 10 || (float) maxRPFStarts/atgLength>=.01)) {
							// 150 nt is 50 codons, the cut-off shown in the labels.
							if (atgLength>=150) {
								atgMoreThan50++;
								bw.write("\tATG >= 50aa\n");
							} else {
								atgLessThan50++;
								bw.write("\tATG < 50aa\n");
							}
						} else if (otherFrame && (float) maxRPFStarts/otherLength>=.01) {
							if (otherLength>=150) {
								otherMoreThan50++;
								bw.write("\tOther >= 50\n");
							} else {
								otherLessThan50++;
								bw.write("\tOther < 50\n");
							}
						} else {
							bw.write("\tUnclear\n");
						}
					}
				}
			}
		}
		bw.close();
		System.out.println(totalClusters + "\tTotal clusters");
		System.out.println(transcriptsWithData + "\tTranscripts with data");
		// With no clusters, or no clusters with data, the float division gives NaN or Infinity,
		// which then prints as text instead of a percentage.
		System.out.println(banned + "\t" + String.format("%3.2f", 100f * banned/totalClusters) + "%\tBanned");
		System.out.println(clustersWithData + "\t" + String.format("%3.2f", 100f * clustersWithData/totalClusters) + "%\tWith data");
		System.out.println("\t" + tooFewRPFs + "\t" + String.format("%3.2f", 100f * tooFewRPFs/clustersWithData) + "%\tToo few RPFs (<10)");
		System.out.println("\t" + nonUniqueRPFs + "\t" + String.format("%3.2f", 100f * nonUniqueRPFs/clustersWithData) + "%\tToo few unique RPFs (<25%)");
		System.out.println("\t" + (atgMoreThan50+atgLessThan50+otherMoreThan50 + otherLessThan50) + "\t" + String.format("%3.2f", 100f * (atgMoreThan50+atgLessThan50+otherMoreThan50 + otherLessThan50)/clustersWithData)
				+ "%\tRPFs consistent with an ATG frame >= 50 aa");
		System.out.println("\t\t" + atgMoreThan50 + "\t" + String.format("%3.2f", 100f * atgMoreThan50/clustersWithData)
				+ "%\tRPFs consistent with an ATG frame >= 50 aa");
		System.out.println("\t\t" + atgLessThan50 + "\t" + String.format("%3.2f", 100f * atgLessThan50/clustersWithData)
				+ "%\tRPFs consistent with an ATG frame < 50 aa");
		System.out.println("\t\t" + otherMoreThan50 + "\t" + String.format("%3.2f", 100f * otherMoreThan50/clustersWithData)
				+ "%\tRPFs consistent with other frame >= 50 aa");
		System.out.println("\t\t" + otherLessThan50 + "\t" + String.format("%3.2f", 100f * otherLessThan50/clustersWithData)
				+ "%\tRPFs consistent with other frame < 50 aa");
	}
	
	/**
	 * Only the method called here runs; every other analysis needs its own call, and each reads
	 * its inputs from fixed paths.
	 */
	public static final void main(String[] args) throws IOException  {
		RPFAnalysis script = new RPFAnalysis();
		script.analyzeCandidateLincs();
	}
}

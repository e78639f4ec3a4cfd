package scripts.lincs;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.lincs.global.LincRNAMetaGeneAnalysis;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * This class analyzes how lincRNAs are translated
 */
@SuppressWarnings("unused")
public class AnalyzeLincRNATranslation extends ScriptBase {
	
	// Motif matching: score of the last tested position and nucleotide to PWM index
	protected static double _score = Double.NaN;
	public static final int c2ind[] = AnalyzeTargetingSynergy.initC2IND();
	
	
	/**
	 * Removes regions covered by the CDS from the UTR5 set
	 */
	protected void cleanUTR5Set(AbstractList<long[]> utrExons, AbstractList<long[]> nrCDSExons) {
		
		// The iterator allows exons to be dropped while scanning, so the list must support
		// Iterator.remove.
		Iterator<long[]> utr5Iter = utrExons.iterator();
		while (utr5Iter.hasNext()) {
			long[] exon = utr5Iter.next();
			for (long cdsExon[] : nrCDSExons) {
				// Intervals are half-open, so a CDS exon ending exactly where this exon starts, or
				// starting where it ends, counts as no overlap.
				if (cdsExon[0] >= exon[1] || cdsExon[1] <= exon[0]) {
					continue;
				}
				
				// The exon array is trimmed in place, so the caller's interval objects change
				// along with the list.
				exon[0] = Math.max(exon[0], cdsExon[1]);
				exon[1] = Math.min(exon[1], cdsExon[0]);
				if (exon[1] <= exon[0]) {utr5Iter.remove();break;} // The whole exon is covered
			}
		}
	}
	
	/**
	 * Creates a single location with all non-redundant exons
	 */
	protected LocatedGene buildNRGene(String chr, char strand, AbstractList<long[]> nrCdsExons) {
		AbstractList<long[]> nrExons = new ArrayList<long[]>();
		LincUtils.unifyRegions(nrExons, nrCdsExons);
		// With no exons, the gene is built with start Long.MAX_VALUE and end 0.
		long minStart = Long.MAX_VALUE;
		long maxEnd = 0;
		for (long[] nrCdsExon : nrExons) {
			minStart = Math.min(nrCdsExon[0], minStart);
			maxEnd = Math.max(nrCdsExon[1], maxEnd);
		}
		
		return new LocatedGene(chr, new GenePositionInfo(chr, minStart, maxEnd, strand),
				chr, chr, minStart, maxEnd, nrExons, null);
	}
	
	
	/**
	 * Retrieves human lincRNA and coding gene UTR5s and computes their various properties
	 */
	public void analyzeHumanTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		SortedMap<String,BBFileReader[][]> humanReaders = loadHumanReaders();
		BBFileReader phyloPReader = new BBFileReader("/home/labs/grouplab/shared/ucsctracks/hg19/hg19.phyloP46way.bw");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "hg19.refseq_genes.01012013.txt");
		// Only coding genes are kept, since the UTR5 analysis needs CDS coordinates.
		refseqGenes.removeNonCoding(0);
		
		if (analyzeLincs) {
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences("/home/labs/grouplab/shared/data/lincComp/hg19.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
			analyzeTISU(false, seqs, humanLincs, IdentifyRNASeqBasedLincRNAs.loadHumanManual(),
							"tisuLincs.txt", humanReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		
		if (analyzeUTRs) {
			BasicSequenceContainer codingSeqs = new BasicSequenceContainer();
			codingSeqs.readSequences("/home/labs/grouplab/shared/data/lincComp/hg19.coding.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			
			// Coding UTR5s are passed an empty database in place of the manual lincRNA set.
			analyzeTISU(true, codingSeqs, refseqGenes, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
						"tisuUTR5s.txt", humanReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}
	
	/**
	 * Retrieves zebrafish lincRNA and coding gene UTR5s and computes their various properties
	 */
	public void analyzeZebrafishTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("dr7.repeats.nosimple.bin");
		BBFileReader phyloPReader = new BBFileReader("/home/labs/grouplab/shared/ucsctracks/dr7/fish.phyloP8way.bw");
		LocatedGeneDb zfLincs = AnalyzeDevelopmentalTFs.loadZebrafishLincs();
		SortedMap<String,BBFileReader[][]> zebrafishReaders = loadZebrafishReaders();
		
		if (analyzeLincs) {
			BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
			lincSeqs.readSequences("/home/labs/grouplab/shared/data/lincComp/dr7.lincs.unmasked.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		
			analyzeTISU(false, lincSeqs, zfLincs, AnalyzeChromatinMarks.initLincManual(),
					"dr7.tisuLincs.txt", zebrafishReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		
		if (analyzeUTRs) {
			LocatedGeneDb zfGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
			zfGenes.removeNonCoding(0);
		
			BasicSequenceContainer geneSeqs = new BasicSequenceContainer();
		
			geneSeqs.readSequences("dr7.refseq_genes.fa.gz", OutputUtilities.CompressionType.GZIP);
		
			analyzeTISU(true, geneSeqs, zfGenes, AnalyzeChromatinMarks.initLincManual(),
					"dr7.tisuUTR5s.txt", zebrafishReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}


	/**
	 * Maps an offset in the mature transcript to a genomic coordinate, walking exons 5' to 3' by
	 * strand. Example on '+', exons [100,110) and [200,220), relPos 15: the first exon takes 10,
	 * leaving 5, so the result is 205. An offset equal to an exon's length returns that exon's end
	 * coordinate. Offsets past the total exon length throw.
	 */
	protected long extractRelativePosition(LocatedGene gene, int relPos) {
		if (gene.getOrientation() == '+') {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long exon[] = gene.getExon(exonInd);
				if (relPos <= exon[1] - exon[0]) {
					return exon[0] + relPos;
				} else {
					relPos = (int)(relPos - (exon[1] - exon[0]));
				}
			}
		} else {
			for (int exonInd = gene.sizeExons() - 1; exonInd >= 0; exonInd--) {
				long exon[] = gene.getExon(exonInd);
				if (relPos <= exon[1] - exon[0]) {
					// On the minus strand, offset 0 is the end coordinate of the last exon and
					// offsets count downward.
					return exon[1] - relPos;
				} else {
					relPos = (int)(relPos - (exon[1] - exon[0]));
				}			
			}
		}
		
		throw new IllegalStateException("Unable to find relative position");
				
	}
	
	/**
	 * Maps a genomic coordinate to its offset in the mature transcript, or -1 when it falls in an
	 * intron or outside all exons. On '-', the base at exon[1] - 1 of the last exon is offset 0.
	 */
	protected int extractPositionInMature(LocatedGene gene, long absPos) {
		int acc = 0;
		if (gene.getOrientation() == '+') {
			for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
				long exon[] = gene.getExon(exonInd); 
				if (absPos >= exon[0] && absPos < exon[1]) {
					return acc + (int)(absPos - exon[0]);
				}
				acc += (int)(exon[1] - exon[0]);
			}
		} else {
			for (int exonInd = gene.sizeExons() - 1; exonInd >= 0; exonInd--) {
				long exon[] = gene.getExon(exonInd);
				if (absPos >= exon[0] && absPos < exon[1]) {
					return acc + (int)(exon[1] - 1 - absPos);
				}
				acc += (int)(exon[1] - exon[0]);
			}
		}
		
		return -1;
	}

	/**
	 * Scores the position weight matrix against the string at the given start; -100 if it runs
	 * past the end or hits an unknown nucleotide
	 */
	protected static double scoreMatch(String str, int start, int end, double[][] penalties) {
		double score = 0;
		for (int j = 0; j < penalties.length; j++) {
			if (start + j >= str.length()) {
				score = -100;
				break;
			}
			// c2ind is indexed by the character code; -1 marks characters with no matrix column.
			int cind = c2ind[str.charAt(start + j)];
			if (cind == -1) {
				score = -100;
				break;
			}
			score += penalties[j][cind];
		}
		return score;
	}
	
	/**
	 * Fiding match, defined by the position weight matrix, cutoff and the starting position 
	 * @param str String
	 * @param start Starting position
	 * @param penalties The position weight matrix
	 * @param thres Cutoff score
	 * @param c2ind Nucleotide to PWM index
	 * @return Position of the first match, or -1 if none was found
	 */
	public static int findMatch(String str, int start, double[][] penalties, double thres, int[] c2ind) {
		// After a match, _score holds the matched score; after -1, it holds the last position
		// tested.
		for (int k = start; k < str.length() - penalties.length; k++) {
			_score = scoreMatch(str, k, k + penalties.length, penalties);
			
			if (_score >= thres) {
				return k;
			}
		}
		return -1;
	}
	
	protected double computeGCContent(String str) {
		int atCount = 0;
		int gcCount = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == 'A' || str.charAt(i) == 'T') {
				atCount++;
			} else if (str.charAt(i) == 'G' || str.charAt(i) == 'C') {
				gcCount++;
			}
		}
		// Only uppercase A, C, G and T are counted. The result is NaN when fewer than half the
		// characters are counted, using integer division: "ANNN" counts 1 < 2 and gives NaN, while
		// "AGNN" counts 2 and gives 0.5.
		if (gcCount + atCount < str.length() / 2) {
			return Double.NaN;
		}
		return ((double)gcCount) / (gcCount + atCount);
	}

	/**
	 * Position weight matrix of the TISU motif
	 */
	public static double[][] getTISUPenalties()
	{
		// Twelve positions with four nucleotide columns in c2ind order. Rows 4 to 6 allow only one
		// nucleotide each, and any other costs -100, so those bases are effectively required.
		// Other positions cost -1 per disfavoured base.
		return new double[][] {{-1.0,-1.0, 0,0},{ 0,-1.0,-1.0,-1.0},
				  			   {0,-1.0, -1.0,-1.0},{-1.0,-1.0,0,0},
				  			   {0, -100,-100,-100},{-100, 0,-100,-100},
				  			   {-100,-100,0, -100},{-1.0,-1.0,0,-1.0},
				  			   {-1.0,-1.0,-1.0,0},{-1.0,-1.0,0,-1.0},
				  			   {-1.0,-1.0,0,-1.0},{-1.0,-1.0,-1.0,0}};
	}
	
	
	
	protected void computeRPFOccupancies(Map<String, BBFileReader[][]> readers,
										 Map<String, double[]> totalRPF, Map<String, double[]> totalRNASeq,
										 Map<String, double[]> cdsRPF, Map<String, double[]> cdsRNASeq,
										 Map<String, double[]> uorfRPF, Map<String, double[]> uorfRNASeq,
										 LocatedGene gene, LocatedGene uORFGene,
										 boolean codingGenes, boolean foundEnd,
										 Map<String, Map<Long, AbstractList<long[]>>> repeats)
										 throws IOException {
		Map<String, Double> rpfScore = new HashMap<String, Double>();
		Map<String, Double> rnaseqScore = new HashMap<String, Double>();
		
		// One NaN array is shared by every sample without coverage, so callers must not write into
		// these entries.
		double[] dummy = new double[5]; Arrays.fill(dummy, Double.NaN);
		
		for (String sample : readers.keySet()) {
			// Reader index 1 holds ribosome footprints and index 0 holds RNA-seq. Each region is
			// padded by 15 on both sides.
			totalRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
					gene, gene.getStart() - 15, gene.getEnd() + 15, repeats, true, null));
			totalRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
					gene, gene.getStart() - 15, gene.getEnd() + 15, repeats, true, null));
			
			if (codingGenes) {
				cdsRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, gene.getCdsStart() - 15, gene.getCdsEnd() + 15, repeats, true, null));
				cdsRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, gene.getCdsStart() - 15, gene.getCdsEnd() + 15, repeats, true, null));
			} else {
				cdsRPF.put(sample, dummy);
				cdsRNASeq.put(sample, dummy);
			}
			
			// uORF coverage needs both a found uORF end and a uORF gene. Otherwise the NaN
			// placeholder is stored.
			if (foundEnd && uORFGene != null) {
				uorfRPF.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, uORFGene.getStart() - 15, uORFGene.getEnd() + 15, repeats, true, null));
				uorfRNASeq.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, uORFGene.getStart() - 15, uORFGene.getEnd() + 15, repeats, true, null));
			} else {
				uorfRPF.put(sample, dummy);
				uorfRNASeq.put(sample, dummy);
			}
		}
		
			
		for (String sample : readers.keySet()) {
			if (uORFGene != null) {
				rpfScore.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[1],
						gene, uORFGene.getStart(), uORFGene.getEnd())[1]);
				
				rnaseqScore.put(sample, LincRNAMetaGeneAnalysis.computeExonCoverage(readers.get(sample)[0],
						gene, uORFGene.getStart(), uORFGene.getEnd())[1]);
			} else {
				rpfScore.put(sample, Double.NaN);
				rnaseqScore.put(sample, Double.NaN);
			}
		}
	}

	protected void writeGCContentHeaders(BufferedWriter bw) throws IOException {
		bw.write("\tORFGCContent"); // GC content of the predicted ORF
		bw.write("\tUpstreamGCContent"); // GC content upstream to the ORF
		bw.write("\tDownstreamGCContent"); // GC content downstream to the ORF
	
	}

}

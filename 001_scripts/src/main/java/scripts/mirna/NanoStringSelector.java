/*
 * Reads expression tables, fold-change tables, a RefSeq annotation, TargetScan predictions and the
 * hg19 2bit genome, and from them picks candidate miR-124 and miR-155 targets. operate clusters
 * overlapping transcripts on each chromosome and keeps one representative per cluster. It trims
 * that transcript's 3' end using 3P-Seq read-end counts, pulls its exonic sequence and UTRs from
 * the genome, counts seed matches for both microRNAs and writes per-target and summary tables.
 * extractUTR5Sequence and getGCFrac are helpers for operate. The remaining methods are separate
 * jobs: matching combined-table entries to RefSeq, building a merged RefSeq plus lincRNA
 * annotation, and writing poly-A windows.
 */
package scripts.mirna;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.AnalyzeLincRNATranslation;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * A class to select mRNAs as mir-124 targets and mir-155 targets.
 * Calculates the number of sites and fold relative to control.
 */
public class NanoStringSelector extends ScriptBase {
	/**
	 * Loads every lookup map first, then opens the five writers, then scans the clusters; one
	 * TwoBitParser is shared by all clusters and switched when the chromosome changes. The writers
	 * and the parser are closed only after every chromosome has been processed.
	 */
	public void operate() throws IOException {		
		// Any cluster that has a member in this list gets its preselected flag set; that flag does
		// not change which rows are written.
		Set<String> ids = new HashSet<String>(OutputUtilities.readIds("nano/nanostringTargets.txt"));

		// Mock RPKM cutoff; in the loop it only feeds the low-expression tally for TargetScan
		// miR-155 targets and the summary text.
		float minMockRPKM = 1.0f;
		// Log2 fold cutoff for a repression call; a fold must be at or below -0.3, which is about
		// 0.81 of the mock level.
		double minFoldChange = -0.3;
		
		int min3PSeq = 3;
		
		/// Get mir155 ovh cell line fold change from Huili's paper		
		String[][] huiliTable = OutputUtilities.readStringTable("nano/Huili.mir155.txt", true);
		// Both maps are keyed by the transcript ID in column 0 and hold an RNA-seq fold and a
		// ribosome-footprint fold.
		Map<String, Float> huili155RNASeqFolds = new HashMap<String, Float>();
		Map<String, Float> huili155RPFFolds = new HashMap<String, Float>();
		for (String[] row : huiliTable) {
			// Rows with fewer than 7 columns are skipped, since column 6 may be read.
			if (row.length >= 7) {
				// When column 1 holds "-", the values sit one column further right, so the folds
				// come from columns 2 and 6 instead of 1 and 5.
				if (row[1].equals("-")) {
					huili155RNASeqFolds.put(row[0], Float.parseFloat(row[2]));
					huili155RPFFolds.put(row[0], Float.parseFloat(row[6]));
				} else {
					huili155RNASeqFolds.put(row[0], Float.parseFloat(row[1]));
					huili155RPFFolds.put(row[0], Float.parseFloat(row[5]));					
				}
			}
		}
		
		String[][] brownTable =  OutputUtilities.readStringTable("nano/Hendrickson.mir124.txt", true);		
		Map<String, Float> brown124IPs = new HashMap<String, Float>();
		Map<String, Float> brown124Adundance = new HashMap<String, Float>();
		Map<String, Float> brown124Occupancy = new HashMap<String, Float>();
		Map<String, Float> brown124RiboNumbers = new HashMap<String, Float>();
		for (String[] row : brownTable) {
			// The key is in column 1 and the values are in columns 42 to 45, so rows shorter than
			// 46 columns are skipped. All four maps get the same keys.
			if (row.length >= 46) {
				brown124IPs.put(row[1], Float.parseFloat(row[42]));				
				brown124Adundance.put(row[1], Float.parseFloat(row[43]));				
				brown124Occupancy.put(row[1], Float.parseFloat(row[44]));
				brown124RiboNumbers.put(row[1], Float.parseFloat(row[45]));
			}
		}	
		
		Species species = TaxonomyUniverse.getHuman();		
		LocatedGeneDb genes = LocatedGeneDb.generateDb(species, "nano/refseq_genes_012011.txt");
		TargetScanParser tsp = new TargetScanParser();
		NCBIGeneDB domain = loadHSADomain(species);
		// These TargetScan predictions are queried later by microRNA family name and transcript
		// ID; a non-null site info marks the transcript as a predicted target.
		MiRNATargetDB targetscan6 = tsp.loadTargetScan5Predictions(TaxonomyUniverse.getHuman(), getRoot() + "interactions/hsa/miRNA/TargetScan6/", false, true, false, domain, 0);			

		String[] names = new String[]{"mir155", "mir124"};
		// Index 0 is miR-155 and index 1 is miR-124, the same order as names and mer6s. Each
		// pattern accepts either of two 7-mers.
		Pattern[] mer7s = new Pattern[] {Pattern.compile("AGCATTA|GCATTAA"), Pattern.compile("TGCCTTA|GTGCCTT") };
		// Each 6-mer lies inside both 7-mers of its pattern: GCATTA is in AGCATTA and GCATTAA, and
		// TGCCTT is in TGCCTTA and GTGCCTT.
		String[] mer6s = new String[] {"GCATTA", "TGCCTT" };

		TwoBitParser tbp = null;				
		try {
			tbp = new TwoBitParser(new File("rnaloc/hg19.2bit"));				
		} catch (Exception exp) {
			exp.printStackTrace();
			// Returns before any output file is opened when the genome file cannot be read.
			return;
		}
		
		/// Load log fold from the Baek mir-124 overexpression paper
		Map<String, Float> baekFolds = new HashMap<String, Float>();
		for (String[] baekRow : OutputUtilities.readStringTable("nano/Baek.mir124", false)) {
			// Headerless two-column table of ID and log fold; a repeated ID keeps its last value.
			baekFolds.put(baekRow[0], Float.parseFloat(baekRow[1]));
		}
				
		/// Load log fold from the Selbach mir-155 overexpression paper
		Map<String, Float> selbachFolds = new HashMap<String, Float>();
		Map<String, String> np2nm = TranslationUtilities.loadMapping("nano/nm_np.txt", "\t", 2, 1);
		for (String[] selRow : OutputUtilities.readStringTable("nano/Selbach.mir155.txt",false)) {
			// Column 0 may list several protein IDs separated by ';'. Each one found in np2nm is
			// translated and given the same fold, and the rest are dropped.
			for (String key : selRow[0].split(";")) {
				if (np2nm.containsKey(key)) selbachFolds.put(np2nm.get(key), Float.parseFloat(selRow[1]));
			}			
		}
		
		/// Load 3P-Seq data :
		Map<String, String> UTREnds = TranslationUtilities.loadMapping("W:\\analyst\\nano\\3PSeq_Signals_Across_Samples_15_L3UTR_WithMultiAlign.txt", "\t", 1, 5);
		
		BufferedWriter bw124 = OutputUtilities.openOutput("nano/mir124.txt");
		BufferedWriter bw155 = OutputUtilities.openOutput("nano/mir155.txt");
		BufferedWriter bwAll = OutputUtilities.openOutput("nano/all.txt");
		BufferedWriter bwLincs = OutputUtilities.openOutput("nano/lincs.txt");
		BufferedWriter bwSeqs = OutputUtilities.openOutput("nano/seqs.txt");
		
		
		// Columns 2, 3 and 4 hold comma-separated replicate pairs for mock, miR-124 and miR-155,
		// which are read below.
		String[][] expData = OutputUtilities.readStringTable("W:\\analyst\\nano\\HEK293.expData.gz", false, OutputUtilities.CompressionType.GZIP);		
		int countTranscripts = 0, count124 = 0, count155 = 0, countTS124 = 0, countTS155 = 0;
		String curChr = null;
		int countLines = 0;
		Map<String, String[]> exp2row = new HashMap<String, String[]>();
		for (String[] row : expData) {
			// Indexed by the ID in column 0; when an ID repeats, the last row wins.
			exp2row.put(row[0], row); 
		}
		
		Map<String, Float> huiliMockRNA = new HashMap<String, Float>();
		for (String[] row : OutputUtilities.readStringTable("nano/GSM546921_mrna_mock_32hr_quantification.txt",true)) {
			// For each of these four tables, the value in column 2 becomes the per-transcript
			// level used in the log2 ratios computed in the cluster loop.
			huiliMockRNA.put(row[0], Float.parseFloat(row[2]));			
		}
		Map<String, Float> huiliMockRPF = new HashMap<String, Float>();
		for (String[] row : OutputUtilities.readStringTable("nano/GSM546920_fp_mock_32hr_quantification.txt",true)) {
			huiliMockRPF.put(row[0], Float.parseFloat(row[2]));			
		}
		
		Map<String, Float> huili155RNA = new HashMap<String, Float>();
		for (String[] row : OutputUtilities.readStringTable("nano/GSM546923_mrna_mir155_32hr_quantification.txt",true)) {
			huili155RNA.put(row[0], Float.parseFloat(row[2]));			
		}				
		Map<String, Float> huili155RPF = new HashMap<String, Float>();
		for (String[] row : OutputUtilities.readStringTable("nano/GSM546922_fp_mir155_32hr_quantification.txt",true)) {
			huili155RPF.put(row[0], Float.parseFloat(row[2]));			
		}				
		
		// Collects every representative transcript that gets through to the output stage, not only
		// the selected targets; it is written as a GTF at the end.
		LocatedGeneDb selectedGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		Set<String> huiliProtSupport = new HashSet<String>(OutputUtilities.readIds("nano/Huili_protSupported.txt"));
		
		// This column order must stay in step with the bwAll row written for each cluster.
		bwAll.write("ID\tSymbol\tPosition\tChr\tTxStart\tTxEnd\tCDSStart\tCDSEnd\tStrand\t"
				+ "Length\tOriginal 3'UTR length\tRefined 3'UTR length\tUTR length ratio\t5'UTR length\tMaximal 5'UTR length\t5'UTR G/C fraction\tMaximal 5'UTR G/C fraction\t"
				+ "TargetScan mir-155\tTargetScan mir-124\tmir-155 6mer\tmir-124 6mer\tTotal 155 targets\t155 3'UTR sites\tTotal 124 targets\t124 3'UTR sites\t"
				+ "Mock RPKM\t124 RNA-Seq fold\t155 RNA-Seq fold\tSelbach fold\tHuili support\tmir-155 site positions\tmir-124 site positions\t5'UTR\tMaximal 5'UTR\t3'UTR\n");
		
		// Same as the bwAll header: the bw124 row below must follow this column order, and the
		// bw155 header must match its row in the same way.
		bw124.write("ID\tNoncoding?\tSymbol\tLength\tOriginal 3'UTR length\tRefined 3'UTR length\tUTR length ratio\tTargetScan target\tTotal desired sites\t3'UTR desired sites\tMock RPKM\t"
				+ "Desired fold\tOther fold\tProteomics fold\tProteomics supported?\t"
				+ "Hendrickson IP\tHendrickson Abundance\tHendrickson Occupancy\tHendrickson RiboNumber\n");
		
		bw155.write("ID\tNoncoding?\tSymbol\tLength\tOriginal 3'UTR length\tRefined 3'UTR length\tUTR length ratio\tTargetScan target\tTotal desired sites\t3'UTR desired sites\t"
				+ "Mock RPKM\tDesired fold\tOther fold\t"
						+ "Proteomics fold\tProteomics supported?\tHuili RNA-Seq fold\tHuili RPF fold\tHuili all RNA-Seq fold\tHuili all RPF fold\n");

		// These tallies record why TargetScan miR-155 targets were left out; they are printed in
		// the summary.
		int proteomicsSupport124 = 0, proteomicsSupport155 = 0, targetScan155Seen = 0, targetScan155Other = 0;		
		int targetScan155NoFold = 0, targetScan155NoSites = 0, targetScan155TooLow = 0, targetScan155No3PSeq = 0;
		
		for (String chr : genes.getChrNames()) {
			// Each cluster of overlapping transcripts produces at most one row in each output.
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(genes, chr, true);		
			for (SortedSet<LocatedGene> cluster : clusters) {
				boolean isHuiliProtSupport = false;
				// Prints progress every 1000 clusters; the denominator is the number of expression
				// rows, not the number of clusters.
				if (countLines++ % 1000 == 0) System.out.println(countLines + "/" + expData.length);
				String id = null, idFor3PSeq = null;
				float selbachFold = Float.NaN;;
				float baekFold = Float.NaN;
				float huiliRNASeqFold = Float.NaN, huiliRPFFold = Float.NaN, huiliAllRNASeqFold = Float.NaN, huiliAllRPFFold = Float.NaN;
				float brownIP = Float.NaN, brownAbundance = Float.NaN, brownOccupancy = Float.NaN, brownRiboNumber = Float.NaN; 
				// noncoding stays true only if no member has cds3 different from cds5.
				boolean targetscan155 = false, targetscan124 = false, noncoding = true, preselected = false;
				long maxUTR5 = 0;
				LocatedGene maxUTR5Iso = null;
				boolean allNC = true;
				// Members are visited in sorted-set order, and each later member that has data
				// overwrites the earlier values. The TargetScan flags come from the last member
				// only.
				for (LocatedGene gene : cluster) {
					if (gene.getCdsStart() != gene.getCdsEnd()) allNC = false;
					id = gene.getIdentifier();
					if (id.equals("NM_001144072")) {
						int t = 3;
					}
					if (ids != null && ids.contains(id)) {
						preselected = true;
					}
					
					// Keeps the isoform with the strictly longest 5'UTR. While the maximum is
					// still 0, each zero-length member replaces the previous one, so lengths 0,0
					// select the last member, and 50,80,80 select the second.
					if (maxUTR5 == 0 || maxUTR5 < gene.get5UTRExonicLength()) {
						maxUTR5 = gene.get5UTRExonicLength();
						maxUTR5Iso = gene;
					}
					if (id.equals("NM_002902")) {
						int t = 5;
					}
					if (gene.getCds3() != gene.getCds5()) noncoding = false;
					isHuiliProtSupport |= huiliProtSupport.contains(id);
					// Remembers the last member that has real 3P-Seq ends, so its refined end can
					// be used.
					if ((UTREnds.containsKey(id) && !UTREnds.get(id).equals("-,"))) {
						idFor3PSeq = id;
					}
					if (selbachFolds.containsKey(id)) 
						selbachFold = selbachFolds.get(id);
					if (baekFolds.containsKey(id)) 
						baekFold = baekFolds.get(id);					
					if (huili155RNASeqFolds.containsKey(id)) {
						huiliRNASeqFold = huili155RNASeqFolds.get(id);
					}
					if (huili155RPFFolds.containsKey(id)) {
						huiliRPFFold = huili155RPFFolds.get(id);
					}
					// Log2 of the miR-155 level over mock, computed only when mock exceeds 0.2;
					// for example 1.0 over 2.0 gives -1. This assumes the miR-155 table holds
					// every ID that passes this test.
					if (huiliMockRNA.containsKey(id) && huiliMockRNA.get(id) > 0.2f) {
						huiliAllRNASeqFold = (float)(Math.log(huili155RNA.get(id) / huiliMockRNA.get(id)) / Math.log(2));
					}
					if (huiliMockRPF.containsKey(id) && huiliMockRPF.get(id) > 0.2f) {
						huiliAllRPFFold = (float)(Math.log(huili155RPF.get(id) / huiliMockRPF.get(id)) / Math.log(2));
					}
					// The four maps were filled from the same rows, so a key in brown124IPs is
					// also present in the other three.
					if (brown124IPs.containsKey(id)) {
						brownIP = brown124IPs.get(id);
						brownAbundance = brown124Adundance.get(id);
						brownOccupancy = brown124Occupancy.get(id);
						brownRiboNumber = brown124RiboNumbers.get(id);
					}
					targetscan155 = targetscan6.getSiteInfo("miR-155", id) != null;
					targetscan124 = targetscan6.getSiteInfo("miR-124/124ab/506", id) != null;
				}				
				
				if (targetscan155) targetScan155Seen++;
				
				// The representative is the member with 3P-Seq data, or else the first member of
				// the cluster.
				if (idFor3PSeq != null) id = idFor3PSeq;
				else id = cluster.iterator().next().getIdentifier();
				
				LocatedGene gene = genes.getGeneByID(id);
				// A cluster with no coding member and at least 200 exonic bases goes to the lincs
				// list before the expression check, so expression does not affect that list.
				if (allNC && gene.getExonicLength() >= 200) {
					bwLincs.write(gene.getIdentifier() + "\n");
				}
				String[] row = exp2row.get(id);
				// A representative with no expression row is dropped from all counts and all
				// outputs except the lincs list.
				if (row == null) {
					if (isHuiliProtSupport) System.err.println("No row for " + id);
					continue;
				}
					
				// Each value is the mean of two replicates; for example "2.0,4.0" gives 3.0.
				float mockRPKM = (Float.parseFloat(row[2].split(",")[0]) + Float.parseFloat(row[2].split(",")[1])) / 2;
				float mir124RPKM = (Float.parseFloat(row[3].split(",")[0]) + Float.parseFloat(row[3].split(",")[1])) / 2;
				float mir155RPKM = (Float.parseFloat(row[4].split(",")[0]) + Float.parseFloat(row[4].split(",")[1])) / 2;							

				// The annotated 3' end is used unless 3P-Seq ends refine it below.
				long endOfGene = gene.get3End();
				
				if (idFor3PSeq != null) {
					AbstractList<Long> ends = new ArrayList<Long>();
					AbstractList<Integer> endCounts = new ArrayList<Integer>();
					int total3PSeq = 0;
					int max3PSeq = 0;
					for (String tok : UTREnds.get(id).split(",")) {
						// Both fields are parsed as floats and then truncated to integer counts
						// and long positions.
						int count = (int)Float.parseFloat(tok.split(":")[1]);
						long end = (long)Float.parseFloat(tok.split(":")[0]);
						ends.add(end);
						endCounts.add(count);
						total3PSeq += count;
						max3PSeq = Math.max(count, max3PSeq);
					}
					
					// Take as the gene end the position where the accumulated 3P-Seq counts pass half of the total
					int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(ends));
					int acc3PSeq = 0;
					// Walks the ends in transcription direction: ascending on '+', descending on
					// '-'. The threshold uses integer division. For example, ends 100(2), 150(5),
					// 200(3) give a total of 10 and a half of 5; the running sums are 2 and then
					// 7, which exceeds 5, so the end is 150.
					if (gene.getOrientation() == '+') {
						for (int k = 0; k < ranks.length; k++) {
							acc3PSeq += endCounts.get(ranks[k]);
							if (acc3PSeq > total3PSeq / 2) {
								endOfGene = ends.get(ranks[k]);
								break;
							}
						}
					} else {
						for (int k = ranks.length-1; k >= 0; k--) {
							acc3PSeq += endCounts.get(ranks[k]);
							if (acc3PSeq > total3PSeq / 2) {
								endOfGene = ends.get(ranks[k]);
								break;
							}
						}						
					}
						
				}			

				long diff = Math.abs(endOfGene - gene.get3End());

				// Low expression is only logged and counted here; the transcript is still
				// processed.
				if (mockRPKM < minMockRPKM) {
					if (isHuiliProtSupport) System.err.println("Expression too low for " + id);
					if (targetscan155) targetScan155TooLow++;
				}
				if (targetscan155 && idFor3PSeq == null) targetScan155No3PSeq++;
				
				countTranscripts++;
				if (targetscan124) countTS124++;
				if (targetscan155) countTS155++;
				
				// Closes the parser's current sequence and selects the new chromosome; failures
				// from the parser are rethrown as IOException.
				if (!chr.equals(curChr)) {
					tbp.close();
					try { tbp.setCurrentSequence(chr); } catch (Exception exp) { throw new IOException(exp); }
					curChr = gene.getChrName();
				}				
				
				String seq = "", utr3 = "", utr5 = "";
				long orig3UTRLength = gene.get3UTRExonicLength();

				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					long[] exon = gene.getExon(exonInd);
					if (id.equals("NM_022075") && exonInd == gene.sizeExons()-1) {
						int t = 1;
					}
					
					// Exons are clipped at the refined end, so that end can shorten the transcript
					// but never lengthen it. Coordinates are start plus length, so for example
					// [1000,1500) clipped at 1200 loads 200 bases.
					if (gene.getOrientation() == '+') {
						exon[1] = Math.min(endOfGene, exon[1]);
					} else {
						exon[0] = Math.max(endOfGene, exon[0]);
					}
					// An exon that lies entirely beyond the refined end becomes empty and is
					// skipped.
					if (exon[1] <= exon[0]) {
						System.err.println(id + " skips an exon");
						continue;
					}
					String exonStr = tbp.loadFragment(exon[0], (int)(exon[1] - exon[0]));
					seq += exonStr;
					
					// On '+', the 5'UTR is the exon part before cds5 and the 3'UTR is the part
					// after cds3. A transcript with cds3 equal to cds5 has all its clipped exons
					// counted as 3'UTR. The '-' branch mirrors this.
					if (gene.getOrientation() == '+') {
						if (gene.getCds3() != gene.getCds5() && gene.getCds5() > exon[0]) {
							long utr5End = Math.min(exon[1], gene.getCds5());
							if (exon[0] < utr5End) utr5 += tbp.loadFragment(exon[0], (int)(utr5End - exon[0]));
						}
						if (gene.getCds3() == gene.getCds5() || gene.getCds3() < exon[1]) {
							long utrStart = Math.max(exon[0], gene.getCds3());
							if (exon[1] > utrStart) utr3 += tbp.loadFragment(utrStart, (int)(exon[1] - utrStart));						
						}					
					} else {
						if (gene.getCds3() != gene.getCds5() && gene.getCds5() < exon[1]) {
							long utr5End = Math.max(exon[0], gene.getCds5());
							if (exon[1] > utr5End) utr5 += tbp.loadFragment(utr5End, (int)(exon[1] - utr5End));
						}
						if (gene.getCds3() == gene.getCds5() || gene.getCds3() > exon[0]) {
							long utrEnd = Math.min(exon[1], gene.getCds3());
							if (utrEnd > exon[0]) utr3 += tbp.loadFragment(exon[0], (int)(utrEnd - exon[0]));						
						}
					}
				}
				
				// The pieces were collected in genomic order, so '-' strand sequences are
				// reverse-complemented before motif search to read in transcript orientation.
				if (gene.getOrientation() == '-') {
					seq = AnalyzeTissueConservation.getDNAReverseComplement(seq);
					utr3 = AnalyzeTissueConservation.getDNAReverseComplement(utr3);
					utr5 = AnalyzeTissueConservation.getDNAReverseComplement(utr5);
				}
				// The 6-mer checks look only in the 3'UTR, while the 7-mer counts cover both the
				// whole transcript and the 3'UTR. The 3'UTR site positions are kept for the
				// summary table.
				boolean mir155_6mer = utr3.indexOf(mer6s[0]) > -1, mir124_6mer = utr3.indexOf(mer6s[1]) > -1;
				int mir155Totalsites = LincUtils.countInstances(seq, mer7s[0], false);
				int mir155utr3sites = LincUtils.countInstances(utr3, mer7s[0], false);
				int mir124Totalsites = LincUtils.countInstances(seq, mer7s[1], false);
				int mir124utr3sites = LincUtils.countInstances(utr3, mer7s[1], false);
				AbstractList<Integer> mir155Pos = LincUtils.listInstances(utr3, mer7s[0], false);
				AbstractList<Integer> mir124Pos = LincUtils.listInstances(utr3, mer7s[1], false);
				// When mock is 0, the fold is +Infinity or NaN and fails the <= test. When the miR
				// level is 0 and mock is positive, the fold is -Infinity, which passes.
				double mir124Fold = Math.log(mir124RPKM / mockRPKM) / Math.log(2);
				double mir155Fold = Math.log(mir155RPKM / mockRPKM) / Math.log(2);
				
				// Selects exclusive miR-124 targets. The transcript must be repressed, have no
				// miR-155 7-mer anywhere and no miR-155 6-mer in the 3'UTR, and have at least one
				// miR-124 7-mer in the 3'UTR.
				if (mir124Fold <= minFoldChange && mir155Totalsites == 0 && mir155_6mer == false && mir124utr3sites > 0) {
					count124++;
					boolean protSupport = false;
					if (!Float.isNaN(baekFold) && baekFold < -0.3) {
						proteomicsSupport124++;
						protSupport = true;
					}
					// The UTR ratio divides by the annotated 3'UTR length. Occupancy is written as
					// log2, and the other missing values are written as empty cells.
					bw124.write(id + "\t" + noncoding + "\t" + gene.getName() + "\t" + seq.length() + "\t" + orig3UTRLength + "\t" + utr3.length() + "\t" + 
							((float)utr3.length()/orig3UTRLength) + "\t" + targetscan124 + "\t" + mir124Totalsites + "\t" + mir124utr3sites + "\t" + mockRPKM 
							+ "\t" + mir124Fold + "\t" + mir155Fold + "\t" + baekFold + "\t" + protSupport + "\t" + 
							(Float.isNaN(brownIP) ? "" : brownIP) + "\t" + (Float.isNaN(brownAbundance) ? "" : brownAbundance) + "\t" + 
							(Float.isNaN(brownOccupancy) ? "" : Math.log(brownOccupancy) / Math.log(2)) + "\t" + (Float.isNaN(brownRiboNumber) ? "" : brownRiboNumber) + "\n");
				}	
				// Same rule as above with the roles of miR-155 and miR-124 swapped. The else-if
				// chain below applies only when this miR-155 test fails.
				if (mir155Fold <= minFoldChange && mir124Totalsites == 0 && mir124_6mer == false && mir155utr3sites > 0) {
					count155++;	
					boolean protSupport = false;
					// && binds tighter than ||, so a flag from the protein-supported list is
					// enough on its own.
					if (!Float.isNaN(selbachFold) && selbachFold < -0.3 || isHuiliProtSupport) {
						protSupport = true;					
						proteomicsSupport155++;
					}
		
					bw155.write(id + "\t" + noncoding + "\t" + gene.getName() + "\t" + seq.length() + "\t" + orig3UTRLength + "\t" + utr3.length() + "\t" 
						+ ((float)utr3.length()/orig3UTRLength) + "\t" + targetscan155 + "\t" + mir155Totalsites + "\t" + mir155utr3sites + "\t" + mockRPKM + "\t" + 
							mir155Fold + "\t" + mir124Fold + "\t" + selbachFold + "\t" + 
							protSupport + "\t" + (Float.isNaN(huiliRNASeqFold) ? "" : huiliRNASeqFold) + "\t" + (Float.isNaN(huiliRPFFold) ? "" : huiliRPFFold) + "\t" + 
							(Float.isNaN(huiliAllRNASeqFold) ? "" : huiliAllRNASeqFold) + "\t" + (Float.isNaN(huiliAllRPFFold) ? "" : huiliAllRPFFold) +  "\n");				
				} else if (targetscan155 && (mir124_6mer || mir124Totalsites > 0)) {
					targetScan155Other++;
				} else if (targetscan155 && mir155Fold > minFoldChange) {
					targetScan155NoFold++;
				} else if (targetscan155 && mir155utr3sites == 0) {
					targetScan155NoSites++;
				}

				// Uses the full annotated exons with no 3' clipping and keeps genomic orientation.
				// The GC fraction is unchanged either way, because reverse complement swaps G and
				// C.
				String maxUTRSeq = extractUTR5Sequence(maxUTR5Iso, tbp);

				// selbachFolds.get(id) prints "null" when the ID is absent, unlike the columns
				// that hold NaN.
				bwAll.write(id + "\t" + gene.getName() + "\t" + gene.getPositionString() + "\t" + gene.getChrName() + "\t" + 
						gene.getStart() + "\t" + gene.getEnd() + "\t" + gene.getCdsStart() + "\t" + gene.getCdsEnd() + "\t" + gene.getOrientation() + "\t" + seq.length() + "\t" + orig3UTRLength + "\t" +
						utr3.length() + "\t" + ((float)utr3.length()/orig3UTRLength) + "\t" + 
						utr5.length() + "\t" + maxUTRSeq.length() + "\t" + getGCFrac(utr5) + "\t" + getGCFrac(maxUTRSeq) + "\t" +						
						targetscan155 + "\t" + targetscan124 + "\t" + mir155_6mer + "\t" + mir124_6mer + "\t" + 
						mir155Totalsites + "\t" + mir155utr3sites + "\t" + mir124Totalsites + "\t" + mir124utr3sites + "\t" +
						mockRPKM + "\t" + mir124Fold + "\t" + mir155Fold + "\t" + selbachFolds.get(id) + "\t" + isHuiliProtSupport + "\t" +
						mir155Pos + "\t" + mir124Pos + "\t" + utr5 + "\t" + maxUTRSeq + "\t" + utr3 + "\n");
				
				// Writes two FASTA records per transcript: the whole refined sequence and its
				// 3'UTR.
				bwSeqs.write(">" + id + "\n" + seq + "\n>" + id + " 3'UTR\n" + utr3 + "\n");
				
				selectedGenes.addGene(gene);
			}
		}
		// Writes the GTF only after every chromosome has been scanned.
		selectedGenes.writeGTF("nano/selectedGenes.gtf");
		
		System.out.println("Evaluated " + targetScan155Seen + " targetscan targets, but " + targetScan155Other + " are mir-124 targets; " +
				targetScan155NoFold + " not enough fold; " + targetScan155NoSites + " no sites; " + targetScan155TooLow + " too low expression; " + 
				targetScan155No3PSeq + " no 3P-Seq data");
		
		System.out.println(expData.length + " total transcripts");
		System.out.println(countTranscripts + " transcripts expressed with RPKM>" + minMockRPKM + "; " +
				countTS124 + " mir-124 targets" + "; " + countTS155 + " mir-155 targets");
		System.out.println(count124 + " targets repressed " + minFoldChange + " by mir-124 " + proteomicsSupport124 + " proteomics supported");
		System.out.println(count155 + " targets repressed " + minFoldChange + " by mir-155 " + proteomicsSupport155 + " proteomics supported");
		
		bw124.close();
		bw155.close();
		bwAll.close();
		bwLincs.close();
		bwSeqs.close();
		try { tbp.closeParser(); } catch (Exception exp) { throw new IOException(exp); }
	}
	
	/**
	 * Joins the 5'UTR part of each exon in genomic order, using the same rule as the inline code
	 * in operate but without 3' clipping. The parser must already be on this gene's chromosome. A
	 * transcript with cds3 equal to cds5 yields an empty string.
	 */
	public String extractUTR5Sequence(LocatedGene gene, TwoBitParser tbp) throws IOException {	
		String outStr = "";
		for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
			long[] exon = gene.getExon(exonInd);
			if (exon[1] <= exon[0]) continue;
					
			if (gene.getOrientation() == '+') {
				if (gene.getCds3() != gene.getCds5() && gene.getCds5() > exon[0]) {
					long utr5End = Math.min(exon[1], gene.getCds5());
					if (exon[0] < utr5End) outStr += tbp.loadFragment(exon[0], (int)(utr5End - exon[0]));
				}
			} else {
				if (gene.getCds3() != gene.getCds5() && gene.getCds5() < exon[1]) {
					long utr5End = Math.max(exon[0], gene.getCds5());
					if (exon[1] > utr5End) outStr += tbp.loadFragment(utr5End, (int)(exon[1] - utr5End));
				}
			}
		}
		return outStr;
	}
	
	/**
	 * Counts G and C without regard to case; an empty string gives 0/0, which is NaN.
	 */
	public float getGCFrac(String seq) {
		int gc = 0;
		seq = seq.toUpperCase();
		for (int i = 0; i < seq.length(); i++) {
			if (seq.charAt(i) == 'G' || seq.charAt(i) == 'C') gc++;
		}
		return (float)gc / seq.length();
	}
	
	/**
	 * For each table key, which may hold several IDs joined by '|', finds the best RefSeq
	 * transcript on the same chromosome and strand across all of its IDs. The row is written
	 * prefixed with that RefSeq ID, and keys with no qualifying match are left out.
	 */
	public void matchRefSeqToCombinedTable() throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("nano/translatedCombined.txt");
		LocatedGeneDb genes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "nano/refseq_genes_012011.txt");
		LocatedGeneDb combinedDB = LocatedGeneDb.readBinary("rnaloc/hg19.combinedDB2.bin");
		// Load table:
		Map<String, String[]> tableMap = OutputUtilities.loadTableMap("lincs/neuro/hg19.combinedTable.txt", 1);
		// For each entry, figure out the best matching RefSeq gene
		bw.write("Refseq\t" + OutputUtilities.getLatestTableHeader() + "\n");
		for (String ids : tableMap.keySet()) {
			long maxOverlap = 0;
			LocatedGene refseqWithMax = null;
			for (String id : ids.split("\\|")) {
				LocatedGene gene = combinedDB.getGeneByID(id);
				// An ID missing from the combined database is printed to stderr and skipped.
				if (gene == null) {
					System.err.println(id);
					continue;
				}
				for (LocatedGene refseq : genes.getGenesByChr(gene.getChrName())) {
					if (refseq.getOrientation() != gene.getOrientation()) continue;
					// The cheap position-overlap test runs before the costlier exon-overlap
					// computation.
					if (refseq.getOverlap(gene.getPosition()) == 0) continue;
					long ov = refseq.getExonOverlap(gene);
					// The exon overlap must be at least half the shorter exonic length, using long
					// division: with exonic lengths 1000 and 400 it needs at least 200.
					if (ov < Math.min(refseq.getExonicLength(), gene.getExonicLength()) / 2) continue;
					if (ov > maxOverlap) {
						maxOverlap = ov;
						refseqWithMax = refseq;
					}
				}
			}
			
			if (maxOverlap > 0) {
				String[] row = tableMap.get(ids);
				bw.write(refseqWithMax.getIdentifier());
				for (int k = 0; k < row.length; k++) {
					bw.write("\t" + row[k]);
				}
				bw.write("\n");
			}
		}
		
		bw.close();
	}
	
	/**
	 * Keeps coding RefSeq transcripts and lincRNAs whose IDs lack "EnsASCoding". Lincs IDs are
	 * shortened, the two sets are joined, each cluster is named, and the result is written as
	 * binary, BED and a GTF labelled by cluster name.
	 */
	public void buildCombinedDB() throws IOException {
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.refseq_genes.01012013.txt");
		refseq.removeNonCoding(0);
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		lincs.removeWithIdContaining("EnsASCoding");
		LocatedGeneDb selectedGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene gene : lincs.getGenesByChr(chr)) {
				String id = gene.getIdentifier();
				// Keeps the last '|' field of the part before the first ':'; for example
				// "a|b|c:xyz" becomes "c".
				String[] subToks = id.split(":")[0].split("\\|");
				gene.setIdentifier(subToks[subToks.length - 1]);
			}
		}
		refseq.join(lincs);

		Map<String, String> id2gene = new HashMap<String, String>();
		for (String chr : refseq.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(refseq, chr, false);
			
			for (SortedSet<LocatedGene> cluster : clusters) {
				String name = AnalyzeLincRNATranslation.getClusterName(cluster);
				for (LocatedGene gene : cluster) {
					// Every member of a cluster is mapped to the cluster's name, which the GTF
					// writer then receives.
					id2gene.put(gene.getIdentifier(), name);
				}
			}
		}
		
		refseq.writeBinary("nano/collabCombinedDB1.bin");
		LincUtils.writeBEDFile(refseq, "nano/collabCombinedDB1.bed","");
		refseq.writeGTF("nano/collabCombinedDB1.gtf", id2gene);
	}
	
	/**
	 * Writes a FASTA window around the annotated 3' end of each coding transcript, selecting the
	 * chromosome first and closing it after its genes are written.
	 */
	public void extractPolyASites() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "nano/refseq_genes_012011.txt");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(new File("rnaloc/hg19.2bit"));				
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		BufferedWriter bwPolyASeq = OutputUtilities.openOutput("W:\\analyst\\utils\\polya_svm_2.2\\ol_polyas.fa");
		
		for (String chr : genes.getChrNames()) {
			try { tbp.setCurrentSequence(chr); } catch (Exception exp) { throw new IOException(exp); }
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				if (gene.getCdsStart() == gene.getCdsEnd()) continue;
				// Loads 201 bases starting 100 before the 3' end, so the end sits at index 100. On
				// '-', the window is reverse-complemented to read in transcript orientation.
				String seq = tbp.loadFragment(gene.get3End() - 100, 201).toUpperCase();
				if (gene.getOrientation() == '-') {
					seq = AnalyzeTissueConservation.getDNAReverseComplement(seq);
				}				
				bwPolyASeq.write(">" + gene.getIdentifier() + "\n" + seq + "\n");
			}
			tbp.close();
		}
		bwPolyASeq.close();
	}
	
	/**
	 * Creates the script object, then analyzes poly-A SVM results from the given output prefix;
	 * operate and the other jobs are not called here.
	 */
	public static final void main(String[] args) throws IOException {
		new NanoStringSelector();
		Analyze3PSeq.analyzePolyASVMDetailedResults("W:\\analyst\\utils\\polya_svm_2.2\\ol_polyas_s");
	}
}

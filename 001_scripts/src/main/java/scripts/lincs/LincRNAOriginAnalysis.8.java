package scripts.lincs;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class LincRNAOriginAnalysis extends ScriptBase {

	/**
	 * For each transcript, finds the windowLen-long stretch of its exonic sequence with the
	 * highest summed conservation. Windows are merged per XLOC, written to FASTA, and written as
	 * two BED files.
	 */
	public void extractHighestConservedRegion(String spec, String bedFile,
			String consFile, int windowLen, String outBase) throws IOException {
		LocatedGeneDb subWindows = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		/// The best windows, merged per XLOC
		LocatedGeneDb windows = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		// Compression is chosen from the .gz suffix.
		LocatedGeneDb genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true,
				bedFile.endsWith(".gz")? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t", false);
		Map<String,AbstractList<long[]>> xlocToExons = new HashMap();
		
		BBFileReader consReader = new BBFileReader(consFile);

		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));

		BufferedWriter bwStr = OutputUtilities.openOutput(outBase + ".fa");

		for (String chr : genes.getChrNames()) {
			tbp.setCurrentSequence(chr);
			System.out.println(chr);
			// These maps are rebuilt for each chromosome, so merging by XLOC only happens within
			// one chromosome.
			Map<String,AbstractList<long[]>> xlocToWindows = new HashMap();
			Map<String,Character> xlocToStrand = new HashMap();

			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				double[] cons = new double[(int)gene.getExonicLength()];
				int bCount = 0;
				for (long[] exon : gene.getExons()) {
					BigWigIterator iter = consReader.getBigWigIterator(chr, (int)exon[0],
							chr, (int)exon[1], false);
					while (iter.hasNext()) {
						WigItem item = iter.next();
						// Each wig item is clipped to the exon, since an item returned for this
						// range can extend past either exon edge.
						for (long base = Math.max(exon[0], item.getStartBase()) ; base < Math.min(exon[1], item.getEndBase()) ; base++) {
							// Conservation is stored by spliced (mature) position: bCount is the
							// exon's offset in the joined exons. With exons [100,150) and
							// [300,320), base 305 goes to index 50 + 5 = 55. Bases that no wig
							// item covers stay 0.
							cons[bCount + (int)(base - exon[0])] = item.getWigValue();
						}
					}
					bCount += exon[1] - exon[0];
				}
				/// Scan
				double maxCons = Double.NEGATIVE_INFINITY;
				int maxConsStart = 0;
				// There are cons.length - windowLen + 1 candidate starts, e.g. 401 for a 500-base
				// transcript and windowLen 100. The sum is recomputed for every start, costing
				// windowLen additions each.
				for (int start = 0 ; start < cons.length - windowLen + 1 ; start++) {
					double sumCons = 0;
					for (int k = start ; k < start + windowLen ; k++) {
						sumCons += cons[k];
					}
					// Using >= means that on ties the later start wins, so the last window with
					// the highest sum is kept.
					if (sumCons >= maxCons) {
						maxCons = sumCons;
						maxConsStart = start;
					}
				}

				/// Compute
				AbstractList<long[]> windowExons = gene.getExonsForMaturePositions(maxConsStart, maxConsStart + windowLen);
				String str = LincUtils.loadSequence(tbp, chr, windowExons, gene.getOrientation());
				tbp.reset();
				
				int nCount = 0;
				for (int k = 0 ; k < str.length() ; k++) {
					if (str.charAt(k) == 'N') {
						nCount++;
					}
				}
				// The XLOC is the third '|'-separated field of the identifier. An identifier with
				// fewer fields throws here.
				String xloc = gene.getIdentifier().split("\\|")[2];

				if (xloc.equals("XLOC_002988"))
					System.out.println(xloc + "\t" + nCount + "\t" + str); ///DEBUG

				// Every transcript's best window is recorded here, including ones rejected for N
				// content. The name carries the N count.
				subWindows.addGene(chr, xloc + ":" + nCount, windowExons.get(0)[0], windowExons.get(windowExons.size() - 1)[1],
						gene.getOrientation(), xloc, xloc, 0, 0, windowExons, null);

				// A window is kept only if fewer than half its bases are N. With integer division,
				// windowLen 100 or 101 both need nCount below 50.
				if (nCount < windowLen/2) {
					if (!xlocToWindows.containsKey(xloc)) {
						xlocToWindows.put(xloc, new ArrayList<long[]>());
					}
					xlocToWindows.get(xloc).addAll(windowExons);
					// When several isoforms of one XLOC pass, the strand of the last one seen is
					// used.
					xlocToStrand.put(xloc, gene.getOrientation());
				}
			}
			for (String xloc : xlocToWindows.keySet()) {
				AbstractList<long[]> myExons = xlocToWindows.get(xloc);
				AbstractList<long[]> nrExons = new ArrayList();
				// The windows of all passing isoforms of an XLOC are merged into non-redundant
				// regions. The span then runs from the start of the first merged region to the end
				// of the last.
				LincUtils.unifyRegions(nrExons, myExons);
				LocatedGene window = windows.addGene(chr, xloc, nrExons.get(0)[0], nrExons.get(nrExons.size() - 1)[1],
						(char)xlocToStrand.get(xloc), xloc, xloc, 0, 0, nrExons, null);
				String str = LincUtils.loadSequence(tbp, window, null, null);
				bwStr.write(">" + xloc + "\n" + str + "\n");
				tbp.reset();
			}
			tbp.close();
		}						
		LincUtils.writeBEDFile(windows, outBase + ".topCons." + windowLen + ".bed.gz", "", true, false, CompressionType.GZIP);
		LincUtils.writeBEDFile(subWindows, outBase + ".windowCons." + windowLen + ".bed.gz", "", true, false, CompressionType.GZIP);
		bwStr.close();		
	}
	
	/**
	 * Counts distinct XLOCs that have at least one transcript overlapping any region on the same
	 * chromosome. Several transcripts or regions still count once.
	 */
	protected int countXLOCsOverlapping(LocatedGeneDb lncRNAs, LocatedGeneDb regions) {
		HashSet<String> xlocs = new HashSet();
		for (LocatedGene gene : lncRNAs.getAllGenes()) {
			String xloc = gene.getIdentifier().split("\\|")[2];
			for (LocatedGene region : regions.getGenesByChr(gene.getChrName())) {
				if (region.getOverlap(gene.getPosition()) > 0) {
					xlocs.add(xloc);
				}
			}
		}
		return xlocs.size();
	} 
	
	/**
	 * Tests whether GLCP-derived lncRNAs overlap synteny breakpoints more than expected. It uses a
	 * hypergeometric test and randomIters shuffles.
	 */
	public void analyzeBreakpointsByShuffle(int randomIters) throws IOException {
		System.out.println("Will perform " + randomIters + " random iterations");
		LocatedGeneDb breakpoints = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/examplelab/shared/data/lincOrigins/hg19.Breakpoints.Kemkemer.bed", false);
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(),
				"/home/labs/examplelab/shared/data/lincOrigins/aux/hg19.consLincs.bed.gz", true, CompressionType.GZIP, "\t");
		String[][] syntenyTable = OutputUtilities.readStringTable("/home/labs/examplelab/shared/data/lincOrigins/syntenyCombined.table.txt", true);
		Set<String> allXLOCs = new HashSet();
		Set<String> glcpDerivedXLOCs = new HashSet(); 

		for (String[] row : syntenyTable) {
			// The first column of the synteny table defines the GLCP-derived XLOCs. Its size is
			// the denominator below, even for IDs absent from lncRNAs.
			glcpDerivedXLOCs.add(row[0]);
		}

		LocatedGeneDb glcpDerived = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (LocatedGene gene : lncRNAs.getAllGenes()) {
			String xloc = gene.getIdentifier().split("\\|")[2];
			allXLOCs.add(xloc);
			if (glcpDerivedXLOCs.contains(xloc)) {
				glcpDerived.addGene(gene);
			}
		}
		System.out.println(allXLOCs.size() + " lncRNA genes");
		int ovAllBreakpoints = countXLOCsOverlapping(lncRNAs, breakpoints);
		// The 100f factor forces float division; with ints, 30/200 would truncate to 0 rather than
		// give 15.00%.
		System.out.println(ovAllBreakpoints + " " + String.format("%3.2f%%", 100f * ovAllBreakpoints/allXLOCs.size()) + " of all conserved lncRNAs overlap breakpoints");

		System.out.println(glcpDerivedXLOCs.size() + " putative GLCP-derived");
		int ovGLCPBreakpoints = countXLOCsOverlapping(glcpDerived, breakpoints); 
		System.out.println(ovGLCPBreakpoints + " " + String.format("%3.2f%%", 100f * ovGLCPBreakpoints/glcpDerivedXLOCs.size()) + " of GLCP-derived overlap breakpoints");
		
		// In the hypergeometric test, the population is all XLOCs and the successes are those
		// overlapping breakpoints. The draw is the GLCP-derived set.
		double pHyper = TailProbs.probHyperGeometric(allXLOCs.size(), ovAllBreakpoints, glcpDerivedXLOCs.size(), ovGLCPBreakpoints);
		System.out.println(pHyper + " Hypergeometric distribution P-value");

		float[] randOverlapsGLCP = new float[randomIters], randOverlapsRandomLNCRNAs = new float[randomIters], randOverlapsAll = new float[randomIters],
				randEnriches = new float[randomIters];
		for (int randIter = 0 ; randIter < randomIters ; randIter++) {
 			// Breakpoints are placed at random and both lncRNA sets are tested against them.
 			// Separately, the GLCP-derived lncRNAs are placed at random and tested against the
 			// real breakpoints.
 			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(breakpoints, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
					TranslationUtilities.loadMapping("/home/labs/examplelab/shared/ucsctracks/hg19/hg19.chrom.sizes"));
			LocatedGeneDb[] randsLNCRNAs = AnalyzeChromatinMarks.generateRandomDomainRegions(glcpDerived, new LocatedGeneDb(TaxonomyUniverse.getHuman()),
					TranslationUtilities.loadMapping("/home/labs/examplelab/shared/ucsctracks/hg19/hg19.chrom.sizes"));
			randOverlapsGLCP[randIter] = countXLOCsOverlapping(glcpDerived, rands[0]);			
			randOverlapsAll[randIter] = countXLOCsOverlapping(lncRNAs, rands[0]);			
			// Per-iteration GLCP/all overlap ratio, the null for the ratio P-value printed below.
			randEnriches[randIter] = randOverlapsGLCP[randIter]/randOverlapsAll[randIter];
			
			
			randOverlapsRandomLNCRNAs[randIter] = countXLOCsOverlapping(randsLNCRNAs[0], breakpoints); 
		}
		float avRandom = VecCalc.average(randOverlapsGLCP);
		System.out.println(avRandom + " average random " + String.format("%3.2f%%", 100f * avRandom/glcpDerivedXLOCs.size()) + " for GLCP-derived lncRNAs");
		System.out.println(StatUtils.calculateEmpiricPval(ovGLCPBreakpoints, randOverlapsGLCP, randomIters, 1) + " P-value");

		float avRandomAll = VecCalc.average(randOverlapsAll);
		System.out.println(avRandomAll + " average random " + String.format("%3.2f%%", 100f * avRandomAll/allXLOCs.size()) + " for all lncRNAs");
		System.out.println(StatUtils.calculateEmpiricPval(ovAllBreakpoints, randOverlapsAll, randomIters, 1) + " P-value");
		
		System.out.println(StatUtils.calculateEmpiricPval(((float)ovGLCPBreakpoints)/ovAllBreakpoints, randEnriches, randomIters, 1) + " P-value for the GLCP-derived/all ratio");
		
		float avRandomLncRNAPositions =VecCalc.average(randOverlapsRandomLNCRNAs);
		System.out.println(avRandomLncRNAPositions + " average when randomizing lncRNA positions " + String.format("%3.2f%%", 100f * avRandomLncRNAPositions/glcpDerivedXLOCs.size()) + " for GLCP-derived lncRNAs");
		
		System.out.println(StatUtils.calculateEmpiricPval(ovGLCPBreakpoints, randOverlapsRandomLNCRNAs, randomIters, 1) + " P-value");
	}

	public static final void main(String[] args) throws IOException {
		LincRNAOriginAnalysis script = new LincRNAOriginAnalysis();
		if (args[0].equals("annotate_merged_table")) {
			script.annotateMergedTable(args[1], args[2], args[3], args[4], args[5]);
		} else if (args[0].equals("find_orfs")) { /// Calculate the longest ORFs
			script.computeLongestORFs(args[1], args[2]);
		} else if (args[0].equals("merge_datasets")) { 
			List<String> argList = new ArrayList();
			AbstractList<Map<String, String[]>> extraXLOCData = new ArrayList();
			AbstractList<String[]> extraXLOCHeaders = new ArrayList(); 
			for (int k = 1 ; k < args.length ; k++) {
				if (args[k].equals("-xlocData")) {
					// -xlocData takes the next argument as a table. The header is read right after
					// loading so it pairs with that table. k++ skips the consumed path.
					extraXLOCData.add(OutputUtilities.loadTableMap(args[k+1], 1, true));
					extraXLOCHeaders.add(OutputUtilities.getLatestTableHeader().split("\t"));
					k++;
				} else {
					argList.add(args[k]);
				}
			}
			// The remaining arguments are positional: six strings, then three numbers.
			script.mergeDatasets(argList.get(0), argList.get(1),
					argList.get(2), argList.get(3), argList.get(4),
					argList.get(5), Double.parseDouble(argList.get(6)),
					Double.parseDouble(argList.get(7)), Double.parseDouble(argList.get(8)),
					extraXLOCData, extraXLOCHeaders);
		} else if (args[0].equals("simplify_hmmer")) {
			script.simplifyHmmerTables(args[1]);
		} else if (args[0].equals("identify_expressed_pseudogenes")) {
			script.identifyExpressedPseudogenes(args[1], args[2]);
		} else if (args[0].equals("extract_peptides")) {
			script.extractPeptides(args[1], args[2], args[3]);
		} else if (args[0].equals("analyze_lost_clusters")) {
			script.analyzeLostClusters(args[1], args[2], Long.parseLong(args[3]));
		} else if (args[0].equals("generate")) {
			script.generateEutherianLincRNASets(Boolean.parseBoolean(args[1]), 
					Boolean.parseBoolean(args[2]), Integer.parseInt(args[3]),
					Integer.parseInt(args[4]));
		} else if (args[0].equals("generate_mm10")) {
			script.buildMm10Rands(Integer.parseInt(args[1]));
		} else if (args[0].equals("extract_sequence_pairs")) {
			script.extractSequencePairs(args[1], args[2], args[3], 
					args[4], args[5], args[6], args[7], args[8], args[9], args[10],
					args[11], args[12], args[13], args[14], args[15]);
		} else if (args[0].equals("extract_full_coding")) {
			Map<String,Map<String,String>> dataFiles = LincRNASyntenyAnalysis.loadDataFiles(args[1]);
			String specName = args[2];
			AbstractList<String> ids = OutputUtilities.readIds(args[3]);
            String outBase = args[4];
            String annotFile = dataFiles.get("CODING").get(specName);
            String ensFile = dataFiles.get("GENES").get(specName);
            boolean addChr = Boolean.parseBoolean(dataFiles.get("ADDCHR").get(specName));
            script.extractFullSequences(specName, true, annotFile,
					ids, ensFile, addChr, outBase);
		} else if (args[0].equals("family_controls")) {
			script.identifyControlsForFamilyMembership(args[1], args[2], args[3]);
		} else if (args[0].equals("analyze_enhancers")) {
			script.analyzeOverlapWithSuperEnhancers(args[1], args[2], Integer.parseInt(args[3]), args[4]);
		} else if (args[0].equals("extract_unprocessed_pseudogenes")) {
			script.buildUnprocessedPseudogeneSet(args[1], args[2], args[3], args[4], Integer.parseInt(args[5]));
		} else if (args[0].equals("prepare_rsem")) {
			// The fifth argument after the command is optional and defaults to "2".
			script.prepareRSEMCommands(args[1], Boolean.parseBoolean(args[2]), args[3], args[4], args.length > 5? args[5] : "2");
		} else if (args[0].equals("extract_pseudogene_promoters")) {
			script.extractPseudogenePromoters(args[1], args[2], args[3]);
		} else if (args[0].equals("extract_top_conserved")) {
			script.extractHighestConservedRegion(args[1], args[2], args[3], Integer.parseInt(args[4]), args[5]);
		} else if (args[0].equals("analyze_lncRNA_cons")) {
			script.analyzeLncRNAConservation(args[1], args[2]);
		} else if (args[0].equals("analyze_human_mouse_shared")) {
			script.analyzeHumanMouseShared(); 
		} else if (args[0].equals("analyze_breakpoints_by_shuffle")) {
			script.analyzeBreakpointsByShuffle(Integer.parseInt(args[1]));
		} else if (args[0].equals("analyze_cons_expression")) {
			script.analyzeLncRNAConservationOfExpression();
		} else {
			throw new IllegalStateException("Unknown command " + args[0]);
		}
	}
}

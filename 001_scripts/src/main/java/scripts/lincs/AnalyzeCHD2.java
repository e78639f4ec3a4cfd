/*
 * Runs one of four analyses of binding-site tables against gene positions, chosen in main by the
 * first argument. loadSiteTable turns a site table into a LocatedGeneDb, and
 * getOverlappingPromoter and getNearSites match entries of such databases by coordinate overlap;
 * operate chains them to split CHD2 and CTCF promoter targets and to write CTCF peaks lying near
 * CHD2 promoter peaks. analyzeOverlaps reads the clustered-site table twice, first to index the
 * query factor's sites per cell line in 10kb bins, then to count how often every other factor's
 * sites in that cell line hit them. analyzeMousePromoters classes BED peaks by their distance to
 * mouse 5' ends, and generateGeneSet keeps at most one expressed, 3'-supported transcript per
 * overlap cluster and writes BED and expression files.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AnalyzeCHD2 {
	/**
	 * Column 1 is the chromosome and columns 2 and 3 the start and end; each row becomes a
	 * single-exon '+' entry whose identifier joins chromosome, range and column 5, so a row with
	 * "chr1", "100", "200" and "p" in those columns is named "chr1:100-200_p". Columns 6 and 7 go
	 * to addGene unchanged, and a non-numeric start or end throws NumberFormatException.
	 */
	protected LocatedGeneDb loadSiteTable(String filename) throws IOException {
		LocatedGeneDb outDb = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		String[][] table = OutputUtilities.readStringTable(filename, false);
		for (String[] row : table) {
			long start = Long.parseLong(row[2]);
			long end = Long.parseLong(row[3]);
			outDb.addGene(row[1], row[1] + ":" + row[2] + "-" + row[3] + "_" + row[5], start, end, '+',
					row[6], row[7], 0, 0, LincUtils.buildSingleExon(start, end), null);
		}
		return outDb;
	}
	
	/**
	 * Maps each gene to the peaks overlapping the span from 5 before to 5 after its 5' end. Only
	 * chromosomes present in both databases are scanned, every gene is tested against every peak
	 * there, and genes with no such peak get no key rather than an empty set.
	 */
	protected Map<LocatedGene, Set<LocatedGene>> getOverlappingPromoter(LocatedGeneDb genes, LocatedGeneDb peaks) {
		Map<LocatedGene, Set<LocatedGene>> outSet = new HashMap<LocatedGene, Set<LocatedGene>>();
		for (String chr : CollectionUtil.getOverlap(genes.getChrNames(), peaks.getChrNames())) {
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				for (LocatedGene peak : peaks.getGenesByChr(chr)) {
					if (peak.getOverlap(gene.get5End() - 5, gene.get5End() + 5) > 0) {
						CollectionUtil.addToMultiMap(gene, peak, outSet);
					}
				}
			}
		}
		return outSet;
	}

	/**
	 * Keys come from peaks2 and values from peaks1, the reverse of the parameter order. A peak2 is
	 * recorded only if it misses peak1 itself but hits peak1 widened by range on both sides: with
	 * range 1000 and peak1 at 5000-5100, a peak2 at 5500-5600 is kept and one at 5050-5060 is not.
	 */
	protected Map<LocatedGene, Set<LocatedGene>> getNearSites(Set<LocatedGene> peaks1, Set<LocatedGene> peaks2, long range) {
		Map<LocatedGene, Set<LocatedGene>> outSet = new HashMap<LocatedGene, Set<LocatedGene>>();
		for (LocatedGene peak1 : peaks1) {
			for (LocatedGene peak2 : peaks2) {
				if (peak2.getOverlap(peak1.getPosition()) <= 0) {
					if (peak2.getOverlap(peak1.getStart() - range, peak1.getEnd() + range) > 0) {
						CollectionUtil.addToMultiMap(peak2, peak1, outSet);
					}
				}
			}
		}
		return outSet;
	}

	/**
	 * Reads four site tables and the gene set, then prints counts for the CHD2/CTCF target split
	 * and writes candidates.txt; the input names are relative to the working directory.
	 */
	public void operate() throws IOException {
		LocatedGeneDb chd2Sites = loadSiteTable("ENCODE.CHD2.sites.txt");
		LocatedGeneDb chd1Sites = loadSiteTable("ENCODE.CHD1.sites.txt");
		LocatedGeneDb yy1Sites = loadSiteTable("ENCODE.YY1.sites.txt");
		LocatedGeneDb ctcfSites = loadSiteTable("ENCODE.CTCF.sites.txt");
		
		LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		
		Map<LocatedGene, Set<LocatedGene>> chd2Promoter = getOverlappingPromoter(humanGenes, chd2Sites);
		Map<LocatedGene, Set<LocatedGene>> ctcfPromoter = getOverlappingPromoter(humanGenes, ctcfSites);
		Map<LocatedGene, Set<LocatedGene>> chd1Promoter = getOverlappingPromoter(humanGenes, chd1Sites);
		Map<LocatedGene, Set<LocatedGene>> yy1Promoter = getOverlappingPromoter(humanGenes, yy1Sites);
		
		// A peak at the promoters of several genes is added once, so the numerator printed below
		// counts distinct peaks, not gene-peak pairs.
		Set<LocatedGene> promoterChd2Peaks = new HashSet<LocatedGene>();
		for (LocatedGene target : chd2Promoter.keySet()) {
			promoterChd2Peaks.addAll(chd2Promoter.get(target));
		}
		
		// The non-promoter set starts as every CTCF peak and only becomes non-promoter after the
		// removeAll that follows.
		Set<LocatedGene> promoterCtcfPeaks = new HashSet<LocatedGene>(), nonPromoterCtcfPeaks = new HashSet<LocatedGene>();
		for (String chr : ctcfSites.getChrNames()) {
			nonPromoterCtcfPeaks.addAll(ctcfSites.getGenesByChr(chr));
		}
		for (LocatedGene target : ctcfPromoter.keySet()) {
			promoterCtcfPeaks.addAll(ctcfPromoter.get(target));
		}
		nonPromoterCtcfPeaks.removeAll(promoterCtcfPeaks);
		
		System.out.println(promoterChd2Peaks.size() + "/" + chd2Sites.size() + " CHD2 sites are on promtoters");
		System.out.println(promoterCtcfPeaks.size() + "/" + ctcfSites.size() + " CTCF sites are on promtoters");
		
		// Target transcripts whose promoter window holds both a CHD2 and a CTCF peak; the two
		// subtractions below give the transcripts with only one of them.
		Set<LocatedGene> commonTargets = CollectionUtil.getOverlap(chd2Promoter.keySet(), ctcfPromoter.keySet());
		
		System.out.println(commonTargets.size() + " common target transcripts");
		System.out.println(CollectionUtil.sizeOverlap(commonTargets, yy1Promoter.keySet()) + " of those also YY1");
		System.out.println(CollectionUtil.sizeOverlap(commonTargets, chd1Promoter.keySet()) + " of those also CHD1");
		
		Set<LocatedGene> chd2Only = CollectionUtil.getSubtraction(chd2Promoter.keySet(), ctcfPromoter.keySet());
		System.out.println(chd2Only.size() + " CHD2-only transcripts");
		System.out.println(CollectionUtil.sizeOverlap(chd2Only, yy1Promoter.keySet()) + " of those also YY1");
		System.out.println(CollectionUtil.sizeOverlap(chd2Only, chd1Promoter.keySet()) + " of those also CHD1");
		
		Set<LocatedGene> ctcfOnly = CollectionUtil.getSubtraction(ctcfPromoter.keySet(), chd2Promoter.keySet());
		System.out.println(ctcfOnly.size() + " CTCF-only transcripts");
		System.out.println(CollectionUtil.sizeOverlap(ctcfOnly, yy1Promoter.keySet()) + " of those also YY1");
		System.out.println(CollectionUtil.sizeOverlap(ctcfOnly, chd1Promoter.keySet()) + " of those also CHD1");
		
		// chd2Only is drawn from chd2Promoter's keys, so each get here returns a set.
		Set<LocatedGene> promoterChd2Only = new HashSet<LocatedGene>();
		for (LocatedGene gene : chd2Only) {
			promoterChd2Only.addAll(chd2Promoter.get(gene));
		}
		
		// Keys are CTCF peaks off every promoter that lie within 1000 of a CHD2-only promoter peak
		// without overlapping it.
		Map<LocatedGene, Set<LocatedGene>> specifics = getNearSites(promoterChd2Only, nonPromoterCtcfPeaks, 1000);
		System.out.println(specifics.size() + "/" + nonPromoterCtcfPeaks.size() + " specific candidates");
		
		BufferedWriter bw = OutputUtilities.openOutput("candidates.txt");
		for (LocatedGene specific : specifics.keySet()) {
			for (LocatedGene chd2Peak : specifics.get(specific)) {
				// The last column is the smaller gap between the two peaks' facing ends: CTCF at
				// 5500-5600 and CHD2 at 5000-5100 give min(600, 400) = 400.
				bw.write(specific.getPositionString() + "\t" + chd2Peak.getPositionString() + "\t" + Math.min(Math.abs(specific.getEnd() - chd2Peak.getStart()), Math.abs(chd2Peak.getEnd() - specific.getStart())) + "\n");
			}
		}
		bw.close();
	}

	
	/**
	 * The experiment table is read from a fixed gzip file whose row index is the experiment number
	 * and whose column 4 is the cell line. Rows of tableFile carry chromosome, start and end in
	 * columns 0 to 2, the factor in column 3, and comma-separated experiment numbers and scores in
	 * columns 6 and 7, paired by position.
	 */
	public void analyzeOverlaps(String tableFile, String query, String[] targets, String outBase) throws IOException {
		String[][] expTable = OutputUtilities.readStringTable("wgEncodeRegTfbsClusteredInputsV3.tab.gz", false, OutputUtilities.CompressionType.GZIP);
		
		// Groups experiment row indices by cell line so the second pass can keep just the
		// experiments of one cell line.
		Map<String, Set<Integer>> expMap = new HashMap<String, Set<Integer>>();
		for (int i = 0; i < expTable.length; i++) {
			String[] expRow = expTable[i];
			String cellLine = expRow[4];
			if (!expMap.containsKey(cellLine)) {
				expMap.put(cellLine, new TreeSet<Integer>());
			}
			expMap.get(cellLine).add(i);
		}
		
		String[][] table = OutputUtilities.readStringTable(tableFile, false);
		
		System.out.println("Loaded " + table.length + " lines");
		
		Set<String> myCellLines = new HashSet<String>();
		Map<String, LocatedGeneDb> mySites = new HashMap<String, LocatedGeneDb>();
		Map<String, Map<String, Map<Long, Map<GenePositionInfo, Integer>>>> mySiteMap = new HashMap<String, Map<String, Map<Long, Map<GenePositionInfo, Integer>>>>();
		
		// First pass: only rows of the query factor are indexed, once for each cell line among
		// their experiments.
		for (String[] row : table) {
			if (!row[3].equals(query)) {
				continue;
			}
			String[] scores = row[7].split(",");
			
			for (int ind = 0; ind < row[6].split(",").length; ind++) {
				String exp = row[6].split(",")[ind];
				Integer score = Integer.parseInt(scores[ind]);
				Integer expInd = Integer.parseInt(exp);
				String cellLine = expTable[expInd][4];
				
				if (!mySites.containsKey(cellLine)) {
					mySites.put(cellLine, new LocatedGeneDb(TaxonomyUniverse.getHuman()));
					mySiteMap.put(cellLine, new HashMap<String, Map<Long, Map<GenePositionInfo, Integer>>>());
				}
				
				// Each site is stored twice, in the cell line's LocatedGeneDb (whose size is the
				// denominator later) and in the cell line, chromosome and bin map with its score;
				// a start of 25,300 falls in bin 2.
				GenePositionInfo pos = new GenePositionInfo(row[0], Long.parseLong(row[1]), Long.parseLong(row[2]), '+');

				// sites are binned by 10kb windows of their start position
				long bin = pos.getStart() / 10000;
				
				mySites.get(cellLine).addGene(pos.getChromosome(), pos.getPositionString(), pos.getStart(), pos.getEnd(), '+',
						"", "", 0, 0, LincUtils.buildSingleExon(pos.getStart(), pos.getEnd()), null);
				
				if (!mySiteMap.get(cellLine).containsKey(pos.getChromosome())) {
					mySiteMap.get(cellLine).put(pos.getChromosome(), new HashMap<Long, Map<GenePositionInfo, Integer>>());
				}
				if (!mySiteMap.get(cellLine).get(pos.getChromosome()).containsKey(bin)) {
					mySiteMap.get(cellLine).get(pos.getChromosome()).put(bin, new HashMap<GenePositionInfo, Integer>());
				}
				mySiteMap.get(cellLine).get(pos.getChromosome()).get(bin).put(pos, score);
				myCellLines.add(cellLine);
			}
		}
		
		System.out.println(myCellLines);
		
		// Second pass, once per cell line: one summary file plus one file for each target factor
		// name.
		for (String cellLine : myCellLines) {
			System.out.println("Analyzing " + cellLine + " " + mySites.get(cellLine).size() + " peaks");
			
			BufferedWriter bw = OutputUtilities.openOutput(outBase + "." + cellLine + ".txt");
			BufferedWriter[] bwOv = new BufferedWriter[targets.length];
			for (int k = 0; k < bwOv.length; k++) {
				bwOv[k] = OutputUtilities.openOutput(outBase + "." + cellLine + "." + targets[k] + ".txt");
			}
			
			Set<Integer> myExps = expMap.get(cellLine);
			
			Map<String, Integer> countOverlap = new HashMap<String, Integer>(), countNoOverlap = new HashMap<String, Integer>();
			Map<String, Set<GenePositionInfo>> siteOverlap = new HashMap<String, Set<GenePositionInfo>>();
			
			// The opposite filter to the first pass: every factor except the query is tested.
			for (String[] row : table) {
				if (row[3].equals(query)) {
					continue;
				}
				String[] scores = row[7].split(",");

				// Here the loop runs over the score list, while the first pass runs over the
				// experiment list.
				for (int ind = 0; ind < scores.length; ind++) {
					String exp = row[6].split(",")[ind];
					Integer expInd = Integer.parseInt(exp);
					
					if (myExps.contains(expInd)) {
						// Factor key built from experiment-table columns 1, 2, 3 and 6; a target
						// only gets rows if its trimmed name equals this key.
						String factor = expTable[expInd][1] + "_" + expTable[expInd][2] + "_" + expTable[expInd][3] + "_" + expTable[expInd][6];
						int score = Integer.parseInt(scores[ind]);
						String chr = row[0];
						GenePositionInfo pos = new GenePositionInfo(row[0], Long.parseLong(row[1]), Long.parseLong(row[2]), '+');

						Map<GenePositionInfo, Integer> overlaps = new HashMap<GenePositionInfo, Integer>();
						// Bins one below to one above the row's start bin are searched, so a start
						// of 25,300 checks bins 1, 2 and 3; a query site whose start lies outside
						// those bins is not found.
						if (mySiteMap.get(cellLine).containsKey(chr)) {
							// only the first overlapping site in each neighbouring bin is taken
							for (long bin = pos.getStart() / 10000 - 1; bin <= pos.getStart() / 10000 + 1; bin++) {
								if (mySiteMap.get(cellLine).get(chr).containsKey(bin)) {
									for (GenePositionInfo sitePos : mySiteMap.get(cellLine).get(chr).get(bin).keySet()) {
										if (sitePos.getOverlap(pos) >= 1) {
											overlaps.put(sitePos, mySiteMap.get(cellLine).get(chr).get(bin).get(sitePos));
											break;
										}
									}
								}
							}
						}
						
						// Counts are per experiment entry, so one row seen in two experiments of
						// this cell line counts twice.
						if (!overlaps.isEmpty()) {
							CollectionUtil.incCountMap(countOverlap, factor);
							for (GenePositionInfo sitePos : overlaps.keySet()) {
								int siteScore = overlaps.get(sitePos);
								// Query-site score over this factor's score, e.g. 500 and 250 give
								// 2.00; float division means a zero score gives Infinity or NaN,
								// not an exception.
								float scoreRatio = (float) siteScore / (float) score;
								CollectionUtil.addToMultiMap(factor, sitePos, siteOverlap);
								
								for (int k = 0; k < targets.length; k++) {
									if (targets[k].trim().equals(factor.trim())) {
										bwOv[k].write(sitePos.getPositionString() + "\t" +
												pos.getPositionString() + "\t" + expInd + "\t" +
												siteScore + "\t" + score + "\t" + String.format("%3.2f", scoreRatio) + "\n");
									}
								}
							}
						} else {
							CollectionUtil.incCountMap(countNoOverlap, factor);
						}
					}
				}
			}
		
			// fracOverlap1 is the percent of this cell line's query peaks hit by the factor and
			// fracOverlap2 the percent of the factor's entries that hit a query peak; with 50 of
			// 200 peaks and 40 of 100 entries they are 25.00 and 40.00, and their geometric mean
			// 31.62.
			for (String factor : CollectionUtil.getUnion(countOverlap.keySet(), countNoOverlap.keySet())) {
				int nOverlap = countOverlap.containsKey(factor) ? countOverlap.get(factor) : 0;
				int nNoOverlap = countNoOverlap.containsKey(factor) ? countNoOverlap.get(factor) : 0;
				int nSiteOverlap = siteOverlap.containsKey(factor) ? siteOverlap.get(factor).size() : 0;
				float fracOverlap1 = (float) 100 * (float) nSiteOverlap / (float) mySites.get(cellLine).size();
				float fracOverlap2 = (float) 100 * (float) nOverlap / (float) (nOverlap + nNoOverlap);
				bw.write(factor + "\t" + nOverlap + "\t" + nNoOverlap + "\t" + String.format("%3.2f", fracOverlap1) + "\t" + String.format("%3.2f", fracOverlap2) + "\t" + String.format("%3.2f", Math.sqrt(fracOverlap1 * fracOverlap2)) + "\n");
			}
		
			bw.close();
			for (int k = 0; k < bwOv.length; k++) {
				bwOv[k].close();
			}
		}
	}
	
	/**
	 * bedFiles and names are paired by index, and the loop length comes from names.
	 */
	public void analyzeMousePromoters(String[] bedFiles, String[] names) throws IOException {
		LocatedGeneDb mouseGenes = AnalyzeDevelopmentalTFs.loadMouseGenes();
		
		for (int ind = 0; ind < names.length; ind++) {
			System.out.println("##### " + names[ind]);
			LocatedGeneDb peaks = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), bedFiles[ind], false, "\t");
			
			int allPromoterPeaks = 0, allNearPromoterPeaks = 0, allOtherPeaks = 0;
			
			Set<String> boundPromoterGenes = new HashSet<String>();
			Set<String> nearPromoterGenes = new HashSet<String>();
			
			for (String chr : CollectionUtil.getOverlap(peaks.getChrNames(), mouseGenes.getChrNames())) {
				for (LocatedGene peak : peaks.getGenesByChr(chr)) {
					boolean promoterPeak = false, nearPromoterPeak = false;
					for (LocatedGene gene : mouseGenes.getGenesByChr(chr)) {
						// A peak covering the 5' end marks the gene as bound and also as near;
						// continue skips the 500bp test, which would add nothing for that gene.
						if (peak.getOverlap(gene.get5End(), gene.get5End() + 1) > 0) {
							promoterPeak = true;
							boundPromoterGenes.add(gene.getIdentifier());
							nearPromoterGenes.add(gene.getIdentifier());
							continue;
						}
						if (peak.getOverlap(gene.get5End() - 500, gene.get5End() + 500) > 0) {
							nearPromoterPeak = true;
							nearPromoterGenes.add(gene.getIdentifier());
						}
					}
					
					// Each peak falls in exactly one class, with a hit at any gene's 5' end taking
					// precedence over a near hit.
					if (promoterPeak) {
						allPromoterPeaks++;
					} else if (nearPromoterPeak) {
						allNearPromoterPeaks++;
					} else {
						allOtherPeaks++;
					}
				}
			}
			
			System.out.println(String.format("%,d", allPromoterPeaks) + " promoter peaks");
			System.out.println(String.format("%,d", allNearPromoterPeaks) + " near-promoter peaks");
			System.out.println(String.format("%,d", allOtherPeaks) + " other peaks");

			System.out.println(String.format("%,d", boundPromoterGenes.size()) + " transcripts with bound promoter");
			System.out.println(String.format("%,d", nearPromoterGenes.size()) + " transcripts bound near promoter");
		}
	}
	
	/**
	 * Keeps at most one transcript per cluster of overlapping refseq transcripts, then writes the
	 * BED files, the per-exon-type BED files and an expression table.
	 */
	public void generateGeneSet() throws IOException {
		double minExp = 1;
		int p3dist = 200;
		int minLen = 10000;
		LocatedGeneDb refseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/examplelab/shared/data/mouse/mm9.refseq_genes.30062016.uniq.bed");
		LocatedGeneDb p3seq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/home/labs/examplelab/shared/data/mouse/mESC_3pseq.sum.bed", false, OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		LocatedGeneDb outGenes = new LocatedGeneDb(TaxonomyUniverse.getMouse());
		Map<String, String[]> r1exp = OutputUtilities.loadTableMap("/home/labs/examplelab/shared/data/mouse/LabData/NeuroDiff_direct_300915/RSEM_refseq_forwardProb_R1_Undifferentiated.isoforms.results", 1);
		
		for (String chr : refseq.getChrNames()) {
			// Clusters of overlapping transcripts on this chromosome; each cluster yields at most
			// one output gene.
			AbstractList<SortedSet<LocatedGene>> genes = LincUtils.clusterByOverlaps(refseq, chr, false);
			
			for (SortedSet<LocatedGene> cluster : genes) {
				AbstractList<LocatedGene> myGenes = new ArrayList<LocatedGene>();
				AbstractList<Double> myExp = new ArrayList<Double>();
				
				// A transcript is kept only if it spans at least minLen, appears in the expression
				// table, has coding exonic length and has column 6 of its expression row at least
				// minExp.
				for (LocatedGene gene : cluster) {
					if (gene.getEnd() - gene.getStart() < minLen) {
						continue;
					}
					if (!r1exp.containsKey(gene.getIdentifier())) {
						continue;
					}
					if (gene.getCDSExonicLength() == 0) {
						continue;
					}
					double exp = Double.parseDouble(r1exp.get(gene.getIdentifier())[6]);
					
					if (exp < minExp) {
						continue;
					}
					
					// Support requires a same-strand 3'-seq cluster overlapping p3dist on each
					// side of the 3' end, i.e. 400 bases around it.
					GenePositionInfo pos = new GenePositionInfo(chr, gene.get3End() - p3dist, gene.get3End() + p3dist, gene.getOrientation());
					boolean supported = false;
					for (LocatedGene p3clust : p3seq.getGenesByChr(chr)) {
						if (p3clust.getOrientation() != pos.getOrientation()) {
							continue;
						}
						
						if (pos.getOverlap(p3clust.getPosition()) > 0) {
							supported = true;
						}
					}
					if (supported) {
						myGenes.add(gene);
						myExp.add(exp);
					}
				}
				
				if (myExp.isEmpty()) {
					continue;
				}
				if (myExp.size() == 1) {
					outGenes.addGene(myGenes.get(0));
					continue;
				}
				
				// myGenes and myExp are filled together, so the index taken from the last entry of
				// the sortWithRanks result selects from myGenes the transcript at that position.
				int ranks[] = VecCalc.sortWithRanks(ListCalc.getDoubleArr(myExp));
				
				int ind = ranks[ranks.length - 1];
				outGenes.addGene(myGenes.get(ind));
			}
		}
		
		BufferedWriter bwExp = OutputUtilities.openOutput("mm9.mesc_refseq.exp.txt");
		LincUtils.writeBEDFile(outGenes, "mm9.mesc_refseq.bed", "");
		LincUtils.splitBEDExons(outGenes, "mm9.mesc_refseq.exons.bed");
		LincUtils.splitBEDExons(outGenes, "mm9.mesc_refseq.internal_exons.bed", LincUtils.ExonType.INTERNAL);
		LincUtils.splitBEDExons(outGenes, "mm9.mesc_refseq.last_exons.bed", LincUtils.ExonType.LAST);
		LincUtils.splitBEDExons(outGenes, "mm9.mesc_refseq.first_exons.bed", LincUtils.ExonType.FIRST);
		
		for (String chr : outGenes.getChrNames()) {
			for (LocatedGene gene : outGenes.getGenesByChr(chr)) {
				bwExp.write(gene.getIdentifier() + "\t" + r1exp.get(gene.getIdentifier())[6]);
				bwExp.write("\t" + gene.sizeExons());
				bwExp.write("\t" + gene.getExonicLength());
				// Genomic length minus exonic length, divided by the exon count in integer
				// arithmetic: 12,000 and 2,000 with 4 exons give 2,500.
				bwExp.write("\t" + (gene.getLength() - gene.getExonicLength()) / gene.sizeExons());
				
				
				bwExp.write("\n");
			}
		}
		bwExp.close();
	}
	
	/**
	 * args[0] picks the analysis and any unmatched value runs operate; list arguments are
	 * comma-separated, and calling without arguments throws.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeCHD2 script = new AnalyzeCHD2();
		
		if (args[0].equals("analyze_mouse_promoters")) {
			script.analyzeMousePromoters(args[1].split(","), args[2].split(","));
		} else if (args[0].equals("analyze_overlaps")) {
			script.analyzeOverlaps(args[1], args[2], args[3].split(","), args[4]);
		} else if (args[0].equals("build_genes")) {
			script.generateGeneSet();
		} else {
			script.operate();
		}
	}
}

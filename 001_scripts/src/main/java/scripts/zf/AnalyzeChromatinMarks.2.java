package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeChromatinMarks extends ScriptBase {
	
	// Splits the coding genes into equally sized bins by their 1dpf expression per exonic length
	public void generateExpressionBinsOfEnsemblGenes(int bins) throws IOException {
		// Only coding genes stay in this db, so expression rows for non-coding or unknown IDs are
		// dropped when looked up below.
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);
		
		String[][] expTab = OutputUtilities.readStringTable("zf/dr7_combinedExp.txt", true);
		// getLatestTableHeader reads the header of the last table read, so it must directly follow
		// the readStringTable call above. The header must contain "embryo_1dpf", or col24h is -1.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int col24h = headers.indexOf("embryo_1dpf");
		
		// ids and vals are parallel lists: both grow together, only for genes found in zfGenes, so
		// index k in one matches index k in the other.
		AbstractList<String> ids = new ArrayList<String>();
		AbstractList<Float> vals = new ArrayList<Float>();
		for (String[] row: expTab) {
			LocatedGene gene = zfGenes.getGeneByID(row[0]);
			if (gene != null) {
				ids.add(row[0]);
				vals.add(Float.parseFloat(row[col24h]) / gene.getExonicLength());
			}
		}
		
		LocatedGeneDb[] newDBS = new LocatedGeneDb[bins];
		for (int i=0; i < newDBS.length; i++) {
			newDBS[i] = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
		}
		
		// Each ranks[i] is an index into ids and vals, so position i in sorted order maps back to
		// a gene ID.
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(vals));
		// bins must be positive and at most the number of matched genes, because binS is the
		// divisor below. For example, 103 genes in 10 bins gives binS = 10. Indexes 100 to 102
		// give bin 10, which is clamped to 9, so the last bin holds 13 genes.
		int binS = ranks.length / bins;
		for (int i=0; i < ranks.length; i++) {
			int bin = i / binS;
			// The remainder goes to the last bin
			if (bin >= bins) {
				bin = bins - 1;
			}
			newDBS[bin].addGene(zfGenes.getGeneByID(ids.get(ranks[i])));
		}
		
		for (int i=0; i < newDBS.length; i++) {
			newDBS[i].writeTabDelimited("W:\\labuser\\zf\\annotations\\dr7.ens60_full.expBin." + i + ".txt");
		}
	}
	
	public void analyzeIntronicPositioning() throws IOException {
		
		TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfEns =  LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfEns.removeNonCoding(0);
		
		// The same db is passed as both the query loci and the reference; the identifier check
		// below keeps a gene from overlapping itself.
		analyzeIntronicPositioning(zfEns,zfEns);
		
	}
		
	public void analyzeIntronicPositioning(LocatedGeneDb lincs,
			LocatedGeneDb zfEns) throws IOException {
		
		// All counts and percentages are taken over the non-redundant loci, not over the input db.
		lincs = extractNonRedundantLoci(lincs);
		int intronicSense = 0;
		int intronicAntiSense = 0;
		int spliced = 0;
		int cdsOverlap = 0;
		
		for (String chr: lincs.getChrNames()) {
			for (LocatedGene linc: lincs.getGenesByChr(chr)) {
				if (linc.sizeExons() > 1) {
					spliced++;
				}
				
				boolean overlap = false;
				boolean sense = false;
				boolean exonOverlap = false;
				boolean cdsOverlapb = false;
				
				for (LocatedGene ens : zfEns.getGenesByChr(chr)) {
					if (linc.getIdentifier().equals(ens.getIdentifier())) {
						continue;
					}
					
					if (ens.getOverlap(linc.getPosition()) == 0) {
						continue;
					}
					overlap = true;
					sense |= ens.getOrientation() == linc.getOrientation();
					exonOverlap |= ens.getExonOverlap(linc.getStart(), linc.getEnd()) > 0;
					cdsOverlapb |= ens.getExonCDSOverlap(linc.getStart(), linc.getEnd()) > 0;
				}
				
				// A locus counts as intronic sense only if no overlapping gene touches it with an
				// exon and at least one overlaps on the same strand. It counts as intronic
				// antisense only if every overlapping gene is on the other strand and none
				// overlaps an exon. Exonic overlaps count as neither. The CDS count is kept apart
				// from this split.
				if (overlap) {
					if (sense || exonOverlap) {
						if (!exonOverlap && sense) {
							intronicSense ++;
							System.out.println("Sense\t" + linc.getName() + "\t" + linc.getPositionString());
						}
					} else {
						System.out.println("Antisense\t" + linc.getName() + "\t" + linc.getPositionString());
						intronicAntiSense++;				
					}
					
					if (cdsOverlapb) {
						cdsOverlap++;
					}
				}
			}
		}
		
		System.out.println(lincs.size() + " total");
		// The division is done in float, so an empty set prints NaN percentages instead of
		// throwing.
		System.out.println(spliced + "\tspliced\t" + String.format("%3.2f", 100 * (float) spliced / lincs.size()) + "%");
		System.out.println(intronicSense + "\tintronic sense\t" + String.format("%3.2f", 100 * (float) intronicSense / lincs.size()) + "%");
		System.out.println(intronicAntiSense + "\tintronic anti-sense\t" + String.format("%3.2f", 100 * (float) intronicAntiSense / lincs.size()) + "%");
		System.out.println(cdsOverlap + "\tcds overlap");
	}
	
	public void analyzeCPCAndBlastFilterResults() throws IOException {

		LocatedGeneDb zfLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.txt");
		LocatedGeneDb lincManual = initLincManual();
		LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(zfLincs);

		// This count is taken before the CPC coding loci are removed, so it reflects the v2 input.
		System.out.println(nonRedundantLincs.size() + " candididates from v2");
		
		Set<String> cpcCoding = new HashSet<String>();
		Set<String> cpcNonCoding = new HashSet<String>();
		
		String[][] resTab = OutputUtilities.readStringTable("W:\\labuser\\utils\\cpc-0.9-r2\\outlinc_all.txt", false);
		for (String[] tabRow: resTab) {
			String id = tabRow[0];			
			// The position string is the part of the ID before the first '|'. The '+' strand is
			// only used for the manual-annotation lookup.
			GenePositionInfo pos = new GenePositionInfo(id.split("\\|")[0], '+');
			String annot = getManualAnnot(pos, lincManual);
			
			// Any label in column 2 other than "coding" is counted as non-coding.
			if (tabRow[2].equals("coding")) {
				if (!annot.equals("")) {
					System.out.println(annot + " " + id);
				}	
				cpcCoding.add(id);
			} else {
				cpcNonCoding.add(id);
			}
		}
		
		System.out.println("CPC coding: " + cpcCoding.size());
		System.out.println("CPC noncoding: " + cpcNonCoding.size());

		Set<String> allCoding = new HashSet<String>();
		allCoding.addAll(cpcCoding);

		// Subtract the set of predicted coding lincs
		Set<LocatedGene> lincsToRemove = new HashSet<LocatedGene>();
		for (String coding: allCoding) {
			String id = coding.split("\\|")[0];
			LocatedGene linc = zfLincs.getGeneByID(id);
			// Coding IDs that are absent from zfLincs are ignored.
			if (linc == null) {
				continue;
			}
			lincsToRemove.add(linc);
		}
		
		System.out.println("Will remove " + lincsToRemove.size() + " lincRNAs");
		
		// zfLincs is changed in place, so the v3 files and the final count reflect the filtered
		// set.
		zfLincs.removeAll(lincsToRemove);
		System.out.println(zfLincs.size() + " lincRNA domains passed BLAST filtering");
		
		zfLincs.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
		LincUtils.writeBEDFile(zfLincs, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.bed", "");
		
		System.out.println("Non-redundant lincRNAs: " + extractNonRedundantLoci(zfLincs).size());
		
	}
	
	public void generateOverlaps(PeakCollection[] peakCols) {
		Set<String> allChrs = new HashSet<String>();
		
		for (PeakCollection peaks: peakCols) {
			allChrs.addAll(peaks.getChrNames());
		}

		Map<String,Integer> clusterCountMap = new HashMap<String,Integer>();
		
		for (String chrName: allChrs) {
			List<List<Peak>> clusters = new ArrayList<List<Peak>>();
			List<boolean[]> clusterFlags = new ArrayList<boolean[]>();

			for (int ind=0; ind < peakCols.length; ind++) {
				PeakCollection peaks = peakCols[ind];
				
				// Collecting into a set counts a peak only once, even if it is stored under
				// several keys.
				Set<Peak> chrPeaks = new HashSet<Peak>();
				if (!peaks.getChrNames().contains(chrName)) {
					continue;
				}
				
				for (long peakPos: peaks.getChrMap(chrName).keySet()) {
					chrPeaks.addAll(peaks.getChrMap(chrName).get(peakPos));
				}
				
				// Clustering is greedy. A peak joins the first cluster that holds any overlapping
				// peak, and clusters are never merged, so the result depends on iteration order.
				for (Peak peak: chrPeaks) {
					
					boolean match = false;
					for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
						List<Peak> cluster = clusters.get(clusterInd);
						
						for (Peak otherPeak: cluster) {
							// A peak on a different chromosome ends the scan of this cluster
							if (!(otherPeak.getPos().getChromosome().equals(peak.getPos().getChromosome()))) {
								break;
							}
		
							if (peak.getPos().getOverlap(otherPeak.getPos()) > 0) {
								match = true;
								break;
							}
						}

						if (match) {
							cluster.add(peak);
							// Each flag array has one slot per collection, in peakCols order.
							clusterFlags.get(clusterInd)[ind] = true;
							break;
						}
					}
					
					if (!match) {
						List<Peak> newCluster = new ArrayList<Peak>();
						newCluster.add(peak);
						clusters.add(newCluster);
						
						boolean[] flags = new boolean[peakCols.length];
						flags[ind] = true;
						clusterFlags.add(flags);
					}				
				}
				
				
			}
			
			
			for (boolean[] clusterFlag: clusterFlags) {
				// For example, with three collections, "TFT" marks a cluster with peaks from the
				// first and third. Counts add up over all chromosomes.
				String comb = "";
				for (boolean flag: clusterFlag) {
					comb += (flag ? "T" : "F");
				}
				CollectionUtil.incCountMap(clusterCountMap, comb);				
			}
		}
		
		// Print the table:
		for (String comb: clusterCountMap.keySet()) {
			System.out.println(comb + "\t" + String.format("%,d",clusterCountMap.get(comb)));
		}
	}
	
	
	public void complementSites() {

		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcatcgctaccgtacatgcatgtccatgtct-acgctggcactacaaatcccgccaccctaaagcaagcagatgaaactatacatcatttaatggaagacattggtgattttgttgtttttgcgaacaacttgtcacttgtttgtacaatatacatattcatctcaaaacaagacaa--agaaacaaatattgcacatttccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcaccactactggtcatgcatggttactata------------aa-------gttaaataagctaatgcacatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaactggtcacttgttcatacaatatacagtttggtc-aacaacatgacagtcaggatcaaatattgcacaaatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcgtcactactggtcatgcatggctacgataaatattggcaccac------tgctaaagaagctaatgcacatgagtctatacatctcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatatacatgttggt----caacatgacagtttagatcaaatattgcacagatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaggcgtcactactggtcatgcatggctactata------------ac-cgtcctgctaatcaagctaatgcgcatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatgtacagtttcgtc-aacaacatgacagttaggatcaaatattgcacaaatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcgtcactactggtcatgcatggctactata-atgttggcaccac-agtcctgctaaacaagctaatgcacatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatgtacagtttggtc-aacaacatgacagttaggatcaattattgcacaaatccc"));
	}
	
	public Set<LocatedGene> getAssociatedWith3PSeq(LocatedGeneDb zfGenes) throws IOException {
		Set<LocatedGene> all3PSeqGenes = new HashSet<LocatedGene>();
		
		for (String[] row: OutputUtilities.readStringTable("zf/3pseq_annot.txt",false)) {
			
			if (!zfGenes.getChrNames().contains(row[0])) {
				continue;
			}
			
			long pos = Long.parseLong(row[1]);
			
			for (LocatedGene gene: zfGenes.getGenesByChr(row[0])) {
				if (gene.getOrientation() != row[2].charAt(0)) {
					continue;
				}
				
				// For a '+' gene with its 3' end at 5000, positions 4901 to 5099 match here, and
				// 5000 to 7000 match through the downstream rule. Any other position matches only
				// if it lies inside an exon, with bounds inclusive.
				if (Math.abs(gene.get3End() - pos) < 100) {
					// The set records each gene once, however many rows hit it.
					all3PSeqGenes.add(gene);
				} else {
					// Downstream of the 3' end, within 2000 bp of the end
					if (gene.getOrientation() == '+' && (pos >= gene.get3End() && pos <= gene.get3End() +2000)) {
						all3PSeqGenes.add(gene);
					} else
					if (gene.getOrientation() == '-' && (pos <= gene.get3End() && pos >= gene.get3End() -2000)) {
						all3PSeqGenes.add(gene);
					} else {
					
						// Any exon
						for (long[] exon: gene.getExons()) {
							if (pos >= exon[0] && pos <= exon[1]) {
								all3PSeqGenes.add(gene);
							}
						}
					}
				}
			
			}
			
		}
		
		
		return all3PSeqGenes;
	}

	
	public AbstractList<AbstractList<LocatedGene>> clusterByOverlap(Set<LocatedGene> genes) {
		AbstractList<AbstractList<LocatedGene>> clusters = new ArrayList<AbstractList<LocatedGene>>();		
		// Greedy single pass with no merging: an item that bridges two existing clusters joins
		// only the first one.
		for (LocatedGene gene : genes) {
			boolean match = false;
			for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
				AbstractList<LocatedGene> cluster = clusters.get(clusterInd);
				for (LocatedGene otherGene: cluster) {
					// A gene on a different chromosome ends the scan of this cluster
					if (!(otherGene.getChrName().equals(gene.getChrName()))) {
						break;
					}

					if (gene.getPosition().getOverlap(otherGene.getPosition()) > 0) {
						match = true;
						break;
					}
				}

				if (match) {
					cluster.add(gene);
					break;
				}
			}
			
			if (!match) {
				AbstractList<LocatedGene> newCluster = new ArrayList<LocatedGene>();
				newCluster.add(gene);
				clusters.add(newCluster);
			}				
		}
		
		return clusters;
		
	}
	
	public Collection<AbstractList<GenePositionInfo>> clusterPositionsByOverlap(
			Set<GenePositionInfo> poses) {
		AbstractList<AbstractList<GenePositionInfo>> clusters = new ArrayList<AbstractList<GenePositionInfo>>();		
		for (GenePositionInfo pos : poses) {
			boolean match = false;
			for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
				AbstractList<GenePositionInfo> cluster = clusters.get(clusterInd);
				for (GenePositionInfo otherPos: cluster) {
					// A position on a different chromosome ends the scan of this cluster
					if (!(otherPos.getChromosome().equals(pos.getChromosome()))) {
						break;
					}

					if (pos.getOverlap(otherPos) > 0) {
						match = true;
						break;
					}
				}

				if (match) {
					cluster.add(pos);
					break;
				}
			}
			
			if (!match) {
				AbstractList<GenePositionInfo> newCluster = new ArrayList<GenePositionInfo>();
				newCluster.add(pos);
				clusters.add(newCluster);
			}				
		}
		
		return clusters;
	}

	public Set<String> getENSGs(Collection<LocatedGene> genes, Map<String, String> enst2ensg) {
		Set<String> outSet = new HashSet<String>();
		
		for (LocatedGene gene: genes) {
			// Identifiers without a mapping are dropped, and transcripts that map to the same gene
			// collapse to one entry.
			if (enst2ensg.containsKey(gene.getIdentifier())) {
				outSet.add(enst2ensg.get(gene.getIdentifier()));
			}
		}

		return outSet;
	}

}

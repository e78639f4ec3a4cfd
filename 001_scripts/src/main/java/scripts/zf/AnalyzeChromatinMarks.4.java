package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakUtilities;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {
	
	public static enum FlankCriterion {
		DISTANCE,
		CLOSEST,
		FLANKING,
	};

	public static enum RelativeOrientation { 
		DIVERGENT, 
		CONVERGENT,
		TANDEM_UPSTREAM,
		TANDEM_DOWNSTREAM,
		TANDEM,
	};

	public void analyzePeakStats(Map<Peak,Map<String,Set<LocatedGene>>> peakMap,
			PeakCollection peaks, String filename, LocatedGeneDb ensGenes, PeakCollection consVertebrate) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("Peak position\tTags\tMACS Score\tMACS FDR\tAnnotation\tAssociated IDs\n");
		Map<String,String> flankGenes = new HashMap<String, String>();

		AbstractList<Peak> nothing = new ArrayList<Peak>();

		// Coding genes
		// ----------------
		
		// TSS of gene in Ensembl
		AbstractList<Peak> ensemblCodingTSS = new ArrayList<Peak>();
		// TSS of a gene from RefSeq
		AbstractList<Peak> refseqCodingTSS = new ArrayList<Peak>();
		
		// Exon of Ensembl Coding Gene
		AbstractList<Peak> ensemblCodingExon = new ArrayList<Peak>();
		// Exon of RefSeq Coding Gene
		AbstractList<Peak> refseqCodingExon = new ArrayList<Peak>();
		
		// TSS of a gene predicted in other species
		AbstractList<Peak> otherCodingTSS = new ArrayList<Peak>();
		// Exon of a gene predicted in other species
		AbstractList<Peak> otherCodingExon = new ArrayList<Peak>();
		// Alternative promoters of known or predicted coding genes
		AbstractList<Peak> altPromoterCoding = new ArrayList<Peak>();
		
		// Known non-coding genes
		// ---------------
		AbstractList<Peak> knownNonCoding = new ArrayList<Peak>();
		
		// Predicted non-coding genes
		// ---------------
		AbstractList<Peak>  predictedNonCoding = new ArrayList<Peak>();
		
		// TSS of a transcript predicted by RNASeq
		AbstractList<Peak>  rnaseqPredicted = new ArrayList<Peak>();
		// TSS of a transcript predicted by ESTs
		AbstractList<Peak>  estPredicted = new ArrayList<Peak>();
		// Exon of a transcript predicted by ESTs or by RNA-Seq
		AbstractList<Peak>  predictedExon = new ArrayList<Peak>();

		int predictedCoding = 0;
		
		int totalPeaks = 0;
		for (String chr : peaks.getChrNames()) {
			for (Long l : peaks.getChrMap(chr).keySet()) {
				long bin = l.longValue();
				for (Peak peak : peaks.getChrMap(chr).get(bin)) {
					totalPeaks++;
					bw.write(peak.getPos().getPositionString() + "\t" + peak.getTags() + "\t" + peak.getScore() + "\t" + peak.getFdr());
					
					if (!peakMap.containsKey(peak)) {
						bw.write("\tNot associated with a transcript");
						nothing.add(peak);
					} else{
						Map<String,Set<LocatedGene>> myMap = peakMap.get(peak);
						// The order of this else-if chain sets priority. A peak matching several
						// keys lands only in the first matching category, so each peak is counted
						// once and the category lists never share a peak. Reordering the branches
						// changes the reported counts.
						if (myMap.containsKey("CodingEnsembl TSS")) {
							bw.write("\tTSS of Ensembl coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingEnsembl TSS", "Ensembl");
							ensemblCodingTSS.add(peak);
						} else if (myMap.containsKey("CodingRefSeq TSS")) {
							bw.write("\tTSS of a RefSeq coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingRefSeq TSS", "RefSeq");
							refseqCodingTSS.add(peak);
						} else if (myMap.containsKey("CodingEnsembl Exon")) {
							bw.write("\tExon of an Ensembl coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingEnsembl Exon", "Ensembl");
							ensemblCodingExon.add(peak);
						} else if (myMap.containsKey("CodingRefSeq Exon") || myMap.containsKey("CodingCodingRNASeq Exon")) {
							bw.write("\tExon of a RefSeq/RNA-Seq coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingRefSeq Exon", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingCodingRNASeq Exon", "RefSeq");
							refseqCodingExon.add(peak);
						} else if (myMap.containsKey("CodingOtherRefSeq TSS") || myMap.containsKey("CodingHumanProteins TSS")) {
							bw.write("\tTSS of a gene predicted in other species\t");
							otherCodingTSS.add(peak);
							writeIdsForPeakStatFile(bw, myMap, "CodingOtherRefSeq TSS","RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingHumanProteins TSS","HumanProtein");
						} else if (myMap.containsKey("CodingOtherRefSeq Exon") || myMap.containsKey("CodingHumanProteins Exon")) {
							bw.write("\tExon of a gene predicted in other species\t");
							otherCodingExon.add(peak);
							writeIdsForPeakStatFile(bw, myMap, "CodingOtherRefSeq Exon", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingHumanProteins Exon", "HumanProtein");
						} else if (myMap.containsKey("NonCodingRefSeq TSS") || myMap.containsKey("NonCodingEnsembl TSS")) {
							bw.write("\tExon of known noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingEnsembl TSS", "Ensembl");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRefSeq TSS", "RefSeq");
							knownNonCoding.add(peak);
						} else if (myMap.containsKey("NonCodingEnsembl Exon") || myMap.containsKey("NonCodingRefSeq Exon")) {
							bw.write("\tExon of known noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingEnsembl TSS", "Ensembl");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRefSeq TSS", "RefSeq");
							knownNonCoding.add(peak);
						} else if (myMap.containsKey("CodingCodingRNASeq TSS") || myMap.containsKey("NonCodingCodingESTs TSS") || myMap.containsKey("NonCodingNonCodingESTs TSS")) {
							bw.write("\tNovel promoter of a known or predicted protein coding gene (predicted based on RNASeq gene or EST cluster)\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingCodingRNASeq TSS", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingCodingESTs TSS", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingNonCodingESTs TSS", "ESTs");
							altPromoterCoding.add(peak);
						} else if (myMap.containsKey("NonCodingOtherRefSeq TSS")) {
							bw.write("\tTSS of a predicted noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRNASeqCoding", "RNASeq");
							predictedNonCoding.add(peak);
						} else if (myMap.containsKey("CodingNonCodingRNASeq TSS") || myMap.containsKey("NonCodingOtherRefSeq Exon") || myMap.containsKey("CodingNonCodingRNASeq Exon")) {
							bw.write("\tTSS or Exon of a predicted noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRNASeqCoding", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingOtherRefSeq", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingNonCodingRNASeq", "RNASeq");
							predictedNonCoding.add(peak);
						} else if (myMap.containsKey("CodingUnknownRNASeq TSS") || myMap.containsKey("NonCodingUnknownRNASeq TSS") || myMap.containsKey("NonCodingRNASeq TSS")) {
							bw.write("\tTSS of a transcript predicted by RNA-Seq\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingUnknownRNASeq TSS", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownRNASeq TSS", "RNASeq");
							rnaseqPredicted.add(peak);
						} else if (myMap.containsKey("CodingmRNA TSS") || myMap.containsKey("NonCodingUnknownESTs TSS")) {
							bw.write("\tTSS of a transcript predicted by ESTs\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownESTs TSS", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "CodingmRNA TSS", "mRNA");
							estPredicted.add(peak);
						} else if (myMap.containsKey("CodingmRNA Exon") || myMap.containsKey("NonCodingUnknownESTs Exon") || myMap.containsKey("CodingUnknownRNASeq Exon") || myMap.containsKey("NonCodingUnknownRNASeq Exon") || myMap.containsKey("NonCodingRNASeq Exon")) {
							bw.write("\tExon of a transcript predicted by ESTs or RNA-Seq\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingmRNA Exon", "mRNA");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownESTs Exon", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "CodingUnknownRNASeq Exon", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownRNASeq Exon", "RNASeq");
							predictedExon.add(peak);
						} else {
							// A peak whose map matches none of the keys is printed to stderr and
							// counted in no category, yet its row is still written, holding only
							// position, tags, score and FDR.
							System.err.println(myMap);
						}
					}
					bw.write("\n");
				}
			}
		}
		System.out.println(totalPeaks);

		OutputUtilities.writeConversionMap(flankGenes, filename + ".flankingGenes.txt");
		
		// Every category's percentage is taken over all peaks in the collection, not over the
		// annotated ones.
		reportPeakPositionStats("Ensembl/RefSeq coding TSS", CollectionUtil.getUnion(ensemblCodingTSS, refseqCodingTSS), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Ensembl/RefSeq coding exon", CollectionUtil.getUnion(ensemblCodingExon, refseqCodingExon), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Known or predicted by homology non-coding", CollectionUtil.getUnion(knownNonCoding, predictedNonCoding), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Alternative promoter of known protein-coding", altPromoterCoding, peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("TSS of a gene predicted by homology", otherCodingTSS, peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Exon of a predicted gene", CollectionUtil.getUnion(otherCodingExon, predictedExon), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("TSS of a predicted transcript", CollectionUtil.getUnion(estPredicted, rnaseqPredicted), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Not associated with a transcript", nothing, peaks.getPeakCount(), consVertebrate);
		
		bw.close();
	}
	
	protected void reportPeakPositionStats(String name, Collection<Peak> peaks, int totalCount, PeakCollection consVertebrate) {
		PeakCollection peakCol = new PeakCollection(peaks);
		Set<Peak> consPeaks = peakCol.getOverlappingPeaks(consVertebrate, 0.01, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0];
		// Both percentages use float division, so a zero denominator prints NaN or Infinity rather
		// than throwing. Example: 25 of 200 peaks prints "12.50".
		System.out.println(name + "\t" + peaks.size() + "\t" + String.format("%3.2f", (float)100*peaks.size()/(float)totalCount)
				+ "\t" + PeakUtilities.getAverageValue(peaks, Peak.PeakValue.SCORE) +
				"\t" + PeakUtilities.getAverageValue(peaks, Peak.PeakValue.LENGTH) + 
				"\t" + consPeaks.size() +
				"\t" + ((float)100*consPeaks.size()/(float)peakCol.getPeakCount()));
	}

	/**
	 * Collects genes on ref's chromosome closer than maxDist. DISTANCE keeps all of them, CLOSEST
	 * the single nearest, and FLANKING the nearest before (slot 0) and after (slot 1) ref. Results
	 * are appended to out and flankRelPos at matching indices.
	 */
	public static void findClosestGenes(LocatedGeneDb ensGenes, LocatedGene ref, long maxDist, AbstractList<LocatedGene> out, AbstractList<RelativePosition> flankRelPos, FlankCriterion crit, boolean distFromTSS, boolean allowOverlaps) {
		GenePositionInfo pos = ref.getPosition();
		// Starting at Long.MAX_VALUE lets the first candidate under maxDist always win its slot.
		long[] maxDists = new long[] { Long.MAX_VALUE, Long.MAX_VALUE };
		Map<LocatedGene,RelativePosition> outToAdd = new HashMap<LocatedGene, AnalyzeChromatinMarks.RelativePosition>();
		LocatedGene[] curFlank = new LocatedGene[2];
		
		for (LocatedGene ensGene : ensGenes.getGenesByChr(pos.getChromosome())) {
			// Get gene's orientation
			// Compute distance
			// If better than the best you've seen, record as best
			
			// Overlapping genes get distance 0 when allowed, and are skipped otherwise.
			long dist = -1;
			// Overlapping genes keep ind 0, so under FLANKING they compete for the "before" slot.
			int ind = 0;
			// Any gene overlapping ref, ref itself included if it is in the db, is skipped unless
			// allowOverlaps is set.
			if (pos.getOverlap(ensGene.getPosition()) > 0) { 
				if (allowOverlaps) {
					dist = 0;
				}  else {
					continue;
				}
			}else {
				// Distance from the nearer end of ref to the gene's 5' end. Example: ref 1000-2000
				// and 5' end at 2500 give 500.
				if (distFromTSS) dist = Math.min(Math.abs(pos.getStart() - ensGene.get5End()), Math.abs(pos.getEnd() - ensGene.get5End()));
				if (ensGene.getEnd() < pos.getStart()) { // gene lies before the reference
					// Edge-to-edge gap. Example: ref starting at 5000 and gene ending at 4200 give
					// 800.
					if (!distFromTSS) dist = pos.getStart() - ensGene.getEnd();
					ind = 0;
				} else if (ensGene.getStart() > pos.getEnd()) { // gene lies after the reference
					if (!distFromTSS) dist = ensGene.getStart() - pos.getEnd() ;
					ind = 1;
				}
			}
			RelativeOrientation relOrient = null;
			// Orientation is judged against ref's strand and by whether the gene starts after ref,
			// so the labels flip for a '-' strand ref.
			if (ensGene.getOrientation() == pos.getOrientation()) {
				if (ensGene.getStart() > pos.getStart()) 
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.TANDEM_UPSTREAM : RelativeOrientation.TANDEM_DOWNSTREAM;
				else 
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.TANDEM_DOWNSTREAM : RelativeOrientation.TANDEM_UPSTREAM;
			} else {
				if (ensGene.getStart() > pos.getStart()) {
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.CONVERGENT : RelativeOrientation.DIVERGENT;
				} else {
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.DIVERGENT : RelativeOrientation.CONVERGENT;
				}
			}
			RelativePosition relPos = new RelativePosition(relOrient, 0, dist);
			// The comparison is strict, so on equal distance CLOSEST and FLANKING keep the gene
			// seen first.
			if (dist < maxDist && (crit.equals(FlankCriterion.DISTANCE) || 
					(crit.equals(FlankCriterion.CLOSEST) && dist < maxDists[0]) || 
					(crit.equals(FlankCriterion.FLANKING) && dist < maxDists[ind]))) {
				
				
				switch (crit) {
				case DISTANCE:
					// Check how many genes there are between you and the gene
					int nBetween = 0;
						// Counts genes lying wholly between the two start coordinates. Genes
						// sharing the candidate's name or description are skipped, so they are not
						// counted as separate genes.
						for (LocatedGene thirdGene : ensGenes.getGenesByChr(pos.getChromosome())) { 
							if (ensGene == thirdGene || ensGene.getName().equals(thirdGene.getName()) || ensGene.getDescription().equals(thirdGene.getDescription()) ) continue;
							if (ensGene == ref || ensGene.getName().equals(ref.getName()) || ensGene.getDescription().equals(ref.getDescription())) continue;
							if (thirdGene.getStart() < Math.min(pos.getStart(), ensGene.getStart()) ||
									thirdGene.getEnd() > Math.max(pos.getStart(), ensGene.getStart()))
								continue;
							nBetween++;					
						}
					// distGenes is filled only under DISTANCE. Other criteria keep the value given
					// at construction.
					relPos.distGenes = nBetween;
					outToAdd.put(ensGene, relPos);
					break;
					
				case CLOSEST:
					// Clear old genes and add the new gene
					outToAdd.clear();
					outToAdd.put(ensGene, relPos);
					maxDists[0] = dist;
					break;
				case FLANKING:
					// A closer gene on the same side replaces the previous one in the result.
					if (curFlank[ind] != null) { // remove old gene
						outToAdd.remove(curFlank[ind]);							
					} 
					curFlank[ind] = ensGene;
					outToAdd.put(ensGene, relPos);
					maxDists[ind] = dist;
					break;
				}
			}
		}
		
		// HashMap iteration order is unspecified, so out is not sorted by distance. Only the index
		// pairing with flankRelPos holds.
		for (LocatedGene toAdd : outToAdd.keySet()) {
			out.add(toAdd);
			flankRelPos.add(outToAdd.get(toAdd));
		}
	}
	
	/**
	 * A peak may be added to both maps. A null map skips that kind of annotation.
	 */
	public void annotatePeaks (PeakCollection peaks, LocatedGeneDb refseqDB, long minTSSDist, Map<Peak,Set<LocatedGene>>tssGenes, Map<Peak,Set<LocatedGene>> exonGenes) {
		for (String chr : peaks.getChrNames()) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.getChrMap(chr);
			for (LocatedGene gene : refseqDB.getGenesByChr(chr)) {
				// Bins are 1,000,000 bp wide. Example: a gene at 2,400,000-3,100,000 covers bins
				// 2-3, and the loop scans bins 1-4.
				long startBin = gene.getStart()/1000000;
				long endBin = gene.getEnd()/1000000;
				
				// The TSS is the start on '+' and the end on any other strand.
				long tss = gene.getOrientation() == '+' ? gene.getStart() : gene.getEnd();
				
				// Scan the gene's bins plus one neighbouring bin on each side
				for (long bin = startBin - 1; bin <= endBin + 1; bin++) {
					AbstractList<Peak> list = chrMap.get(bin);
					if (list != null) {
						for (Peak peak : list) {
							// The peak end is exclusive here.
							boolean containsTSS = tss >= peak.getStart() && tss < peak.getEnd();
							// Measured to the nearer peak edge, strictly below minTSSDist.
							boolean closeToTSS = Math.min(Math.abs(peak.getStart() - tss), Math.abs(peak.getEnd() - tss)) < minTSSDist; 
							if (containsTSS || closeToTSS) {							
								if (tssGenes != null) {
									CollectionUtil.addToMultiMap(peak, gene, tssGenes);
								}
							}
							if (gene.getExonOverlap(peak.getStart(), peak.getEnd()) > 0) {
								if (exonGenes != null) {
									CollectionUtil.addToMultiMap(peak, gene, exonGenes);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Labels each RNA-seq gene by same-strand known genes whose exons overlap it. Any coding match
	 * makes it CODING, only non-coding matches make it NONCODING, and no match leaves it UNKNOWN.
	 */
	public LocatedGeneDb[] annotateRNASeqGenes(Species species, LocatedGeneDb[] knownGeneDBs, LocatedGeneDb rnaSeqGenes) {
		final int UNKNOWN = 0, CODING = 1, NONCODING = 2;
		LocatedGeneDb coding = new LocatedGeneDb(species);
		LocatedGeneDb noncoding = new LocatedGeneDb(species);
		LocatedGeneDb unknown = new LocatedGeneDb(species);
		
		for (String chr : rnaSeqGenes.getChrNames()) {
			for (LocatedGene gene : rnaSeqGenes.getGenesByChr(chr)) {
				int cat = UNKNOWN;
				SEARCH: for (LocatedGeneDb knownGeneDB : knownGeneDBs) {
					for (LocatedGene knownGene : knownGeneDB.getGenesByChr(chr)) {
						if (knownGene.getPosition().getOverlap(gene.getPosition()) > 0 &&
								knownGene.getOrientation() == gene.getOrientation()) {
							if (knownGene.getExonOverlap(gene) > 0) {
								// A positive CDS span marks a known gene as coding. A first coding
								// hit ends the search across all databases.
								if (knownGene.getCdsEnd() - knownGene.getCdsStart() > 0) {
									cat = CODING;
									break SEARCH;
								} else if (cat == UNKNOWN) {
									cat = NONCODING;
								}
							}
						}
					}
				}				
				
				switch (cat) {
				case CODING: coding.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				case NONCODING: noncoding.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				case UNKNOWN: unknown.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				}
			}
		}
		
		// Callers rely on this order: coding, noncoding, unknown.
		return new LocatedGeneDb[]{coding, noncoding, unknown};
	}


}

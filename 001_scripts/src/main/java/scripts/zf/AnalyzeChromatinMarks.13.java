package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakUtilities;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rna.PutativeDomain;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.LincUtils;

public class AnalyzeChromatinMarks extends ScriptBase {

	public void identifyDomains() throws IOException {
		final int minReads = 3;
		final int minReadsPerCluster = 2;
		final int maxDistBetweenClusters = 30;
		final int minLength = 750;

		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("zf/dr7.repeats.nosimple.bin");

		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin");
		otherGenes.removeNonCoding(100);
		removeOtherSingletons(otherGenes,300);

		Map<String, Map<Long, AbstractList<PolyARead>>> paReads = new HashMap<String, Map<Long, AbstractList<PolyARead>>>();
		// All three polyA files are merged into one map before clustering, so clusters pool reads
		// across samples.
		Analyze3PSeq.loadPolyAFromBed("zf/24h_pA.bed.gz", paReads);
		Analyze3PSeq.loadPolyAFromBed("zf/72h_pA.bed.gz", paReads);
		Analyze3PSeq.loadPolyAFromBed("zf/Adult_pA.bed.gz", paReads);
		Map<String, AbstractList<Set<PolyARead>>[]> clusters = new HashMap<String, AbstractList<Set<PolyARead>>[]>();
		Map<String, AbstractList<Long>[]> clusterPeaks = new HashMap<String, AbstractList<Long>[]>();
		// Fills clusters and clusterPeaks with per-strand lists for each chromosome. The returned
		// count is only printed.
		int totalPolyATotal = Analyze3PSeq.cluster3Ends(paReads, clusters, clusterPeaks, minReads, maxDistBetweenClusters, minReadsPerCluster);

		System.out.println(String.format("%,d", totalPolyATotal) + "\tpolyA clusters");
		Map<String, Set<Long>[]> known3ends = new HashMap<String, Set<Long>[]>();
		int totalKnown = 0;
		for (String[] row : OutputUtilities.readStringTable("lincs/dr7.knownEnds.txt", false)) {
			if (!known3ends.containsKey(row[0]))
				known3ends.put(row[0], new Set[] {new HashSet<Long>(), new HashSet<Long>()} );
			// Columns are chromosome, strand index and position. The strand index must be 0 or 1,
			// or the array lookup throws.
			known3ends.get(row[0])[Integer.parseInt(row[1])].add(Long.parseLong(row[2]));
			totalKnown++;
		}
		System.out.println(totalKnown + " PolyA sites are of known genes");
		LocatedGeneDb ensOrig = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseq = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_24h.txt", 10d, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_72h.txt", 10d, null, true);
		PeakCollection H3K4me3AdultHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_Adult.txt", 10d, null, true);
		refseq.removeNonCoding(200);
		ensOrig.removeNonCoding(200);

		LocatedGeneDb mrnaCoding = LocatedGeneDb.readBinary("zf/dr6.mrna.bin");
		filterWithCPCResults(mrnaCoding, "W:\\labuser\\utils\\cpc-0.9-r2\\outmrna_all.txt");

		identifyPutativeDomains(new PeakCollection[] {H3K4me324hHQ, H3K4me372hHQ, H3K4me3AdultHQ}, clusters, clusterPeaks, known3ends,
				new LocatedGeneDb[] {ensOrig, otherGenes, refseq}, repeats, minLength);
	}

	public void identifyPutativeDomains(PeakCollection[] h3k4s, Map<String, AbstractList<Set<PolyARead>>[]> clusters,
		Map<String, AbstractList<Long>[]> clusterPeaks, Map<String, Set<Long>[]> known3ends, LocatedGeneDb[] knownGenes,
		Map<String, Map<Long, AbstractList<long[]>>> repeats, int minLength) throws IOException {
		int nPossiblePeaks = 3;
		long maxLen = 100000;
		long minLen = 1000;
		int totalPutativeDomains = 0;
		int totalWhichOverlap = 0;
		int putativeLincs = 0;
		int overlappingGenes = 0;
		
		AbstractList<PutativeDomain> putativeLincDomains = new ArrayList<PutativeDomain>();
		AbstractList<PutativeDomain> geneOverlappingDomains = new ArrayList<PutativeDomain>();
		
		// Chromosomes come from the peak collections. Those without polyA clusters are skipped,
		// and clusters is assumed to hold every chromosome that clusterPeaks holds.
		for (String chr : PeakUtilities.getChrs(h3k4s)) {
			if (!clusterPeaks.containsKey(chr)) 
				continue;
			// strandind 0 is '+' and 1 is '-', matching the indices of known3ends, clusters and
			// clusterPeaks.
			for (int strandind = 0; strandind <= 1; strandind++) {
				AbstractList<Integer> totalPolyAs = new ArrayList<Integer>();
				Map<Set<PolyARead>, AbstractList<long[]>> endPointToProperPeaks = new HashMap<Set<PolyARead>, AbstractList<long[]>>();
				Map<Set<PolyARead>, AbstractList<long[]>> endPointToFiltered = new HashMap<Set<PolyARead>, AbstractList<long[]>>();
				for (int endPointInd = 0; endPointInd < clusterPeaks.get(chr)[strandind].size(); endPointInd++) {
					long endPoint = clusterPeaks.get(chr)[strandind].get(endPointInd);
					if ((chr.equals("chr1")) && (endPoint > 761321) && (endPoint < 763481)) {
						int i = 1;
					}
					// Endpoints at a known 3' end on this strand, or overlapping a repeat, are
					// skipped, so they never get a cluster entry or domain.
					if ((known3ends.containsKey(chr) && known3ends.get(chr)[strandind].contains(endPoint)) ||
						LincUtils.isRepeatOverlapping(chr, endPoint, repeats))
						continue;
					GenePositionInfo endPos = new GenePositionInfo(chr, endPoint, endPoint, strandind == 0 ? '+' : '-');
					AbstractList<Peak> closestPeaks = new ArrayList<Peak>();
					for (int k = 0; k < h3k4s.length; k++) {
						closestPeaks.addAll(h3k4s[k].findClosestUpStreamPeaks(endPos, 0, 0, Long.MAX_VALUE, nPossiblePeaks));
					}
					AbstractList<Peak> candidatePeaks = PeakUtilities.clusterPeaks(closestPeaks);
					AbstractList<long[]> properCandidates = new ArrayList<long[]>();
					AbstractList<long[]> filteredCandidates = new ArrayList<long[]>();
					for (Peak candidate : candidatePeaks) {
						// The peak summit must lie upstream of the polyA endpoint on the
						// endpoint's strand. Summit equal to the endpoint is still accepted.
						if (((endPos.getOrientation() == '+') && (candidate.getSummitPos() > endPoint)) || 
							(((endPos.getOrientation() == '-') && (candidate.getSummitPos() < endPoint)))) {
							continue;
						}
						// The 5' end is the peak edge farther from the endpoint and the promoter
						// end is the nearer edge. For example, on '+' a peak at 10,000-11,000 with
						// endpoint 15,000 gives 5' end 10,000, promoter end 11,000 and span 5,000.
						long putative5End = (strandind == 0) ? candidate.getStart() : candidate.getEnd();
						long putativePromoterEnd = (strandind == 0) ? candidate.getEnd() : candidate.getStart();
						// The span from the 5' end to the endpoint must be at least minLength (750
						// from identifyDomains) and at most maxLen (100,000).
						if ((Math.abs(putative5End - endPoint) < minLength) || (Math.abs(putative5End - endPoint) > maxLen))
							continue;
						//look for a known gene whose exons overlap the domain
						
						LocatedGene overlapsGene = null;
						// domainPos covers the whole peak, while minDomainPos starts at the
						// promoter end. The antisense coding check uses only minDomainPos.
						GenePositionInfo domainPos = new GenePositionInfo(chr, Math.min(putative5End, endPoint), Math.max(putative5End, endPoint), strandind == 0 ? '+' : '-');
						GenePositionInfo minDomainPos = new GenePositionInfo(chr, Math.min(putativePromoterEnd, endPoint), Math.max(putativePromoterEnd, endPoint), strandind == 0 ? '+' : '-');
						for (LocatedGeneDb db : knownGenes) {
							for (LocatedGene gene : db.getGenesByChr(chr)) { 
								if ((gene.getOverlap(domainPos) > 0) && 
									(gene.getExonOverlap(domainPos.getStart(), domainPos.getEnd()) > 0)) {
									if (gene.getCdsEnd() - gene.getCdsStart() > 0) {  //if the gene is identified as coding
										// A coding gene on the same strand whose exons overlap the
										// domain by under 50 bp does not count as an overlap. The
										// search simply moves to the next gene.
										if ((gene.getOrientation() == domainPos.getOrientation()) && 
												(gene.getExonOverlap(domainPos.getStart(), domainPos.getEnd()) < 50)) {
											//small exon overlap on the same strand is tolerated
											continue;
										}
										// When an antisense coding gene has no coding exon
										// overlap, putative5End and domainPos are shrunk to its
										// CDS edge. Later genes are then tested against the
										// trimmed domainPos, but minDomainPos is not trimmed.
										if ((gene.getOrientation() != domainPos.getOrientation()) && 
												(gene.getExonCDSOverlap(minDomainPos.getStart(), minDomainPos.getEnd()) == 0)) { 
											//antisense without coding overlap: trim the domain at the CDS boundary
											if ((gene.getOrientation() == '+') && (domainPos.getStart() < gene.getCdsStart()) && (domainPos.getEnd() > gene.getCdsStart()) ) {
												putative5End = Math.min(putative5End, gene.getCdsStart());
												putativePromoterEnd = Math.min(putativePromoterEnd, gene.getCdsStart());
												domainPos.setEnd(putative5End);
											}
											else if ((gene.getOrientation() == '-') && (domainPos.getStart() < gene.getCdsEnd()) && (domainPos.getEnd() > gene.getCdsEnd()) ) {
												putative5End = Math.max(gene.getCdsEnd(), putative5End);
												putativePromoterEnd = Math.max(putativePromoterEnd, gene.getCdsEnd());
												domainPos.setStart(putative5End);
											}
											continue;
										}
									}
									// Any other exon-overlapping gene, including every noncoding
									// one, marks the candidate as overlapping. The first such gene
									// ends the search in all databases.
									overlapsGene = gene;
									totalWhichOverlap++;
									break;
								}
							}
							if (overlapsGene != null)
								break;
						}
						// clusters and clusterPeaks are parallel per chromosome and strand, so
						// endPointInd picks the read set for this endpoint.
						Set<PolyARead> cluster = clusters.get(chr)[strandind].get(endPointInd);
						int totalClusterReads = PolyARead.getTotalReads(cluster);
							// The stored array is {5' end, promoter end, score truncated to long},
							// using the possibly trimmed ends.
							if (overlapsGene == null) {
								totalPutativeDomains++;
								totalPolyAs.add(totalClusterReads);
								properCandidates.add(new long[] {putative5End, putativePromoterEnd, (long) candidate.getScore()});
								putativeLincs++;
								if (putativeLincs % 100 == 0) {
									System.out.println(putativeLincs);
								}
							} else {
								filteredCandidates.add(new long[] {putative5End, putativePromoterEnd, (long) candidate.getScore()});
								overlappingGenes++;
							}
					}
					// Only endpoints with at least one candidate get an entry. Entries are keyed
					// by the cluster's read set.
					if (!properCandidates.isEmpty())
						endPointToProperPeaks.put(clusters.get(chr)[strandind].get(endPointInd), properCandidates);
					if (!filteredCandidates.isEmpty())
						endPointToFiltered.put(clusters.get(chr)[strandind].get(endPointInd), filteredCandidates);
				}
				// Proper and filtered candidates are turned into domains separately for each
				// strand. Each domain gets reduceBelowFraction(0.1f) before it is collected.
				AbstractList<PutativeDomain> domains = PutativeDomain.generateDomains(endPointToProperPeaks, strandind);
				for (PutativeDomain domain : domains) {
					domain.reduceBelowFraction(0.1f);
					putativeLincDomains.add(domain);
				}
				AbstractList<PutativeDomain> fitlteredOutDomains = PutativeDomain.generateDomains(endPointToFiltered, strandind);
				for (PutativeDomain domain : fitlteredOutDomains) {
					domain.reduceBelowFraction(0.1f);
					geneOverlappingDomains.add(domain);
				}
			}
		}
		
		System.out.println(putativeLincDomains.size() + " putative lincRNA domains contructed from " + putativeLincs);
		System.out.println(geneOverlappingDomains.size() + " domains excluded due to overlaps constructed from " + overlappingGenes);
		BufferedWriter bwDomains = OutputUtilities.openOutput("lincs/dr7.zfPutativeDomains.txt");
		BufferedWriter bwFiltered = OutputUtilities.openOutput("lincs/dr7.filteredOutDomains.txt");
		BufferedWriter bwDomainsBED = OutputUtilities.openOutput("W:\\ucsctracks\\dr7\\dr7.zfPutativeDomains.bed");
		BufferedWriter bwFilteredBED = OutputUtilities.openOutput("W:\\ucsctracks\\dr7\\dr7.filteredOutDomains.bed");
		for (PutativeDomain domain : putativeLincDomains) {
			domain.writeLine(bwDomains);
			domain.writeBED(bwDomainsBED, minLen);
		}
		for (PutativeDomain domain : geneOverlappingDomains) {
			domain.writeLine(bwFiltered);
			domain.writeBED(bwFilteredBED, minLen);
		}
		bwDomains.close();
		bwFiltered.close();
		bwDomainsBED.close();
		bwFilteredBED.close();
		System.out.println(totalWhichOverlap + " domains overlap genes");
		System.out.println(totalPutativeDomains + " domains novel");
	}

	/**
	 * Clips each exon to domainPos. For example, with domain 100-500, exon 50-200 becomes 100-200
	 * and exon 300-600 becomes 300-500. Exons ending at or before the domain start are dropped
	 * along with their flag.
	 */
	public static void trimExons(AbstractList<long[]> newExons, AbstractList<Boolean> connectedToNext, AbstractList<long[]> finalExons, AbstractList<Boolean> finalConnectedToNext, GenePositionInfo domainPos) {
		for (int exonInd = 0; exonInd < newExons.size(); exonInd++) {
			long[] exon = newExons.get(exonInd);
			boolean isConnected = connectedToNext.get(exonInd);
			if (exon[0] > domainPos.getStart()) {
				if (exon[1] <= domainPos.getEnd())
					finalExons.add(exon);
				else if (exon[0] < domainPos.getEnd())
					finalExons.add(new long[] {exon[0], Math.min(exon[1], domainPos.getEnd())});
				finalConnectedToNext.add(isConnected);
			}
			else if (exon[1] > domainPos.getStart()) {
				if (exon[1] <= domainPos.getEnd())
					finalExons.add(new long[] {domainPos.getStart(), exon[1]});
				else
					finalExons.add(new long[] {domainPos.getStart(), domainPos.getEnd()});
				finalConnectedToNext.add(isConnected);
			}
		}
	}

	public AbstractList<long[]> buildSingleExon(long start, long end) {
		AbstractList<long[]> out = new ArrayList<long[]>();
		out.add(new long[] { start, end });
		return out;
	}

	//builds a single-exon gene model for every promoter/polyA pair of each putative domain
	protected void loadPutativeDomains(String inputFile, Map<String, AbstractList<AbstractList<LocatedGene>>> geneDB) throws IOException {
		String[][] putativeDomains = OutputUtilities.readStringTable(inputFile, true);
		int totalStarting = 0;
		for (String[] row : putativeDomains) {
			String chr = row[0];
			if (!geneDB.containsKey(row[0]))
				geneDB.put(row[0], new ArrayList<AbstractList<LocatedGene>>());
			AbstractList<LocatedGene> chrDomains = new ArrayList<LocatedGene>();
			// row[1] and row[2] are parallel ';' lists of "position|score", so row[2] needs at
			// least as many tokens as row[1].
			String[] startToks = row[1].split(";");
			String[] start2Toks = row[2].split(";");
			for (int startInd = 0; startInd < startToks.length; startInd++) {
				String startTok = startToks[startInd];
				String start2Tok = start2Toks[startInd];
				long prom = Long.parseLong(startTok.split("\\|")[0]);
				long prom2 = Long.parseLong(start2Tok.split("\\|")[0]);
				float startScore = Float.parseFloat(startTok.split("\\|")[1]);
				// Every promoter is paired with every polyA site. For example, 2 promoters and 3
				// sites give up to 6 single-exon models.
				for (String endTok : row[3].split(";")) {
					long pas = Long.parseLong(endTok.split("\\|")[0]);
					float endScore = Float.parseFloat(endTok.split("\\|")[1]);
					// Pairs whose polyA site lies upstream of the promoter on the row's strand
					// (row[5]) are dropped.
					if (((row[5].charAt(0) == '+') && (pas < prom)) ||
						((row[5].charAt(0) == '-') && (pas > prom)))
						continue;
					long start = Math.min(prom, pas);
					long end = Math.max(prom, pas);
					AbstractList<long[]> exons = new ArrayList<long[]>();
					exons.add(new long[] {start, end});
					GenePositionInfo pos = new GenePositionInfo(chr, start, end, row[5].charAt(0));
					HashMap<String, String> props = new HashMap<String, String>();
					// The position string serves as the identifier, and CDS bounds are -1.
					LocatedGene newGene = new LocatedGene(pos.getPositionString(), pos, "-", "-" ,-1, -1, exons, props);
					newGene.setProp("H3K4", String.valueOf(startScore));
					newGene.setProp("PAS", String.valueOf(endScore));
					newGene.setProp("H3K4_end", String.valueOf(prom2));
					chrDomains.add(newGene);
					totalStarting++;
				}
			}
			// All models from one row form one inner list, so each domain's alternatives stay
			// grouped.
			geneDB.get(chr).add(chrDomains);
		}
		System.out.println("Starting with " + String.format("%,d", totalStarting) + " putative domains");
	}
	
	/**
	 * Collects exons longer than 1000 bp as strandless ('*') single-exon genes named
	 * "<id>_exon<index>".
	 */
	protected LocatedGeneDb generateTerminalExonDB(Species zf, LocatedGeneDb cuffModels, boolean terminalOnly) {
		LocatedGeneDb longTerminalExons = new LocatedGeneDb(zf);
		for (String chr : cuffModels.getChrNames()) {
			for (LocatedGene gene : cuffModels.getGenesByChr(chr)) {
				if ((gene.getIdentifier().equals("CUFF.935181.1|9.770329")) ||
					gene.getOverlap(11281885, 11281910) > 0) {
					int i = 1;
				}
				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					// With terminalOnly, only the first and last exons are kept; a single-exon
					// gene's only exon counts as both.
					if ((terminalOnly) && (exonInd != 0) && (exonInd != gene.sizeExons() - 1))
						continue;
					if (gene.getExon(exonInd)[1] - gene.getExon(exonInd)[0] > 1000) {
						long[] exon = gene.getExon(exonInd);
						longTerminalExons.addGene(new LocatedGene(gene.getIdentifier() + "_exon" + exonInd, 
								new GenePositionInfo(chr, exon[0], exon[1], '*'), "-", "-", 0, 0, buildSingleExon(exon[0], exon[1]), new HashMap<String, String>()));
					}
				}
			}
		}
		return longTerminalExons;
	}
	
	
}

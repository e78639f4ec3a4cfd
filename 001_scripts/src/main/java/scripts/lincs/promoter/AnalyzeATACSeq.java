/*
 * Classifies ATAC-seq peaks against a transcript annotation, or picks long peaks that lie outside
 * genes and upstream of gene 5' ends. main chooses the mode from its first argument.
 * "analyze_peaks" loads a GTF through LincUtils, which also fills a gene-id-to-transcripts map,
 * and a peak BED; analyzePeaks then writes a per-peak report and a per-gene report.
 * "find_large_upstream" passes paths and two integer limits to findLargeUpstreamPeaks. The joining
 * helpers turn id sets into the semicolon-separated columns, and analyzePeaks fills its per-gene
 * catalogues during the peak pass, reading them only after the peak file is closed.
 */
package scripts.lincs.promoter;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class AnalyzeATACSeq extends ScriptBase {

	/**
	 * Joins in the collection's iteration order, so a TreeSet input comes out sorted, e.g.
	 * {"g2","g1"} gives "g1;g2"; an empty collection gives an empty string.
	 */
	protected String buildIdString(Collection<String> geneIds) {
		if(geneIds.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer();
		for(String item : geneIds) {
			if(sb.length() > 0)
				sb.append(';');
			sb.append(item);
		}
		return sb.toString();
	}
	
	/**
	 * Same joining as buildIdString, but each element contributes its identifier.
	 */
	protected String buildIdStringForGenes(Collection<LocatedGene> genes) {
		if(genes.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer();
		for(LocatedGene item : genes) {
			if(sb.length() > 0)
				sb.append(';');
			sb.append(item.getIdentifier());
		}
		return sb.toString();
	}
	
	
	/**
	 * Looks each id up in the symbol map, drops ids with no symbol, and collects symbols in a
	 * TreeSet, so ids sharing a symbol give it once and the result is sorted; it can be empty even
	 * for a non-empty id set.
	 */
	protected String buildSymbolString(Collection<String> geneId, Map<String,String> byGeneId) {
		if(geneId.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer();
		Set<String> symbols = new TreeSet<String>();
		for(String item : geneId) {
			String symbol = byGeneId.get(item);
			if(symbol == null)
				continue;
			symbols.add(symbol);
		}
		for(String symbol : symbols) {
			if(sb.length() > 0)
				sb.append(';');
			sb.append(symbol);
		}
		return sb.toString();
	}
	
	
	/**
	 * Each peak gets exactly one class, chosen by priority: core promoter, extended promoter,
	 * overlap with a transcript body, and only if none of those match on the chromosome, the
	 * transcript with the nearest 5' end.
	 */
	public void analyzePeaks(LocatedGeneDb transcriptome, Map<String, Set<LocatedGene>> geneToTrans, LocatedGeneDb atacPeaks, String outBase) throws IOException {
		// Keyed by gene_id from transcript records, so later transcripts of the same gene
		// overwrite earlier ones; genes without gene_name get no entry and later lookups return
		// null.
		Map<String,String> geneIdToSymbol = new HashMap<String,String>();
		for(LocatedGene gene : transcriptome.getAllGenes()) {
			if(gene.getProp("gene_name") == null)
				continue;
			geneIdToSymbol.put(gene.getProp("gene_id"), gene.getProp("gene_name"));
		}
		
		// Windows are centred on each transcript's 5' end: a 5' end at 10,000 gives a core window
		// of 9,700 to 10,300 and an extended window of 8,000 to 12,000.
		int coreThres = 300;
		int extendedThres = 2000;
		
		BufferedWriter bwPeak = OutputUtilities.openOutput(outBase + ".peakInfo.txt");
		bwPeak.write("Peak\tType\tIDs\tSymbols\n");
		
		// Multimaps from gene id to the peaks placed in each class, filled as peak lines are
		// written.
		Map<String, Set<LocatedGene>> geneIdsToCorePromoterPeaks = new HashMap<String,Set<LocatedGene>>();
		Map<String, Set<LocatedGene>> geneIdsToExtendedPromoterPeaks = new HashMap<String,Set<LocatedGene>>();
		Map<String, Set<LocatedGene>> geneIdsToOverlappingPeaks = new HashMap<String,Set<LocatedGene>>();
		Map<String, Set<LocatedGene>> geneIdsToClosestPeaks = new HashMap<String,Set<LocatedGene>>();
		
		for(String chr : atacPeaks.getChrNames()) {
			System.out.println(chr);
			for(LocatedGene atacPeak : atacPeaks.getGenesByChr(chr)) {
				Set<String> corePromoterOfIds = new TreeSet<String>();
				Set<String> extendedPromoterOfIds = new TreeSet<String>();
				Set<String> overlappingOfIds = new TreeSet<String>();
				// minDist still at MAX_VALUE after the loop means no transcript reached the
				// closest-gene branch, e.g. the chromosome has no transcripts.
				int minDist = Integer.MAX_VALUE;
				LocatedGene closestGene = null;
				for(LocatedGene gene : transcriptome.getGenesByChr(chr)) {
					// The else-if chain puts each transcript in only its highest-priority set for
					// this peak, but different transcripts of one gene can land in different sets;
					// only the first non-empty set is reported below.
					if(atacPeak.getOverlap(gene.get5End() - coreThres, gene.get5End() + coreThres) > 0) {
						corePromoterOfIds.add(gene.getProp("gene_id"));
					}
					else if(atacPeak.getOverlap(gene.get5End() - extendedThres, gene.get5End() + extendedThres) > 0) {
						extendedPromoterOfIds.add(gene.getProp("gene_id"));
					}
					else if(atacPeak.getOverlap(gene.getPosition()) > 0) {
						overlappingOfIds.add(gene.getProp("gene_id"));
					}
					else {
						// Distance is taken from the peak start to the 5' end whatever the strand,
						// e.g. 5' end 5,000 and peak start 7,500 give 2,500.
						int dist = (int)Math.abs(gene.get5End() - atacPeak.getStart());
						// Strict comparison keeps the first transcript seen when two are equally
						// close.
						if(dist < minDist) {
							minDist = dist;
							closestGene = gene;
						}
					}
				}

				// A peak matching no branch gets a line with only its identifier and no type
				// columns.
				bwPeak.write(atacPeak.getIdentifier());
				if (!corePromoterOfIds.isEmpty()) {
					bwPeak.write("\tCorePromoter");
					bwPeak.write("\t" + buildIdString(corePromoterOfIds));
					bwPeak.write("\t" + buildSymbolString(corePromoterOfIds, geneIdToSymbol));
					
					//Map the catalogues
					for(String geneId : corePromoterOfIds) {
						CollectionUtil.addToMultiMap(geneId, atacPeak, geneIdsToCorePromoterPeaks);
					}
				}
				else if (!extendedPromoterOfIds.isEmpty()) {
					bwPeak.write("\tExtendedPromoter");
					bwPeak.write("\t" + buildIdString(extendedPromoterOfIds));
					bwPeak.write("\t" + buildSymbolString(extendedPromoterOfIds, geneIdToSymbol));
					
					//Map the catalogues
					for(String geneId : extendedPromoterOfIds) {
						CollectionUtil.addToMultiMap(geneId, atacPeak, geneIdsToExtendedPromoterPeaks);
					}
				}
				else if (!overlappingOfIds.isEmpty()) {
					bwPeak.write("\tOverlaps");
					bwPeak.write("\t" + buildIdString(overlappingOfIds));
					bwPeak.write("\t" + buildSymbolString(overlappingOfIds, geneIdToSymbol));
					
					//Map the catalogues
					for(String geneId : overlappingOfIds) {
						CollectionUtil.addToMultiMap(geneId, atacPeak, geneIdsToOverlappingPeaks);
					}
				}
				else if (minDist < Integer.MAX_VALUE) {
					bwPeak.write("\tClosest");
					bwPeak.write("\t" + closestGene.getProp("gene_id"));
					// A closest gene without gene_name writes the text "null".
					bwPeak.write("\t" + closestGene.getProp("gene_name"));

					//Map the catalogues
					CollectionUtil.addToMultiMap(closestGene.getProp("gene_id"), atacPeak, geneIdsToClosestPeaks);
				}
				
				bwPeak.write("\n");
			}
		}
		bwPeak.close();
		
		BufferedWriter bwGene = OutputUtilities.openOutput(outBase + ".geneInfo.txt");
		bwGene.write("ID\tSymbol\tPosition\tNCorePeaks\tCorePeaks\tNExtendedPeaks\tExtendedPeaks\tNOverlappingPeaks\tOverlappingPeaks\tNClosestPeaks\tClosestPeaks\n");
		// Iterates every gene from the annotation map, so genes with no peaks still get a line;
		// HashMap order leaves line order unspecified.
		for(String geneId : geneToTrans.keySet()) {
			bwGene.write(geneId);
			bwGene.write("\t" + geneIdToSymbol.get(geneId));
			String chr = "";
			// The span runs from the smallest start to the largest end over the gene's
			// transcripts, e.g. 100-500 and 300-900 give chr:100-900; the chromosome is taken from
			// the last transcript visited.
			long start = Long.MAX_VALUE;
			long end = 0;
			for(LocatedGene trans : geneToTrans.get(geneId)) {
				chr = trans.getChrName();
				start = Math.min(start,  trans.getStart());
				end = Math.max(end,  trans.getEnd());
			}
			bwGene.write("\t" + chr + ":" + start + "-" + end);
			
			
			// Removes from lower-priority catalogues any peak already listed as core for this
			// gene, so each peak counts under one class per gene; these blocks change the shared
			// maps, so their order sets the priority.
			if(geneIdsToCorePromoterPeaks.containsKey(geneId)) {
				if(geneIdsToExtendedPromoterPeaks.containsKey(geneId))
					geneIdsToExtendedPromoterPeaks.get(geneId).removeAll(geneIdsToCorePromoterPeaks.get(geneId));
				if(geneIdsToOverlappingPeaks.containsKey(geneId))
					geneIdsToOverlappingPeaks.get(geneId).removeAll(geneIdsToCorePromoterPeaks.get(geneId));
				if(geneIdsToClosestPeaks.containsKey(geneId))
					geneIdsToClosestPeaks.get(geneId).removeAll(geneIdsToCorePromoterPeaks.get(geneId));


				bwGene.write("\t" + geneIdsToCorePromoterPeaks.get(geneId).size() + "\t" + buildIdStringForGenes(geneIdsToCorePromoterPeaks.get(geneId)));
			}
			else
				bwGene.write("\t0\t");
			
			
			if(geneIdsToExtendedPromoterPeaks.containsKey(geneId)) {
				if(geneIdsToOverlappingPeaks.containsKey(geneId))
					geneIdsToOverlappingPeaks.get(geneId).removeAll(geneIdsToExtendedPromoterPeaks.get(geneId));
				if(geneIdsToClosestPeaks.containsKey(geneId))
					geneIdsToClosestPeaks.get(geneId).removeAll(geneIdsToExtendedPromoterPeaks.get(geneId));

				bwGene.write("\t" + geneIdsToExtendedPromoterPeaks.get(geneId).size() + "\t" + buildIdStringForGenes(geneIdsToExtendedPromoterPeaks.get(geneId)));
			}
			else
				bwGene.write("\t0\t");

			
			if(geneIdsToOverlappingPeaks.containsKey(geneId)) {
				if(geneIdsToClosestPeaks.containsKey(geneId))
					geneIdsToClosestPeaks.get(geneId).removeAll(geneIdsToOverlappingPeaks.get(geneId));
				bwGene.write("\t" + geneIdsToOverlappingPeaks.get(geneId).size() + "\t" + buildIdStringForGenes(geneIdsToOverlappingPeaks.get(geneId)));
			}
			else
				bwGene.write("\t0\t");

			
			if(geneIdsToClosestPeaks.containsKey(geneId))
				bwGene.write("\t" + geneIdsToClosestPeaks.get(geneId).size() + "\t" + buildIdStringForGenes(geneIdsToClosestPeaks.get(geneId)));
			else
				bwGene.write("\t0\t");

			bwGene.write("\n");
		}
		bwGene.close();
	}
	
	/**
	 * Keeps peaks of at least minLen that overlap no gene on their chromosome, then gives each
	 * gene the first unused candidate, in TreeSet order, lying upstream within maxDist of its 5'
	 * end; a peak goes to at most one gene and a gene gets at most one peak.
	 */
	public void findLargeUpstreamPeaks(String peakFile, String geneBed, int minLen, int maxDist, String outFile) throws IOException {
		LocatedGeneDb peaks = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), peakFile, false, peakFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		System.out.println("Reading DB");
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), geneBed, true, geneBed.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		System.out.println("Writing " + outFile);
		// Shared across chromosomes, so it both blocks reuse of a peak and gives the final count.
		Set<LocatedGene> selectedPeaks = new TreeSet<LocatedGene>();
		for(String chr : peaks.getChrNames()) {
			// Chromosomes with peaks but no genes are skipped.
			if(db.getChrNames().contains(chr) == false)
				continue;
			
			Set<LocatedGene> candPeaks = new TreeSet<LocatedGene>();
			for(LocatedGene peak : peaks.getGenesByChr(chr)) {
				boolean inGene = false;
				if(peak.getLength() < minLen)
					continue;
				// A single overlapping gene is enough to reject the peak, so the scan stops there.
				for(LocatedGene gene : db.getGenesByChr(chr)) {
					if(peak.getOverlap(gene.getPosition()) > 0) {
						inGene = true;
						break;
					}
				}
				if(inGene == false)
					candPeaks.add(peak);
			}
			
			for(LocatedGene gene : db.getGenesByChr(chr)) {
				long pos = gene.get5End();
				LocatedGene goodPeak = null;
				for(LocatedGene peak : candPeaks) {
					if(selectedPeaks.contains(peak))
						continue;
					// For a plus-strand gene with 5' end 10,000 and maxDist 5,000, the peak's 3'
					// end must fall in 5,001..10,000; for a minus-strand gene its 5' end must fall
					// in 10,000..15,000.
					if(gene.getOrientation() == '+' && peak.get3End() > pos-maxDist && peak.get3End() <= pos) {
						goodPeak = peak;
						break;
					}
					else if (gene.getOrientation() == '-' && peak.get5End() <= pos+maxDist && peak.get5End() >= pos) {
						goodPeak = peak;
						break;
					}
				}
				
				if(goodPeak != null) {
					selectedPeaks.add(goodPeak);
					// Writes BED-like columns: chromosome, peak start, peak end, then a name
					// joining gene id, gene position, strand and peak id with ':'.
					bw.write(chr + "\t" + goodPeak.getStart() + "\t" + goodPeak.getEnd() + "\t" + gene.getIdentifier() + ":" + gene.getPositionString() + ":" + gene.getOrientation() + ":" + goodPeak.getIdentifier());
					bw.write("\n");
				}
			}
		}
		bw.close();
		System.out.println("Found " + selectedPeaks.size() + " peaks");
	}
	
	
	/**
	 * "analyze_peaks" takes a GTF path, a peak BED and an output prefix; "find_large_upstream"
	 * takes a peak file, a gene BED, minLen, maxDist and an output path. Any other first argument
	 * does nothing, and too few arguments raise ArrayIndexOutOfBoundsException.
	 */
	public static final void main(String[] args) throws IOException {
		AnalyzeATACSeq script = new AnalyzeATACSeq();
		if(args[0].equals("analyze_peaks")) {
			Map<String, Set<LocatedGene>> gene2Trans = new HashMap<String,Set<LocatedGene>>();
			System.out.println("Loading gene annotation...");
			// Compression is chosen from a ".gz" suffix; the peak BED below is read with the
			// overload that takes no compression argument.
			LocatedGeneDb transcriptome = LincUtils.parseCuffMergeGTF(args[1],args[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, gene2Trans);

			System.out.println("Loading ATAC peaks");
			LocatedGeneDb atacPeaks = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[2], false);
			
			String outBase = args[3];
			script.analyzePeaks(transcriptome, gene2Trans, atacPeaks, outBase);
		}
		else if(args[0].equals("find_large_upstream")) {
			script.findLargeUpstreamPeaks(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5]);
		}
	}
	
}

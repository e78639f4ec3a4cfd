/*
 * Derives genomic regions around each gene's chosen start site and measures how far each gene is
 * from its nearest neighbours, reading transcript models from GTF files and writing tab-separated
 * stats plus BED/GTF region files. main parses a core GTF and a second GTF into LocatedGeneDb
 * objects and gene-to-transcript maps, then dispatches on its first argument to one of three
 * analyses. buildNonredundantRegions picks one start and one end per gene, discards short or
 * overlapping loci, and emits promoter, body, downstream and upstream windows. analyzeUpstream and
 * analyzeDownstream find the closest same-strand (tandem) and opposite-strand (divergent)
 * transcript before a transcript's 5' end or after its 3' end, and output the gap between them.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.lincs.LincUtils;

public class AnalyzeClosestUpstreamGene {

	/**
	 * For each gene in geneToTrans, picks a start and end, writes one stats line to
	 * outFile.stats.txt, and adds labelled windows to outDB. The neighbour scan uses db. When
	 * cageFile is not "NONE", peaks from that file decide between alternative start sites. Three
	 * files are written after the loop: outFile.bed, outFile.geneRegions.bed and outFile.gtf.
	 */
	public void buildNonredundantRegions(
			LocatedGeneDb db,
			Map<String,Set<LocatedGene>> geneToTrans, String cageFile, String outFile) throws IOException{
		
		LocatedGeneDb cageDb = null;
		if (!cageFile.equals("NONE")) {
			cageDb = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			String[][] cageTab = OutputUtilities.readStringTable(cageFile, true);
			LocatedGeneDb db2 = new LocatedGeneDb(TaxonomyUniverse.getHuman());
			
			
			for (String[] cageRow : cageTab) {
				// The first CAGE column is parsed as "chr:start..end,strand". For example,
				// "chr1:100..250,+" gives chr1, 100, 250 and '+'. The second column must be
				// numeric: it is stored as the peak's name and later parsed as its score.
				String chr = cageRow[0].split(":")[0];
				long start = Long.parseLong(cageRow[0].split(":")[1].split("\\.\\.")[0]);
				long end = Long.parseLong(cageRow[0].split(":")[1].split("\\.\\.")[1].split(",")[0]);
				char orient = cageRow[0].split(",")[1].charAt(0);
				
				cageDb.addGene(chr, cageRow[0], start, end, orient, cageRow[1], cageRow[1], 0, 0, LincUtils.buildSingleExon(start, end), null);
			}
			
		}
		
		
		// These are all window sizes and thresholds, in bases. promoterRegion is a half-width
		// around the start. downstreamRegion is both the length of the window past the end and the
		// half-width of the overlap check around the end. downStart is how far the gene-body
		// window is shifted into the gene.
		int downstreamRegion = 2000;
		int promoterRegion = 300;
		int downstreamPromoterRegion = 300;
		int downstreamPromoterLength = 300;
		int minLen = 2000;
		int downStart = 1000;
		int minToUpstreamPromoter = 3000;
		int closeToUpstreamTSSThres = 3000;
		
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb geneRegionsDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile + ".stats.txt");
		iGene:
		for (String geneId : geneToTrans.keySet()) {
			// TreeSets hold the distinct 5' and 3' ends in ascending order, so iterator().next()
			// below returns the smallest coordinate. chr and strand are taken from whichever
			// transcript comes last, which assumes all transcripts of a gene share a chromosome
			// and strand.
			Set<Long> promoters = new TreeSet<Long>();
			Set<Long> ends = new TreeSet<Long>();
			char strand=' ';
			String chr = "";
			for (LocatedGene trans : geneToTrans.get(geneId)) {
				chr = trans.getChrName();
				strand = trans.getOrientation();
				promoters.add(trans.get5End());
				ends.add(trans.get3End());
			}
			
			long start = promoters.iterator().next();
			// A start only has to be chosen when transcripts disagree. With CAGE data, the
			// candidate whose ±100 bp window overlaps the highest-scoring peak wins. Without it,
			// the most upstream candidate wins: the smallest coordinate on '+', the largest on
			// '-'. maxVal stays at the -1000 sentinel only if CAGE data exists and no candidate
			// touches any peak, and then the gene is skipped.
			if (promoters.size()>1) {
				double maxVal=-1000;
				for (long candStart : promoters) {
					if (cageDb!=null) {
						for (LocatedGene cageGene : cageDb.getGenesByChr(chr)) {
							if (cageGene.getOverlap(candStart-100, candStart+100)>0) {
								double val = Double.parseDouble(cageGene.getName());
								if (val > maxVal) {
									start = candStart;
									maxVal = val;
								}
							}
						}
					} else {
						maxVal = 0;
						if ((strand=='+' && candStart <= start)||(strand=='-' && candStart >= start)) {
							start = candStart;
						}
					}
				}
				if (maxVal==-1000) {
					bw.write(geneId + "\tCan not select promoter\n");
					continue iGene;
				}
			}
			
			// The end is the 3' end farthest from the start among those not lying upstream of it.
			// If every 3' end lies upstream, end stays equal to start and the locus length is 0.
			long end = start;
			for (long endCand : ends) {
				if ((strand=='+' && endCand < start)||(strand=='-' && endCand > start)) {
					continue;
				}
				if (Math.abs(endCand-start) > Math.abs(end-start)) {
					end = endCand;
				}
			}
			
			int locusLen = (int) Math.abs(end-start);
			
			bw.write(geneId + "\t" + geneToTrans.get(geneId).size() + "\t" + start + "\t" + end + "\t" + locusLen);
			
			// Loci shorter than 2000 bp are reported and skipped. Each early exit writes its own
			// newline, so each gene produces exactly one stats line.
			if (locusLen < minLen) {
				bw.write("\tToo short\n");
				continue;
			}
			
				
			int distToUpstreamPromoter =Integer.MAX_VALUE;
			int distToUpstreamTTS=  Integer.MAX_VALUE;
			boolean overlapsOtherGene = false;
			boolean downstreamOverlapsOtherGene = false;
			
			// Scans every gene on the same chromosome except this gene and those of 1000 bp or
			// less. distToUpstreamPromoter is the closest 5' end lying upstream of start on this
			// gene's strand, on either strand of the other gene. distToUpstreamTTS is the closest
			// same-strand 3' end, but only among genes whose 5' end is upstream. Both stay at
			// Integer.MAX_VALUE when nothing qualifies.
			for (LocatedGene otherGene : db.getGenesByChr(chr)) {
				
				if (otherGene.getProp("gene_id").equals(geneId) || otherGene.getLength()<=1000) {
					continue;
				}
				
				if (otherGene.getOverlap(start, end)>0) {
					overlapsOtherGene = true;
				}
				
				int distToStart = (int) Math.abs(start - otherGene.get5End());
				int distToOtherStart = (int) Math.abs(end - otherGene.get5End());
				
				int distToTTS = (int) Math.abs(start - otherGene.get3End());
				if (strand == '+') {
					if (otherGene.get5End() < start) {
						//gene before
						if (distToStart < distToUpstreamPromoter) {
							distToUpstreamPromoter = distToStart;
						}
						if (strand == otherGene.getOrientation() && distToTTS < distToUpstreamTTS) {
							distToUpstreamTTS = distToTTS;
						}
					} 					
				} else {
					if (otherGene.get5End() > start) {
						//gene before
						if (distToStart < distToUpstreamPromoter) {
							distToUpstreamPromoter = distToStart;
						}
						if (strand == otherGene.getOrientation() && distToTTS < distToUpstreamTTS) {
							distToUpstreamTTS = distToTTS;
						}
					} 										
				}
				
				// This flag does not discard the gene; it only changes the downstream window's
				// identifier to "DownstreamOverlap:" further down.
				if (otherGene.getOverlap(end-downstreamRegion, end+downstreamRegion)>0) {
					downstreamOverlapsOtherGene = true;
				}
			}
			
			bw.write("\t" + distToUpstreamPromoter + "\t" + distToUpstreamTTS);
			
			// A gene whose locus overlaps any other qualifying gene gets no regions at all, which
			// keeps the emitted windows from sharing loci with other genes.
			if (overlapsOtherGene) {
				bw.write("\tOverlaps other gene\n");				
				continue;
			}
			


			// Windows are oriented by strand. For a '+' gene starting at 10000 and ending at
			// 20000, the windows are: Promoter 9700–10300, DownPromoter 10300–10600, GeneBody
			// 11000–20000, Downstream 20000–22000. For a '-' gene, the same offsets are mirrored
			// toward lower coordinates.
			outDB.addGene(chr, "Promoter:" + geneId, start-promoterRegion, start+promoterRegion, strand, "Promoter:" + geneId, "Promoter:" + geneId, 0, 0, LincUtils.buildSingleExon(start-promoterRegion, start+promoterRegion), null);
			if (strand == '+') {
				geneRegionsDB.addGene(chr, geneId, start, end, strand, geneId, geneId, 0, 0, LincUtils.buildSingleExon(start, end), null);
				outDB.addGene(chr, "DownPromoter:" + geneId, start+downstreamPromoterRegion, start+downstreamPromoterLength+downstreamPromoterRegion, strand, "DownPromoter:" + geneId, "DownPromoter:" + geneId, 0, 0, LincUtils.buildSingleExon(start+downstreamPromoterRegion, start+downstreamPromoterRegion+downstreamPromoterLength), null);
				outDB.addGene(chr, "GeneBody:" + geneId, start + downStart, end, strand, "GeneBody:" + geneId, "GeneBody:" + geneId, 0, 0, LincUtils.buildSingleExon(start+downStart,end), null);
				if (!downstreamOverlapsOtherGene) {
					outDB.addGene(chr, "Downstream:" + geneId, end,end+downstreamRegion, strand, "Downstream:" + geneId, "Downstream:" + geneId, 0, 0, LincUtils.buildSingleExon(end,end+downstreamRegion), null);					
				} else {
					outDB.addGene(chr, "DownstreamOverlap:" + geneId, end,end+downstreamRegion, strand, "Downstream:" + geneId, "Downstream:" + geneId, 0, 0, LincUtils.buildSingleExon(end,end+downstreamRegion), null);										
				}
			} else {
				geneRegionsDB.addGene(chr, geneId, end, start, strand, geneId, geneId, 0, 0, LincUtils.buildSingleExon(end, start), null);
				outDB.addGene(chr, "DownPromoter:" + geneId, start-downstreamPromoterLength-downstreamPromoterRegion, start-downstreamPromoterRegion, strand, "DownPromoter:" + geneId, "DownPromoter:" + geneId, 0, 0, LincUtils.buildSingleExon(start-downstreamPromoterRegion-downstreamPromoterLength,start-downstreamPromoterRegion), null);
				outDB.addGene(chr, "GeneBody:" + geneId, end, start-downStart, strand, "GeneBody:" + geneId, "GeneBody:" + geneId, 0, 0, LincUtils.buildSingleExon(end,start-downStart), null);
				if (!downstreamOverlapsOtherGene) {
					outDB.addGene(chr, "Downstream:" + geneId, end-downstreamRegion,end, strand, "Downstream:" + geneId, "Downstream:" + geneId, 0, 0, LincUtils.buildSingleExon(end-downstreamRegion,end), null);
				} else {
					outDB.addGene(chr, "DownstreamOverlap:" + geneId, end-downstreamRegion,end, strand, "Downstream:" + geneId, "Downstream:" + geneId, 0, 0, LincUtils.buildSingleExon(end-downstreamRegion,end), null);
				}
			}
			
			// Upstream windows are added only when no 5' end lies within 3000 bp upstream. If a
			// same-strand 3' end lies within 3000 bp, the window runs from that 3' end to the
			// promoter edge. For example, on '+' with start 50000 and the 3' end 1200 bp away, the
			// window is 48800–49700. Gaps under 600 bp (twice promoterRegion) leave no room and
			// get no window. Otherwise a fixed window from 3000 bp to 300 bp upstream is used.
			if (distToUpstreamPromoter >= minToUpstreamPromoter) {
				if (distToUpstreamTTS <= closeToUpstreamTSSThres ) {
					// Because the enclosing check already ensures distToUpstreamTTS ≤ 3000, len
					// always equals distToUpstreamTTS here.
					int len = Math.min(closeToUpstreamTSSThres, distToUpstreamTTS);
					if (len >= promoterRegion * 2) {
						bw.write("\tClose upstream gene\t" + len + "\n");
						if (strand == '+') {
							outDB.addGene(chr, "UpstreamCloseTTS:" + geneId, start-len, start-promoterRegion, strand, "UpstreamCloseTTS:" + geneId, "UpstreamCloseTTS:" + geneId, 0, 0, LincUtils.buildSingleExon(start-len,start-promoterRegion), null);
						} else {
							outDB.addGene(chr, "UpstreamCloseTTS:" + geneId, start+promoterRegion, start+len, strand, "UpstreamCloseTTS:" + geneId, "UpstreamCloseTTS:" + geneId, 0, 0, LincUtils.buildSingleExon(start+promoterRegion,start+len), null);							
						}
					} else {
						bw.write("\tToo close to upstream gene\n");
					}					
				} else {
					bw.write("\tDistal upstream gene\n");
					if (strand == '+') {
						outDB.addGene(chr, "UpstreamFarTTS:" + geneId, start-closeToUpstreamTSSThres, start-promoterRegion, strand, "UpstreamFarTTS:" + geneId, "UpstreamFarTTS:" + geneId, 0, 0, LincUtils.buildSingleExon(start-closeToUpstreamTSSThres,start-promoterRegion), null);
					} else {
						outDB.addGene(chr, "UpstreamFarTTS:" + geneId, start+promoterRegion, start+closeToUpstreamTSSThres, strand, "UpstreamFarTTS:" + geneId, "UpstreamFarTTS:" + geneId, 0, 0, LincUtils.buildSingleExon(start+promoterRegion,start+closeToUpstreamTSSThres), null);						
					}
				}
			} else {
				bw.write("\tToo close to upstream promoter\n");				
			}
			 
		}
		bw.close();
		
		// outFile.bed and outFile.gtf both hold the labelled windows. geneRegions.bed holds only
		// the chosen start-to-end span of each gene that was not skipped.
		LincUtils.writeBEDFile(outDB, outFile + ".bed", "", true);
		LincUtils.writeBEDFile(geneRegionsDB, outFile + ".geneRegions.bed", "", true);
		outDB.writeGTF(outFile + ".gtf");

		
	}
	
	/**
	 * For each gene, finds the nearest transcript in db, from a different gene, lying upstream of
	 * any of the gene's transcripts. One stats row is written per gene to outName, and the gap
	 * region is written to outName.inter.bed.
	 */
	public void analyzeUpstream(
			LocatedGeneDb coreDB,
			Map<String,Set<LocatedGene>>geneToTrans, LocatedGeneDb db, String outName) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outName);
		LocatedGeneDb interRegions = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		bw.write("ID\tClosestTandemTranscript\tClosestTandemGene\tClosestTandemDistance");
		bw.write("\tClosestDivergentTranscript\tClosestDivergentGene\tClosestDivergentDistance\n");
	
		for (String geneId : geneToTrans.keySet()) {
			long minTandemDist = Long.MAX_VALUE;
			long minDivergentDist = Long.MAX_VALUE;

			LocatedGene closestTandemGene = null;
			LocatedGene closestTandemIsoform = null;
			LocatedGene closestDivergentGene = null;
			LocatedGene closestDivergentIsoform = null;
			
			for (LocatedGene gene : geneToTrans.get(geneId)) {
				
				// Transcripts shorter than 1000 bp in span or 200 bp in exons are ignored, both on
				// this side and among the candidates. The same applies to candidates that share an
				// exon with the transcript.
				if (gene.getLength()<1000 || gene.getExonicLength()<200) {
					continue;
				}

				String chr = gene.getChrName();
				
				for (LocatedGene otherGene : db.getGenesByChr(chr)) {
					
					if (otherGene.getLength()<1000 || otherGene.getExonicLength()<200) {
						continue;
					}

					
					String otherGeneId = otherGene.getProp("gene_id");
					if (geneId.equals(otherGeneId)) {
						continue;
					}
					
					if (gene.getExonOverlap(otherGene)>0)  {
						continue;
					}
					
					// Opposite strands make a divergent pair: the other 5' end must lie upstream
					// of this 5' end, and the distance is measured between the two 5' ends. For
					// example, '+' at 5000 with a '-' 5' end at 3000 gives 2000. Same strands make
					// a tandem pair: the other 3' end must lie upstream of this 5' end, and the
					// distance runs from that 3' end to this 5' end. An equal coordinate counts as
					// distance 0.
					if (gene.getOrientation()!=otherGene.getOrientation()) {
					
						if (gene.getOrientation()=='+') {
							
							if (otherGene.get5End() > gene.get5End()) {
								continue;
							}
							
							long dist = gene.get5End() - otherGene.get5End();
							if (dist < minDivergentDist) {
								minDivergentDist = dist;
								closestDivergentGene = otherGene;
								closestDivergentIsoform = gene;
							}
							
						} else {
							
							if (otherGene.get5End() < gene.get5End()) {
								continue;
							}
							
							long dist = otherGene.get5End() - gene.get5End();
							if (dist < minDivergentDist) {
								minDivergentDist = dist;
								closestDivergentGene = otherGene;
								closestDivergentIsoform = gene;
							}
							
						}
					} else {
						if (gene.getOrientation()=='+') {
							
							if (otherGene.get3End() > gene.get5End()) {
								continue;
							}
							
							long dist = gene.get5End() - otherGene.get3End();
							if (dist < minTandemDist) {
								closestTandemGene = otherGene;
								closestTandemIsoform = gene;
								minTandemDist = dist;
							}
							
						} else {
							
							if (otherGene.get3End() < gene.get5End()) {
								continue;
							}
							
							long dist = otherGene.get3End() - gene.get5End();
							if (dist < minTandemDist) {
								closestTandemGene = otherGene;
								closestTandemIsoform = gene;
								minTandemDist = dist;
							}
							
						}						
					}
				}
			}
			
			long start;
			long end;
			// A region is written only for the closer kind of neighbour, and only if it is under
			// 10000 bp away. Because both comparisons are strict, a tandem/divergent tie writes no
			// region. Coordinates are ordered low-to-high using the transcript's strand, and the
			// region takes the transcript's orientation.
			if (closestTandemGene != null && minTandemDist < 10000 && minTandemDist < minDivergentDist) {
				start = closestTandemIsoform.getOrientation()=='+'?
							closestTandemGene.get3End():closestTandemIsoform.get5End();
				end = closestTandemIsoform.getOrientation()=='+'?
						closestTandemIsoform.get5End():closestTandemGene.get3End();
				interRegions.addGene(closestTandemGene.getChrName(), geneId, start, end, closestTandemIsoform.getOrientation(), geneId, "", 0, 0, LincUtils.buildSingleExon(start, end), null);
			} else if (closestDivergentGene!=null && minDivergentDist < 10000 && minDivergentDist < minTandemDist) {
				start = closestDivergentIsoform.getOrientation()=='+'?
						closestDivergentGene.get5End():closestDivergentIsoform.get5End();
				end = closestDivergentIsoform.getOrientation()=='+'?
					closestDivergentIsoform.get5End():closestDivergentGene.get5End();
				interRegions.addGene(closestDivergentGene.getChrName(), geneId, start, end, closestDivergentIsoform.getOrientation(), geneId, "", 0, 0, LincUtils.buildSingleExon(start, end), null);
			}

			// When no neighbour of a kind was found, its ID columns are empty and its distance
			// prints as Long.MAX_VALUE.
			bw.write(geneId + "\t" + (closestTandemGene!=null?closestTandemGene.getIdentifier():"") + "\t" + (closestTandemGene!=null?closestTandemGene.getProp("gene_id"):"") + "\t" + minTandemDist +
					"\t" + (closestDivergentGene!=null?closestDivergentGene.getIdentifier():"") + "\t" + (closestDivergentGene!=null?closestDivergentGene.getProp("gene_id"):"") + "\t" + minDivergentDist + "\n");
			
		}
		
		bw.close();
		
		LincUtils.writeBEDFile(interRegions, outName + ".inter.bed", "", true);
	}
	
	
	/**
	 * Mirrors analyzeUpstream on the 3' side. For each gene, it finds the nearest other-gene
	 * transcript whose 5' end lies downstream of a transcript's 3' end, and writes rows to outName
	 * and gap regions to outName.inter.bed.
	 */
	public void analyzeDownstream(
			LocatedGeneDb coreDB,
			Map<String,Set<LocatedGene>>geneToTrans, LocatedGeneDb db, String outName) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outName);
		LocatedGeneDb interRegions = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		bw.write("ID\tClosestTandemTranscript\tClosestTandemGene\tClosestTandemDistance");
		bw.write("\tClosestDivergentTranscript\tClosestDivergentGene\tClosestDivergentDistance\n");
		for (String geneId : geneToTrans.keySet()) {
			long minTandemDist = Long.MAX_VALUE;
			long minDivergentDist = Long.MAX_VALUE;

			LocatedGene closestTandemGene = null;
			LocatedGene closestTandemIsoform = null;
			LocatedGene closestDivergentGene = null;
			LocatedGene closestDivergentIsoform = null;
			
			for (LocatedGene gene : geneToTrans.get(geneId)) {
				
				if (gene.getLength()<1000 || gene.getExonicLength()<200) {
					continue;
				}

				String chr = gene.getChrName();
				
				for (LocatedGene otherGene : db.getGenesByChr(chr)) {
					
					if (otherGene.getLength()<1000 || otherGene.getExonicLength()<200) {
						continue;
					}
					
					String otherGeneId = otherGene.getProp("gene_id");
					if (geneId.equals(otherGeneId)) {
						continue;
					}
					
					if (gene.getExonOverlap(otherGene)>0)  {
						continue;
					}
					
					// Both branches measure from this transcript's 3' end to the other's 5' end
					// downstream of it on this strand. For example, '+' ending at 8000 with
					// another 5' end at 9500 gives 1500. Opposite-strand neighbours count as
					// divergent and same-strand ones as tandem. The filters, exon-overlap skip and
					// 10000 bp cutoff are the same as upstream.
					if (gene.getOrientation()!=otherGene.getOrientation()) {
					
						if (gene.getOrientation()=='+') {
							
							if (otherGene.get5End() < gene.get3End()) {
								continue;
							}
							
							long dist = otherGene.get5End() - gene.get3End();
							if (dist < minDivergentDist) {
								minDivergentDist = dist;
								closestDivergentGene = otherGene;
								closestDivergentIsoform = gene;
							}
							
						} else {
							
							if (otherGene.get5End() > gene.get3End()) {
								continue;
							}
							
							long dist = gene.get3End()- otherGene.get5End();
							if (dist < minDivergentDist) {
								minDivergentDist = dist;
								closestDivergentGene = otherGene;
								closestDivergentIsoform = gene;
							}
							
						}

					} else {
						if (gene.getOrientation()=='+') {
							
							if (otherGene.get5End() < gene.get3End()) {
								continue;
							}
							
							long dist = otherGene.get5End() - gene.get3End();
							if (dist < minTandemDist) {
								closestTandemGene = otherGene;
								closestTandemIsoform = gene;
								minTandemDist = dist;
							}
							
						} else {
							
							if (otherGene.get5End() > gene.get3End()) {
								continue;
							}
							
							long dist = gene.get3End() - otherGene.get5End();
							if (dist < minTandemDist) {
								closestTandemGene = otherGene;
								closestTandemIsoform = gene;
								minTandemDist = dist;
							}
							
						}						
					}
				}
			}
			
			long start;
			long end;
			// For a '+' transcript, the region runs from its 3' end up to the neighbour's 5' end.
			// For '-', it runs from the neighbour's 5' end up to the transcript's 3' end.
			if (closestTandemGene != null && minTandemDist < 10000 && minTandemDist < minDivergentDist) {
				start = closestTandemIsoform.getOrientation()=='+'?
							closestTandemIsoform.get3End():closestTandemGene.get5End();
				end = closestTandemIsoform.getOrientation()=='+'?
						closestTandemGene.get5End():closestTandemIsoform.get3End();
				interRegions.addGene(closestTandemGene.getChrName(), geneId, start, end, closestTandemIsoform.getOrientation(), geneId, "", 0, 0, LincUtils.buildSingleExon(start, end), null);				
			} else if (closestDivergentGene!=null && minDivergentDist < 10000 && minDivergentDist < minTandemDist) {
				start = closestDivergentIsoform.getOrientation()=='+'?
						closestDivergentIsoform.get3End():closestDivergentGene.get5End();
				end = closestDivergentIsoform.getOrientation()=='+'?
					closestDivergentGene.get5End():closestDivergentIsoform.get3End();
				interRegions.addGene(closestDivergentGene.getChrName(), geneId, start, end, closestDivergentIsoform.getOrientation(), geneId, "", 0, 0, LincUtils.buildSingleExon(start, end), null);				
			}

			bw.write(geneId + "\t" + (closestTandemGene!=null?closestTandemGene.getIdentifier():"") + "\t" + (closestTandemGene!=null?closestTandemGene.getProp("gene_id"):"") + "\t" + minTandemDist +
					"\t" + (closestDivergentGene!=null?closestDivergentGene.getIdentifier():"") + "\t" + (closestDivergentGene!=null?closestDivergentGene.getProp("gene_id"):"") + "\t" + minDivergentDist + "\n");
			
		}
		

		bw.close();
		

		LincUtils.writeBEDFile(interRegions, outName + ".inter.bed", "", true);

		
	}
	
	
	/**
	 * Arguments: mode ("upstream", "downstream" or "unique"), core GTF, second GTF, then either
	 * the output name or, for "unique", the CAGE table (or "NONE") followed by the output prefix.
	 * Files ending in ".gz" are read as gzip. Both GTFs are parsed before the mode is checked. An
	 * unrecognised mode does nothing further.
	 */
	public static final void main(String[] args) throws IOException {
		
		String coreGTF = args[1];
		Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(coreGTF, coreGTF.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans, true);
		
		String otherGTF = args[2];
		Map<String, Set<LocatedGene>> geneToTrans2 = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb otherDb = LincUtils.parseCuffMergeGTF(otherGTF, otherGTF.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans2, true);

		
		
		AnalyzeClosestUpstreamGene script = new AnalyzeClosestUpstreamGene();

		
		if (args[0].equals("downstream")) {
			script.analyzeDownstream(db, geneToTrans, otherDb, args[3]);
		} else if (args[0].equals("upstream")) {
			script.analyzeUpstream(db, geneToTrans, otherDb, args[3]);
		} else if (args[0].equals("unique")) {
			// In "unique" mode, neighbours are searched in the core GTF's own database rather than
			// the second one.
			script.buildNonredundantRegions(db, geneToTrans, args[3], args[4]);
		}
		
	}
}

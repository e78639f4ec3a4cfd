/*
 * For each gene in a merged GTF annotation, measures how much strand-specific BigWig signal over
 * its exons comes from its own strand versus the opposite strand. Opposite-strand transcripts
 * whose exons overlap the gene's transcripts contribute exon pieces to an overlap set. Both that
 * set and the gene's exons are reduced with unifyRegions. Each sample root supplies a plus file
 * and a minus file; signal over both interval sets is summed across samples and assigned to sense
 * or antisense by the gene's orientation. One tab-separated line per gene is written.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

import scripts.lincs.LincUtils;

/**
 * Analyze transcript signal versus antisense transcripts
 *
 */
public class AnalyzeAntisenseTranscripts {

	//Given a transcriptome annotation GTF file, determine how much signal on each RNA transcript
	//is of antisense origin
	public void analyze(final String gtfFile,final String[] bigWigRoots, final String outFile) throws IOException {
		// Handed to the parser and then read below as a map from gene id to its transcripts.
		final Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String,Set<LocatedGene>>();
		//Load the GTF file
		final LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gtfFile, 
															 gtfFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, 
															 geneToTrans, /*ignoreGenesWithoutRNA*/ true);
		// Column 0 holds the root's ".plus.bw" reader and column 1 its ".minus.bw" reader; the
		// sense and antisense assignment below depends on this order.
		final BBFileReader[][] readers = new BBFileReader[bigWigRoots.length][2];
		//Open all BigWig files
		for(int i = 0; i < bigWigRoots.length; i++) {
			readers[i][0] = new BBFileReader(bigWigRoots[i] + ".plus.bw");
			readers[i][1] = new BBFileReader(bigWigRoots[i] + ".minus.bw");
		}
		
		final BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		for(final String geneId : geneToTrans.keySet()) {
			// Chromosome and strand come from one arbitrary transcript, so all transcripts of a
			// gene are taken to share them.
			final String chr = geneToTrans.get(geneId).iterator().next().getChrName();
			final char orient = geneToTrans.get(geneId).iterator().next().getOrientation();
			
			long minStart = Long.MAX_VALUE;
			// These track the span covered by all of the gene's transcripts and are used as a
			// quick overlap filter.
			long maxEnd = 0L;
			
			final AbstractList<long []> allExons = new ArrayList<long[]>();
			for(final LocatedGene gene : geneToTrans.get(geneId)) {
				allExons.addAll(gene.getExons()); //Add all of this gene's exons
				minStart = Math.min(minStart, gene.getStart());
				maxEnd = Math.max(maxEnd, gene.getEnd());
			}
			
			final Set<LocatedGene> myTranscriptsWithAntisense = new HashSet<LocatedGene>();
			//All regions that are overlapped by an antisense Transcript
			final AbstractList<long[]> overlappingRegions = new ArrayList<long[]>();
			
			//For every other gene
			for(final LocatedGene otherGene : db.getGenesByChr(chr)) {
				// Every transcript on the chromosome needs a gene_id property, because equals is
				// called on it.
				if (otherGene.getProp("gene_id").equals(geneId)) continue; //Same gene
				if (otherGene.getOrientation() == orient) continue; //Sense, not interesting
				// A cheap span test skips the per-exon checks for distant transcripts.
				if (otherGene.getOverlap(minStart, maxEnd)==0) { 
					continue; //No overlap
				}
				
				for(final LocatedGene gene : geneToTrans.get(geneId)) {
					if (gene.getExonOverlap(otherGene) > 0L) { //There exon overlap
						myTranscriptsWithAntisense.add(gene);
						for(final long [] exon : gene.getExons()) {
							if (otherGene.getExonOverlap(exon[0], exon[1]) >0) {
								// Adds the antisense transcript's exon parts within this exon.
								// Repeats across transcripts are collapsed by unifyRegions below.
								overlappingRegions.addAll(otherGene.getExons(exon[0], exon[1]));
							}
						}
					}
				}				
			}	
			
			final AbstractList<long[]> nrOverlapRegions = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrOverlapRegions, overlappingRegions);
			long nrRegionTotal = 0L;
			for(final long [] nrRegion : nrOverlapRegions) {
				// Lengths are summed as end minus start, e.g. [100,250) and [300,350) give 200.
				nrRegionTotal += nrRegion[1] - nrRegion[0];
			}
			final AbstractList<long[]> nrExons = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrExons, allExons);
			long nrExonsTotal = 0L;
			for(final long [] nrExon : nrExons) {
				nrExonsTotal += nrExon[1] - nrExon[0];
			}
			
			double senseSignalOverlap = 0;
			double antisenseSignalOverlap = 0;
			double senseSignalExons = 0;
			double antisenseSignalExons = 0;
			
			for(int i = 0; i < bigWigRoots.length; i++) {
				final BigWigIterator [] iters =new BigWigIterator[2];
				final double [] sumSignalOverlap = new double[2];
				final double [] sumSignalExons = new double[2];
				
				for(int j = 0; j < 2; j++) {
					for(final long [] nrOverlapRegion : nrOverlapRegions) {
						// Each item adds its value times the number of its bases inside the region.
						// Region bounds are cast to int for the reader.
						iters[j] = readers[i][j].getBigWigIterator(chr, (int)nrOverlapRegion[0], chr, (int)nrOverlapRegion[1],false);
						while(iters[j].hasNext()){ 			
							final WigItem wi = iters[j].next();
							// Each item's value is weighted by its clipped base count. An item
							// spanning 90..110 with value 2 in region 100..200 adds 2*10=20, and
							// items outside the region add 0.
							sumSignalOverlap[j] += wi.getWigValue() * Math.max(0L, Math.min(wi.getEndBase(), nrOverlapRegion[1]) - Math.max(wi.getStartBase(), nrOverlapRegion[0]));
					    }
					}
					for(final long [] nrExon : nrExons) {
						iters[j] = readers[i][j].getBigWigIterator(chr, (int)nrExon[0], chr, (int)nrExon[1],false);
						while(iters[j].hasNext()){
							final WigItem wi = iters[j].next();
							sumSignalExons[j] += wi.getWigValue() * Math.max(0L, Math.min(wi.getEndBase(), nrExon[1]) - Math.max(wi.getStartBase(), nrExon[0]));
						}
					}	
				}
				
				// Plus genes treat the plus file as sense; minus genes swap the two files.
				senseSignalOverlap += (orient=='+' ? sumSignalOverlap[0] : sumSignalOverlap[1]);
				antisenseSignalOverlap += (orient=='+' ? sumSignalOverlap[1] : sumSignalOverlap[0]);
				senseSignalExons +=  (orient=='+' ? sumSignalExons[0] : sumSignalExons[1]);
				antisenseSignalExons +=  (orient=='+' ? sumSignalExons[1] : sumSignalExons[0]);
			}
			
			//Fraction of the signal that is of sense origin
			final double senseFractionOverlap = senseSignalOverlap/(senseSignalOverlap + antisenseSignalOverlap);
			// The fraction is NaN when both sums are zero, and it is written as an empty field.
			final double senseFractionExons = senseSignalExons/(senseSignalExons + antisenseSignalExons);
			
			
			// The columns are: gene id, transcript count, count of transcripts with antisense exon
			// overlap, those transcripts, merged overlap region count, and their total length.
			// Then come sense signal, antisense signal and sense fraction, first over the overlap
			// regions and then over the exons.
			bw.write(geneId+"\t"+geneToTrans.get(geneId).size()+"\t"+myTranscriptsWithAntisense.size()+"\t"+
					myTranscriptsWithAntisense.toString());
			bw.write("\t"+nrOverlapRegions.size()+"\t"+nrRegionTotal);
			bw.write("\t" + senseSignalOverlap + "\t" + antisenseSignalOverlap + "\t" + (Double.isNaN(senseFractionOverlap) ? "":  senseFractionOverlap));
			bw.write("\t" + senseSignalExons + "\t" + antisenseSignalExons + "\t" + (Double.isNaN(senseFractionExons) ? "":  senseFractionExons));
			bw.write("\n");
		}
		bw.close();
		
	}
	public static final void main(final String args[]) throws IOException {
		final AnalyzeAntisenseTranscripts script = new AnalyzeAntisenseTranscripts();
		int ind = 0;
		// The bigWig roots are comma-separated; each root expands to its plus and minus files.
		if (args[ind++].equals("quantify_sense_antisense")) {
			script.analyze(args[ind++], /*bigWigRoots*/ args[ind++].split(","), args[ind++]);
		}
	}
}

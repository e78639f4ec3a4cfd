/*
 * Command-line filters over a merged-transcript GTF. One mode drops transcripts whose intron chain
 * appears exactly inside a same-strand transcript with more exons. The other two keep only listed
 * transcript IDs, or the transcripts of listed gene IDs. Every mode parses the GTF through
 * LincUtils.parseCuffMergeGTF, which also fills a gene-to-transcript map, then edits the resulting
 * LocatedGeneDb in place and writes it out; a .gz suffix on the input selects gzip reading.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class FilterGTF extends ScriptBase {


		/**
		 * Writes to outFile the input minus redundant transcripts; transToGene is inverted from
		 * the map the parser fills, so the written GTF keeps each transcript's gene.
		 */
		public void filterContainedIntrons(String gtfToUpdate, String outFile) throws IOException {
			Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			Map<String,String> transToGene = new HashMap<String, String>();
			LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gtfToUpdate, gtfToUpdate.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, geneToTrans);
			for(String geneId: geneToTrans.keySet()) {
				for(LocatedGene trans: geneToTrans.get(geneId)) {
					transToGene.put(trans.getIdentifier(), geneId);
				}
			}

			Set<String> toRemove = new HashSet<String>();


			
			for(String chr: db.getChrNames()) {
				System.out.println(chr);
				// Each transcript is compared with every other one on the same chromosome, so the
				// work grows with the square of the per-chromosome transcript count.
				for(LocatedGene gene: db.getGenesByChr(chr)) { 
					AbstractList<long[]> myIntrons = new ArrayList<long[]>();
					for(int exonInd = 0; exonInd< gene.sizeExons()-1; exonInd++) {
						// An intron is the pair (end of exon i, start of exon i+1); exons
						// [100,200] and [300,400] give the single intron {200,300}.
						myIntrons.add(new long[] {gene.getExon(exonInd)[1], gene.getExon(exonInd+1)[0]});
					}
					
					for(LocatedGene other_gene: db.getGenesByChr(chr)) {
						if (gene.getOrientation()!=other_gene.getOrientation()) continue;
						if (gene.getIdentifier().equals(other_gene.getIdentifier())) continue;
						// Only a partner with strictly more exons can absorb this transcript, so
						// two transcripts with equal exon counts never remove each other.
						if (gene.sizeExons()<other_gene.sizeExons() && other_gene.sizeExons()>0) {
							long overlap = gene.getOverlap(other_gene.getPosition());
							if (overlap==0) continue;
							// A single-exon transcript lying wholly inside the partner's span is
							// marked, and the scan of partners for it stops.
							if (gene.sizeExons()==1 && overlap==gene.getLength()) {
								toRemove.add(gene.getIdentifier());
								break;	
							}
							
							AbstractList<long[]> otherIntrons = new ArrayList<long[]>();
							for(int exonInd = 0; exonInd< other_gene.sizeExons()-1; exonInd++) {
								otherIntrons.add(new long[] {other_gene.getExon(exonInd)[1], other_gene.getExon(exonInd+1)[0]});
							}
							// Removal needs every intron of this transcript to match a partner
							// intron at both ends: {200,300} against a partner with
							// {200,300},{400,500} is covered. A single-exon transcript has no
							// introns, so any nonzero overlap with such a partner also marks it.
							boolean notCovered = false;
							for(long[] myIntron: myIntrons) {
								boolean found = false;
								for(long[] otherIntron: otherIntrons) {
									if (myIntron[0]==otherIntron[0] && myIntron[1]==otherIntron[1]) {
										found = true;
										break;
									}
								}
								if (!found) {
									notCovered = true;
									break;
								}
							}
							if (!notCovered) {
								toRemove.add(gene.getIdentifier());
							}
						}
					}
				}
			}
			
			System.out.println("Will remove "+toRemove.size()+" transcripts");
			// Removal happens once after all comparisons, so a transcript already marked still
			// acts as a partner for others.
			db.removeAllIDs(toRemove);
			db.writeGTF(outFile, transToGene);
		}


	public static final void main(String[] args) throws IOException {
		FilterGTF script = new FilterGTF();
		
		// args[1] is the input GTF and args[2] the output file.
		if (args[0].equals("filter_contained_introns")) {
			script.filterContainedIntrons(args[1], args[2]);
		} else
		if (args[0].equals("filter_transcript_ids")) {
			HashSet<String> ids = new HashSet<String>(OutputUtilities.readIds(args[2]));
			Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			Map<String,String> transToGene = new HashMap<String, String>();
			LocatedGeneDb db = LincUtils.parseCuffMergeGTF(args[1], args[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, geneToTrans);
			db.retainAll(ids);
			db.writeGTF(args[3]+".gtf");
			LincUtils.writeBEDFile(db, args[3]+".bed", "", true);
		} else 
		if (args[0].equals("filter_gene_ids")) {
			HashSet<String> ids = new HashSet<String>(OutputUtilities.readIds(args[2]));
			Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb db = LincUtils.parseCuffMergeGTF(args[1], args[1].endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, geneToTrans);
			Set<String> idsToRetain = new HashSet<String>();
			// Gene IDs absent from the parsed GTF are skipped; each present one contributes all of
			// its transcripts to the retained set.
			for(String id: ids) {
				if (!geneToTrans.containsKey(id)) continue;
				for(LocatedGene trans: geneToTrans.get(id)) {
					idsToRetain.add(trans.getIdentifier());
				}
			}
			db.retainAll(idsToRetain);
			db.writeGTF(args[3]+".gtf");
			LincUtils.writeBEDFile(db, args[3]+".bed", "", true);
		}
	}
}

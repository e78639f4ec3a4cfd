/*
 * Assigns gene IDs to RefSeq transcripts from a BED file by grouping transcripts that overlap on a
 * chromosome and naming each group from its Entrez IDs. It then writes a GTF and a
 * transcript-to-gene table. refseq2geneID is shared across all chromosomes and clusters, so the
 * order in which clusters are visited decides which cluster claims a transcript.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class PrepareRefSeqGTF extends ScriptBase {

	
	public void prepare(String refseqBED, String mapFile, String outBase) throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), refseqBED, true, refseqBED.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		Map<String,String> refseq2gene = TranslationUtilities.loadMapping(mapFile,mapFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED);
		
		// count numbers only the clusters that have no Entrez ID, starting at 1.
		int count = 1;
		Map<String,String> refseq2geneID = new HashMap<String, String>();
		for(String chr:db.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			
			for(SortedSet<LocatedGene> cluster:clusters) {
				
				
				SortedSet<String> entrezIDs = new TreeSet<String>();
				boolean bogus = false;
				for(LocatedGene gene: cluster) {
					if (refseq2geneID.containsKey(gene.getIdentifier())) {
						bogus = true;
						// transcript was already assigned in an earlier cluster; such clusters are dropped
					}
					// Mapping values of "n/a" are ignored, and commas are stripped before an ID is
					// collected.
					if (refseq2gene.containsKey(gene.getIdentifier()) && !refseq2gene.get(gene.getIdentifier()).equals("n/a")) {
						entrezIDs.add(refseq2gene.get(gene.getIdentifier()).replace(",", ""));						
					}
				}
				// A skipped cluster assigns nothing, so its members not claimed earlier stay out
				// of the map.
				if (bogus) continue;
				
				String geneID = "";
				
				if (entrezIDs.isEmpty()) {
					geneID = "RefseqCluster_"+count;
					count++;						
				} else
				if (entrezIDs.size()==1) {
					geneID = entrezIDs.iterator().next();	
				}
				
				else {
					// Several IDs are joined with "|" in the TreeSet's string order: {"45","123"}
					// becomes "123|45".
					for(String entrezID: entrezIDs) {
						if (geneID.length()>0) {
							geneID+="|";	
						}
						geneID+=entrezID;	
					}						
				}
				for(LocatedGene gene: cluster) {
					refseq2geneID.put(gene.getIdentifier(), geneID);
				}					
			}
		}
		// This map sets the gene of each transcript in the GTF, and the same map is written to
		// .trans2gene.txt.
		db.writeGTF(outBase+".gtf", refseq2geneID);
		OutputUtilities.writeConversionMap(refseq2geneID, outBase+".trans2gene.txt");
	}
	
	public static final void main(String[] args) throws IOException {
		PrepareRefSeqGTF script = new PrepareRefSeqGTF();
		script.prepare(args[0], args[1], args[2]);
	}
}

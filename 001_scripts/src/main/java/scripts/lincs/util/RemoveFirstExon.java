package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

/**
 * A quick and dirty script to take a BED file and remove the
 * first exon in each multi-exon transcript/gene.
 */
public class RemoveFirstExon extends ScriptBase {
	public static final void main(final String[] args) throws IOException {
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[0], true, args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for(String chr : db.getChrNames()) {
			for(LocatedGene gene : db.getGenesByChr(chr)) {
				// Single-exon genes are left out of the output rather than copied.
				if (gene.sizeExons() == 1) continue;
				final AbstractList<long[]> exons = gene.getExons();
				// For '-', and any orientation other than '+', the 5' exon is taken to be the last
				// block in the list.
				if (gene.getOrientation() == '+') {
					// Get rid of first
					exons.remove(0);
				} else {
					// Get rid of last
					exons.remove(exons.size() - 1);
				}
				// Recompute genomic start & end
				outDB.addGene(chr, gene.getIdentifier(), exons.get(0)[0], exons.get(exons.size() - 1)[1], gene.getOrientation(), gene.getName(), gene.getDescription(), 0, 0, exons, null);
			}
		}
		LincUtils.writeBEDFile(outDB, args[1], "");
	}
}

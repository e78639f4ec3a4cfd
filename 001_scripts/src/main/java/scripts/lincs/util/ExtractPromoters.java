/*
 * Builds a BED file of promoter windows from a human BED annotation named by args[0], which is
 * read as gzip when the name ends in ".gz". For each gene it makes a single-exon region reaching
 * flank bases (args[1]) either side of the gene's 5' end, and it writes all windows to args[2].
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.lincs.LincUtils;

public class ExtractPromoters {
	public static final void main(String[] args) throws IOException{
		LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[0],
				false, args[0].endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		int flank = Integer.parseInt(args[1]);
		for(LocatedGene gene:db.getAllGenes()){
			// Only the first gene seen with each identifier gets a window, and later duplicates
			// are skipped.
			if(promoters.getIdentifiers().contains(gene.getIdentifier()))
				continue;
			// With flank 1000 and a 5' end at 50000, the window spans 49000 to 51000, and every
			// window is recorded on the '+' strand.
			promoters.addGene(gene.getChrName(), gene.getIdentifier(), 
					gene.get5End()-flank, gene.get5End() + flank, '+', gene.getName(), gene.getDescription(), 0, 0, LincUtils.buildSingleExon(gene.get5End()-flank, gene.get5End() + flank),null);
		}
		LincUtils.writeBEDFile(promoters, args[2], "",true);
	}
}

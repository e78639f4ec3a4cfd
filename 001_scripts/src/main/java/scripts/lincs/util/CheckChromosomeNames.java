package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;

/**
 * A trivial script to make sure that the names in the chromosome sizes file have the same
 * names as the coordinates file
 */
public class CheckChromosomeNames {
	public final static void main(String[] args) throws IOException{
		// A .gz suffix selects gzip reading; any other name is read uncompressed.
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[0], true, args[0].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		Map<String, String> chrSizes = TranslationUtilities.loadMapping(args[1]);
		System.out.println("Matching chromosomes: " + CollectionUtil.getOverlap(chrSizes.keySet(), db.getChrNames()));
		// These are the names found in the BED file that are not keys of the sizes mapping.
		System.out.println("Nonmatching chromosomes: " + CollectionUtil.getSubtraction(db.getChrNames(), chrSizes.keySet()));
	}
}

/*
 * Places the regions of one BED file at random positions on the human genome, avoiding the regions
 * of a second BED file, and writes the placed regions as BED. Arguments are positional once an
 * optional -hasExons flag is removed; the flag applies to reading both inputs.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

public class PlaceRandomRegions {

	public static final void main(String[] args) throws IOException {
		boolean hasExons = false;
		ArrayList<String> argList = new ArrayList<String>();
		for(int i=0;i<args.length;i++) {
			if (args[i].equals("-hasExons")) {
				hasExons = true;
			} else argList.add(args[i]);
		}
		
		LocatedGeneDb fragmentsToPlace = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getHuman(), argList.get(0), hasExons, argList.get(0).endsWith(".gz")? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		LocatedGeneDb placesToAvoid = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getHuman(), argList.get(1), hasExons, argList.get(1).endsWith(".gz")? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		// Positional order: fragments BED, avoid BED, chromosome length mapping, minimum distance,
		// output BED.
		Map<String , String> chrLengths = TranslationUtilities.loadMapping(argList.get(2));
		long minDist = Long.parseLong(argList.get(3));
		LocatedGeneDb[] randomDB = AnalyzeChromatinMarks.generateRandomDomainRegions(fragmentsToPlace, placesToAvoid, chrLengths, minDist);
		// Only the first database of the returned array is written.
		LincUtils.writeBEDFile(randomDB[0],argList.get(4),"", true);
	}
}

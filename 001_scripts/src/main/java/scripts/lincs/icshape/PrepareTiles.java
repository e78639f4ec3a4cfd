/*
 * Cuts each BED region into fixed-length windows of mature sequence, one every offSet bases from
 * offset 0, plus one final window flush with the region's end. The windows are written as a BED
 * file through LincUtils. Both modes do this; they differ in the boolean passed to
 * generateDbFromBEDFile, and the genomic mode bounds its loop with getLength rather than
 * getExonicLength.
 */
package scripts.lincs.icshape;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;

import scripts.lincs.LincUtils;

public class PrepareTiles {
	
	public void operateGenomic(final String file, final int tileLen, final int offSet, final String outFile) throws IOException {
		final LocatedGeneDb regions = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), file, false);
		final LocatedGeneDb outTiles = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (final LocatedGene region : regions.getAllGenes()) {
			// offSet must be positive, or the loop never advances. With exonic length 10, tileLen
			// 4 and offSet 3, tiles start at 0, 3 and 6 (start < 7).
			for (int start = 0; start < region.getLength() - tileLen + 1L; start += offSet) {
				final AbstractList<long[]> exons = region.getExonsForMaturePositions(start, start + tileLen);
				// Each tile is named region name + ":" + mature start. Its bounds run from the
				// first genomic piece's start to the last piece's end, and the pieces are kept as
				// exons, so a tile may span introns.
				outTiles.addGene(region.getChrName(), region.getName() + ":" + start, exons.get(0)[0], exons.get(exons.size() - 1)[1], region.getOrientation(), "", "", 0L, 0L, exons, null);
			}
			// The end tile covers the last tileLen bases, which may repeat a stepped tile; in the
			// example above it covers 6 to 10, the same range as tile 6.
			if (region.getExonicLength() >= tileLen) {
				final AbstractList<long[]> exons = region.getExonsForMaturePositions(region.getExonicLength() - tileLen, region.getExonicLength());
				outTiles.addGene(region.getChrName(), region.getName() + ":" + "end", exons.get(0)[0], exons.get(exons.size() - 1)[1], region.getOrientation(), "", "", 0L, 0L, exons, null);
			}
		}
		LincUtils.writeBEDFile(outTiles, outFile, "", true);
	}
	
	public void operateTranscriptomic(final String file, final int tileLen, final int offSet, final String outFile) throws IOException {
		final LocatedGeneDb regions = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), file, true);
		final LocatedGeneDb outTiles = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (final LocatedGene region : regions.getAllGenes()) {
			for (int start = 0; start < region.getExonicLength() - tileLen + 1L; start += offSet) {
				final AbstractList<long[]> exons = region.getExonsForMaturePositions(start, start + tileLen);
				outTiles.addGene(region.getChrName(), region.getName() + ":" + start, exons.get(0)[0], exons.get(exons.size() - 1)[1], region.getOrientation(), "", "", 0L, 0L, exons, null);
			}
			if (region.getExonicLength() >= tileLen) {
				final AbstractList<long[]> exons = region.getExonsForMaturePositions(region.getExonicLength() - tileLen, region.getExonicLength());
				outTiles.addGene(region.getChrName(), region.getName() + ":" + "end", exons.get(0)[0], exons.get(exons.size() - 1)[1], region.getOrientation(), "", "", 0L, 0L, exons, null);
			}
		}
		LincUtils.writeBEDFile(outTiles, outFile, "", true);
	}

	/**
	 * args[0] selects the mode, followed by input BED, tile length, step and output path.
	 */
	public static void main(final String[] args) throws IOException {
		final PrepareTiles script = new PrepareTiles();
		if (args[0].equals("genomic")) { script.operateGenomic(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]); }
		else if (args[0].equals("transcriptomic")) { script.operateTranscriptomic(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]); }
		else { System.err.println("Unknown command " + args[0]); }
	}

}

/*
 * Cuts each transcript in a BED file into fixed-length tiles along its spliced (exonic) sequence
 * and writes the tiles as a new BED file. For every gene, a window starts every offset bases of
 * mature sequence. Each window is mapped back to genomic exon blocks with
 * getExonsForMaturePositions and added to a fresh human gene database, which LincUtils writes out
 * at the end.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

import scripts.lincs.LincUtils;

public class SplitBedIntoTiles {

    protected void splitBED(String file, boolean hasExons, int windowLen, int offset, String outFile) throws IOException {
        LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), file, hasExons, file.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
        LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
        for (LocatedGene gene: db.getAllGenes()) {
            int windowInd = 0;
            // Genes shorter than one window yield no tiles at all.
            if (gene.getExonicLength()<windowLen) continue;
            // Every start whose window would overrun the end yields the same end-aligned window;
            // e.g. length 250, window 100 and offset 50 give tiles 0-100, 50-150, 100-200, then
            // 150-250 twice.
            for (int windowStart=0;windowStart<gene.getExonicLength(); windowStart+=offset) {
                AbstractList<long[]> exons = null;
                if (windowStart+windowLen<gene.getExonicLength()) {
                    exons = gene.getExonsForMaturePositions(windowStart, windowStart+windowLen);
                } else {
                    // window would run past the transcript end: align the last window to the end
                    exons = gene.getExonsForMaturePositions(gene.getExonicLength()-windowLen, gene.getExonicLength());
                }
                long start = exons.get(0)[0];
                long end = exons.get(exons.size()-1)[1];
                // Tile names join the gene identifier, the tile index and the genomic span from
                // the first to the last exon block.
                outDB.addGene(gene.getChrName(), gene.getIdentifier()+"|"+windowInd+"|"+gene.getChrName() +":"+start+"-"+end, start, end, gene.getOrientation(), "", "", 0, 0, exons, null);
                windowInd++;
            }
        }
        LincUtils.writeBEDFile(outDB, outFile, "", true);
    }

    public static final void main(String[] args) throws IOException {
        SplitBedIntoTiles script = new SplitBedIntoTiles();
        script.splitBED(args[0], Boolean.parseBoolean(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]);
    }

}

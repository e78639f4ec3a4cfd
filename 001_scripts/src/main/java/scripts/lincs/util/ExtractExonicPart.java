/*
 * For each transcript in a BED file (gzip when the name ends in ".gz"), takes the exonic pieces
 * covering mature positions firstBase to lastBase and writes them as a new BED file. The genomic
 * bounds of each new entry come from the first and last returned pieces.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

import scripts.lincs.LincUtils;

public class ExtractExonicPart {
  public static final void main(String[] args) throws IOException {
    LocatedGeneDb part = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb db = LocatedGeneDb
        .generateDbFromBEDFile(TaxonomyUniverse.getHuman(), args[0], false, args[0].endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
    int firstBase = Integer.parseInt(args[1]);
    int lastBase = Integer.parseInt(args[2]);
    for (LocatedGene gene : db.getAllGenes()) {
      // Identifiers already added to part are skipped, so only the first transcript with a given
      // identifier is kept.
      if (part.getIdentifiers().contains(gene.getIdentifier()))
        continue;
      // Transcripts shorter than lastBase are dropped; one with 500 exonic bases is skipped when
      // lastBase is 600.
      if (gene.getExonicLength()<lastBase) continue;
      AbstractList<long[]> exons = gene.getExonsForMaturePositions(
          firstBase, lastBase);
      part.addGene(gene.getChrName(), gene.getIdentifier(), exons.get(0)[0],
          exons.get(exons.size() - 1)[1], gene.getOrientation(),
          gene.getName(), gene.getDescription(), 0, 0, exons, null);
    }
    LincUtils.writeBEDFile(part, args[3], "",true);
  }

}

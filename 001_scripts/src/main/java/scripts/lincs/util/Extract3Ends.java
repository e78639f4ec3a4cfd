/*
 * In extract_all mode, reads a BED file into human genes and writes a BED file to args[2] with one
 * one-base interval per gene at its 3' end position. Identifier, strand, name and description are
 * kept. Any other first argument returns without doing anything.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;

import scripts.lincs.LincUtils;

public class Extract3Ends {
  public static final void main(String[] args) throws IOException {
    if (args[0].equals("extract_all")) {
      LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(
          TaxonomyUniverse.getHuman(), args[1]);
      LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
      for (String chr : db.getChrNames()) {
        for (LocatedGene gene : db.getGenesByChr(chr)) {
          // Each new entry spans [3' end, 3' end + 1) and has a single exon covering exactly that
          // base.
          outDB.addGene(
              gene.getChrName(),
              gene.getIdentifier(),
              gene.get3End(),
              gene.get3End() + 1,
              gene.getOrientation(),
              gene.getName(),
              gene.getDescription(),
              0,
              0,
              LincUtils.buildSingleExon(gene.get3End(), gene.get3End() + 1),
              null);
        }
      }
      LincUtils.writeBEDFile(outDB, args[2], "");
      return;
    }
  }

}

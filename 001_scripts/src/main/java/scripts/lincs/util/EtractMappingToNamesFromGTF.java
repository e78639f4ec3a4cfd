/*
 * Writes a two-column table of identifier and gene_name from an uncompressed GTF. main parses
 * args[0] with LincUtils.parseCuffMergeGTF and writes one line per parsed entry to args[1].
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.lincs.LincUtils;

public class EtractMappingToNamesFromGTF {
  public static final void main(String[] args) throws IOException {
    Map<String, Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
    LocatedGeneDb db = LincUtils.parseCuffMergeGTF(args[0],
        OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans);
    BufferedWriter bw = OutputUtilities.openOutput(args[1]);
    for (LocatedGene gene : db.getAllGenes()) {
      // Entries without a gene_name property are left out of the table.
      if (gene.getProp("gene_name") != null) {
        bw.write(gene.getIdentifier() + "\t" + gene.getProp("gene_name") + "\n");
      }
    }
    bw.close();
  }
}

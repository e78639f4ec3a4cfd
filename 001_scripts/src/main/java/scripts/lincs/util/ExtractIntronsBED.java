/*
 * Writes the introns of multi-exon BED transcripts as BED entries. main parses flags, then reads
 * the input from the first positional argument and writes output to the second. Each gap between
 * neighbouring exons becomes an entry named identifier.N, counted from the lowest coordinate. The
 * gaps are filtered by first-intron flags, minimum length and, with -unique, a set of position
 * strings shared across all genes.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import scripts.lincs.LincUtils;

public class ExtractIntronsBED {
  public static final void main(String[] args) throws IOException {
    AbstractList<String> argList = new ArrayList<String>();
    LincUtils.ExonType exonType = null;
    int minLen = 0;
    boolean unique = false;
    boolean noFirst = false;
    boolean onlyFirst = false;
    // -minLen consumes the next argument as its value, and any argument that is not a flag becomes
    // positional in the order given.
    for (int argInd = 0; argInd < args.length; argInd++) {
      if (args[argInd].equals("-unique"))
        unique = true;
      else if (args[argInd].equals("-onlyFirst"))
        onlyFirst = true;
      else if (args[argInd].equals("-noFirst"))
        noFirst = true;
      else if (args[argInd].equals("-minLen"))
        minLen = Integer.parseInt(args[++argInd]);
      else
        argList.add(args[argInd]);
    }
    LocatedGeneDb bed = LocatedGeneDb.generateDbFromBEDFile(
        TaxonomyUniverse.getHuman(), argList.get(0));
    LocatedGeneDb outBED = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    Set<String> poses = new HashSet<String>();
    for (LocatedGene gene : bed.getAllGenes()) {
      if (gene.sizeExons() < 2)
        continue;
      // the first intron is the last one in coordinate order on the '-' strand
      for (int intronInd = 0; intronInd < gene.sizeExons() - 1; intronInd++) {
        // With 4 exons the intron indexes are 0 to 2, and on '-' the first intron is index 2.
        // -onlyFirst keeps only that one, and removes every intron of a gene whose strand is
        // neither '+' nor '-'.
        if (onlyFirst
            & (((gene.getOrientation() == '+' & intronInd > 0)
                || (gene.getOrientation() == '-' & intronInd < gene.sizeExons() - 2))))
          continue;
        // -noFirst removes exactly the intron -onlyFirst would keep, so giving both flags writes
        // nothing.
        if (noFirst
            & (((gene.getOrientation() == '+' & intronInd == 0)
                || (gene.getOrientation() == '-' & intronInd == gene
                    .sizeExons() - 2))))
          continue;
        // An exon ending at 1000 followed by one starting at 1500 gives a 500-base intron, which
        // is kept when minLen is 500 or less.
        if (gene.getExon(intronInd + 1)[0] - gene.getExon(intronInd)[1] >= minLen) {
          GenePositionInfo pos = new GenePositionInfo(gene.getChrName(),
              gene.getExon(intronInd)[1], gene.getExon(intronInd + 1)[0],
              gene.getOrientation());
          // Only introns that pass the length test are recorded, so with -unique a later
          // transcript's intron with the same position string is dropped.
          if (unique && poses.contains(pos.toString()))
            continue;
          poses.add(pos.toString());
          // The suffix counts in coordinate order whatever the strand; the second gap of T1 is
          // named T1.2.
          outBED.addGene(gene.getChrName(), gene.getIdentifier() + "."
              + (intronInd + 1), gene.getExon(intronInd)[1],
              gene.getExon(intronInd + 1)[0], gene.getOrientation(), "", "",
              0, 0, LincUtils.buildSingleExon(gene.getExon(intronInd)[1],
                  gene.getExon(intronInd + 1)[0]), null);
        }
      }
    }
    LincUtils.writeBEDFile(outBED, argList.get(1), "", true);
  }

}

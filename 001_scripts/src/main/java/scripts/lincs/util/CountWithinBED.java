/*
 * Splits a coverage table into per-base rows that lie inside or outside the intervals of a BED
 * file, and totals their counts. operate loads the BED intervals as human genes. It expands each
 * table row into one row per base and sends each base to a ".within.wig" or ".outside.wig" file
 * beside the input. It then prints the inside and outside totals and writes per-interval totals to
 * ".counts.txt".
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CountWithinBED {
  public void operate(String bedFile, String wigFile) throws IOException {
    LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(
        TaxonomyUniverse.getHuman(), bedFile, false);
    long within = 0;
    long outside = 0;
    Map<String, Integer> perElementCount = new HashMap<String, Integer>();
    BufferedWriter bwIn = OutputUtilities.openOutput(wigFile + ".within.wig");
    BufferedWriter bwOut = OutputUtilities
        .openOutput(wigFile + ".outside.wig");
    // Columns are chromosome, start, end and count, and any further columns are copied through
    // unchanged.
    for (String[] line : OutputUtilities.readStringTable(wigFile, false)) {
      long start = Long.parseLong(line[1]);
      long end = Long.parseLong(line[2]);
      int count = Integer.parseInt(line[3]);
      // Each base in [start, end) is written as its own one-base row and adds the row's count. A
      // row spanning 10 bases therefore becomes 10 rows and adds its count 10 times.
      for (long pos = start; pos < end; pos++) {
        boolean inside = false;
        // A chromosome absent from the BED file sends every one of its bases to the outside file.
        if (db.getChrNames().contains(line[0])) {
          for (LocatedGene gene : db.getGenesByChr(line[0])) {
            // Intervals are half-open, so a base equal to an interval's end is not inside it. A
            // base covered by several intervals credits each of them, but adds to the within total
            // only once.
            if (pos >= gene.getStart() && pos < gene.getEnd()) {
              inside = true;
              CollectionUtil.incCountMap(perElementCount,
                  gene.getIdentifier(), count);
            }
          }
        }
        BufferedWriter bw = null;
        if (inside) {
          bw = bwIn;
          within += count;
        } else {
          bw = bwOut;
          outside += count;
        }
        bw.write(line[0] + "\t" + pos + "\t" + (pos + 1));
        // k starts at 3, so the count and any later columns follow the new one-base coordinates.
        for (int k = 3; k < line.length; k++)
          bw.write("\t" + line[k]);
        bw.write("\n");
      }
    }
    bwIn.close();
    bwOut.close();
    System.out.println(String.format("%,d", within) + "\t" + "Mass inside");
    System.out
        .println(String.format("%,d", outside) + "\t" + "Mass outside");
    BufferedWriter bwCounts = OutputUtilities.openOutput(wigFile
        + ".counts.txt");
    // Each total is the count multiplied by the covered bases; a row with count 5 that overlaps an
    // interval for 4 bases adds 20.
    for (String key : perElementCount.keySet()) {
      bwCounts.write(key + "\t" + perElementCount.get(key) + "\n");
    }
    bwCounts.close();
  }

  public static final void main(String[] args) throws IOException {
    CountWithinBED script = new CountWithinBED();
    script.operate(args[0], args[1]);
  }

}

/*
 * Turns rows of hybFile into genomic BED features. Each row's target transcript is looked up in
 * the BED annotation and in the FASTA, and its mature-sequence positions are mapped onto that
 * transcript's exons. Rows whose target has no annotation, or whose sequence length differs from
 * the annotated exonic length, are counted and skipped. The remaining rows become genes in a new
 * database written to outFile.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;

public class TranslateNORADComradesCoordinates {
  
  public void operate(String bedFileName, String faFile, String hybFile, String outFile) throws IOException {
    LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFileName);
    BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(faFile, OutputUtilities.CompressionType.UNCOMPRESSED);
    LocatedGeneDb targetDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    int noCoordinates = 0;
    int lengthMismatch = 0;
    int written = 0;
    for (String[] row : OutputUtilities.readStringTable(hybFile, false)) {
      // Column 9 holds the target id; columns 12 and 13 give its mature positions, and columns 6
      // and 7 form the feature name.
      String target = row[9];
      String targetSeq = seqs.getSequence(target).iterator().next().getSeq();
      LocatedGene gene = db.getGeneByID(target);
      if (gene==null) {
        noCoordinates++;
      } else {
        // Equal lengths are required so that positions measured on the FASTA sequence line up with
        // the annotated exon model.
        if (targetSeq.length()!=gene.getExonicLength()) {
          lengthMismatch++;
        } else {
          AbstractList<long[]> exons = gene.getExonsForMaturePositions(Integer.parseInt(row[12]), Integer.parseInt(row[13]));
          // The feature spans from the start of the first returned exon block to the end of the
          // last block.
          targetDB.addGene(gene.getChrName(), "NORAD:" + row[6] + "-" + row[7], exons.get(0)[0], exons.get(exons.size()-1)[1], 
              gene.getOrientation(), "", "", 0L, 0L, exons, null);
          written++;
        }
      }
    }
    System.out.println(String.format("%,d", noCoordinates) + " no coordinates");
    System.out.println(String.format("%,d", lengthMismatch) + " length mismatch");
    System.out.println(String.format("%,d", written) + " written");
    LincUtils.writeBEDFile(targetDB, outFile, "", true);
  }

  public static final void main(String[] args) throws IOException {
    TranslateNORADComradesCoordinates script = new TranslateNORADComradesCoordinates();
    script.operate(args[0], args[1], args[2], args[3]);
  }
}

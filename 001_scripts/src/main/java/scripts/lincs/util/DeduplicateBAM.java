/*
 * Uses htsjdk to write a BAM file without duplicate mapped reads, keeping the first read seen for
 * each combination of last read-name field, reference, alignment start and strand. Unmapped reads
 * are counted in the total but are neither written nor counted as removed. Kept reads go to a new
 * BAM with the input header, and the counts are printed at the end.
 */
package scripts.lincs.util;

import htsjdk.samtools.DefaultSAMRecordFactory;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DeduplicateBAM {

  public void operate(String inBAM, String outBAM) throws IOException {
    final SamReader samReader = SamReaderFactory.make()
        .validationStringency(ValidationStringency.SILENT)
        .samRecordFactory(DefaultSAMRecordFactory.getInstance())
        .open(new File(inBAM));
    // The true argument declares the records presorted, so the writer keeps them in input order.
    final SAMFileWriter samWriter = new SAMFileWriterFactory().makeBAMWriter(
        samReader.getFileHeader(), true, new File(outBAM));
    int totalReads = 0;
    int keptReads = 0;
    int filteredReads = 0;
    // seen holds every key for the whole file, so memory grows with the number of distinct keys.
    Set<String> seen = new HashSet<String>();
    for (SAMRecord samRecord : samReader) {
      totalReads++;
      if (samRecord.getReadUnmappedFlag())
        continue;
      // last read-name token (UMI) plus alignment position and strand
      String[] nameToks = samRecord.getReadName().split(":");
      String key = nameToks[nameToks.length - 1] + ":"
          + samRecord.getReferenceName() + ":" + samRecord.getAlignmentStart()
          + ":" + samRecord.getReadNegativeStrandFlag();
      if (seen.contains(key)) {
        filteredReads++;
        continue;
      }
      seen.add(key);
      keptReads++;
      samWriter.addAlignment(samRecord);
    }
    samWriter.close();
    samReader.close();
    System.out.println(String.format("%,d", totalReads) + " total reads");
    System.out.println(String.format("%,d", filteredReads) + " removed reads");
    System.out.println(String.format("%,d", keptReads) + " kept reads");
    // The percentage leaves out unmapped reads, and prints NaN when no read was mapped, since 0.0
    // divided by 0 is NaN.
    System.out.println(String.format("%3.2f",
        (100.0 * keptReads / (keptReads + filteredReads))) + " kept %");
  }

  public static final void main(String[] args) throws IOException {
    DeduplicateBAM script = new DeduplicateBAM();
    script.operate(args[0], args[1]);
  }

}

/*
 * Downsamples several BAM files so their insert-length distributions match. A first pass numbers
 * each file's primary mapped reads that have mapped mates and groups them by absolute insert
 * length in one map shared by all files. Those entries are laid out in one length-sorted array and
 * cut into equal-size bins, and in each bin every file is sampled down to the count of the file
 * with the fewest reads there. A second pass re-reads each file with the same filter and numbering
 * and sends every record to a kept or a discarded BAM, with insert-length histograms before and
 * after.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;

import htsjdk.samtools.DefaultSAMRecordFactory;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Bin-based length matching of paired reads across several BAM files.
 * 
 * Reads from all files are sorted together by insert length and split into
 * bins, so that all files are put on the same length-binning basis. In each bin
 * the same number of reads is sampled from every file; kept and discarded reads
 * are written to separate BAM files.
 */
public class SampleLengthMatchedPairs {
    public void operate(String[] bamFiles) throws IOException {
        // This is a fixed bin count; each bin covers about one fiftieth of all reads pooled over
        // the files, ordered by insert length.
        int bins = 50;

        // Read indices to keep, per file
        @SuppressWarnings("unchecked")
        Set<Integer>[] keptReads = new Set[bamFiles.length];
        // Insert length -> list of (read index, file index)
        Map<Integer, AbstractList<int[]>> myByLength = new TreeMap<Integer, AbstractList<int[]>>();

        // Walk the files recording length and turning them into our lists
        int allRecords = 0;
        for (int i=0; i<bamFiles.length; i++) {
            System.out.print("Reading " + bamFiles[i] + "...");
            keptReads[i] = new HashSet<Integer>();
            SamReader samReader = SamReaderFactory.make().validationStringency(ValidationStringency.SILENT).samRecordFactory(DefaultSAMRecordFactory.getInstance()).open(new File(bamFiles[i]));
            Map<Integer, Integer> inDistrib = new TreeMap<Integer, Integer>();
            int processedRecords = 0;
            for (SAMRecord record : samReader) {
                // This filter must stay identical to the one in the second pass, because reads are
                // identified only by their position among the records that pass it.
                if (record.isSecondaryAlignment() || record.getMateUnmappedFlag() || record.getReadUnmappedFlag())
                    continue;
                // The counter is incremented before use, so read indices start at 1 within each
                // file.
                processedRecords++;
                // SAM gives one mate of a pair a negative inferred insert size, so the absolute
                // value is the length used.
                int len = Math.abs(record.getInferredInsertSize());
                if (!myByLength.containsKey(len))
                    myByLength.put(len, new ArrayList<int[]>());
                myByLength.get(len).add(new int[] { processedRecords, i });
                CollectionUtil.incCountMap(inDistrib, len);
            }
            System.out.println(String.format("%,d", processedRecords) + " records processed");
            allRecords += processedRecords;
            // Write the IN distribution
            BufferedWriter bwInDistrib = OutputUtilities.openOutput(bamFiles[i] + ".inDistrib.txt");
            // The per-file histogram of insert lengths before sampling goes to
            // <bam>.inDistrib.txt, one length and count per line in ascending length order.
            for (int len : inDistrib.keySet())
                bwInDistrib.write(len + "\t" + inDistrib.get(len) + "\n");
            bwInDistrib.close();
            samReader.close();
        }

        // Now build the sorted-by-length list with random order for identical
        // lengths
        int[][] allLengths = new int[allRecords][3];
        System.out.print("Building sorted by length list...");
        int count = 0;
        // TreeMap iterates lengths in ascending order, so allLengths ends up sorted by length
        // across all files.
        for (int len : myByLength.keySet()) {
            ArrayList<Integer> perm = new ArrayList<Integer>();
            for (int i = 0; i < myByLength.get(len).size(); i++)
                perm.add(i);
            // Shuffling reads of equal length stops a bin boundary that falls inside a run of one
            // length from favouring whichever file was read first.
            Collections.shuffle(perm);
            // Progress
            System.out.print(len + ",");
            // Now concatenate the values...
            for (int i = 0; i < myByLength.get(len).size(); i++) {
                int ind = perm.get(i);
                int readInd = myByLength.get(len).get(ind)[0];
                int bamInd = myByLength.get(len).get(ind)[1];
                allLengths[count][0] = len;
                allLengths[count][1] = readInd;
                allLengths[count][2] = bamInd;
                count++;
            }
        }
        System.out.println();

        // Bin
        int binSize = (int) Math.ceil((double) (allLengths.length) / (double) (bins));
        // binSize is rounded up, so trailing bins can be short or empty. With 1,001 reads, binSize
        // is 21, bin 47 covers 987 to 1000 with 14 reads, and bins 48 and 49 start past their end
        // and hold none.
        for (int bin = 0; bin < bins; bin++) {
            int binStart = bin * binSize;
            int binEnd = Math.min(allLengths.length, (bin + 1) * binSize);

            int[] byFile = new int[bamFiles.length];
            // The array has at least one slot, so the min and max below still get a value for an
            // empty bin.
            int[] lengths = new int[Math.max(1, binEnd - binStart)];
            @SuppressWarnings("unchecked")
            AbstractList<Integer>[] inBin = new ArrayList[bamFiles.length];
            for (int i = 0; i < bamFiles.length; i++)
                inBin[i] = new ArrayList<Integer>();

            for (int k = binStart; k < binEnd; k++) {
                int[] arr = allLengths[k];
                // Column 2 is the file index and column 1 the read index, so each file collects
                // its own read indices for this bin.
                byFile[allLengths[k][2]]++;
                // Store our read index here
                inBin[allLengths[k][2]].add(allLengths[k][1]);
                lengths[k - binStart] = allLengths[k][0];
            }
            // minPerFile is the count of the file with the fewest reads in this bin. If any file
            // has none there, minPerFile is 0 and every file is asked for zero reads from this
            // bin.
            int minPerFile = VecCalc.getMin(byFile);
            int maxPerFile = VecCalc.getMax(byFile);
            int minLen = VecCalc.getMin(lengths);
            int maxLen = VecCalc.getMax(lengths);
            // Prints the bin number, the smallest and largest insert length in the bin, and the
            // fewest and most reads any one file has there.
            System.out.println(bin + " " + minLen + " " + maxLen + " " + String.format("%,d", minPerFile) + " " + String.format("%,d", maxPerFile));
            // Sample the same number of reads from each file in this bin
            for (int i = 0; i < bamFiles.length; i++)
                keptReads[i].addAll(RandomSampler.drawSubset(inBin[i], minPerFile));
        }

        // Now do a second-pass to write these out
        for (int i = 0; i < bamFiles.length; i++) {
            System.out.print("Filtering " + bamFiles[i] + "...");
            // The file is read again from the start, and the kept indices only line up if the file
            // is unchanged since the first pass.
            SamReader samReader = SamReaderFactory.make().validationStringency(ValidationStringency.SILENT).samRecordFactory(DefaultSAMRecordFactory.getInstance()).open(new File(bamFiles[i]));
            // The true argument tells htsjdk the records are already in header order, which holds
            // because they are written in the order they are read.
            SAMFileWriter samWriterKeep = new SAMFileWriterFactory().makeBAMWriter(samReader.getFileHeader(), true, new File(bamFiles[i] + ".length.bam"));
            SAMFileWriter samWriterDiscard = new SAMFileWriterFactory().makeBAMWriter(samReader.getFileHeader(), true, new File(bamFiles[i] + ".discarded.bam"));
            Map<Integer, Integer> outDistrib = new TreeMap<Integer, Integer>();
            int totalKept = 0;
            int totalDiscarded = 0;
            int processedRecords = 0;
            for (SAMRecord record : samReader) {
                if (record.isSecondaryAlignment() || record.getMateUnmappedFlag() || record.getReadUnmappedFlag())
                    continue;
                processedRecords++;
                // processedRecords counts the same filtered records as in the first pass, so it
                // matches the indices drawn for this file.
                if (keptReads[i].contains(processedRecords)) {
                    totalKept++;
                    samWriterKeep.addAlignment(record);
                    // Only kept reads enter the output histogram, which goes to
                    // <bam>.outDistrib.txt for comparison with the input one.
                    CollectionUtil.incCountMap(outDistrib, Math.abs(record.getInferredInsertSize()));
                } else {
                    totalDiscarded++;
                    // Write to unused output
                    samWriterDiscard.addAlignment(record);
                }
            }
            System.out.println(String.format("%,d kept %,d discarded", totalKept, totalDiscarded));
            // Write the OUT distribution
            BufferedWriter bwOutDistrib = OutputUtilities.openOutput(bamFiles[i] + ".outDistrib.txt");
            for (int len : outDistrib.keySet())
                bwOutDistrib.write(len + "\t" + outDistrib.get(len) + "\n");
            bwOutDistrib.close();
            samReader.close();
            samWriterKeep.close();
            samWriterDiscard.close();
        }
    }

    public static final void main(String[] args) throws IOException {
        String[] bamFiles = new String[args.length];
        for (int i = 0; i < bamFiles.length; i++)
            bamFiles[i] = args[i];

        SampleLengthMatchedPairs script = new SampleLengthMatchedPairs();
        script.operate(bamFiles);
    }
}

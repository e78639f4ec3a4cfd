/*
 * Works on FASTQ records of four lines each, keyed by a fixed-length prefix of the read sequence
 * that is looked up in a barcode-to-name table. In split mode, paired R1 and R2 file lists are
 * read in lockstep, and each pair whose R2 prefix is a known barcode is appended to gzip files
 * named after that barcode's mapped name. Otherwise, records from standard input are counted by
 * prefix, and the 50 most frequent prefixes are written with their name, count and percent of
 * records read. main picks the mode from the first argument.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CountBarcodes {

  /**
   * The i-th R1 file is paired with the i-th R2 file, and the two are read one record at a time,
   * so both must hold the same records in the same order. Every output writer is opened before any
   * input is read and closed at the end, so a barcode that matches no reads still gets two empty
   * files.
   */
  public void splitByBarcodes(String r1List, String r2List,
      OutputUtilities.CompressionType compType, int size, String barcodeFile, String name)
      throws IOException {
    AbstractList<String> filesR1 = OutputUtilities.readIds(r1List);
    AbstractList<String> filesR2 = OutputUtilities.readIds(r2List);
    if (filesR1.size() != filesR2.size())
      throw new IllegalStateException("File lists don't match");
    Map<String, String> barcodeMap = TranslationUtilities
        .loadMapping(barcodeFile);
    Map<String, BufferedWriter> bws1 = new HashMap<String, BufferedWriter>();
    Map<String, BufferedWriter> bws2 = new HashMap<String, BufferedWriter>();
    for (String barcode : barcodeMap.keySet()) {
      bws1.put(barcode,
          OutputUtilities.openGZipOutput(barcodeMap.get(barcode) + ".split.R1.fastq.gz"));
      bws2.put(barcode,
          OutputUtilities.openGZipOutput(barcodeMap.get(barcode) + ".split.R2.fastq.gz"));
    }
    for (int fileInd = 0; fileInd < filesR1.size(); fileInd++) {
      BufferedReader br1 = OutputUtilities.openInput(filesR1.get(fileInd),
          compType);
      BufferedReader br2 = OutputUtilities.openInput(filesR2.get(fileInd),
          compType);
      String headline1 = br1.readLine();
      String headline2 = br2.readLine();
      // Each pass reads four lines from each file (header, sequence, separator, quality), and the
      // loop ends when R2 runs out of headers.
      while (headline2 != null) {
        String seqLine1 = br1.readLine();
        String seqLine2 = br2.readLine();
        // With size 8, a 60-base R2 read yields an 8-character barcode, and the remaining 52 bases
        // are written out; a read shorter than size throws StringIndexOutOfBoundsException.
        String substr = seqLine2.substring(0, size);
        String aline1 = br1.readLine();
        String aline2 = br2.readLine();
        String bline1 = br1.readLine();
        String bline2 = br2.readLine();
        if (barcodeMap.containsKey(substr)) {
          bws1.get(substr).write(headline1 + "\n" + seqLine1 + "\n" + aline1 + "\n" + bline1 + "\n");
          // The R2 record is written under R1's header, and both its sequence and its quality line
          // are cut at size, so the two stay the same length.
          bws2.get(substr).write(headline1 + "\n" + seqLine2.substring(size) + "\n" + aline2 + "\n" + bline2.substring(size) + "\n");
        }
        headline1 = br1.readLine();
        headline2 = br2.readLine();
      }
      br1.close();
      br2.close();
    }
    for (String barcode : bws1.keySet()) {
      bws1.get(barcode).close();
      bws2.get(barcode).close();
    }
  }

  public void process(InputStream is, int size, int maxToRead,
      String barcodeFile, String outFile) throws IOException {
    Map<String, String> barcodeMap = TranslationUtilities
        .loadMapping(barcodeFile);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line = br.readLine();
    HashMap<String, Integer> countMap = new HashMap<String, Integer>();
    int seqCount = 0;
    int readReads = 0;
    // A negative maxToRead means no limit; otherwise at most maxToRead records are read.
    while (line != null && (maxToRead < 0 || seqCount++ < maxToRead)) {
      // Each pass consumes one four-line record, and the last read leaves line holding the header
      // of the next record, or null at the end.
      String seqLine = br.readLine();
      String substr = seqLine.substring(0, size);
      CollectionUtil.incCountMap(countMap, substr);
      br.readLine();
      br.readLine();
      line = br.readLine();
      // readReads counts the records actually read and is the denominator for the percentages
      // below.
      readReads++;
    }
    AbstractList<String> substrList = new ArrayList<String>();
    AbstractList<Integer> countList = new ArrayList<Integer>();
    for (String substr : countMap.keySet()) {
      int count = countMap.get(substr);
      countList.add(count);
      substrList.add(substr);
    }
    BufferedWriter bw = OutputUtilities.openOutput(outFile);
    // substrList and countList are filled in the same order, so a single rank index addresses the
    // prefix and its count together.
    int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(countList));
    // top 50 prefixes by count, highest first
    for (int i = ranks.length - 1; i >= Math.max(0, ranks.length - 50); i--) {
      int count = countList.get(ranks[i]);
      // The percent column is count over records read; for example, 2,500 of 10,000 records prints
      // 25.00.
      bw.write(substrList.get(ranks[i]) + "\t"
          + barcodeMap.get(substrList.get(ranks[i])) + "\t"
          + String.format("%,d", count) + "\t"
          + String.format("%3.2f", 100.0f * count / readReads) + "\n");
    }
    bw.close();
  }

  public static final void main(String[] args) throws IOException {
    CountBarcodes script = new CountBarcodes();
    // The "split" arguments are the R1 list, R2 list, compression type name, prefix size, barcode
    // file and name. Otherwise they are the prefix size, a record limit (negative for none), the
    // barcode file and the output file.
    if (args[0].equals("split")) {
      script.splitByBarcodes(args[1], args[2], OutputUtilities.CompressionType.valueOf(args[3]),
          Integer.parseInt(args[4]), args[5], args[6]);
      return;
    }
    script.process(System.in, Integer.parseInt(args[0]),
        Integer.parseInt(args[1]), args[2], args[3]);
  }

}

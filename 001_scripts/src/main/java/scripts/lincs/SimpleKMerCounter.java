/*
 * Reads FASTQ records four lines at a time and counts every length-k substring of each distinct
 * read, starting at offset from. It then prints the top-ranked k-mers with their counts. Reads are
 * deduplicated by exact sequence text, so a repeated read adds nothing. The maxToRead limit still
 * counts duplicates.
 */
package scripts.lincs;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts k-mers in the distinct reads of a FASTQ file and prints the most frequent ones.
 *
 */
public class SimpleKMerCounter {

  public void countKMers(String file, OutputUtilities.CompressionType compType, int from, int k, int maxToRead) throws IOException {
    Set<String> seenReads = new HashSet<String>();
    BufferedReader br = OutputUtilities.openInput(file, compType);
    Map<String,Integer> countMap = new HashMap<String,Integer>();
    int count=0;
    try {
      String line = br.readLine();
      while(line!=null) {
        String seqLine =  br.readLine();
        if (!seenReads.contains(seqLine)) {
          seenReads.add(seqLine);
          // With a 50-base read, from 15 and k 6, i runs from 15 to 44, giving 30 k-mers; a read
          // shorter than from+k contributes none.
          for (int i=from; i<=seqLine.length()-k; i++) {
            String mer = seqLine.substring(i, i+k);
            CollectionUtil.incCountMap(countMap, mer);
          }
        }
        // Skips the separator and quality lines so the next readLine lands on the following
        // record's header.
        br.readLine();
        br.readLine();
        if (++count>=maxToRead) {
          break;
        }
        line = br.readLine();
      }
    } finally {
      br.close();
    }
    // mers and counts are filled in the same order, so one rank index picks a k-mer and its
    // matching count.
    AbstractList<String> mers = new ArrayList<String>();
    AbstractList<Integer> counts = new ArrayList<Integer>();
    for (String mer : countMap.keySet()) {
      mers.add(mer);
      counts.add(countMap.get(mer));
    }
    int[] ranks = VecCalc.sortWithRanks(ListCalc.getDoubleArr(counts));
    // Walks the last 21 entries of ranks (or all, if fewer), last first, and prints k-mer and
    // count for each.
    for (int j = ranks.length-1; j >=Math.max(0, ranks.length-21); j--) {
      System.out.println(mers.get(ranks[j]) + "\t" + counts.get(ranks[j]));
    }
  }

  public static final void main(String[] args) throws IOException {
    SimpleKMerCounter script = new SimpleKMerCounter();
    script.countKMers("Z:\\human\\arsenite\\SRR741900_1.fastq", OutputUtilities.CompressionType.UNCOMPRESSED, 15, 6, 20000);

  }

}

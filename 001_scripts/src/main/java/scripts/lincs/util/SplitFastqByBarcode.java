/*
 * Demultiplexes a pair of gzipped FASTQ files by a barcode taken from the end of each read 2
 * sequence. A mapping file gives a type for each barcode, and one gzipped R1/R2 writer pair is
 * opened for each distinct type. Records are read four lines at a time from both files in step,
 * and each decoded pair is written to its type's files with the barcode trimmed from read 2.
 * Per-barcode counts and a decoded/total summary are reported at the end.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SplitFastqByBarcode {

    // returns the first known barcode within two mismatches of the given one, or null
    protected String findMatch(String barcode, Collection<String> barcodes) throws IOException {
        for (String bc: barcodes) {
            int mm = 0;
            // Mismatches are counted over the query's length, stopping once a third is found; e.g.
            // ACGTAC against ACTTAA differs at two positions and is accepted. The first acceptable
            // barcode in the set's iteration order is returned.
            for (int k=0;k<barcode.length();k++) {
                if (barcode.charAt(k)!=bc.charAt(k)) mm++;
                if (mm>2) break;
            }
            if (mm<=2) return bc;
        }
        return null;
    }

    public void operate(String fileBase, String barcodeFile, int barcodeLen) throws IOException {
        // Keys are looked up as barcodes, and values serve as type names inside the output file
        // names.
        Map<String,String> barcode2type = TranslationUtilities.loadMapping(barcodeFile, "\t", 2, 1);
        BufferedReader br1 = OutputUtilities.openInput(fileBase+"_1.fastq.gz", OutputUtilities.CompressionType.GZIP);
        BufferedReader br2 = OutputUtilities.openInput(fileBase+"_2.fastq.gz", OutputUtilities.CompressionType.GZIP);
        int total = 0;
        int decoded = 0;
        Map<String,BufferedWriter[]> bws = new HashMap<String,BufferedWriter[]>();
        for (String type: new HashSet<String>(barcode2type.values())) {
            bws.put(type, new BufferedWriter[] {OutputUtilities.openGZipOutput(fileBase+"."+type+".R1.fastq.gz"), OutputUtilities.openGZipOutput(fileBase+"."+type+".R2.fastq.gz")});
        }
        SortedMap<String,Integer> barcode2count = new TreeMap<String,Integer>();
        while (true) {
            String l11 = br1.readLine();
            // Only read 1 is checked for end of input; pairs are matched by position, so both
            // files must hold the same reads in the same order.
            if (l11==null) break;
            String l12 = br1.readLine();
            String l13 = br1.readLine();
            String l14 = br1.readLine();
            
            String l21 = br2.readLine();
            String l22 = br2.readLine();
            String l23 = br2.readLine();
            String l24 = br2.readLine();
            
            // the barcode sits at the end of the read 2 sequence
            if (l22.length()<barcodeLen) continue;
            String barcode = l22.substring(l22.length()-barcodeLen);
            total++;
            String type = barcode2type.get(barcode);
            if (type==null) {
                barcode = findMatch(barcode, barcode2type.keySet());
                type = barcode2type.get(barcode);
            }
            if (type==null) continue;
            // The count is kept under the corrected barcode, so the counts file lists only known
            // barcodes, in sorted order.
            CollectionUtil.incCountMap(barcode2count, barcode);
            decoded++;
            bws.get(type)[0].write(l11+"\n");bws.get(type)[0].write(l12+"\n");bws.get(type)[0].write(l13+"\n");bws.get(type)[0].write(l14+"\n");
            // Read 2's quality line is cut to the length of its trimmed sequence so the two stay
            // aligned.
            bws.get(type)[1].write(l21+"\n");bws.get(type)[1].write(l22.substring(0, l22.length()-barcodeLen)+"\n");bws.get(type)[1].write(l23+"\n");bws.get(type)[1].write(l24.substring(0, l22.length()-barcodeLen)+"\n");
        }
        br1.close();
        br2.close();
        for (String type: bws.keySet()) {
            bws.get(type)[0].close(); bws.get(type)[1].close();
        }
        BufferedWriter bwBarcodeCounts = OutputUtilities.openOutput(fileBase+".barcodes.txt");
        for (String barcode: barcode2count.keySet()) {
            bwBarcodeCounts.write(barcode+"\t"+barcode2count.get(barcode)+"\n");
        }
        bwBarcodeCounts.close();
        System.out.println(String.format("%,d", decoded)+"/"+String.format("%,d", total)+" decoded into "+bws.size()+" types");
    }
    
    public static final void main(String[] args) throws IOException {
        SplitFastqByBarcode script = new SplitFastqByBarcode();
        script.operate(args[0], args[1], Integer.parseInt(args[2]));
    }

}

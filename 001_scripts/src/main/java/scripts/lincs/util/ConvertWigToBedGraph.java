/*
 * Converts wiggle text whose sections start with variableStep headers into bedGraph lines of
 * chromosome, start, end and value. main chooses the reader and writer from its two arguments,
 * hands both to operate, and closes them when it returns. operate reads line by line, skipping
 * blank, comment, browser and track lines. A variableStep header updates the current chromosome
 * and span, and each later data line is written using those values.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ConvertWigToBedGraph {

  public void operate(BufferedReader br, BufferedWriter bw)
      throws IOException {
    String line = "";
    String[] tokens = null;
    String chr = null;
    int span = 1;
    // chr and span carry over from the latest variableStep header to every data line after it, and
    // span stays 1 until some header sets it.
    while (line != null) {
      line = br.readLine();
      if (line == null)
        break;
      if (line.isEmpty() || line.charAt(0) == '#')
        continue;
      tokens = line.split("\\s+");

      if (tokens[0].equals("browser") || tokens[0].equals("track"))
        continue;
      if (tokens[0].equals("variableStep")) {
        // variableStep chrom=chrX span=...
        String[] fields = line.split("\\s");
        // Fields without an '=' are skipped, and keys other than chrom and span are ignored, so a
        // header may carry extra settings.
        for (int k = 1; k < fields.length; k++) {
          String[] keyvalue = fields[k].split("=");
          if (keyvalue.length >= 2) {
            if (keyvalue[0].equals("chrom"))
              chr = keyvalue[1];
            else if (keyvalue[0].equals("span"))
              span = Integer.parseInt(keyvalue[1]);
          }
        }
        continue;
      }
      long start = -1;
      float val = -1;
      start = Long.parseLong(tokens[0]) - 1;
      val = Float.parseFloat(tokens[1]);
      // Start is the one-based wig position minus one, and end is start plus span; for example,
      // position 100 with span 25 writes 99 and 124.
      bw.write(chr + "\t" + start + "\t" + (start + span) + "\t" + val + "\n");
    }
  }

  public static final void main(String[] args) throws IOException {
    ConvertWigToBedGraph script = new ConvertWigToBedGraph();
    BufferedReader br = null;
    BufferedWriter bw = null;
    // The literal "stdin" reads standard input; any other value is a path, opened as gzip when
    // ".gz" appears anywhere in it.
    if (args[0].equals("stdin"))
      br = new BufferedReader(new InputStreamReader(System.in));
    else {
      if (args[0].indexOf(".gz") > -1)
        br = OutputUtilities.openInput(args[0], OutputUtilities.CompressionType.GZIP);
      else
        br = OutputUtilities
            .openInput(args[0], OutputUtilities.CompressionType.UNCOMPRESSED);
    }
    if (args[1].equals("stdout"))
      bw = new BufferedWriter(new OutputStreamWriter(System.out));
    else
      bw = OutputUtilities.openOutput(args[1], OutputUtilities.CompressionType.UNCOMPRESSED);
    script.operate(br, bw);
    // Closing bw flushes its buffer, so output still held in memory would be lost if this close
    // were skipped.
    br.close();
    bw.close();
  }

}

package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Reads a BedGraph-like file and removes overlapping regions: an entry
 * that starts before the end of the previous ones is trimmed to its
 * non-overlapping part, or dropped if fully covered.
 * 
 * Only looks for *same chromosome* overlaps
 */
public class RemoveOverlappingRegionsInBedGraph {
	public static final void main(final String[] args) throws IOException {
		BufferedReader br = null;
		BufferedWriter bw = null;
		// "stdin" and "stdout" select the standard streams. Any input name containing ".gz" is
		// read as gzip.
		if (args[0].equals("stdin")) {
			br = new BufferedReader(new InputStreamReader(System.in));
		} else if (args[0].indexOf(".gz") > -1) {
			br = OutputUtilities.openInput(args[0], OutputUtilities.CompressionType.GZIP);
		} else {
			br = OutputUtilities.openInput(args[0], OutputUtilities.CompressionType.UNCOMPRESSED);
		}

		if (args[1].equals("stdout")) {
			bw = new BufferedWriter(new OutputStreamWriter(System.out));
		} else {
			bw = OutputUtilities.openOutput(args[1], OutputUtilities.CompressionType.UNCOMPRESSED);
		}

		String line = br.readLine();
		final String[] toks = new String[4];
		String prevChr = null;
		long prevEnd = 0;
		int removed = 0;
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			// A line whose second field comes back null is skipped without output.
			if (toks[1] == null) {
				line = br.readLine();
				continue;
			}
			final long start = Long.parseLong(toks[1]);
			final long end = Long.parseLong(toks[2]);

			// If we've changed chromosomes then reset
			// prevEnd
			if ((prevChr == null) || (!prevChr.equals(toks[0]))) {
				prevEnd = 0;
			}

			// Remove entries that overlap
			if ((prevChr != null) && (prevChr.equals(toks[0])) && (start < prevEnd)) {
				// Partial removal?
				if (prevEnd < end) {
					// Only the uncovered tail is kept. If the furthest end so far is 150, entry
					// 100-200 is written as 150-200 with its value, while 100-140 is dropped. Both
					// count as removed.
					bw.write(toks[0] + "\t" + prevEnd + "\t" + end + "\t" + toks[3] + "\n");
				}
				removed++;
			} else {
				// Non-overlapping lines are written verbatim, including any fields beyond the
				// fourth.
				bw.write(line + "\n");
			}

			// Remember for next
			prevEnd = Math.max(end, prevEnd);
			// Overlap is judged against the furthest end seen so far on this chromosome, in file
			// order.
			prevChr = toks[0];

			// Read next
			line = br.readLine();
		}
		br.close();
		bw.close();
		System.out.println("Removed " + removed + " overlapping entries");
	}
}

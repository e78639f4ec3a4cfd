/*
 * Filters a pair of gzipped FASTQ files in lockstep. It drops each read pair whose read-2 sequence
 * closely matches one of eight fixed 7-base barcodes at bases 3 to 9. The kept pairs go to the
 * clean R1 and R2 files.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class RemoveInternalBarcodes {
	/**
	 * Counts mismatches position by position over the length of s1 and stops as soon as maxMM is
	 * reached, so the result never exceeds maxMM. With maxMM 2, a result of 2 means two or more
	 * mismatches.
	 */
	protected int compareStr(final String s1, final String s2, final int maxMM) {
		int mm = 0;
		for (int i = 0; i < s1.length(); i++) {
			mm += s1.charAt(i) != s2.charAt(i) ? 1 : 0;
			if (mm >= maxMM)
				break;
		}
		return mm;
	}

	@SuppressWarnings("resource")
	public void cleanSchragiRead2(final String base, final int maxReads) throws IOException {
		final BufferedReader br1 = OutputUtilities.openGZipInput(base + "_R1_001.fastq.gz");
		final BufferedReader br2 = OutputUtilities.openGZipInput(base + "_R2_001.fastq.gz");

		final BufferedWriter bw1 = OutputUtilities.openGZipOutput(base + ".R1.clean.fastq.gz");
		final BufferedWriter bw2 = OutputUtilities.openGZipOutput(base + ".R2.clean.fastq.gz");

		int out = 0;
		int in = 0;
		while (true) {
			// Stops once in plus out exceeds maxReads, so up to maxReads + 1 pairs are examined.
			if (in + out > maxReads)
				break;
			final String l11 = br1.readLine();
			if (l11 == null)
				break;
			final String l12 = br1.readLine();
			final String l13 = br1.readLine();
			final String l14 = br1.readLine();

			// Both files are read four lines at a time, so each record must span exactly four
			// lines and the two files must list their pairs in the same order.
			final String l21 = br2.readLine();
			final String l22 = br2.readLine();
			final String l23 = br2.readLine();
			final String l24 = br2.readLine();

			// Keep the pair only if read 2 carries none of the internal barcodes (under 2 mismatches)
			final String internal = l22.substring(3, 10);
			if ((compareStr(internal, "GGGGGGG", 2) > 1) && (compareStr(internal, "ACTAATT", 2) > 1) && (compareStr(internal, "CACTGAT", 2) > 1)) {
				if ((compareStr(internal, "CAGCTTT", 2) > 1) && (compareStr(internal, "CCTATAT", 2) > 1) && (compareStr(internal, "GATCCCT", 2) > 1)) {
					if ((compareStr(internal, "GGCTTGT", 2) > 1) && (compareStr(internal, "GGATACT", 2) > 1)) {
						in++;
						bw1.write(l11 + "\n");
						bw1.write(l12 + "\n");
						bw1.write(l13 + "\n");
						bw1.write(l14 + "\n");

						bw2.write(l21 + "\n");
						bw2.write(l22 + "\n");
						bw2.write(l23 + "\n");
						bw2.write(l24 + "\n");
						continue;
					}
				}
			}
			out++;
		}

		br1.close();
		br2.close();
		bw1.close();
		bw2.close();
		System.out.println("Exluded: " + String.format("%,d", out));
		System.out.println("Included: " + String.format("%,d", in));
	}

	public static final void main(final String[] args) throws IOException {
		final RemoveInternalBarcodes script = new RemoveInternalBarcodes();
		script.cleanSchragiRead2(args[0], Integer.parseInt(args[1]));
	}
}

package edu.mitetix.compbio.chipseq;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class convertTwoBitToFaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One N block of 4, and 10 packed letters, so the last byte holds only 2 of them.
	 */
	@Test
	public void sequenceWithOneNBlockReadsBack() throws Exception {
		assertEquals("ACGTANNNNCGTAC", roundTrip(tmp.getRoot(), ">chr1\nACGTANNNNCGTAC\n", 0, 14));
	}

	/**
	 * Packs the FASTA text into chr1.2bit and reads back the target region [start, end).
	 */
	static String roundTrip(File dir, String fasta, int start, int end) throws IOException {
		File fa = new File(dir, "in.fa");
		FileWriter fw = new FileWriter(fa);
		fw.write(fasta);
		fw.close();
		String twoBit = new File(dir, "chr1.2bit").getPath();
		new convertFaToTwoBit().convert(fa.getPath(), twoBit, null, false);

		TreeMap<Integer, List<Object[]>> regions = new TreeMap<Integer, List<Object[]>>();
		regions.put(start, new ArrayList<Object[]>());
		regions.get(start).add(new Object[] {end, "0_1"});
		StringWriter seqs = new StringWriter();
		BufferedWriter dout = new BufferedWriter(seqs);
		BufferedWriter other = new BufferedWriter(new StringWriter());
		new convertTwoBitToFa().convert(twoBit, regions, dout, other, other);
		dout.close();
		// the first line is the FASTA header
		return seqs.toString().split("\n")[1];
	}
}

package edu.mitetix.compbio.chipseq;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class convertFaToTwoBitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first record ends with an N run, so its block ends at the second header. Positions run
	 * on across records.
	 */
	@Test
	public void headerAfterNRunIsNotPacked() throws Exception {
		String fasta = ">chr1\nACGTACGT\nNN\n>chr2\nACGTACGT\n";
		assertEquals("ACGTACGTNNACGTACGT", convertTwoBitToFaTest.roundTrip(tmp.getRoot(), fasta, 0, 18));
	}
}

/*
 * Checks that SeqFileReader pads a range starting past the end of the four-base ACGT with a dash
 * per position, three for 6 to 9.
 */
package edu.mitetix.compbio.io;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SeqFileReaderTest {

	@Test
	public void startPastTheStoredSequence() throws Exception {
		SeqFileReader reader = new SeqFileReader(new Vector(Arrays.asList(">g1 0", "ACGT")));
		reader.loadData();
		assertEquals("---", reader.getSeqStr("g1", 6, 9));
		assertEquals("", reader.getSeqStr("g1", 6));
	}
}

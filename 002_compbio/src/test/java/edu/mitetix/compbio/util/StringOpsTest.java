package edu.mitetix.compbio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringOpsTest {

	/** A row with more fields than the buffer fills the buffer and returns its length. */
	@Test
	public void splitIntoBufferStopsAtFullBuffer() {
		String[] buffer = new String[2];
		assertEquals(2, StringOps.splitIntoBuffer("a\tb\tc", "\t", buffer));
		assertArrayEquals(new String[] {"a", "b"}, buffer);
	}
}

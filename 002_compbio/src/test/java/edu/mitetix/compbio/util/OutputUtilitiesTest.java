/*
 * Round-trips data through OutputUtilities with ZIP compression. Text written by openOutput comes
 * back from readIds as a list of its lines. An int written by openBinaryOutput comes back from
 * openBinaryInput.
 */
package edu.mitetix.compbio.util;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What is written with ZIP compression, as text or binary, reads back with ZIP. */
	@Test
	public void zipOutputReadsBack() throws Exception {
		String text = tmp.newFile("ids.txt.zip").getPath();
		BufferedWriter bw = OutputUtilities.openOutput(text, CompressionType.ZIP);
		bw.write("g1\ng2\n");
		// Closing flushes the buffered text into the file before readIds opens it.
		bw.close();
		assertEquals("[g1, g2]", OutputUtilities.readIds(text, CompressionType.ZIP).toString());

		String bin = tmp.newFile("vals.bin.zip").getPath();
		DataOutputStream dos = OutputUtilities.openBinaryOutput(bin, CompressionType.ZIP);
		dos.writeInt(42);
		// Closing finishes the binary stream before the same file is reopened for reading.
		dos.close();
		DataInputStream dis = OutputUtilities.openBinaryInput(bin, CompressionType.ZIP);
		assertEquals(42, dis.readInt());
		dis.close();
	}
}

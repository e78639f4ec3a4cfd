/*
 * Checks that an interaction source of type INDIRECT keeps its type through a tab-delimited write
 * and read done entirely in memory.
 */
package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class InteractionTypeTest {

	/** An indirect source written tab-delimited reads back as indirect, not as unknown. */
	@Test
	public void indirectSourceReadsBackAsIndirect() throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new InteractionSource("s", "1", InteractionType.INDIRECT, "m", "r", "c", "-").writeTabDelimited(bw);
		// Closing the buffered writer flushes it; otherwise the StringWriter could still be empty
		// when its text is read back.
		bw.close();
		InteractionSource back = InteractionSource.readTabDelimited(new BufferedReader(new StringReader(out.toString())));
		assertEquals(InteractionType.INDIRECT, back.getType());
	}
}

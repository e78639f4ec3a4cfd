package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ModuleTest {

	/**
	 * A saved module whose node A has no value for the first of two scores holds an empty field
	 * there; it must load, and save again the same node rows.
	 */
	@Test
	public void savedModuleWithAMissingScoreLoads() throws Exception {
		String saved = "#SUBSET\tm\n[has_mdbi]\tfalse\n[conditions]\t0\n"
				+ "[nodes]\t2\tS1\tS2\nA\t\t2.0\nB\t1.0\t3.0\n"
				+ "[funcitonal_enrichments]\t0\n[promoter_enrichments]\t0\n"
				+ "[properties]\t0\n[positions]\t0\n[attributes]\t0\n";
		InteractionMap im = new InteractionMap("net");
		Module module = new Module(im);
		assertTrue(module.parseTabDelimited(new BufferedReader(new StringReader(saved)), im));
		assertEquals(2, module.size());

		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		module.writeTabDelimited(bw);
		bw.close();
		assertTrue(out.toString().contains("\nA\t\t2.0\n"));
		assertTrue(out.toString().contains("\nB\t1.0\t3.0\n"));
	}
}

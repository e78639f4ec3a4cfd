/*
 * Checks that SimpleParser writes an InteractionMap as a tab-separated file, renaming each
 * interactor through a translation file before writing.
 */
package edu.mitetix.compbio.interaction.parsers;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The edge A-B is written as one line holding both translated endpoints, a and b. */
	@Test
	public void writtenLineHoldsBothEndpoints() throws Exception {
		File varob = tmp.newFile();
		// The translation file has three tab-separated columns; the assertion expects the third
		// column's A and B to be written as the first column's a and b.
		Files.write(varob.toPath(), "a\tx\tA\nb\tx\tB\n".getBytes());
		InteractionMap im = new InteractionMap("net");
		im.addInteractionSource("A", "B", new InteractionSource("s", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-"), false, "-");
		File out = new File(tmp.getRoot(), "out.txt");
		new SimpleParser().writeInteractionFile(out.getPath(), im, varob.getPath());
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(1, lines.size());
		// Compared as sets, so the order of the two endpoints on the line does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(Arrays.asList(lines.get(0).split("\t"))));
	}
}

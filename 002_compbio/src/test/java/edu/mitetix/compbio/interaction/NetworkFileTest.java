/*
 * Loads a six-line tab-delimited network with SimpleParser, checks its interactor, interaction and
 * connected-component counts, then writes it in binary form and reads it back to compare the two
 * maps. The static helpers are package-visible: file also builds the network files in
 * InteractionMapTest. edges and components turn a map into sets of strings, so two separately
 * loaded maps can be compared by content rather than by object identity.
 */
package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.parsers.SimpleParser;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates a new file in the rule's temporary folder, which is deleted after the test, and
	 * returns its path.
	 */
	static String file(TemporaryFolder tmp, String text) throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
		return f.getPath();
	}

	/**
	 * Each interaction as "first-second:source name:type", first and second in name order. Source
	 * identifiers are left out.
	 */
	static Set<String> edges(InteractionMap im) {
		// A TreeSet keeps the strings sorted, so its first element is the alphabetically smallest
		// interaction, which the read-back check of A-B relies on.
		Set<String> out = new TreeSet<String>();
		for (Interaction e : im.getEdges()) {
			String a = e.getSource().getIdentifier(), b = e.getTarget().getIdentifier();
			// Ordering the pair by name makes A-B and B-A the same string, so the way an
			// interaction is stored does not change the result.
			String pair = a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a;
			for (int k = 0; k < e.sizeSources(); k++)
				out.add(pair + ":" + e.getSource(k).getSource() + ":" + e.getSource(k).getType());
		}
		return out;
	}

	static Set<Set<String>> components(InteractionMap im) {
		Set<Set<String>> out = new HashSet<Set<String>>();
		for (Set<Interactor> comp : GraphUtilities.<Interactor>getConnectedComponents(im))
			out.add(InteractionMap.getIdentifiers(comp));
		return out;
	}

	/**
	 * Six lines, one repeating A-B the other way round, give a triangle and two pairs; the binary
	 * copy has the same interactors, interactions, sources and connected components.
	 */
	@Test
	public void parseWriteBinaryReadBackAndComponents() throws Exception {
		String net = file(tmp, "A\tB\nB\tC\nC\tA\nB\tA\nD\tE\nF\tG\n");
		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(net, CompressionType.UNCOMPRESSED, im, 1, 2,
				InteractionType.PROTEIN_PROTEIN, false, null);
		// The names A to G give seven interactors; the network is read undirected (false), so the
		// line B-A joins the existing A-B interaction, and six lines give five interactions.
		assertEquals(7, im.sizeInteractors());
		assertEquals(5, im.sizeInteractions());
		Set<Set<String>> expected = new HashSet<Set<String>>(Arrays.asList(
				new HashSet<String>(Arrays.asList("A", "B", "C")),
				new HashSet<String>(Arrays.asList("D", "E")),
				new HashSet<String>(Arrays.asList("F", "G"))));
		assertEquals(expected, components(im));

		String bin = new File(tmp.getRoot(), "net.bin").getPath();
		im.writeBinary(bin);
		InteractionMap back = InteractionMap.readBinary(bin);
		assertEquals("net", back.getName());
		assertEquals(im.getIdentifiers(), back.getIdentifiers());
		assertEquals(edges(im), edges(back));
		// The parser records the network file's path as the source name, and A-B sorts first among
		// the strings.
		assertEquals("A-B:" + net + ":" + InteractionType.PROTEIN_PROTEIN, edges(back).iterator().next());
		assertEquals(expected, components(back));
	}
}

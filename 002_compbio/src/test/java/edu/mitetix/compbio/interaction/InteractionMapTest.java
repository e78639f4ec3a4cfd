package edu.mitetix.compbio.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.finders.HanischCombinedFinder;
import edu.mitetix.compbio.interaction.parsers.SimpleParser;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import edu.mitetix.compbio.util.StringManipulator;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the network's loading and binary format rest on: direction, skipped lines, one
 * interaction per pair and source set, removal by source, gaps in the interactor indices.
 */
public class InteractionMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Directed lines keep both directions apart; a line the manipulator rejects is skipped. */
	@Test
	public void directedLinesAndRejectedIds() throws Exception {
		String net = NetworkFileTest.file(tmp, "A\tB\nB\tA\nA\tx\n");
		InteractionMap im = new InteractionMap("net");
		new SimpleParser().readInteractionFile(net, CompressionType.UNCOMPRESSED, im, 1, 2,
				InteractionType.PROTEIN_DNA, true, new StringManipulator() {
					public String manipulate(String id) {
						return id.equals("x") ? null : id;
					}
				});
		assertEquals(2, im.sizeInteractions());
		assertFalse(im.containsInteractor("x"));
		assertTrue(im.getInteraction(im.getInteractor("A"), im.getInteractor("B")).isDirected());
	}

	/** Removing one source keeps the interactions another source still reports. */
	@Test
	public void removingASourceDropsOnlyEmptiedInteractions() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource s1 = new InteractionSource("one", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		InteractionSource s2 = new InteractionSource("two", "2", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", s1, false, "-");
		im.addInteractionSource("B", "A", s2, false, "-");
		im.addInteractionSource("B", "C", s1, false, "-");
		assertEquals(2, im.sizeInteractions());

		im.removeInteractionsBySource("one");
		assertEquals(1, im.sizeInteractions());
		Interaction left = im.getInteraction(im.getInteractor("A"), im.getInteractor("B"));
		assertEquals(1, left.sizeSources());
		assertEquals("two", left.getSource(0).getSource());
		assertNull(im.getInteraction(im.getInteractor("B"), im.getInteractor("C")));
	}

	/**
	 * After an interactor is removed the indices have a gap; the binary copy must still join each
	 * interaction to the right interactors, with both of its sources and its confidence.
	 */
	@Test
	public void binaryCopyAfterRemovingAnInteractor() throws Exception {
		InteractionMap im = new InteractionMap("net");
		InteractionSource s1 = new InteractionSource("one", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		InteractionSource s2 = new InteractionSource("two", "2", InteractionType.PROTEIN_DNA, "-", "-", "-", "17");
		im.addInteractionSource("A", "B", s1, false, "-");
		im.addInteractionSource("B", "C", s1, false, "-");
		im.addInteractionSource("C", "D", s1, false, "-").addSource(s2, "ref");
		im.getInteraction(im.getInteractor("C"), im.getInteractor("D")).setConfidence(0.25f);
		im.removeInteractor(im.getInteractor("B"));

		String bin = new File(tmp.getRoot(), "net.bin").getPath();
		im.writeBinary(bin);
		InteractionMap back = InteractionMap.readBinary(bin);
		assertEquals(3, back.sizeInteractors());
		assertEquals(1, back.sizeInteractions());
		Interaction cd = back.getInteraction(back.getInteractor("C"), back.getInteractor("D"));
		assertNotNull(cd);
		assertEquals(2, cd.sizeSources());
		assertEquals("two", cd.getSource(1).getSource());
		assertEquals("17", cd.getSource(1).getPMID());
		assertEquals("ref", cd.getSourceRef(1));
		assertEquals(0.25f, cd.getConfidence(), 0f);
	}

	/**
	 * A source left without interactions (its only interaction went with a removed interactor) is
	 * still written; it must not take the number of another source, so the binary copy keeps
	 * each interaction's own source.
	 */
	@Test
	public void binaryCopyWithASourceLeftWithoutInteractions() throws Exception {
		InteractionMap im = new InteractionMap("net");
		InteractionSource s1 = new InteractionSource("one", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		InteractionSource s2 = new InteractionSource("two", "2", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("C", "D", s1, false, "-");
		im.addInteractionSource("A", "B", s2, false, "-");
		im.removeInteractor(im.getInteractor("A"));

		String bin = new File(tmp.getRoot(), "net.bin").getPath();
		im.writeBinary(bin);
		InteractionMap back = InteractionMap.readBinary(bin);
		Interaction cd = back.getInteraction(back.getInteractor("C"), back.getInteractor("D"));
		assertEquals(1, cd.sizeSources());
		assertEquals("one", cd.getSource(0).getSource());
	}

	/**
	 * The binary copy keeps each source's own id, and the tab-delimited copy keeps types such as
	 * miRNA target and protein-compound.
	 */
	@Test
	public void copiesKeepSourceIdsAndTypes() throws Exception {
		InteractionMap im = new InteractionMap("net");
		im.addInteractionSource("A", "B", new InteractionSource("one", "BIND-17", InteractionType.MIRNA_TARGET, "-", "-", "-", "-"), false, "-");
		im.addInteractionSource("B", "C", new InteractionSource("two", "DIP-5", InteractionType.PROTEIN_COMPOUND, "-", "-", "-", "-"), false, "-");

		String bin = new File(tmp.getRoot(), "net.bin").getPath();
		im.writeBinary(bin);
		InteractionMap back = InteractionMap.readBinary(bin);
		assertEquals("BIND-17", back.getInteraction(back.getInteractor("A"), back.getInteractor("B")).getSource(0).getSourceID());
		assertEquals("two:DIP-5", back.getInteraction(back.getInteractor("B"), back.getInteractor("C")).getSource(0).getIdentifier());

		String zip = new File(tmp.getRoot(), "net.zip").getPath();
		im.writeTabDelimited(zip, null);
		back = InteractionMap.readTabDelimited(zip, null);
		assertEquals(InteractionType.MIRNA_TARGET, back.getInteraction(back.getInteractor("A"), back.getInteractor("B")).getSource(0).getType());
		assertEquals(InteractionType.PROTEIN_COMPOUND, back.getInteraction(back.getInteractor("B"), back.getInteractor("C")).getSource(0).getType());
	}

	/**
	 * Three cliques of four genes on a ring, each clique co-expressed with its own profile:
	 * co-clustering into three clusters must give back the three cliques. The rows take one gene of
	 * each clique in turn, since k-means takes its first centres in row order.
	 */
	@Test
	public void coClusteringKeepsConnectedCoexpressedGenesTogether() {
		Random rnd = new Random(3);
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("s", "1", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "expr");
		data.setConditionTitles(new String[] {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7"});
		float[][] patterns = new float[3][8];
		for (int c = 0; c < 3; c++)
			for (int k = 0; k < 8; k++)
				patterns[c][k] = (float)rnd.nextGaussian() * 2;
		Set<Set<String>> cliques = new HashSet<Set<String>>();
		for (int c = 0; c < 3; c++)
			cliques.add(new HashSet<String>(Arrays.asList("C" + c + "G0", "C" + c + "G1", "C" + c + "G2", "C" + c + "G3")));
		for (int g = 0; g < 4; g++)
			for (int c = 0; c < 3; c++) {
				String id = "C" + c + "G" + g;
				for (int h = 0; h < g; h++)
					im.addInteractionSource(id, "C" + c + "G" + h, src, false, "-");
				float[] row = new float[8];
				for (int k = 0; k < 8; k++)
					row[k] = patterns[c][k] + 0.3f * (float)rnd.nextGaussian();
				data.addRow(id, id, row);
			}
		for (int c = 0; c < 3; c++)
			im.addInteractionSource("C" + c + "G0", "C" + ((c + 1) % 3) + "G3", src, false, "-");

		HanischCombinedFinder finder = new HanischCombinedFinder(3);
		finder.findModules(im, new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION), data);
		Set<Set<String>> clusters = new HashSet<Set<String>>();
		for (AnnotatedInteractorSet cluster : finder.getModules().getModules())
			clusters.add(cluster.getNodeIdentifiers());
		assertEquals(cliques, clusters);
	}
}

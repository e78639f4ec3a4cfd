/*
 * Checks two algorithms of ShortestPaths: direct-edge distances over a chosen list of nodes, and
 * hub indexing on a star with one extra tail node. One source, SRC, is reused for every
 * interaction, since only the connections matter here. Distances are read from the returned
 * SimilarityMatrix, either by position in the node list or by interactor.
 */
package edu.mitetix.compbio.interaction.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;

import java.util.Arrays;

import org.junit.Test;

public class ShortestPathsTest {

	private static final InteractionSource SRC = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");

	/** Direct edges among a subset of the map: C-D adjacent, C-A not. */
	@Test
	public void directEdgeOnNodeSubset() {
		InteractionMap im = new InteractionMap("net");
		im.addInteractionSource("A", "B", SRC, false, "-");
		im.addInteractionSource("B", "C", SRC, false, "-");
		im.addInteractionSource("C", "D", SRC, false, "-");
		Interactor a = im.getInteractor("A"), c = im.getInteractor("C"), d = im.getInteractor("D");

		// The node list is C, A, D, so matrix index 0 is C, 1 is A and 2 is D; the indices follow
		// this list, not the map.
		SimilarityMatrix<Interactor> dists = new ShortestPaths(im, Arrays.asList(c, a, d),
				ShortestPaths.ShortestPathAlgorithm.DIRECT_EDGE).computeAllShortestPaths();
		assertEquals(1f, dists.getSimilarity(0, 2), 0f);
		// A is two hops from C through B, but the direct-edge algorithm counts only single edges,
		// so the pair is unreachable.
		assertEquals(Float.POSITIVE_INFINITY, dists.getSimilarity(0, 1), 0f);
	}

	/** A star with ten leaves has a hub; leaf to leaf is two edges, a leaf's neighbour to another leaf three. */
	@Test
	public void hubIndexingWithAHub() {
		InteractionMap im = new InteractionMap("net");
		for (int k = 0; k < 10; k++)
			im.addInteractionSource("H", "L" + k, SRC, false, "-");
		im.addInteractionSource("L0", "X", SRC, false, "-");

		SimilarityMatrix<Interactor> dists = new ShortestPaths(im,
				ShortestPaths.ShortestPathAlgorithm.HUB_INDEXING_ALGORITHM).computeAllShortestPaths();
		assertEquals(2f, dists.getSimilarity(im.getInteractor("L1"), im.getInteractor("L2")), 0f);
		// X reaches L5 only along X-L0-H-L5, three edges, so the path through the hub must be
		// counted in full.
		assertEquals(3f, dists.getSimilarity(im.getInteractor("X"), im.getInteractor("L5")), 0f);
		assertEquals(1f, dists.getSimilarity(im.getInteractor("H"), im.getInteractor("L5")), 0f);
	}
}

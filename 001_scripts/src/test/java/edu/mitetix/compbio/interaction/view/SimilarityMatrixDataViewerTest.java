package edu.mitetix.compbio.interaction.view;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * computePartitions, the static part of the similarity matrix viewer that scripts call too (a
 * headless run cannot open the viewer itself).
 */
public class SimilarityMatrixDataViewerTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * A gene matrix (String objects) over G0..G4 and two modules that share G2: {G0,G1,G2} and
	 * {G2,G3}. Each gene is placed once: the larger module first, then G3, then G4, which is in no
	 * module.
	 */
	@Test
	public void geneSharedByTwoModulesIsPlacedOnce() {
		InteractionMap im = new InteractionMap("net");
		for (int k = 0; k < 5; k++)
			im.getOrAddInteractor("G" + k);
		ModuleSet sm = new ModuleSet("set");
		sm.addModule(new Module("big", im, im.getInteractors(Arrays.asList("G0", "G1", "G2"))));
		sm.addModule(new Module("small", im, im.getInteractors(Arrays.asList("G2", "G3"))));
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(Arrays.asList("G0", "G1", "G2", "G3", "G4"));

		int[] order = new int[simMat.size()];
		Set<Integer> partitions = SimilarityMatrixDataViewer.computePartitions(null, simMat, sm, order);

		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), partitions);
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)),
				new HashSet<Integer>(Arrays.asList(order[0], order[1], order[2])));
		assertEquals(simMat.getIndex("G3"), order[3]);
		assertEquals(simMat.getIndex("G4"), order[4]);
	}
}

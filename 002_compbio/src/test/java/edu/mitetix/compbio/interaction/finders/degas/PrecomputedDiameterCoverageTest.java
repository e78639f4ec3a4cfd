package edu.mitetix.compbio.interaction.finders.degas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class PrecomputedDiameterCoverageTest {

	/** On a path A-B-C where only A is dysregulated, no node reaches k = 2: there is no seed. */
	@Test
	public void noMultiNodeSeedsWhenNoNodeReachesK() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", src, false, "-");
		im.addInteractionSource("B", "C", src, false, "-");
		SmartBitVec[] vecs = new SmartBitVec[im.sizeInteractors()];
		for (int k = 0; k < vecs.length; k++)
			vecs[k] = new SmartBitVec(1);
		vecs[im.getInteractor("A").getIndex()].turnBitOn(0);

		PrecomputedDiameterCoverage pdc = new PrecomputedDiameterCoverage(im, vecs, 0);
		pdc.compute(2, 1);

		assertTrue(pdc.getBestMultiNodeStartingPoints(2, 2, 2).isEmpty());
	}

	/**
	 * On a path A-B-C with A dysregulated in both cases, B in none and C in the second, A reaches
	 * k = 1 at radius 0 and B at radius 1: the two candidates grow into the one seed {A, B}.
	 */
	@Test
	public void growsMultiNodeSeedFromCandidates() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		im.addInteractionSource("A", "B", src, false, "-");
		im.addInteractionSource("B", "C", src, false, "-");
		SmartBitVec[] vecs = new SmartBitVec[im.sizeInteractors()];
		for (int k = 0; k < vecs.length; k++)
			vecs[k] = new SmartBitVec(2);
		vecs[im.getInteractor("A").getIndex()].turnBitOn(0);
		vecs[im.getInteractor("A").getIndex()].turnBitOn(1);
		vecs[im.getInteractor("C").getIndex()].turnBitOn(1);

		PrecomputedDiameterCoverage pdc = new PrecomputedDiameterCoverage(im, vecs, 0);
		pdc.compute(1, 10);

		HashSet<Integer> ab = new HashSet<Integer>(Arrays.asList(im.getInteractor("A").getIndex(), im.getInteractor("B").getIndex()));
		assertEquals(Collections.singletonMap(ab, 1), pdc.getBestMultiNodeStartingPoints(1, 2, 2));
		// a seed size beyond the two candidates stops growing at them
		assertEquals(Collections.singletonMap(ab, 1), pdc.getBestMultiNodeStartingPoints(1, 2, 3));
	}
}

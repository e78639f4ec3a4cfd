package edu.mitetix.compbio.interaction.finders.degas;

import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.cover.algo.SmartBitVec;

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
}

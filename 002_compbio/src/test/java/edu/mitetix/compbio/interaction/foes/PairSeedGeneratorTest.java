/*
 * Gives PairSeedGenerator four candidate seed pairs, each two singleton sets with scores 1..4, and
 * a fixed number of 2, then checks that two pairs reach the output list. Every node comes fresh
 * from getOrAddInteractor on an empty map, so no pair shares a node. filterOverlappingSeeds fills
 * the list passed to it.
 */
package edu.mitetix.compbio.interaction.foes;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class PairSeedGeneratorTest {

	/**
	 * Four seed pairs on disjoint nodes, none overlapping another, with the fixed number set to
	 * 2: exactly two are kept.
	 */
	@Test
	public void fixedNumberOfSeedPairsKeepsThatMany() {
		InteractionMap im = new InteractionMap("net");
		AbstractList<AnnotatedInteractorSet[]> cands = new ArrayList<AnnotatedInteractorSet[]>();
		for (int k = 0; k < 4; k++)
			cands.add(new AnnotatedInteractorSet[] {
					new AnnotatedInteractorSet(im, "a" + k, Collections.singleton(im.getOrAddInteractor("A" + k))),
					new AnnotatedInteractorSet(im, "b" + k, Collections.singleton(im.getOrAddInteractor("B" + k))) });
		PairSeedGenerator gen = new PairSeedGenerator();
		gen.setMethodFixedNumber(2);
		AbstractList<AnnotatedInteractorSet[]> seeds = new ArrayList<AnnotatedInteractorSet[]>();
		// There is one score per candidate, in the same order.
		gen.filterOverlappingSeeds(cands, new float[] {1, 2, 3, 4}, seeds);
		assertEquals(2, seeds.size());
	}
}

/*
 * Builds a 30-node ring and five reference sets that all hold G0..G2, then asks the sampler for
 * random sets with the false flag. Each returned set must have size 3, and at least one must
 * differ from the reference nodes. The check is "at least one" because a random draw can hit the
 * same three nodes.
 */
package edu.mitetix.compbio.interaction.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.ProgressManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class InteractionMapSamplerTest {

	/** Unconnected random sets are drawn from the whole map, not copied from the reference module. */
	@Test
	public void unconnectedRandomSetsComeFromTheMap() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		// (k + 1) % 30 links G29 back to G0, closing the ring with 30 edges.
		for (int k = 0; k < 30; k++)
			im.addInteractionSource("G" + k, "G" + ((k + 1) % 30), src, false, "-");
		Set<Interactor> nodes = new HashSet<Interactor>();
		for (int k = 0; k < 3; k++)
			nodes.add(im.getInteractor("G" + k));
		AnnotatedInteractorSetList<AnnotatedInteractorSet> ref = new AnnotatedInteractorSetList<AnnotatedInteractorSet>();
		for (int k = 0; k < 5; k++)
			ref.addModule(new AnnotatedInteractorSet(im, "M" + k, nodes));

		AnnotatedInteractorSetList<AnnotatedInteractorSet> rand = new InteractionMapSampler(im)
				.randomizeSubsets(ref, false, new ProgressManager(false));
		// The flag is combined with |=, so a single differing set is enough to pass.
		boolean anyOther = false;
		for (AnnotatedInteractorSet is : rand.getModules()) {
			assertEquals(3, is.size());
			anyOther |= !is.getNodes().equals(nodes);
		}
		assertTrue("every random set equals the reference module", anyOther);
	}
}

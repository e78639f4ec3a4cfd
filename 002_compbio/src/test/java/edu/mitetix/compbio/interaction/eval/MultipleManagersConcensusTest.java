/*
 * Two module sets, each holding one module over G7, G8 and G9 on a ten-gene ring, are combined by
 * MultipleManagersConcensus. getOverlaps(2, 2, 2) must return exactly one module with those three
 * identifiers. The result list is raw, so its element is cast to Module.
 */
package edu.mitetix.compbio.interaction.eval;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MultipleManagersConcensusTest {

	/**
	 * A map of ten genes on a ring; two studies each find G7, G8, G9, the only genes in the
	 * universe. They are one consensus module.
	 */
	@Test
	public void consensusOfModulesOutsideTheFirstUniverseIndices() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		// The ring creates G0..G9 in order, so the module genes are added to the map after seven
		// others.
		for (int k = 0; k < 10; k++)
			im.addInteractionSource("G" + k, "G" + ((k + 1) % 10), src, false, "-");
		AbstractList<ModuleSet> sms = new ArrayList<ModuleSet>();
		for (String name : new String[] { "S1", "S2" }) {
			ModuleSet sm = new ModuleSet(name);
			sm.addModule(new Module("M", im, im.getInteractors(Arrays.asList("G7", "G8", "G9"))));
			sms.add(sm);
		}

		// Both sets contain the same module, so the two studies agree on all three genes.
		AbstractList overlaps = new MultipleManagersConcensus(sms).getOverlaps(2, 2, 2);

		assertEquals(1, overlaps.size());
		assertEquals(new HashSet<String>(Arrays.asList("G7", "G8", "G9")), ((Module) overlaps.get(0)).getNodeIdentifiers());
	}
}

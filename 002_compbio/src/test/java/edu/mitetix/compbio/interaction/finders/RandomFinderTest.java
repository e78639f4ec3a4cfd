/*
 * Builds a 20-gene ring and asks RandomFinder for modules of sizes 3 and 5 with both flags true.
 * Two modules must come back, sized in the order of the array. findModules gets null for both data
 * arguments, so this path uses only the map.
 */
package edu.mitetix.compbio.interaction.finders;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;

import org.junit.Test;

public class RandomFinderTest {

	/** Overlapping random modules built from explicit sizes take those sizes. */
	@Test
	public void overlappingModulesTakeTheGivenSizes() {
		InteractionMap im = new InteractionMap("net");
		InteractionSource src = new InteractionSource("test", "", InteractionType.PROTEIN_PROTEIN, "-", "-", "-", "-");
		for (int k = 0; k < 20; k++)
			im.addInteractionSource("G" + k, "G" + ((k + 1) % 20), src, false, "-");

		RandomFinder finder = new RandomFinder(new int[] { 3, 5 }, true, true);
		finder.findModules(im, null, null);

		assertEquals(2, finder.getModules().size());
		assertEquals(3, finder.getModules().getSubset(0).size());
		assertEquals(5, finder.getModules().getSubset(1).size());
	}
}

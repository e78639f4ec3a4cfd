package edu.mitetix.compbio.med.biology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ordering of pathway components in a PathwayComponentsList.
 */
public class LexicographicPathwayComponentsComparatorTest {

	static Protein protein(final String symbol, final int species) {
		return new Protein() {
			public Species getSpecies() { return new Species(species); }
			public String getSymbol() { return symbol; }
			public String getFullName() { return symbol; }
			public String getDescription() { return ""; }
			public String getID() { return symbol; }
		};
	}

	/** The same symbol in two species gives two proteins, both kept by the list. */
	@Test
	public void proteinsOfTwoSpeciesWithOneSymbolAreBothKept() {
		PathwayComponentsList list = new PathwayComponentsList();
		assertTrue(list.add(protein("TP53", Species.H_SAPIENS)));
		assertTrue(list.add(protein("TP53", Species.M_MUSCULUS)));
		assertEquals(2, list.getSize());
	}
}

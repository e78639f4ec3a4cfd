/*
 * Adds two genes with the same ID on chr1, at 100-200 and at 500-600. It checks that
 * removeRedundantIDs reports one removal and keeps the gene at 100 in both the chromosome set and
 * the ID lookup.
 */
package edu.mitetix.compbio.rnaseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import edu.mitetix.compbio.species.TaxonomyUniverse;

public class LocatedGeneDbTest {

	@Test
	public void removeRedundantIDsKeepsTheIndexOnTheKeptGene() throws Exception {
		LocatedGeneDb db = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		db.addGene("chr1", "X", 100, 200, '+', "X", "", -1, -1);
		db.addGene("chr1", "X", 500, 600, '+', "X", "", -1, -1);

		assertEquals(1, db.removeRedundantIDs());

		LocatedGene kept = db.getGenesByChr("chr1").first();
		assertEquals(1, db.getGenesByChr("chr1").size());
		assertEquals(100, kept.getStart());
		assertSame(kept, db.getGeneByID("X"));
	}
}

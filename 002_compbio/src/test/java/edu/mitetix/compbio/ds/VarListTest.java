/*
 * Checks that GeneList lookups by id still find the right items after one item is removed and then
 * put back at index 0.
 */
package edu.mitetix.compbio.ds;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VarListTest {

	@Test
	public void lookupByIdAfterRemoveAndInsert() throws Exception {
		GeneList genes = new GeneList("universe");
		GeneData a = new GeneData("A", "a", null);
		GeneData b = new GeneData("B", "b", null);
		GeneData c = new GeneData("C", "c", null);
		genes.add(a);
		genes.add(b);
		genes.add(c);
		genes.remove(a);
		assertNull(genes.get("A"));
		assertSame(c, genes.get("C"));
		genes.add(a, 0);
		assertSame(a, genes.get("A"));
		assertSame(b, genes.get("B"));
	}
}

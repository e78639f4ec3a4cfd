package edu.mitetix.compbio.util.kdtree;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.expression.ds.SimpleDataMatrix;

import org.junit.Test;

public class KDNodeTest {

	/**
	 * 50000 rows (an expression matrix's size) lying alternately on either side of the first split,
	 * so that partitioning them swaps 25000 pairs.
	 */
	@Test
	public void buildsTreeOverManyRows() {
		int n = 50000;
		float[][] rows = new float[n][];
		for (int i = 0; i < n; i++)
			rows[i] = new float[] {(i % 2 == 0 ? 1 : -1) * (1 + (float) i / n), (float) i / n};
		KDNode root = new KDTree(new SimpleDataMatrix(rows)).getRoot();
		assertEquals(n, root.getNumPoints());
		assertEquals(n / 2, root.getLeft().getNumPoints());
	}
}

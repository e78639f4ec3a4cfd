/*
 * Checks that getAverageValue, over rows sharing one id, leaves out negative-infinity cells and
 * gives null for a column where every cell is negative infinity.
 */
package edu.mitetix.compbio.expression.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.mitetix.compbio.ds.ExperimentalDataType;

import org.junit.Test;

public class ExtendedDataMatrixTest {

	@Test
	public void averageOfRepeatedIdSkipsMissingValues() {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c1", "c2"});
		data.addRow("g", "G", new float[] {2, Float.NEGATIVE_INFINITY});
		data.addRow("g", "G", new float[] {4, Float.NEGATIVE_INFINITY});
		data.addRow("g", "G", new float[] {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY});
		// Column 0 holds 2, 4 and negative infinity; the two finite values average to 3.
		assertEquals(3f, data.getAverageValue("g", 0), 1e-6);
		assertNull(data.getAverageValue("g", 1));
	}
}

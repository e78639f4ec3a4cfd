/*
 * Runs evaluateClusteringQuality on a 3x3 matrix whose only nonzero value is the centre cell, and
 * checks the single line it prints.
 */
package scripts;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * evaluateClusteringQuality uses every interior cell as a centre, row 1 and column 1 included.
 */
public class BicLayoutTest {

	@Test
	public void interiorCellOfThreeByThreeIsEvaluated() {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(new String[] { "c1", "c2", "c3" });
		expData.addRow("g1", "g1", new float[] { 0, 0, 0 });
		expData.addRow("g2", "g2", new float[] { 0, 1, 0 });
		expData.addRow("g3", "g3", new float[] { 0, 0, 0 });

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The printed output is captured by swapping System.out. The finally block restores it
		// even if the call throws, so later tests still print to the console.
		System.setOut(new PrintStream(out, true));
		try {
			new BicLayout().evaluateClusteringQuality(expData);
		} finally {
			System.setOut(old);
		}
		assertEquals("Average discrepance is 1.0", out.toString().trim());
	}
}

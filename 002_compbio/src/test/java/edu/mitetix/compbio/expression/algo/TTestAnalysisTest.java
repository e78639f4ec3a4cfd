/*
 * Checks that the DIFFERENCE test, with no correction and the up-regulated direction, keeps "up"
 * and drops "small" at a cutoff of 1.
 */
package edu.mitetix.compbio.expression.algo;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.util.Arrays;

import org.junit.Test;

public class TTestAnalysisTest {

	@Test
	public void differenceCutoffIsAppliedToTheMeanDifference() {
		// log2 data: "up" is 2 above the control, "small" only 0.5.
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "log2");
		data.setConditionTitles(new String[] {"t1", "t2", "c1", "c2"});
		data.setConditionSeries(new String[] {"T", "T", "C", "C"});
		// Means for up: T is 5.1 and C is 3.1, a difference of 2. For small: T is 5.1 and C is
		// 4.6, a difference of 0.5, which is below the cutoff.
		data.addRow("up", "U", new float[] {5, 5.2f, 3, 3.2f});
		data.addRow("small", "S", new float[] {5, 5.2f, 4.5f, 4.7f});
		TTestAnalysis diff = new TTestAnalysis(TTestAnalysis.StatisticalTest.DIFFERENCE,
				MultipleTestingCorrection.NO_CORRECTION, TTestAnalysis.Direction.UP_REGULATED);
		assertEquals(Arrays.asList("up"), diff.getDifferentiallyExpressed(data, new String[] {"T"}, new String[] {"C"}, 1f));
	}
}

package edu.mitetix.compbio.algorithm;

import static org.junit.Assert.assertArrayEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import org.junit.Test;

public class AbstractSimilarityAnalysisTest {

	/**
	 * Row c has a missing value, so its correlations are NaN: those pairs are left out of the
	 * histogram instead of being counted in the lowest bin.
	 */
	@Test
	public void undefinedSimilaritiesAreNotBinned() {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c0", "c1", "c2", "c3"});
		data.addRow("a", "A", new float[] {1, 2, 3, 4});
		data.addRow("b", "B", new float[] {2, 4, 6, 8});
		data.addRow("c", "C", new float[] {1, Float.NaN, 2, 3});

		SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis(data, CorrelationType.PEARSON_CORRELATION);
		int[] bins = ca.binSimilarities(new String[] {"a", "b", "c"}, 4);
		assertArrayEquals(new int[] {0, 0, 0, 1}, bins);
	}
}

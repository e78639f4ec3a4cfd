package edu.mitetix.compbio.expression;

import static org.junit.Assert.assertEquals;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import java.util.Arrays;

import org.junit.Test;

/**
 * The filter's selection rules: strict threshold, top-N by descriptor, source order of the kept
 * rows, rows without a descriptor never kept.
 */
public class MatrixDataValuesFilterTest {

	private static ExtendedDataMatrix matrix() {
		ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "m");
		data.setConditionTitles(new String[] {"c1", "c2"});
		data.addRow("low", "L", new float[] {1, 2});
		data.addRow("none", "N", new float[] {Float.NaN, Float.NaN});
		data.addRow("high", "H", new float[] {-9, 3});
		data.addRow("mid", "M", new float[] {5, 0});
		return data;
	}

	@Test
	public void byNumberKeepsTheHighestInSourceOrder() {
		MatrixDataValuesFilter filter = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_NUMBER,
				PatternDescriptorType.ABSOLUTE_VALUE, 2);
		assertEquals(Arrays.asList("high", "mid"), filter.getSortedIds(matrix()));
		ExtendedDataMatrix kept = filter.filter(matrix());
		assertEquals(2, kept.sizeProbes());
		assertEquals("high", kept.getProbeId(0));
		assertEquals("mid", kept.getProbeId(1));
	}

	@Test
	public void thresholdIsStrictAndNaNRowsNeverPass() {
		// Absolute values: low 2, none NaN, high 9, mid 5; a row at the threshold is dropped.
		assertEquals(Arrays.asList("high"), new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.ABSOLUTE_VALUE, 5).getSortedIds(matrix()));
		// Means: low 1.5, high -3, mid 2.5; the all-NaN row has none and is left out.
		assertEquals(Arrays.asList("mid", "low", "high"), new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_NUMBER, PatternDescriptorType.MEAN, 10).getSortedIds(matrix()));
	}
}

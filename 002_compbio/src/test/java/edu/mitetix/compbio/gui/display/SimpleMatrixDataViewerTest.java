package edu.mitetix.compbio.gui.display;

import static org.junit.Assert.assertFalse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;

import org.junit.Test;

/**
 * Matrices stacked vertically share the columns of the first matrix that holds each title.
 */
public class SimpleMatrixDataViewerTest {

	/** The second matrix lacks the first column; its rows must still be shown. */
	@Test
	public void stackedMatricesWithDifferentColumns() {
		ExtendedDataMatrix first = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "first");
		first.setConditionTitles(new String[] {"a", "b", "c"});
		first.addRow("g1", "g1", new float[] {1, 2, 3});
		first.addRow("g2", "g2", new float[] {4, 5, 6});
		ExtendedDataMatrix second = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "second");
		second.setConditionTitles(new String[] {"b", "c"});
		second.addRow("g3", "g3", new float[] {7, 8});

		SimpleMatrixDataViewer viewer = new SimpleMatrixDataViewer(null);
		viewer.setShowToolBarFlag(false);
		viewer.setVertMatOrder(true);
		viewer.setMatrices(new MatrixData[] {first, second}, new int[] {1, 1});
		assertFalse(viewer.isEmpty());
	}
}

/*
 * Adds to newMat, under the same condition titles, each row of oldMat that holds at least one
 * value whose magnitude exceeds the threshold.
 */
package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;

public class MatrixDataAbsoluteValueFilter {

	private float _thres = 0.0f;

	public MatrixDataAbsoluteValueFilter(float thres) {
		_thres = thres;
	}

	public void filter(MatrixData oldMat, MatrixData newMat) {
		newMat.setConditionTitles(oldMat.getConditionTitles());

		System.out.println("Filtering by absolute value...");
		for (int row=0; row<oldMat.sizeProbes(); row++) {
			float[] data = oldMat.getDataRow(row);

			// The scan starts at index 1, so with threshold 1 the row [5, 0.5, -2] is kept because
			// of -2, but [5, 0.5, 0.2] is dropped. The break ensures each row is added only once.
			for (int k=1; k<data.length; k++) {
				float mabs = Math.abs(data[k]);

				if (mabs > _thres) {
					newMat.addRow(oldMat.getProbeId(row),
							oldMat.getSymbol(row),data);
					break;
				}
			}
		}
		System.out.println(newMat.sizeProbes()+ " probes survived absolute value filter");
	}
}

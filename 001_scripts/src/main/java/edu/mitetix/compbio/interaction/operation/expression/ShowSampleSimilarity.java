/*
 * Computes how similar the conditions (columns) of the main expression matrix are to each other,
 * clusters them into a display order, and shows the result as a similarity matrix in which the
 * conditions of each series are highlighted together. actionPerformed builds a fresh
 * MatrixDataAnalyzer, starts the worker thread and then opens a progress dialog tied to that
 * analyzer's progress manager. The worker reads _mda, so the field must be assigned before the
 * thread starts. The worker closes the dialog once the matrix is shown.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;

/**
 * treat all gene expression as sample attributes and use them to compute
 * sample similarity
 * 
 */
public class ShowSampleSimilarity extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	MatrixDataAnalyzer _mda;
	/**
	 * One clustering object serves every run; getLastTree is read straight after cluster, so the
	 * tree shown always comes from the clustering just done.
	 */
	SimilaityClustering _simClust = new SimilaityClustering(2);

	public ShowSampleSimilarity(SubsetAnalyzer sa, CorrelationType corrType) {
		super(corrType.toString());
		_applic = sa;
		_corrType = corrType;
		super.putValue("ShortDescription", "Calculate the correlation between the expression coditions");
	}

	@Override
	public void actionPerformed( ActionEvent arg0 ) {
		_mda = new MatrixDataAnalyzer(_applic.getMainMatrixData());
		Thread td = new MyOperation();
		td.start();

		_applic.getMainWindow().showProgressDialog("Computing condition correlations...", _mda.getProgressManager());
	}

	private class MyOperation extends Thread {
		@Override
		public void run() {
			SimilarityMatrix<String> simMat;

			simMat = _mda.getConditionSimilarity(_corrType);
			int[] order = _simClust.cluster(simMat);
			Map<String, Set<String>> highlightSets = new HashMap<String, Set<String>>();
			// Each series list gives one series label per condition index. For example, {"A",
			// null, "A", "B"} yields A mapped to the titles of conditions 0 and 2 and B mapped to
			// condition 3.
			for (String serName : _applic.getMainMatrixData().getSeriesListNames()) {
				HashSet<String> sers = new HashSet<String>();
				String[] serArr = _applic.getMainMatrixData().getConditionSeriesList(serName);
				for (int k = 0; k < serArr.length; k++) {
					String ser = serArr[k];
					// Null labels mark conditions outside any series and get no highlight set.
					if (ser != null) {
						sers.add(ser);
					}
				}
				for (String ser : sers) {
					Set<String> condNames = new HashSet<String>();
					for (int k = 0; k < _applic.getMainMatrixData().sizeConditions(); k++) {
						if (ser.equals(serArr[k])) {
							condNames.add(_applic.getMainMatrixData().getConditionTitle(k));
						}
					}
					// If a later series list reuses a label, its set replaces the earlier one.
					highlightSets.put(ser, condNames);
				}
			}
			_applic.getMainWindow().showSimilarityMatrix("Condition Correlations", simMat, order, null, highlightSets,
					_simClust.getLastTree());

			_applic.getMainWindow().hideProgressDialog();
		}
	}
}

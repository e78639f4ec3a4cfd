package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A class for calculating the average similarity scores significance per
 * weights given the prior distributions (may be as a result of clustering) and
 * a similarity matrix (or more)
 */
public class CalculateCustomScoreSignificance extends AbstractAction {

	/**
	 * Unlike the other weight actions, nothing here checks for a null matrix before the worker
	 * starts.
	 */
	SubsetAnalyzer _applic;

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateCustomScoreSignificance(SubsetAnalyzer sa, ImageIcon icon) {
		super("Compute custom score significance", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (_applic.getActiveCustomWeights() == null)
			return;
		Thread thread = new MyOperation();

		thread.start();
		// Progress is reported through the active module set's own manager, which the analysis is
		// expected to advance.
		_applic.getMainWindow().showProgressDialog("Computing significance...",
				_applic.getActiveModuleSet().getProgressManager());
	}

	private class MyOperation extends Thread {
		public void run() {

			SimilarityMatrix<String> simMat = _applic.getActiveCustomWeightsMatrix();

			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// The cast needs the active module set to be an AnnotatedInteractorSetList; any other
			// type throws ClassCastException on the worker thread. The 1000 is passed to the
			// analysis as its iteration count.
			swa.computeCustomSumScoreSignificance((AnnotatedInteractorSetList) _applic.getActiveModuleSet(), simMat,
					_applic.getInteractionMap(), 1000);
			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();

		}
	}
}

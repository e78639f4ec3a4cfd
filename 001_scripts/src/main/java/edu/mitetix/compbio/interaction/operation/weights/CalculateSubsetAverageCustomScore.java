package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A class for calculating the average similarity scores given the prior
 * distributions (may be as a result of clustering) and a similarity matrix (or
 * more)
 */
public class CalculateSubsetAverageCustomScore extends AbstractAction {

	SubsetAnalyzer _applic;

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateSubsetAverageCustomScore(SubsetAnalyzer sa, ImageIcon icon) {
		// Results are stored under the name of the active weight, so two runs on the same weight
		// both write under that one name.
		super("Compute average custom scores within subsets", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (_applic.getActiveCustomWeights() == null)
			return;

		Thread thread = new MyOperation();

		thread.start();
		_applic.getMainWindow().showProgressDialog("Computing scores...",
				_applic.getActiveModuleSet().getProgressManager());
	}

	private class MyOperation extends Thread {
		public void run() {

			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// The active module set must be an AnnotatedInteractorSetList, or the cast throws on
			// the worker thread.
			swa.computeAverageCustomScore((AnnotatedInteractorSetList) _applic.getActiveModuleSet(),
					_applic.getActiveCustomWeights().getActiveName(), _applic.getActiveCustomWeightsMatrix());
			// Attributes are refreshed before the progress dialog is hidden.
			_applic.getMainWindow().updateSupportedSubsetAttributes();
			_applic.getMainWindow().hideProgressDialog();

		}
	}
}

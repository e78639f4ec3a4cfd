package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A class for calculating the total similarity scores given the prior
 * distributions (may be as a result of clustering) and a similarity matrix (or
 * more)
 */
public class CalculateSubsetTotalCustomScore extends AbstractAction {

	SubsetAnalyzer _applic;

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateSubsetTotalCustomScore(SubsetAnalyzer sa, ImageIcon icon) {
		// Same flow as the average-score action, except that the analysis computes totals rather
		// than averages.
		super("Compute total custom scores within subsets", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (_applic.getActiveCustomWeights() == null) {
			return;
		}
		Thread thread = new MyOperation();

		thread.start();
		_applic.getMainWindow().showProgressDialog("Computing scores...",
				_applic.getActiveModuleSet().getProgressManager());
	}

	private class MyOperation extends Thread {
		public void run() {

			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// Writes results under the active weight's name; the cast requires the active module
			// set to be an AnnotatedInteractorSetList.
			swa.computeTotalCustomScore((AnnotatedInteractorSetList) _applic.getActiveModuleSet(),
					_applic.getActiveCustomWeights().getActiveName(), _applic.getActiveCustomWeightsMatrix());
			_applic.getMainWindow().updateSupportedSubsetAttributes();
			_applic.getMainWindow().hideProgressDialog();

		}
	}
}

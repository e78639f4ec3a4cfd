package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * A class for calculating the average weights significance per weights given
 * the prior distributions (may be as a result of clustering) and a several
 * weights (or more)
 */
public class CalculateCustomWeightAverageSignificance extends AbstractAction {

	SubsetAnalyzer _applic;
	/**
	 * Iteration count passed to the significance analysis; it is fixed at 1000 and never changed
	 * in this class.
	 */
	int _iters = 1000;

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateCustomWeightAverageSignificance(SubsetAnalyzer sa, ImageIcon icon) {
		super("Compute custom average weights significance", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (_applic.getActiveCustomWeights() == null)
			return;
		Thread thread = new MyOperation();

		thread.start();
		_applic.getMainWindow().showProgressDialog("Computing significance...",
				_applic.getActiveModuleSet().getProgressManager());
	}

	private class MyOperation extends Thread {
		public void run() {

			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// Uses the active weights together with their priors. The module set must be an
			// AnnotatedInteractorSetList or the cast fails on the worker thread.
			swa.computeCustomWeightAverageSignificance((AnnotatedInteractorSetList) _applic.getActiveModuleSet(),
					_applic.getActiveCustomWeights().getActiveWeights(), _applic.getActiveCustomWeightsPriors(),
					_applic.getInteractionMap(), _iters);
			// The dialog is hidden first and then the new subset attributes are shown.
			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();

		}
	}
}

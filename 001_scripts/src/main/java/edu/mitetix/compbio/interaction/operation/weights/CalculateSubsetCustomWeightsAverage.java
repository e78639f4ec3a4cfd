package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A class for calculating the average similarity scores per weights given the
 * prior distributions (may be as a result of clustering) and a similarity
 * matrix (or more)
 */
public class CalculateSubsetCustomWeightsAverage extends AbstractAction {

	SubsetAnalyzer _applic;

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateSubsetCustomWeightsAverage(SubsetAnalyzer sa, ImageIcon icon) {
		super("Compute custom weight averages within subsets", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Only the priors are checked here; the matrix is fetched separately in the worker.
		if (_applic.getActiveCustomWeightsPriors() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No weights available for computation");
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
			// The average is computed from the active weights matrix and its priors. The cast
			// requires an AnnotatedInteractorSetList.
			swa.computeCustomWeightAverage((AnnotatedInteractorSetList) _applic.getActiveModuleSet(),
					_applic.getActiveCustomWeightsMatrix(), _applic.getActiveCustomWeightsPriors());
			_applic.getMainWindow().updateSupportedSubsetAttributes();
			_applic.getMainWindow().hideProgressDialog();

		}
	}
}

/*
 * Menu action that counts, for each module in the active module set, how many pairwise entries of
 * the active custom-weights matrix are NaN among the module's members. actionPerformed refuses
 * when no matrix is active; otherwise it starts a worker thread and shows a progress dialog tied
 * to this action's ProgressManager. The worker stores two per-module attributes, the largest and
 * the average per-member NaN fraction. It then registers both attribute names on the module set
 * and refreshes the views.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A class for calculating, for each subset, the maximal and average fraction of
 * missing (NaN) values in the active weights between its members.
 * 
 */
public class CalculateMaximumNumberOfMissingValues extends AbstractAction {

	SubsetAnalyzer _applic;
	ProgressManager _progMan = new ProgressManager(true);

	/**
	 * Constructor
	 * 
	 * @param sa
	 *            The analyzer this is performed upon
	 * @param icon
	 *            The icon to use
	 */
	public CalculateMaximumNumberOfMissingValues(SubsetAnalyzer sa, ImageIcon icon) {
		super("Compute missing value fractions", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (_applic.getActiveCustomWeightsMatrix() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No weights to work on");
			return;
		}
		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog("Computing...", _progMan);
	}

	private class MyOperation extends Thread {
		public void run() {

			SimilarityMatrix<String> simMat = _applic.getActiveCustomWeightsMatrix();

			_progMan.resetProgress();
			int isCount = 0;
			for (Module is : _applic.getActiveModuleSet().getModules()) {
				// Progress is the share of modules already visited, so the 4th of 12 modules
				// reports 3/12 = 0.25.
				_progMan.setProgress((float) (isCount++) / _applic.getActiveModuleSet().size());
				int max = 0;
				int nodeCount = 0;
				int totalCount = 0;
				for (Interactor n1 : is.getNodes()) {
					int ind1 = simMat.getIndex(n1.getIdentifier());
					// Members missing from the matrix are skipped, both as rows here and as
					// partners in the inner loop, and are left out of nodeCount.
					if (ind1 == -1)
						continue;
					int thisCount = 0;
					for (Interactor n2 : is.getNodes()) {
						int ind2 = simMat.getIndex(n2.getIdentifier());
						if (ind2 == -1)
							continue;
						if (ind1 == ind2)
							continue;
						if (Float.isNaN(simMat.getSimilarity(ind1, ind2)))
							thisCount++;
					}
					if (thisCount > max)
						max = thisCount;
					totalCount += thisCount;
					nodeCount++;
				}
				// Fractions are taken over the nodeCount-1 other members found in the matrix. For
				// example, 4 found members with NaN counts 1, 2, 0 and 1 give a max of 2/3 and an
				// average of 4/4/3 = 1/3.
				float maxFrac = ((float) max) / (nodeCount - 1);
				is.setAttribute("Max NaN Fraction", maxFrac);
				float avFrac = ((float) totalCount) / nodeCount / (nodeCount - 1);
				is.setAttribute("Average NaN Fraction", avFrac);
			}
			_applic.getActiveModuleSet().addSupportedAttribute("Max NaN Fraction");
			_applic.getActiveModuleSet().addSupportedAttribute("Average NaN Fraction");

			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();
		}
	}
}

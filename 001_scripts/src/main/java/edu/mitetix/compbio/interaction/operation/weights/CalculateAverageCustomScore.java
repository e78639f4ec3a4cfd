/*
 * Menu action that turns the active custom-weights matrix into a per-entry attribute set holding
 * each entry's average similarity. actionPerformed checks that a matrix exists, starts the work on
 * a background thread and opens a progress dialog bound to this action's ProgressManager. The
 * thread resets that manager, fills the attribute set, registers it with the attributes manager,
 * then closes the dialog and refreshes the subset-attribute views.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A class for calculating average custom scores for each entry in the object
 * set over the active weights.
 * 
 */
public class CalculateAverageCustomScore extends AbstractAction {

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
	public CalculateAverageCustomScore(SubsetAnalyzer sa, ImageIcon icon) {
		super("Compute average custom score for every entry", icon);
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

			// The same ProgressManager instance is reused on every run, so it is reset before new
			// work starts.
			_progMan.resetProgress();
			SimpleAttribSet attribSet = new SimpleAttribSet("Average " + simMat.getName());
			// Every object of the matrix gets one attribute in a set named after the matrix, for
			// example "Average X" for a matrix named X; the average is narrowed to float.
			for (String id : simMat.getObjects())
				attribSet.setAttrib(id, (float) simMat.getAverageElementSimilarity(id));
			_applic.getAttribsManager().addAttribSet(attribSet);
			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();
		}
	}
}

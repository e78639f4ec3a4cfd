/*
 * Menu action that lets the user pick one or more custom weights and shows a density plot of each
 * weight's values over all matrix index pairs. All the work runs on the calling thread: the
 * selection dialog, filling the arrays and the plot window.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.gui.display.DensityPlot;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.forms.MultipleStringSelectionDialog;
import edu.mitetix.compbio.interaction.view.MainWindow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Plot individual weight densities
 * 
 */
public class PlotCustomScoreDensities extends AbstractAction {
	private SubsetAnalyzer _applic = null;

	public PlotCustomScoreDensities(SubsetAnalyzer applic, ImageIcon icon) {
		super("Plot all pairwise weights", icon);
		_applic = applic;
		super.putValue(AbstractAction.SHORT_DESCRIPTION,
				"Show a density plot of the selected weights between all pairs");
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		MainWindow mw = _applic.getMainWindow();
		MultipleStringSelectionDialog mssd = new MultipleStringSelectionDialog(mw, "Weight selection", new ArrayList<String>(
				_applic.getActiveCustomWeights().getWeightsMap().keySet()));
		mssd.setVisible(true);
		// A null selection ends the action with no message, while an empty selection below gets a
		// warning.
		if (mssd.getSelected() == null)
			return;

		if (mssd.getSelected().size() < 1) {
			JOptionPane.showMessageDialog(mw, "You need to select at least one weight single attribute");
			return;
		}
		int nans = 0;
		float[][] arr = new float[mssd.getSelected().size()][];
		for (int k = 0; k < arr.length; k++) {
			 SimilarityMatrix weightMat = _applic.getActiveCustomWeights().getWeights(
					mssd.getSelected().get(k));
			// There is one slot per unordered index pair i<j, so a matrix of 4 objects gives 6
			// slots.
			arr[k] = new float[(weightMat.size() * (weightMat.size() - 1)) / 2];
			int count = 0;
			for (int i = 0; i < weightMat.size(); i++) 
				for (int j = i + 1; j < weightMat.size(); j++) {
					float sim = weightMat.getSimilarity(i, j);
					// NaN values are not stored, and count advances only on real values. Each NaN
					// therefore leaves one unwritten slot at the end of the row, which keeps its
					// default value of 0.
					if (Float.isNaN(sim))
						nans++;
					else
						arr[k][count++] = sim;
				}
		}
		if (nans > 0)
			JOptionPane.showMessageDialog(mw, nans + " NaN values were converted to 0");

		DensityPlot dp = new DensityPlot(mw, "Weight densities", arr, false);
		dp.setVisible(true);
	}

}

/*
 * Menu action that draws a scatter plot comparing two chosen custom weights over every pair of
 * members in the module of the selected frame. actionPerformed only starts a worker thread and
 * shows a progress dialog. The worker asks the user for weights, builds one point per unordered
 * member pair and opens the plot. Each exit path of the worker, including the early returns,
 * closes the progress dialog itself.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.CustomWeightManager;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.forms.MultipleStringSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Plot2WeightsInSubset extends AbstractAction {
	SubsetAnalyzer _applic;

	public Plot2WeightsInSubset(SubsetAnalyzer sa, ImageIcon icon) {
		super("Plot 2 weights in subset", icon);
		_applic = sa;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		Thread thread = new MyOperation();

		thread.start();
		_applic.getMainWindow().showProgressDialog("Preparing plot...");
	}

	private class MyOperation extends Thread {
		public void run() {
			// The module comes from whichever frame is selected when the thread runs, not when the
			// action fires.
			Module is = _applic.getMainWindow().getSelectedIPFrame().getModule();

			CustomWeightManager cwm = _applic.getActiveCustomWeights();
			if (cwm == null) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "No custom weights available for these subsets");
				_applic.getMainWindow().hideProgressDialog();
				return;
			}
			AbstractList<String> weightNames = new ArrayList<String>(cwm.getNames());

			MultipleStringSelectionDialog mssd = new MultipleStringSelectionDialog(_applic.getMainWindow(),
					"Select weights", weightNames);
			mssd.setVisible(true);
			AbstractList<String> selected = mssd.getSelected();

			if (selected == null) {
				_applic.getMainWindow().hideProgressDialog();
				return;
			}
			// Exactly two names are required: the first fills ws1 and the second fills ws2, and
			// the same two names label the plot.
			if (selected.size() != 2) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Two weights must be selected");
				_applic.getMainWindow().hideProgressDialog();
				return;
			}

			SimilarityMatrix wMat1 = cwm.getWeights(selected.get(0));
			SimilarityMatrix wMat2 = cwm.getWeights(selected.get(1));
			AbstractList<String> ids = new ArrayList<String>(is.getNodeIdentifiers());

			// n members give n(n-1)/2 unordered pairs, so 5 members give 10 points. Starting j at
			// i+1 means no pair is repeated and no member is paired with itself.
			int total = (ids.size() * (ids.size() - 1)) / 2;
			float[] ws1 = new float[total];
			float[] ws2 = new float[total];
			String[] pointNames = new String[total];
			int count = 0;
			for (int i = 0; i < ids.size(); i++) {
				String id1 = ids.get(i);
				for (int j = i + 1; j < ids.size(); j++) {
					String id2 = ids.get(j);
					ws1[count] = wMat1.getSimilarity(id1, id2);
					ws2[count] = wMat2.getSimilarity(id1, id2);
					pointNames[count] = id1 + " vs " + id2;
					count++;
				}
			}
			ScatterPlot plot = new ScatterPlot(_applic.getMainWindow(), ws1, ws2, pointNames, "Weight Prot",
					selected.get(0), selected.get(1));
			plot.setVisible(true);
			_applic.getMainWindow().hideProgressDialog();
		}
	}

}

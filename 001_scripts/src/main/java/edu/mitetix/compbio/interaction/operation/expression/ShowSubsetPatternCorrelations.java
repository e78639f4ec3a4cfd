/*
 * Computes pairwise expression-pattern similarity between the genes of the module in the selected
 * frame, clusters it into a display order, and shows it together with the module's node property
 * map. actionPerformed chooses the matrix, stores it in _data and an analyzer over it in _mda,
 * starts the worker and shows a progress dialog driven by that analyzer. The worker reads both
 * fields, so both are set before the thread starts, and it hides the dialog when done.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Given a module, compare the pattern similarity between all genes in the module.
 *
 */
public class ShowSubsetPatternCorrelations extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	MatrixDataAnalyzer _mda = null;
	/** The matrix that _mda was built from. */
	MatrixData _data = null;

	public ShowSubsetPatternCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Compute expression " + corrType, new ImageIcon(ShowSubsetPatternCorrelations.class.getResource("/images/simMat16.png")));
		_applic = sa;
		_corrType = corrType;
		super.putValue("ShortDescription", "Show the pattern correlation between genes in the active module");
	}

	@Override
	public void actionPerformed( ActionEvent arg0 ) {
		// Without a main matrix the action only shows a message and starts no thread.
		if (_applic.getMainMatrixData() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No data to work on");
			return;
		}

		Module module = _applic.getMainWindow().getSelectedIPFrame().getModule();
		// Data attached to the module takes precedence. Only its first matrix is used; otherwise
		// the matrix of the window's active dataset is used.
		if (module.getData().length > 0) {
			_data = module.getData()[0];
		} else {
			_data = _applic.getMatrixData(_applic.getMainWindow().getActiveData());
		}
		// A new analyzer per action, so the progress dialog tracks only this run.
		_mda = new MatrixDataAnalyzer(_data);

		Thread td = new MyOperation();
		td.start();

		_applic.getMainWindow().showProgressDialog("Computing expression correlations...", _mda.getProgressManager());
	}

	private class MyOperation extends Thread {
		@Override
		public void run() {
			Module module = _applic.getMainWindow().getSelectedIPFrame().getModule();
			// Identifiers are matched against the probe ids of the same matrix that _mda was
			// built from.
			AbstractList<String> ids = module.getNodeIdentifiers(_data.getProbeIds());
			SimilarityMatrix<String> simMat = _mda.getSubmatrixSimilarity(ids, _corrType, true);
			// The cluster order is passed to the display so that rows and columns appear grouped
			// by similarity.
			int[] order = _simClust.cluster(simMat);

			InteractionMap im = _applic.getInteractionMap();
			AbstractList<Object> nodes = new ArrayList<Object>();
			for (int k = 0; k < simMat.size(); k++) {
				// Each row object is looked up in the interaction map; rows with no matching
				// interactor keep their raw identifier.
				Interactor n = im.getInteractor(simMat.getObject(k));
				if (n != null) {
					nodes.add(n);
				} else {
					nodes.add(simMat.getObject(k));
				}
			}
			// Highlighting comes from the module's node property map.
			_applic.getMainWindow().showSimilarityMatrix("Subset Gene Correlations", simMat, order, null, module.getNodePropertyMap());

			_applic.getMainWindow().hideProgressDialog();
		}
	}
}

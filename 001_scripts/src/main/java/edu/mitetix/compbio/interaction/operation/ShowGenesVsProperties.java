/*
 * Shows the genes of the selected frame's module against that module's node properties as a
 * clustered grid. The action starts a worker thread and then shows a progress dialog. The worker
 * builds the matrix, orders its rows and columns by clustering, displays the result and hides the
 * dialog.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowGenesVsProperties extends AbstractAction {
	
	SubsetAnalyzer _applic;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowGenesVsProperties(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show genes vs. properties", icon);
		super.putValue(Action.SHORT_DESCRIPTION,"Show a grid of genes vs. module properties");
		_applic = sa;
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Computing...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			InteractionsFrame frame = _applic.getMainWindow().getSelectedIPFrame();
			// Without a selected frame there is nothing to show, so the progress dialog is closed
			// before leaving.
			if(frame == null) {
				_applic.getMainWindow().hideProgressDialog();
				return;
			}
			Module module = frame.getModule();
			NonSymmetricSimilarityMatrix<String, String> mat = buildMatrix(module);
			int[] rowOrder = _simClust.clusterRows(mat);
			int[] colOrder = _simClust.clusterColumns(mat);
			// The grid is shown only if both orders came back; the progress dialog is hidden
			// either way.
			if(rowOrder != null && colOrder != null)
				_applic.getMainWindow().showSimilarityMatrix("Node Properties", mat, rowOrder, colOrder);
			_applic.getMainWindow().hideProgressDialog();
		}

	}
	
	/**
	 * Rows are node symbols, sorted and deduplicated by the TreeSet; columns are the property
	 * names from the map. Each listed (gene, property) pair gets 1. For example, nodes A, B and C
	 * with {kinase: {A, C}} set A and C under kinase and leave B unset.
	 */
	public NonSymmetricSimilarityMatrix<String, String> buildMatrix(Module module) {
		Collection<String> ids = new TreeSet<String>();
		for(Interactor n:module.getNodes()) ids.add(n.getSymbol());
		Map<String, Set<String>> map = module.getNodePropertyMapForSymbols();
		NonSymmetricSimilarityMatrix<String, String> mat = new NonSymmetricSimilarityMatrix<String, String>(ids, map.keySet());
		for(String prop:map.keySet()) 
			for(String gene:map.get(prop)) 
				mat.setSimilarity(gene, prop, 1f);
		return mat;
	}
}

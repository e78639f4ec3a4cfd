/*
 * Shows a grid of the selected module's genes against the categories of one enrichment type, which
 * is fixed at construction and also used as the action's name. actionPerformed starts a worker
 * thread and opens a progress dialog. The worker builds the matrix for the selected frame's module
 * and orders its rows and columns with the clustering helper. It shows the grid only if both
 * orders exist, then closes the progress dialog.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;

/**
 * Show a grid with a list of genes versus their enriched annotations
 */
public class ShowGenesVsEnrichments extends AbstractAction {
	SubsetAnalyzer _applic;

	SimilaityClustering _simClust = new SimilaityClustering(2);

	private ProgressManager _progMan = new ProgressManager();

	private Module.EnrichmentType _enrichType;

	public ShowGenesVsEnrichments(SubsetAnalyzer sa, Module.EnrichmentType enrichType) {
		super(enrichType.toString());
		_applic = sa;
		_enrichType=enrichType;
		super.putValue("ShortDescription",
				"Show a summary of genes vs. enriched annotations");
	}

	/**
	 * Computes and shows the grid of the selected module's genes versus their
	 * enriched annotations
	 */
	public void actionPerformed(ActionEvent event) {
		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog("Computing...", _progMan);
	}

	private class MyOperation extends Thread {
		public void run() {
			InteractionsFrame frame = _applic.getMainWindow()
					.getSelectedIPFrame();
			if (frame == null) {
				_applic.getMainWindow().hideProgressDialog();
				return;
			}
			Module module = frame.getModule();
			NonSymmetricSimilarityMatrix mat = buildMatrix(module);
			int[] rowOrder = _simClust.clusterRows(mat);
			int[] colOrder = _simClust.clusterColumns(mat);
			if (rowOrder != null && colOrder != null)
				_applic.getMainWindow().showSimilarityMatrix(
						"Node Properties", mat, rowOrder, colOrder);
			_applic.getMainWindow().hideProgressDialog();
		}
	}

	public NonSymmetricSimilarityMatrix buildMatrix(Module module) {
		Collection ids = module.getNodeIdentifiers();

		// Columns are the categories of the module's enrichment data for _enrichType, copied into
		// a list so that the matrix columns and the loop below use the same order.
		ArrayList props = new ArrayList(module.getEnrichmentData(
				_enrichType).getCategories());
		// Build a matrix with a row per gene and column per enriched
		// annotation
		NonSymmetricSimilarityMatrix mat = new NonSymmetricSimilarityMatrix(
				module.getNodes(), props);
		for (Iterator i = props.iterator(); i.hasNext();) {
			String prop = (String) i.next();
			// For each category, the listed gene ids are filtered to the module's node
			// identifiers, and each remaining gene's interactor gets 1.0 in that column; ids
			// outside the module are skipped.
			for (String id : module.getEnrichmentData(_enrichType).getGeneIds(
					prop)) {
				if (!ids.contains(id))
					continue;
				Interactor interactor = _applic.getInteractionMap()
						.getInteractor(id);
				mat.setSimilarity(interactor, prop, 1.0f);
			}
		}
		return mat;
	}

}

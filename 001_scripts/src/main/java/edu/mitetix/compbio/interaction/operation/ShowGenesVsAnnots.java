/*
 * Shows a grid of the selected module's genes against the annotation sets of the active annotation
 * database. The action only starts a worker thread and opens a progress dialog. The worker takes
 * the module from the selected frame and builds the matrix with buildMatrix. It then orders the
 * rows and columns with the clustering helper, displays the grid and closes the progress dialog on
 * both of its paths.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Show a grid with a list of genes versus their annotations
 */
public class ShowGenesVsAnnots extends AbstractAction {
	SubsetAnalyzer _applic;

	SimilaityClustering _simClust = new SimilaityClustering(2);

	private ProgressManager _progMan = new ProgressManager();

	public ShowGenesVsAnnots(SubsetAnalyzer sa, ImageIcon icon) {
		super("Show genes vs. annotations", icon);
		super.putValue("ShortDescription",
				"Show a grid of genes vs. their annotations");
		_applic = sa;
	}

	/**
	 * Computes and shows the grid of the selected module's genes versus their
	 * annotations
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
			// The grid is shown only when both the row order and the column order came back.
			// Otherwise nothing is displayed, but the progress dialog is still closed.
			if (rowOrder != null && colOrder != null)
				_applic.getMainWindow().showSimilarityMatrix(
						"Node Properties", mat, rowOrder, colOrder);
			_applic.getMainWindow().hideProgressDialog();
		}
	}

	/**
	 * Rows are the module's nodes, and columns are the annotation sets returned for its gene ids;
	 * a cell is set to 1.0 when that set lists the gene. For example, an annotation listing genes
	 * A and C in a module holding A and B marks only the cell for A and that annotation, and the
	 * other cells keep whatever the new matrix starts with.
	 */
	public NonSymmetricSimilarityMatrix buildMatrix(Module module) {
		Collection ids = module.getNodeIdentifiers();

		// Get the active annotation DB
		AnnotationDB db = _applic.getAnnotationDBs().getActiveDB();
		// Get the annotations for all genes in the module
		Map map = db.getAnnotationsForGenes(module.getGeneIds());
		// Build a matrix with a row per gene and column per annotation
		NonSymmetricSimilarityMatrix mat = new NonSymmetricSimilarityMatrix(
				module.getNodes(), map.keySet());
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			SimpleAnnotationSet annot = (SimpleAnnotationSet) i.next();
			Collection genes = (Collection) map.get(annot);
			for (Iterator j = genes.iterator(); j.hasNext();) {
				String id = (String) j.next();
				if (!ids.contains(id))
					continue;
				Interactor interactor = _applic.getInteractionMap()
						.getInteractor(id);
				mat.setSimilarity(interactor, annot, 1.0f);
			}
		}
		return mat;
	}

}

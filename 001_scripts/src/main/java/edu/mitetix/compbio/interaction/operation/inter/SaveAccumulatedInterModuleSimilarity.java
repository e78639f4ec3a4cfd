/*
 * Builds a tab-delimited accumulated plot of module similarity scores, with one column per loaded
 * module set. The Swing action asks for the plot option and the output file. It then starts a
 * worker thread that goes through every module set and scores each module by the average
 * similarity of its node identifiers under the chosen correlation type. The scores can be weighted
 * by module size, and the per-set score arrays go to the plot generator. The fields written in
 * actionPerformed are read by the worker, so they are assigned before the thread starts. A
 * separate method turns a module set's enrichment p-values into a category-by-module matrix.
 */
package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.results.AccumulatedPlotGenerator;
import edu.mitetix.compbio.interaction.eval.results.Plot;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SaveAccumulatedInterModuleSimilarity extends AbstractAction {

	/**
	 * Supplies the main window, settings, expression matrix and the module sets that are scored.
	 */
	SubsetAnalyzer _applic;
	
	public enum WeightingScheme { NO_WEIGHTS, SUBSET_SIZE_WEIGHTS };
	CorrelationType _corrType = CorrelationType.DOT_PRODUCT;
	/**
	 * Shared by both threads: the worker writes progress and title, and the progress dialog opened
	 * in actionPerformed displays them.
	 */
	ProgressManager _progMan = new ProgressManager();
	/**
	 * When null, neither weighting branch in the worker applies, so the scores stay unweighted, as
	 * with NO_WEIGHTS.
	 */
	WeightingScheme _scheme = null;
	/** The plot option and the file, both asked on the event thread. */
	boolean _fillPrevs = false;
	String _filename = null;
	
	public SaveAccumulatedInterModuleSimilarity (SubsetAnalyzer sa, CorrelationType corrType, WeightingScheme scheme) {
		super ("Generate accumulated " + corrType + " plot");
		_applic = sa;
		_corrType = corrType;
		_scheme = scheme;
	}

	/**
	 * The plot option and the file name are asked first; a cancelled file choice computes nothing.
	 * The work then runs on its own thread, started before the progress dialog opens, so the
	 * dialog can show progress while the scores are computed.
	 */
	public void actionPerformed (ActionEvent e) {
		_fillPrevs = JOptionPane.showConfirmDialog(_applic.getMainWindow(), "Fill empty cells with repititions ?", "Plot option", JOptionPane.YES_NO_OPTION) == 0;
		_filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "plot.txt");
		if (_filename == null)
			return;
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Generating plot...", _progMan);
	}
	
  private class MyOperation extends Thread {
		public void run () {
			SimpleCorrelationAnalysis ca = new SimpleCorrelationAnalysis (_applic.getMainMatrixData(), _corrType);
			int smCount = 0;
			// Row i holds the scores of the i-th module set, filled in the order the modules are
			// iterated.
			float[][] sims = new float[_applic.getSubsetManagers().length][]; // one array of vals for each subset manager
			String[] setNames = new String[_applic.getSubsetManagers().length];
			for (ModuleSet sm : _applic.getSubsetManagers()) {
				// Reports the fraction of sets finished before this one, so with 3 sets it shows
				// 0, 0.33 and 0.67 and never reaches 1 inside the loop.
				_progMan.setProgress((float) smCount / (float) _applic.getSubsetManagers().length);
				_progMan.setTitle("Calculatring for " + sm.getName());
				int isCount = 0;
				int totalSize = 0;
				sims[smCount] = new float[sm.size()];
				for (Module is : sm.getModules()) {
					sims[smCount][isCount] = ca.getAverageSimilarity(is.getNodeIdentifiers());
					if (_scheme == WeightingScheme.SUBSET_SIZE_WEIGHTS) {
						// The score is multiplied by module size and the sizes are summed. For
						// modules of size 2 and 8 with averages 0.5 and 0.25, this gives 1.0 and
						// 2.0 with a total of 10.
						sims[smCount][isCount] *= (float) is.size();
						totalSize += is.size();
					}
					isCount++;
				}
				if (_scheme == WeightingScheme.SUBSET_SIZE_WEIGHTS) {
					// A second pass is needed because the total is known only after every module
					// is seen; the example above ends as 0.1 and 0.2.
					for (int k=0; k < sims[smCount].length; k++) {
						sims[smCount][k] /= (float) totalSize;
					}
				}
				// Kept aligned with the rows of sims so each column of the written plot gets its
				// set's name.
				setNames[smCount] = sm.getName();
				smCount++;
			}
			
			AccumulatedPlotGenerator apg = new AccumulatedPlotGenerator();
			Plot plot = apg.generate(sims);
			
			try {
				// Filling happens before writing, so the repeated values appear in the file.
				if (_fillPrevs)
					plot.fillNaNsWithPrevious();
				plot.writeTabDelimited(_filename, "#P-value", setNames);
			} catch (final IOException exp) { 
				// The message is shown on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save plot: " + exp.getMessage()); 
					}
				});
				exp.printStackTrace();
			}
			// Runs after both a successful write and a caught IOException, because the catch block
			// does not rethrow.
			_applic.getMainWindow().hideProgressDialog();
		}
	}
  
  /**
   * Rows are TANGO-enriched categories and columns are modules. A cell is set only where the
   * module is enriched for that category; other cells are left as the matrix was created.
   */
  public NonSymmetricSimilarityMatrix buildMatrix (ModuleSet sm) { 
		SortedSet<String> pathways = sm.getAllEnrichedCategories(Module.EnrichmentType.TANGO);
		AbstractList<Module> sets = sm.getModules();
		NonSymmetricSimilarityMatrix mat = new NonSymmetricSimilarityMatrix(pathways, sm.getModules());
		for (Iterator<String> i = pathways.iterator(); i.hasNext(); ) { String func = i.next();
			for (Iterator<Module> j = sets.iterator(); j.hasNext(); ) { Module is = j.next();
				if (is.isFunctionEnriched(func)) {
					double pval = is.getFunctionData().getPValue(func);
					// p above 0.1 maps to 0 and p at or below 0.001 maps to 1. In between the
					// score falls linearly, e.g. p = 0.0505 gives 1 - 0.0495/0.099 = 0.5.
					if (pval > 0.1) mat.setSimilarity(func, is, 0.0f);
					else if (pval <= 0.001) mat.setSimilarity(func, is, 1.0f);
					// linear scale between the two thresholds
					else mat.setSimilarity(func, is, (float) (1d - ((pval - 0.001) / 0.099)));
				}
			}
		}
		return mat;
	}
}

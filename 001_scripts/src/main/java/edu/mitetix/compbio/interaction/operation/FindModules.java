package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;
import edu.mitetix.compbio.interaction.view.config.FinderConfiguration;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Action for finding modules given a search algorithm, a similarity measure,
 * and a similarity matrix (the last two can be null if the algorithm takes care
 * of computing it by itself), and creating a module set for the result.
 */
public class FindModules extends AbstractAction {
	SubsetAnalyzer _applic;

	ModuleFinder _finder = null;

	SimilarityAnalysis _simAna = null;

	MatrixData _matData = null;

	/**
	 * One progress manager serves every run of this action; it is reset at the start of each run.
	 */
	ProgressManager _progMan = new ProgressManager(true);

	/**
	 * Constructs an action object.
	 */
	public FindModules(SubsetAnalyzer sa, ImageIcon icon) {
		super("Find modules", icon);
		_applic = sa;
		super.putValue(
				"ShortDescription",
				"Execute one of the module-finding algorithms and construct a new module set");
	}

	/**
	 * Execute an algorithm based on the choice of the option panel, and take the
	 * results and create a module set
	 */
	public void actionPerformed(ActionEvent event) {
		// Clear progress left over from an earlier search before the new progress dialog uses this
		// manager.
		_progMan.resetProgress();
		FinderConfiguration config = new FinderConfiguration(_applic
				.getMainWindow(), _applic);
		config.setVisible(true);
		// The finder is read right after the configuration dialog is shown. A null finder ends the
		// action and no search starts.
		_finder = config.getFinder();
		if (_finder == null)
			return;
		_simAna = config.getSimilarityAnalysis();
		_matData = config.getMatrixData();
		// The search runs on its own thread. The progress dialog is shown after the thread starts.
		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog(
				"Initializing finder...", _progMan);
	}

	private class MyOperation extends Thread {
		public void run() {
			// Attach the progress manager before the search starts so the finder's updates reach
			// the dialog.
			_finder.setProgressManager(_progMan);
			_progMan.setTitle("Finding modules...");
			_finder.findModules(_applic.getInteractionMap(),
					_simAna, _matData);
			// Hide the progress dialog before any message box, on every outcome.
			_applic.getMainWindow().hideProgressDialog();
			// Null modules means the search failed or was cancelled. An empty list means it
			// finished and found nothing.
			if (_finder.getModules() == null) {
				if (_finder.getErrorMessage() != null)
					JOptionPane.showMessageDialog(_applic.getMainWindow(),
							_finder.getErrorMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				else
					JOptionPane.showMessageDialog(_applic.getMainWindow(),
							"Module finding failed/was cancelled", "Error",
							JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (_finder.getModules().size() == 0) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(),
						"No modules were found");
				return;
			}
			// Add a module set and set activate it
			ModuleSet newModuleSet = new ModuleSet(_finder.getModules());
            // Weights and regulator priors are passed only for a MatisseFinder in advanced mode.
            // Every other case passes nulls.
            if(_finder instanceof MatisseFinder) {
                MatisseFinder matisse = (MatisseFinder)_finder;
                if (MatisseMode.isAdvanced()) {
                    _applic.addModuleSet(newModuleSet, matisse.getWeightsMatrix(),
                                         matisse.getRegPriors());
                }
                else
                    _applic.addModuleSet(newModuleSet, null, null);
            } else {
                _applic.addModuleSet(newModuleSet, null, null);
            }
			_applic.setActiveModuleSet(newModuleSet);
            // A DegasFinder also yields a matrix. It is named and added as matrix data after the
            // new module set is active.
            if (_finder instanceof DegasFinder) {
				ExtendedDataMatrix bitMat = ((DegasFinder)_finder).getBitMat();
				bitMat.setName("Dysregulation matrix");
				_applic.addMatrixData(bitMat);
			}
		}
	}
}

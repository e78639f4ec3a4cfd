/*
 * Menu action that removes overlapping modules from the active set. A FilterConfigurationDialog
 * collects the threshold and the attribute. Filtering then runs on a background thread while the
 * main window shows a progress dialog tied to the set's own progress manager. When filtering
 * finishes, the thread hides the progress dialog and reports how many subsets were removed.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis.OverlapCoefficient;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.FilterConfigurationDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class FilterModuleSet extends AbstractAction
{
	SubsetAnalyzer _applic;
	ProgressManager _progManager = new ProgressManager();
	/**
	 * Holds the last dialog. The worker thread reads its threshold and attribute after
	 * actionPerformed returns.
	 */
	FilterConfigurationDialog fcd = null;

	public FilterModuleSet(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Filter overlapping modules", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Filters modules according to a specified overlap threshold");
	}

	public void actionPerformed(ActionEvent event)
	{
		fcd = new FilterConfigurationDialog(_applic.getMainWindow(),_applic.getActiveModuleSet());
		fcd.setVisible(true);
		// An unsuccessful or cancelled dialog stops the action before any thread starts.
		if (fcd.isSuccessful() == false)
			return;

		Thread thread  = new MyOperation();
		thread.start();
		// The thread starts before the progress dialog is shown. The dialog uses the active set's
		// progress manager, which is the one filterOverlaps works against.
		_applic.getMainWindow().showProgressDialog("Filtering subsets...",_applic.getActiveModuleSet().getProgressManager());
	}
	
	private class MyOperation extends Thread {

		public void run() {
			ModuleSet sm = _applic.getActiveModuleSet();
			// MEET_MIN is the coefficient used for overlap. The returned count is the number of
			// modules removed.
			int removed = sm.filterOverlaps(OverlapCoefficient.MEET_MIN,
				fcd.getThreshold(), fcd.getAttribute());
			// Hides the progress dialog before showing the result message.
			_applic.getMainWindow().hideProgressDialog();
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Removed "+removed+" subsets");
		}
	
	}
}

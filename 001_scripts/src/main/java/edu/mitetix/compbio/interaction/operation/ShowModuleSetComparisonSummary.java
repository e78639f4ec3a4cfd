/*
 * Menu action that compares the different module sets in a summary dialog. The dialog receives the
 * whole application rather than a single module set. It is built on a worker thread while a
 * progress dialog is shown, and the worker hides the progress dialog before the summary opens.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetComparisonSummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowModuleSetComparisonSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	/**
	 * Private to this action; it is only handed to the progress dialog.
	 */
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowModuleSetComparisonSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show module set comparison summary", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"Show a summary of a comparison between the different module sets");
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			ModuleSetComparisonSummaryDialog sumDialog = new ModuleSetComparisonSummaryDialog(_applic.getMainWindow()
					, _applic);
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

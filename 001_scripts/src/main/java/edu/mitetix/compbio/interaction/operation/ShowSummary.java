/*
 * Menu action that shows general information about the active network and expression dataset. A
 * worker thread builds the summary dialog from the main window and the application while a
 * progress dialog is shown. The worker then hides the progress dialog and makes the summary
 * visible.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.SummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show general summary", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"General information about the active network and expression dataset");
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			SummaryDialog sumDialog = new SummaryDialog(_applic.getMainWindow(), _applic);
			// Hidden before the summary appears, since the building work is done at this point.
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

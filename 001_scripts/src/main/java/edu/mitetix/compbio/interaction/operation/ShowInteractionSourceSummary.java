/*
 * Menu action that summarizes the sources of interactions, building a dialog from the
 * application's interaction map and active module set. The dialog is constructed on a worker
 * thread while a progress dialog is displayed. The worker hides the progress dialog before it
 * makes the summary visible.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.InteractionSourceSummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowInteractionSourceSummary extends AbstractAction {

	SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowInteractionSourceSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show interaction source summary", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"Show a summary of the sources of interactions in the active network");
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			InteractionSourceSummaryDialog sumDialog = new InteractionSourceSummaryDialog(_applic.getMainWindow(), _applic.getInteractionMap(),_applic.getActiveModuleSet());
			// Building is finished at this point, so the progress dialog is closed before the
			// summary opens.
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

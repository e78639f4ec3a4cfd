/*
 * Menu action that shows details of the nodes in the active network. A worker thread builds the
 * dialog from the main window, the interaction map, that map's node collection and the gene
 * database while a progress dialog is shown. The worker hides the progress dialog and then makes
 * the summary visible.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.InteractorSummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowInteractorSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowInteractorSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show node details", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"Show a summary of the nodes in the active network");
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			// Every node of the interaction map is passed, not only those of a selected module.
			InteractorSummaryDialog sumDialog = new InteractorSummaryDialog(_applic.getMainWindow()
					, _applic.getInteractionMap()
					, _applic.getInteractionMap().getNodes()
					, _applic.getGeneDB());
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

/*
 * Menu action that summarizes how interaction types are used, building a dialog from the
 * application's interaction map and active module set. The dialog is constructed on a worker
 * thread while a progress dialog tied to this action's progress manager is displayed. The worker
 * hides that progress dialog before opening the summary.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.InteractionTypeUseSummary;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowInteractionTypeSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	/**
	 * Handed to the progress dialog each time the action runs.
	 */
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowInteractionTypeSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show interaction type use in subset", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Show a summary of the types of interactions in the active network");
	}

	public void actionPerformed(ActionEvent arg0) {
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
		
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			InteractionTypeUseSummary sumDialog = new InteractionTypeUseSummary(_applic.getMainWindow(), _applic.getInteractionMap(),_applic.getActiveModuleSet());
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

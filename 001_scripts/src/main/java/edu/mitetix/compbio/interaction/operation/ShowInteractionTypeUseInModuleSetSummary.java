/*
 * Menu action that analyzes the enrichment of interaction types in the active module set. A flag
 * fixed at construction chooses between a connected and a non-connected background. A worker
 * thread builds the summary dialog while a progress dialog follows the module set's own progress
 * manager, then hides it and shows the result.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.InteractionTypeUseInModuleSetSummary;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowInteractionTypeUseInModuleSetSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	/**
	 * Chosen once in the constructor; it picks the action label and is passed unchanged to the
	 * summary dialog.
	 */
	boolean _connectedBG = false;
	public ShowInteractionTypeUseInModuleSetSummary(SubsetAnalyzer sa, boolean connectedBG, ImageIcon icon) {
		super ((connectedBG?"Against connected background":"Agains non-connected background"), icon);
		_applic = sa;
		_connectedBG = connectedBG;
		super.putValue(Action.SHORT_DESCRIPTION, "Analyze the enrichment of interaction types in the active module set");
	}

	public void actionPerformed(ActionEvent arg0) {
		// Without an active module set the action does nothing and shows no message.
		if (_applic.getActiveModuleSet() == null) return;
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _applic.getActiveModuleSet().getProgressManager());
		
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			InteractionTypeUseInModuleSetSummary sumDialog = new InteractionTypeUseInModuleSetSummary(_applic, _applic.getInteractionMap(),_applic.getActiveModuleSet(), _connectedBG);
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

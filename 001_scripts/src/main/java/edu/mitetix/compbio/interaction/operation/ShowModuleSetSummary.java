/*
 * Menu action that shows statistics on the active module set. The dialog is built from the main
 * window and the application and made visible directly inside the event handler. This action uses
 * no worker thread and no progress dialog.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetSummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowModuleSetSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowModuleSetSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Show module set statistics", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"Show a summary of the active module set");
	}

	public void actionPerformed(ActionEvent arg0) {
		ModuleSetSummaryDialog sumDialog = new ModuleSetSummaryDialog(_applic.getMainWindow()
				, _applic);
		sumDialog.setVisible(true);
	}
}

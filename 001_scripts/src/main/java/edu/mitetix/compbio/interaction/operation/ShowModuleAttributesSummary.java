/*
 * Menu action that summarizes the attributes of the modules in the active module set. After
 * checking that a module set exists, it starts a worker thread that builds the summary dialog and
 * shows a progress dialog meanwhile. The worker hides the progress dialog and then opens the
 * summary.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleAttributesSummaryDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowModuleAttributesSummary extends AbstractAction {
	
	SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager();
	
	public ShowModuleAttributesSummary(SubsetAnalyzer sa, ImageIcon ii) {
		super ("Show module attributes", ii);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION,"Show a summary of the attributes of modules in the active module set");
	}

	public void actionPerformed(ActionEvent arg0) {
		// When no module set is active, the user is told so and no thread or progress dialog is
		// started.
		if(_applic.getActiveModuleSet() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No module set is available");
			return;
		}
		
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Building summary...", _progMan);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			ModuleAttributesSummaryDialog sumDialog = new ModuleAttributesSummaryDialog(_applic.getMainWindow()
					, _applic, _applic.getActiveModuleSet());
			_applic.getMainWindow().hideProgressDialog();
			sumDialog.setVisible(true);
		}

	}
}

/*
 * Splits the active module set by chosen node properties and adds the result as a new module set.
 * The click handler gathers all node properties of the active set and lets the user pick some in a
 * dialog. Only then does it start a worker thread and a progress dialog. The worker splits the
 * set, registers it with the active custom weights and hides the progress dialog.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.SortedSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SplitModuleSetByNodeAttributes extends AbstractAction {
	
	SubsetAnalyzer _applic;
	ProgressManager _progManager = new ProgressManager();
	/**
	 * Holds the dialog from the latest click; the worker reads the selection from it, so it must
	 * be set before the thread starts.
	 */
	PropertySelectionDialog psd = null;
	
	public SplitModuleSetByNodeAttributes(SubsetAnalyzer sa, ImageIcon icon) {
		super ("Spliting existing set using node attributes", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Split the modules in the active module set by the node property values");
	}

	public void actionPerformed(ActionEvent arg0) {
		SortedSet<String> props = _applic.getActiveModuleSet().getAllNodeProperties();
		// With no node properties there is nothing to split by, so the user is told and no dialog
		// opens.
		if(props.isEmpty()) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Module set does not contain any node attributes");
			return;
		}
		psd = new PropertySelectionDialog(_applic.getMainWindow(), props);
		psd.setVisible(true);
		// A null selection ends the action without starting the split or showing progress.
		if(psd.getSelected() == null)
			return;
		Thread t = new MyOperation();
		t.start();
		_applic.getMainWindow().showProgressDialog("Splitting module set...", _progManager);
	}
	
	private class MyOperation extends Thread {

		@Override
		public void run() {
			// The selection is copied into an array, the form the split method takes.
			String[] props = new String[psd.getSelected().size()];
			psd.getSelected().toArray(props);
			ModuleSet sm = _applic.getActiveModuleSet();
			ModuleSet splitted = sm.splitByProperities(props);
			_applic.addModuleSet(splitted, _applic.getActiveCustomWeights());
			_applic.getMainWindow().hideProgressDialog();
		}

	}
}

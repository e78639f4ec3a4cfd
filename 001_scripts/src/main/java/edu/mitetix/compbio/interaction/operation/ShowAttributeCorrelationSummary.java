/*
 * Opens a summary of how one chosen module attribute correlates with the others in the active
 * module set. actionPerformed checks that a set is active, asks for exactly one attribute name and
 * stores it in _props. A worker thread then builds and shows AttributeCorrelationSummaryDialog and
 * closes the progress dialog that the calling thread opened.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.attrib.AttributeCorrelationSummaryDialog;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;

import java.awt.event.ActionEvent;
import java.util.AbstractList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowAttributeCorrelationSummary extends AbstractAction {
	SubsetAnalyzer _applic;

	AbstractList _props = null;

	public ShowAttributeCorrelationSummary(SubsetAnalyzer sa, ImageIcon icon) {
		super("Show all module attribute correlations", icon);
		_applic = sa;
		super.putValue("ShortDescription",
				"Show a summary of the correlation of one of the attributes to all others");
	}

	/**
	 * Shows the attribute properties dialog
	 */
	public void actionPerformed(ActionEvent event) {
		if (_applic.getActiveModuleSet() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"No module set is active!");
			return;
		}
		PropertySelectionDialog psd = new PropertySelectionDialog(_applic
				.getMainWindow(), _applic.getActiveModuleSet()
				.getExtendedSupportedAttribs());
		psd.setVisible(true);
		if (psd.getSelected() == null)
			return;
		_props = psd.getSelected();
		// Only a single selection is accepted because the summary dialog is built around one
		// attribute; zero or several names show a message and stop.
		if (_props.size() != 1) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"You need to selected one attribute!");
			return;
		}
		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog("Preparing plot...");
	}

	private class MyOperation extends Thread {
		public void run() {
			// The active set is read again here on the worker thread rather than passed on from
			// actionPerformed.
			ModuleSet moduleSet = 
                _applic.getActiveModuleSet();
            AttributeCorrelationSummaryDialog acsd = 
                new AttributeCorrelationSummaryDialog(
                        _applic.getMainWindow(),
                        _applic,
                        (String)_props.get(0),
                        moduleSet);
            acsd.setVisible(true);
            _applic.getMainWindow().hideProgressDialog();
		}
	}
}

/*
 * Writes the active module set to a user-chosen file through its writeClick method, suggesting
 * "modules.txt" in the configured output folder.
 */
package edu.mitetix.compbio.interaction.operation.io;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ExportModuleSet extends AbstractAction {
	private SubsetAnalyzer _applic;
	
	public ExportModuleSet (SubsetAnalyzer sa, ImageIcon icon) {
		super ("Two columns format", icon);
		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Export the active module set in a simple format");
	}
	
	public void actionPerformed (ActionEvent e) {
		// Without an active set a message is shown and no file is requested.
		if (_applic.getActiveModuleSet() == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No active module set");
		} else {
			String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "modules.txt");
			if (filename != null) {
				try {
					// A null file name writes nothing. A write failure shows a generic message and
					// prints the stack trace, leaving the set unchanged.
					_applic.getActiveModuleSet().writeClick(filename);
				} catch (IOException exp) { 
					JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save subsets");
					exp.printStackTrace(); 
				}
			}
		}
	}
}

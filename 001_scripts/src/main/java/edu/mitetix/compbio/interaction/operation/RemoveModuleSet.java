/*
 * Removes the active module set by handing it to the analyzer's removeSubsetManager. When no set
 * is active, it tells the user there is nothing to remove.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class RemoveModuleSet extends AbstractAction {
	SubsetAnalyzer _applic;

	ProgressManager _progManager = new ProgressManager();

	public RemoveModuleSet(SubsetAnalyzer sa, ImageIcon icon) {
		super("Remove module set", icon);
		_applic = sa;
		super.putValue("ShortDescription", "Delete the active module set");
	}

	/**
	 * Remove the active module set
	 */
	public void actionPerformed(ActionEvent event) {
		ModuleSet moduleSet = _applic.getActiveModuleSet();
		// Without an active set there is nothing to pass on, so a message is shown instead of
		// calling removeSubsetManager with null.
		if (moduleSet == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"No module set to remove");
			return;
		}
		_applic.removeSubsetManager(moduleSet);
	}
}

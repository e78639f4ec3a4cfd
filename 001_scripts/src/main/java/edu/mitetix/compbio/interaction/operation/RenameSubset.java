/*
 * Retitles the module of the selected interaction frame with a name the user types, then rebuilds
 * the subset list after the title changes.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class RenameSubset extends AbstractAction {
	SubsetAnalyzer _applic;

	ProgressManager _progManager = new ProgressManager();

	public RenameSubset(SubsetAnalyzer sa, ImageIcon icon) {
		super("Rename module", icon);
		_applic = sa;
		super.putValue("ShortDescription",
				"Change the name of the active module");
	}

	/**
	 * Renames the active module
	 */
	public void actionPerformed(ActionEvent event) {
		if (_applic.getMainWindow().getSelectedIPFrame() == null)
			return;
		Module module = _applic.getMainWindow().getSelectedIPFrame()
				.getModule();
		if (module == null)
			return;
		String name = JOptionPane.showInputDialog(_applic.getMainWindow(),
				"Please enter the new name of the module");
		// showInputDialog returns null when the dialog is cancelled, and that leaves the title
		// unchanged; an empty string is still accepted as a title.
		if (name == null)
			return;
		module.setTitle(name);
		_applic.getMainWindow().getSubsetList().buildData();
	}
}

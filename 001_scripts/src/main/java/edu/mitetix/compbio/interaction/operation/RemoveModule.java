/*
 * Removes the module shown in the currently selected interaction frame from the active module set.
 * It does nothing when no frame is selected or when the frame holds no module.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class RemoveModule extends AbstractAction {
	SubsetAnalyzer _applic;

	ProgressManager _progManager = new ProgressManager();

	public RemoveModule(SubsetAnalyzer sa, ImageIcon icon) {
		super("Remove active module", icon);
		_applic = sa;
		super.putValue("ShortDescription",
				"Delete the active module from the module set");
	}

	/**
	 * Remove the active module from the module set
	 */
	public void actionPerformed(ActionEvent event) {
		if (_applic.getMainWindow().getSelectedIPFrame() == null)
			return;
		Module module = _applic.getMainWindow().getSelectedIPFrame()
				.getModule();
		if (module == null)
			return;
		// The module comes from the selected frame but is removed from whichever set is active at
		// this moment.
		_applic.getActiveModuleSet().removeSubset(module);
	}
}

/*
 * Menu action that builds a new module from the intersection of the modules the user picks in a
 * SubsetSelectionDialog. The new module is added to the active set and attached to the current
 * annotation databases and background set.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.SubsetSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.AbstractList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class CreateModuleFromIntersection extends AbstractAction
{
	private SubsetAnalyzer _applic;

	public CreateModuleFromIntersection(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Using intersection of existing modules", icon);

		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Generates a new module from an intersection of two existing modules");
	}

	public void actionPerformed(ActionEvent event)
	{
		SubsetSelectionDialog ssd = new SubsetSelectionDialog(_applic.getMainWindow(), _applic.getActiveModuleSet().getModules());
		ssd.setVisible(true);
		// The selection is read right after setVisible returns.
		AbstractList<Module> selected = ssd.getSelected();
		// A null or empty selection is taken as cancel, and no module is created.
		if (selected == null || selected.isEmpty())
			return;

		// addModule returns the module that was added. Annotation DBs are then set on that
		// returned module.
		Module newIS = _applic.getActiveModuleSet().addModule(ModuleSet.createSubsetIntersection(selected));
		newIS.setAnnotationDBs(_applic.getAnnotationDBs(), _applic.getActiveBGSet());
	}
}

/*
 * Menu action that merges the modules the user picks in a SubsetSelectionDialog into one new
 * module. addSubsetUnion creates the module and adds it to the active set. The returned module is
 * then linked to the current annotation DBs and background set.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.SubsetSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.AbstractList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class CreateModuleFromUnion extends AbstractAction
{
	private SubsetAnalyzer _applic;

	public CreateModuleFromUnion(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Using union of existing modules", icon);

		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Generates a new module from the union of existing modules");
	}

	public void actionPerformed(ActionEvent event)
	{
		SubsetSelectionDialog ssd = new SubsetSelectionDialog(_applic.getMainWindow(), _applic.getActiveModuleSet().getModules());
		ssd.setVisible(true);
		// getSelected is read right after setVisible returns.
		AbstractList<Module> selected = ssd.getSelected();
		// A null or empty selection is treated as cancel, and no module is created.
		if (selected == null || selected.isEmpty())
			return;

		Module newIS = _applic.getActiveModuleSet().addSubsetUnion(selected);
		newIS.setAnnotationDBs(_applic.getAnnotationDBs(), _applic.getActiveBGSet());
	}
}

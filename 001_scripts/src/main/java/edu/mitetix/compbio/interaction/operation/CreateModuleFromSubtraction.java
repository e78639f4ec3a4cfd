/*
 * Menu action that builds a module from the nodes of one group of modules minus the nodes of a
 * second group. The user picks the two groups in two dialogs shown one after the other. The result
 * is named after both lists, linked to the annotation DBs and background set, and added to the
 * active module set.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.SubsetSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class CreateModuleFromSubtraction extends AbstractAction
{
	private SubsetAnalyzer _applic;

	public CreateModuleFromSubtraction(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Using subtraction of existing modules", icon);

		_applic = sa;
		super.putValue(Action.SHORT_DESCRIPTION, "Generates a new module from the subtraction of two groups of modules");
	}

	public void actionPerformed(ActionEvent event)
	{
		SubsetSelectionDialog ssd = new SubsetSelectionDialog(_applic.getMainWindow(), _applic.getActiveModuleSet().getModules());
		ssd.setVisible(true);
		AbstractList<Module> united = ssd.getSelected();
		// Cancelling the first dialog stops the action before the second dialog is shown.
		if (united == null || united.isEmpty())
			return;
		ssd = new SubsetSelectionDialog(_applic.getMainWindow(), _applic.getActiveModuleSet().getModules());
		ssd.setVisible(true);
		AbstractList<Module> subtracted = ssd.getSelected();
		if (subtracted == null || subtracted.isEmpty())
			return;

		// A set removes duplicate nodes across the united modules.
		Set<Interactor> newNodes = new HashSet<Interactor>();
		for (Module is: united)
			newNodes.addAll(is.getNodes());

		// Subtraction runs after the full union is built. For example, united {A,B} and {B,C}
		// minus {C} gives {A,B}.
		for (Module is: subtracted)
			newNodes.removeAll(is.getNodes());

		// The name uses the lists' toString, so it reads like "Subtraction of [m3] from [m1, m2]".
		Module newIS = new Module("Subtraction of " + subtracted.toString() + " from " + united.toString(),
			_applic.getInteractionMap(), newNodes);
		// Annotations are attached before the module is added to the set.
		newIS.setAnnotationDBs(_applic.getAnnotationDBs(), _applic.getActiveBGSet());
		_applic.getActiveModuleSet().addModule(newIS);
	}
}

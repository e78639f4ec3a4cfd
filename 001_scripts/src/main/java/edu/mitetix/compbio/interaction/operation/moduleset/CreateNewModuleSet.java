/*
 * Swing action that asks for a name through an input dialog, then builds an empty module set with
 * that name and hands it to the analyzer. A null answer from the dialog ends the action with no
 * change.
 */
package edu.mitetix.compbio.interaction.operation.moduleset;

import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.InputStringDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class CreateNewModuleSet extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	
	public CreateNewModuleSet(SubsetAnalyzer sa,ImageIcon icon) {
		super("Empty module set",icon);
		_applic = sa;
		super.putValue("ShortDescription","Generates an empty module set");
		}
	
	public void actionPerformed(ActionEvent arg0)
	{
	InputStringDialog isd = new InputStringDialog(_applic.getMainWindow(),
			"Create new module set",
			"Please select the name of the module set",
			"Empty module set");
	
	// getSelected is read as soon as setVisible returns, so the dialog must block until it is
	// closed for a chosen name to be available here.
	isd.setVisible(true);
	
	String name = isd.getSelected();
	if (name == null)
		return;
	
	ModuleSet newSM = new ModuleSet(name);
	
	_applic.addModuleSet(newSM,null);
	}
	}

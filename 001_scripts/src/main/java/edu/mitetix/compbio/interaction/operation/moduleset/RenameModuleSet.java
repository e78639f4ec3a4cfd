/*
 * Swing action that renames whichever module set the analyzer reports as active, asking for the
 * new name in a text prompt. It does nothing when no set is active, or when the prompt is
 * cancelled, because showInputDialog then returns null.
 */
package edu.mitetix.compbio.interaction.operation.moduleset;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class RenameModuleSet extends AbstractAction
	{
	SubsetAnalyzer _applic;
	ProgressManager _progManager = new ProgressManager();

	public RenameModuleSet(SubsetAnalyzer sa,ImageIcon icon) {
		super("Rename module set", icon);
		_applic = sa;
		super.putValue("ShortDescription","Change the name of the active module set");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	// Checked first so the user is never prompted when there is nothing to rename.
	if (_applic.getActiveModuleSet() == null)
		return;
	
	String name = JOptionPane.showInputDialog(_applic.getMainWindow(),
			"Please enter the new name of the module set");
	
	if (name == null)
		return;
	
	// An empty string is not rejected and is passed on as the new name.
	_applic.getActiveModuleSet().setName(name);
	}
	}

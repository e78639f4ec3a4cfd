/*
 * Loads a user-chosen text file of gene ids as a named background set and makes it the active one.
 * The user is prompted first for the file and then for a name, and cancelling either prompt stores
 * nothing.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadBackgroundSet extends AbstractAction
{
	private SubsetAnalyzer _applic;

	public LoadBackgroundSet(SubsetAnalyzer sa, ImageIcon icon)
	{
		super("Load background set", icon);
		_applic = sa;
		super.putValue(SHORT_DESCRIPTION, "Loads a background set that can be used for p-value computations");
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "bg.txt", "Gene list",
				new String[]
				{ "txt" });

		if (filename == null)
			return;

		try
		{
			// The ids are copied into a HashSet below, so duplicate ids in the file collapse to
			// one entry.
			AbstractList<String> ids = OutputUtilities.readIds(filename);
			String name = JOptionPane.showInputDialog(_applic.getMainWindow(), "Please enter the name of the background set");
			if (name == null)
				return;
			// The set is registered first and then selected as active under the same name.
			_applic.addBGSet(name, new HashSet<String>(ids));
			_applic.setActiveBGSetName(name);

		}
		catch (Exception exp)
		{
			// Any failure while reading or storing is reported to the user, and no set is made
			// active.
			JOptionPane.showMessageDialog( _applic.getMainWindow(), "Can't load background set! " + exp.getMessage() );
			exp.printStackTrace();
		}
	}	

}

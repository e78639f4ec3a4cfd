/*
 * Swing action that opens an import dialog built from the analyzer's settings, species and gene
 * database, then takes the network that dialog produced. The user then chooses whether the new
 * interactions are merged into the active network or kept as a separate network added to the
 * analyzer.
 */
package edu.mitetix.compbio.interaction.operation.network;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.forms.InteractionImportDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ImportNetwork extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	
	public ImportNetwork(SubsetAnalyzer sa,ImageIcon icon) {
		super("Import network file", icon);
		_applic = sa;
		super.putValue("ShortDescription","Imports an network file into MATISSE");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	InteractionImportDialog iid = new InteractionImportDialog(_applic.getMainWindow(),
			_applic.getSettings(),_applic.getSpecies(),_applic.getGeneDB()); 
	iid.setVisible(true);
	
	// Get the imported network
	InteractionMap im = iid.getInteractionMap();
	// A null map means the dialog gave no network, so no choice is offered.
	if (im != null)
		{
		// Button 0 ("Add to active") returns YES_OPTION and button 1 ("Create new") returns
		// NO_OPTION. Closing the dialog returns CLOSED_OPTION, which matches neither branch, so
		// the imported network is dropped.
		int addToCurrent = JOptionPane.showOptionDialog(_applic.getMainWindow(),
				"Would you like to add the loaded interaction to the active network to create a new network?","Adding interactions",
				JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[]{"Add to active","Create new"},"Add to active");
		if (addToCurrent == JOptionPane.NO_OPTION)
			{
			_applic.addInteractionMap(im);
			}	
		else if (addToCurrent == JOptionPane.YES_OPTION)
			{
			// Merges into the map the analyzer currently holds rather than registering a new one.
			_applic.getInteractionMap().join(im,true);
			}
		}
	
	}
	}

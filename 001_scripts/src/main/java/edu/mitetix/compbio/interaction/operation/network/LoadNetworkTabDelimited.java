/*
 * Swing action that reads a network from a tab-delimited file chosen by the user and reports its
 * node and edge counts. It then offers to merge the network into the active one or add it as a new
 * one. Read errors are shown to the user and abort the load.
 */
package edu.mitetix.compbio.interaction.operation.network;

import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadNetworkTabDelimited extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	
	public LoadNetworkTabDelimited(SubsetAnalyzer sa,ImageIcon icon) {
		super("Tab-delimited format",icon);
		_applic = sa;
		super.putValue("ShortDescription","Loads an expression file in a tab-delimited format");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD,
			_applic.getMainWindow(),
			_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,
			"network.zip","Network zipped tab-delimited",new String[]{"txt"});

	if (filename == null)
		return;
	
	// Try to read the network
	InteractionMap im = null;
	try
		{
		// Only IOException is handled; any other exception propagates out of this method.
		im = InteractionMap.readTabDelimited(filename,new ProgressManager(false));
		}
	catch (IOException exp)
		{
		JOptionPane.showMessageDialog(_applic.getMainWindow(),
				"Error reading file: "+exp.getMessage());
		exp.printStackTrace();
		return;
		}
	
	im.setName(filename);
	
	// The counts are shown before the merge choice, so the size of the loaded network is known
	// when the user decides.
	JOptionPane.showMessageDialog(_applic.getMainWindow(),
			"Loaded an interaction network with "+im.sizeInteractors()+" nodes and "+
			im.sizeInteractions()+" edges");
	
	int addToCurrent = JOptionPane.showOptionDialog(_applic.getMainWindow(),
			"Would you like to add the loaded interaction to the active network to create a new network?","Adding interactions",
			JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[]{"Add to active","Create new"},"Add to active");
	// NO_OPTION comes from the second button, "Create new". A closed dialog matches neither
	// branch, and the loaded map is discarded.
	if (addToCurrent == JOptionPane.NO_OPTION)
		{
		_applic.addInteractionMap(im);
		}	
	else if (addToCurrent == JOptionPane.YES_OPTION)
		{
		_applic.getInteractionMap().join(im,true);
		}
	
	}

	}

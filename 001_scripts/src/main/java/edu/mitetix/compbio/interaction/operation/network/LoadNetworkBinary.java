/*
 * Swing action that asks for a binary network file and decodes it into an interaction map. Like
 * the other loaders, it then lets the user merge the result into the active network or add it as a
 * new one. A read failure is shown in a message dialog and nothing is added.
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

public class LoadNetworkBinary extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	
	public LoadNetworkBinary(SubsetAnalyzer sa,ImageIcon icon) {
		super("Binary format",icon);
		_applic = sa;
		super.putValue("ShortDescription","Loads an expression file in a binary format");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD,
			_applic.getMainWindow(),
			_applic.getSettings(),AnalyzerSettings.OUTPUT_FOLDER,
			"network.bin","Network binary",new String[]{"bin"});
	
	if (filename == null)
		return;
	
	// Try to read the network
	InteractionMap im = new InteractionMap(filename);
	try
		{
		// Only IOException is caught here; any other exception from the decoder leaves
		// actionPerformed.
		im = InteractionMap.readBinary(OutputUtilities.openBinaryInput(filename),new ProgressManager(false));
		}
	catch (IOException exp)
		{
		JOptionPane.showMessageDialog(_applic.getMainWindow(),
				"Error reading file: "+exp.getMessage());
		exp.printStackTrace();
		return;
		}
	
	// The map is named after the chosen file path.
	im.setName(filename);
	
	// "Add to active" gives YES_OPTION and merges, while "Create new" gives NO_OPTION and adds a
	// separate network. A closed dialog matches neither branch and adds nothing.
	int addToCurrent = JOptionPane.showOptionDialog(_applic.getMainWindow(),
			"Would you like to add the loaded interaction to the active network to create a new network?","Adding interactions",
			JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[]{"Add to active","Create new"},"Add to active");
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

/*
 * Swing action that refreshes the symbols on the active network's nodes from the analyzer's
 * species gene database, then repaints the main window. It first checks that both a network and a
 * gene database exist, and otherwise tells the user which one is missing and stops.
 */
package edu.mitetix.compbio.interaction.operation.network;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class UpdateInteractorSymbols extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	
	public UpdateInteractorSymbols(SubsetAnalyzer sa,ImageIcon icon) {
		super("Update node symbols",icon);
		_applic = sa;
		super.putValue("ShortDescription","Updates the symbols on the network nodes using the species gene database");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	InteractionMap im = _applic.getInteractionMap();
	if (im == null) 
		{
		JOptionPane.showMessageDialog(_applic.getMainWindow(),
				"No network is available");
		return;
		}
	
	GeneDB domain = _applic.getGeneDB();
	if (domain == null)
		{
		JOptionPane.showMessageDialog(_applic.getMainWindow(),
				"No species gene db is available");
		return;
		}
	
	// perform the obtaining of gene symbols
	im.obtainSymbols(domain);
	
	// Repaints so the main window reflects the changed node symbols.
	_applic.getMainWindow().repaint();
	}
	}

/*
 * Refreshes the gene symbols of the main expression matrix from the species gene database and then
 * repaints the main window. The work runs directly on the calling thread.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class UpdateExpressionDatasetSymbols extends AbstractAction {
	private SubsetAnalyzer _applic;

	public UpdateExpressionDatasetSymbols(SubsetAnalyzer sa, ImageIcon icon) {
		super("Update symbols in expression data",icon); 
		_applic = sa;
		super.putValue("ShortDescription", "Updates the symbols on the network nodes using the species gene database");    
	}

	
	public void actionPerformed(ActionEvent arg0) {
		ExtendedDataMatrix expData = _applic.getMainMatrixData();
		// Each missing prerequisite produces a message and an early return, leaving the data
		// unchanged.
		if (expData==null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No expression dataset selected");
			return;
		}
		
		GeneDB domain = _applic.getGeneDB();
		
		if (domain==null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No species gene db is available");
			return;
		}
		
		expData.obtainSymbols(domain);
		// The repaint makes the open views display the new symbols.
		_applic.getMainWindow().repaint();
	}

}

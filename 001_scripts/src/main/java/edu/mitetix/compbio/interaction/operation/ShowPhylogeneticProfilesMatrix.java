/*
 * Menu action that opens the main window's phylogenetic profiles viewer. It warns and stops when
 * the viewer has no data. Otherwise it shows the viewer and, if an interaction frame is selected,
 * adjusts the viewer to that frame's module.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.MainWindow;
import edu.mitetix.compbio.interaction.view.PhylogeneticProfilesViewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowPhylogeneticProfilesMatrix extends AbstractAction {
	private SubsetAnalyzer _applic = null;
	
	public ShowPhylogeneticProfilesMatrix(SubsetAnalyzer applic,
							   ImageIcon icon) {
		// The empty name leaves the action with only its icon and tooltip text.
		super("", icon);
		_applic = applic;
		
		super.putValue(Action.SHORT_DESCRIPTION, "Display the matrix of the phylogenetic profiles of module genes");
	}
	
	public void actionPerformed(ActionEvent evt) {
		MainWindow mw = _applic.getMainWindow();
		
		PhylogeneticProfilesViewer ppv = mw.getPhylogeneticProfilesViewer();
		if(!ppv.hasDataToShow()) {
			JOptionPane.showMessageDialog(mw, "No profiles to show");
			return;
		}
		
		ppv.setVisible(true);
		
		if(mw.getSelectedIPFrame() != null) {
			ppv.adjustToInteractingSubset(mw.getSelectedIPFrame().getModule());
		}
	}
	
}

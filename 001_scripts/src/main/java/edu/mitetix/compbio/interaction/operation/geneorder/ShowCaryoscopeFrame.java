/*
 * Shows the gene positions viewer owned by the main window. If a module frame is selected, the
 * viewer is first adjusted to that module; otherwise it keeps its previous contents.
 */
package edu.mitetix.compbio.interaction.operation.geneorder;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.MainWindow;
import edu.mitetix.compbio.interaction.view.geneorder.InteractingSubsetPositionsViewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowCaryoscopeFrame extends AbstractAction {
	private SubsetAnalyzer _applic=null;
	
	public ShowCaryoscopeFrame(SubsetAnalyzer applic, ImageIcon icon) {
		// The empty name makes this an icon-only action whose meaning comes from its tooltip.
		super("",icon);
		_applic = applic;
		super.putValue("ShortDescription", "Show the positions of the genes in the module");
	}

	
	public void actionPerformed(ActionEvent ae) {
		MainWindow mw = _applic.getMainWindow();
		InteractingSubsetPositionsViewer ispv = mw.getInteractingSubsetPositionsViewer();
		
		// When the viewer has no positions data, the user gets a message and the viewer stays
		// hidden.
		if (!ispv.hasDataToShow()) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No positions data to show");
			return;
		}
		
		if (mw.getSelectedIPFrame()!=null) {
			ispv.adjustToInteractingSubset(mw.getSelectedIPFrame().getModule());
		}
		mw.getInteractingSubsetPositionsViewer().setVisible(true);
	}

}

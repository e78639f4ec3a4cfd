/*
 * Shows a dialog of the annotations that the genes of the selected module carry in the active
 * annotation database. The module comes from the interaction frame the main window reports as
 * selected. Without such a frame, the action reports "No module selected" and stops. Otherwise the
 * dialog is built and shown directly on the event thread, with no worker thread.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionsFrame;
import edu.mitetix.compbio.interaction.view.dialog.ModuleAnnotationsSummary;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowAnnotationsInModule extends AbstractAction
{
  SubsetAnalyzer  _applic;
  Module.EnrichmentType  _enrichType;
  private ProgressManager _progMan = new ProgressManager();
 
  
  public ShowAnnotationsInModule(SubsetAnalyzer sa, ImageIcon icon)
  {
    super("Show all annotations in module", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION, "Show the annotations of all the genes in this module");    
  }

  public void actionPerformed(ActionEvent e)
  {
	  InteractionsFrame frame = _applic.getMainWindow().getSelectedIPFrame();
	  if(frame == null)
	  {
		  JOptionPane.showMessageDialog(_applic.getMainWindow(), "No module selected");
		  return;
	  }
	  // The module is read at click time, so the dialog reflects whichever frame is selected then,
	  // not when the action was created.
	  Module m = frame.getModule();
	  
  	 ModuleAnnotationsSummary annot = new ModuleAnnotationsSummary(_applic.getMainWindow(), 
			                                           _applic.getAnnotationDBs().getActiveDB(),
			                                           m, _applic.getGeneDB());
  
     annot.setVisible(true);                                     
  }
}

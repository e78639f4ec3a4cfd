/*
 * Builds and shows a summary of one enrichment type across the active module set, using all
 * annotation databases and the active background set. Clicking starts a worker thread and then
 * shows a progress dialog tied to this action's progress manager. The worker constructs the
 * summary dialog, makes it visible, and afterwards hides the progress dialog.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.annot.EnrichmentSummary;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ShowEnrichmentSummary extends AbstractAction
{
  SubsetAnalyzer  _applic;
  Module.EnrichmentType  _enrichType;
  private ProgressManager _progMan = new ProgressManager();
  
  /**
   * The enrichment type sets two things: the menu label, through its toString, and which
   * enrichment results the summary reads.
   */
  public ShowEnrichmentSummary(SubsetAnalyzer sa, Module.EnrichmentType type)
  {
    super(type.toString());
    _applic = sa;
    _enrichType = type;
    super.putValue(Action.SHORT_DESCRIPTION, "Show the summary of the enrichments in the active module set");
  }

  public void actionPerformed(ActionEvent e)
  {    
    Thread t = new MyOperation();
    t.start();      
    _applic.getMainWindow().showProgressDialog("Building enrichment summary...", _progMan);
  }
  
  private class MyOperation extends Thread
  { 
 	 /**
 	  * The summary is constructed here, on the worker thread, so the progress dialog opened by
 	  * actionPerformed stays up while it is built.
 	  */
 	 public void run() 
     {
      EnrichmentSummary sumDialog = new EnrichmentSummary(_applic.getMainWindow(), 
    		                                              _applic.getActiveModuleSet(), 
    		                                              _enrichType,
    		                                              _applic.getAnnotationDBs(),
    		                                              _applic.getActiveBGSet());
      sumDialog.setVisible(true);
      _applic.getMainWindow().hideProgressDialog();
     }
  }   
}

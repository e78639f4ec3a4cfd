/*
 * Opens a dialog summarising the active annotation database, passing it the main window as owner,
 * the active background set and the gene database. All work happens on the event thread when the
 * action fires.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.annot.AnnotationDBSummaryDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class ShowAnnotationDBSummary extends AbstractAction
{
  SubsetAnalyzer  _applic;
  
  public ShowAnnotationDBSummary(SubsetAnalyzer sa, ImageIcon icon)
  {
    super("Show annotation database summary", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION, "Show the listing of all the annotation in the active annotation database");
  }

  public void actionPerformed(ActionEvent e)
  {
    // Each firing builds a fresh dialog from whichever database is active at that moment, so a
    // change of active database shows up on the next click.
    AnnotationDBSummaryDialog sumDialog = new AnnotationDBSummaryDialog(_applic.getMainWindow(), _applic.getAnnotationDBs().getActiveDB(), _applic.getActiveBGSet(), _applic.getGeneDB());
    sumDialog.setVisible(true);
  }    
}

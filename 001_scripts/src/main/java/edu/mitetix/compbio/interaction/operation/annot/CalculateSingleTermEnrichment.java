package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.annot.GoTermSearchDialog;
import edu.mitetix.compbio.interaction.view.annot.SingleEnrichmentSummary;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * The class is installed in the GUI, allows to calculate the
 * enrichment of a select annotation term per module
 */
public class CalculateSingleTermEnrichment extends AbstractAction {

  SubsetAnalyzer _applic;

  private ProgressManager _progMan = new ProgressManager();

  /**
   * Create the item for showing a single term enrichment
   *
   * @param sa                    the parent applic
   * @param icon                  the icon for the button
   */
  public CalculateSingleTermEnrichment(SubsetAnalyzer sa, ImageIcon icon) {
    super("Show single GO term enrichment", icon);
    _applic = sa;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the enrichment of a single GO term in every module");
  }

  /**
   * Called when the button is pressed, opens the term
   * selection on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    Thread thread = new MyOperation();
    thread.start();

    _applic.getMainWindow().showProgressDialog("Building enrichment summary...", _progMan);
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Let the user select a term and show its enrichment summary
     */
    public void run() {
      // Built on the worker thread while the progress dialog is showing.
      GoTermSearchDialog termSearch = new GoTermSearchDialog(_applic.getMainWindow(),
          _applic.getBPOntMapping());

      // Hidden before the term search opens so the user can interact with it.
      _applic.getMainWindow().hideProgressDialog();

      termSearch.setVisible(true);

      // Only the first selected term is summarised below; any others are ignored.
      OntologyTerm[] terms = termSearch.getSelectedTerms();
      // A null or empty selection ends without a summary.
      if ((terms == null) || (terms.length == 0)) {
        return;
      }

      // build the dialog
      SingleEnrichmentSummary ses = new SingleEnrichmentSummary(_applic.getMainWindow(),
          _applic.getBPOntMapping(),
          terms[0], _applic.getActiveModuleSet());
      ses.setVisible(true);
    }
  }
}

package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.annot.go.SemanticSimilarity;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The class calculates the average similarity between the
 * patterns in the subset
 */
public class CalculateAverageFunctionSimilarity extends AbstractAction {

  SubsetAnalyzer _applic;

  CorrelationType _corrType;

  /**
   * Create the item for calculating the average functional similarity
   *
   * @param sa                    the application
   * @param corrType              the correlation Type
   */
  public CalculateAverageFunctionSimilarity(SubsetAnalyzer sa, CorrelationType corrType) {
    // The label is built from the correlation type's string form.
    super("Using " + corrType);
    _applic = sa;
    _corrType = corrType;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the average GO sematic similarity between the genes in the modules");
  }

  /**
   * Called when the button is pressed, runs the similarity
   * calculation on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    Thread thread = new MyOperation();
    thread.start();

    // The dialog follows the active module set's progress manager.
    _applic.getMainWindow().showProgressDialog
    ("Computing correlations...",
     _applic.getActiveModuleSet().getProgressManager());
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Perform the correlations
     */
    public void run() {
      // Uses the BP ontology mapping, and gene similarity averages over term similarities.
      SimilarityAnalysis ca = new GOSimilarityAnalysis(_applic.getBPOntMapping().getOntologyDAG(),
          _applic.getBPOntMapping(),
          _corrType,
          SemanticSimilarity.GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY);
      ModuleSet sm = _applic.getActiveModuleSet();

      SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
      // The active module set must also be an AnnotatedInteractorSetList, or this cast throws on
      // the worker thread.
      swa.computeCorrelations((AnnotatedInteractorSetList) sm, ca);

      // show the result
      _applic.getMainWindow().updateSupportedSubsetAttributes();
      // Hidden only after the attribute list is refreshed.
      _applic.getMainWindow().hideProgressDialog();
    }

  }
}

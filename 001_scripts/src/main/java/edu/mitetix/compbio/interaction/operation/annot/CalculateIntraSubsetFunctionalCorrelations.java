package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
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
 * patterns in the subsets
 */
public class CalculateIntraSubsetFunctionalCorrelations extends AbstractAction {

  SubsetAnalyzer _applic;
  CorrelationType _corrType;
  SimilaityClustering _simClust = new SimilaityClustering(2);

  /**
   * Create the item for calculating the similarity within modules
   *
   * @param sa                    the application
   * @param corrType              the correlation Type
   */
  public CalculateIntraSubsetFunctionalCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
    super("Using " + corrType);
    _applic = sa;
    _corrType = corrType;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the average similarity between the patterns within the module");
  }

  /**
   * Called when the button is pressed, goes over all
   * module sets and runs the similarity calculation
   */
  public void actionPerformed(ActionEvent e) {
    Thread thread = new MyOperation();
    thread.start();

    // The dialog follows only the active set's progress manager, while the thread goes over every
    // module set.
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
      // One analysis object is shared by all module sets.
      GOSimilarityAnalysis ca = new GOSimilarityAnalysis(_applic.getBPOntMapping().getOntologyDAG(),
          _applic.getBPOntMapping(),
          _corrType,
          SemanticSimilarity.GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY);

      // Covers every module set, not only the active one.
      for (ModuleSet sm : _applic.getSubsetManagers()) {
        SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
        // Each module set must also be an AnnotatedInteractorSetList, or the cast throws.
        swa.computeCorrelations((AnnotatedInteractorSetList) sm, ca);
      }
      // show the result
      _applic.getMainWindow().updateSupportedSubsetAttributes();
      // Hidden only after the attribute list is refreshed.
      _applic.getMainWindow().hideProgressDialog();
    }

  }
}

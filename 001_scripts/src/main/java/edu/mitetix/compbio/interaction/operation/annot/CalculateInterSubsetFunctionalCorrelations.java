/*
 * Builds a module-by-module functional similarity matrix for the active module set and shows it
 * clustered. The button handler starts a worker thread, then opens a progress dialog bound to the
 * shared _progMan, which the worker titles, advances and checks for cancellation. The worker first
 * scores genes by GO semantic similarity over every identifier in the set. It then averages those
 * scores between each pair of modules, clusters the resulting matrix to get a display order, and
 * hands the matrix and the order to the main window.
 */
package edu.mitetix.compbio.interaction.operation.annot;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.annot.go.GOSimilarityAnalysis;
import edu.mitetix.compbio.annot.go.SemanticSimilarity;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The class calculates the average similarity between the
 * patterns between the modules
 */
public class CalculateInterSubsetFunctionalCorrelations extends AbstractAction {

  SubsetAnalyzer _applic;
  CorrelationType _corrType;
  SimilaityClustering _simClust = new SimilaityClustering(2);

  /**
   * Shared between the dialog opened by actionPerformed and the worker thread; its progress is
   * reset just before the module loop.
   */
  private ProgressManager _progMan = new ProgressManager(false);

  /**
   * Create the item for calculating the similarity between modules
   *
   * @param sa                    the application
   * @param corrType              the correlation Type
   */
  public CalculateInterSubsetFunctionalCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
    super("Using " + corrType);
    _applic = sa;
    _corrType = corrType;
    super.putValue(Action.SHORT_DESCRIPTION,
        "Calculate the average similarity between the patterns within different module");
  }

  /**
   * Called when the button is pressed, runs the similarity
   * calculation on a separate thread
   */
  public void actionPerformed(ActionEvent e) {
    Thread thread = new MyOperation();
    thread.start();

    _applic.getMainWindow().showProgressDialog("Computing correlations...", _progMan);
  }

  /**
   * The private class running the operation on another thread (relative to the GUI)
   */
  private class MyOperation extends Thread {

    /**
     * Perform the correlations
     */
    public void run() {
      GOSimilarityAnalysis ca = new GOSimilarityAnalysis(_applic.getBPOntMapping().getOntologyDAG(),
          _applic.getBPOntMapping(),
          _corrType,
          SemanticSimilarity.GeneSimilarityStrategy.AVERAGE_TERM_SIMILARITY);
      _progMan.setTitle("Cacluating element correlations...");

      ModuleSet sm = _applic.getActiveModuleSet();
      // Gene-level scores are computed once, over all identifiers, so the pairwise module loop
      // only looks them up.
      SimilarityMatrix<String> simMat = ca.getSimilarityMatrix(sm.getAllIdentifiers());
      _progMan.setTitle("Cacluating set correlations...");
      SimilarityMatrix<Module> outMat = new SimilarityMatrix<Module>(sm.getModules());

      _progMan.resetProgress();
      Module is1;
      Module is2;
      // Only pairs with j >= i are computed, each module with itself included, and every score is
      // written in both directions; e.g. 3 modules give 6 computed pairs that fill all 9 cells.
      for (int i = 0; i < sm.size(); i++) {
        is1 = sm.getSubset(i);
        // Progress is the fraction of rows started, e.g. row 2 of 4 reports 0.5. Cancellation is
        // checked once per row, so a cancel skips the remaining rows but still goes on to
        // clustering and display.
        _progMan.setProgress((float) i / (float) sm.size());
        if (_progMan.isCancelled()) {
          break;
        }
        for (int j = i; j < sm.size(); j++) {
          is2 = sm.getSubset(j);
          float corr = (float) simMat.getAverageSimilarityBetweenSets(is1.getNodeIdentifiers(),
              is2.getNodeIdentifiers());
          outMat.setSimilarity(is1, is2, corr);
          outMat.setSimilarity(is2, is1, corr);
        }
      }

      _progMan.setTitle("Clustering matrix...");

      // order is the module ordering used when the matrix is displayed.
      int[] order = _simClust.cluster(outMat);
      _applic.getMainWindow().hideProgressDialog();

      // show the result
      _applic.getMainWindow().showSimilarityMatrix(_corrType + " between the subsets",
          outMat, order, null, null);
    }

  }
}

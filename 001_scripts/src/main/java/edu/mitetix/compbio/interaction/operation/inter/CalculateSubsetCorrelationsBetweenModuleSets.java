package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetSelectionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** This operation calculated the correlation between each pair of modules taking both sets
    into consideration (excluding correlations between two modules from the same set). */
public class CalculateSubsetCorrelationsBetweenModuleSets extends AbstractAction {

    SubsetAnalyzer _applic = null;
    CorrelationType _corrType;
    SimilaityClustering _simClust = new SimilaityClustering(2);

    ModuleSet _sm1 = null;
    ModuleSet _sm2 = null;

    public CalculateSubsetCorrelationsBetweenModuleSets(SubsetAnalyzer sa, CorrelationType corrType) {
        super(corrType.toString());
        _applic = sa;
        _corrType = corrType;
        super.putValue(SHORT_DESCRIPTION, "Show the correlations between the patterns of modules from different module sets");
    }

    public void actionPerformed(ActionEvent event) {
        // With more than two module sets the user must pick exactly two, and cancelling (null
        // selection) aborts. Otherwise the first two sets are used directly, and nothing is done
        // when fewer than two exist.
        if (_applic.getSubsetManagers().length > 2) {
            ModuleSetSelectionDialog msd = new ModuleSetSelectionDialog(_applic.getMainWindow(), _applic, 2, 2);
            msd.setVisible(true);
            if (msd.getSelectedManagers() == null) return;
            _sm1 = (ModuleSet) msd.getSelectedManagers().get(0);
            _sm2 = (ModuleSet) msd.getSelectedManagers().get(1);
        } else {
            if (_applic.getSubsetManagers().length < 2) return;
            _sm1 = _applic.getSubsetManager(0);
            _sm2 = _applic.getSubsetManager(1);
        }
        
        // The correlation work runs on its own thread while the progress dialog is shown. The
        // dialog follows the active module set's progress manager, not that of _sm1 or _sm2.
        Thread thread = new MyOperation();
        thread.start();
        _applic.getMainWindow().showProgressDialog("Computing correlations...", _applic.getActiveModuleSet().getProgressManager());
    }

    private class MyOperation extends Thread {
        public void run() {
            try {
            // Correlations use the main matrix data with the analyzer's current transformation
            // applied.
            CorrelationAnalysis ca = new SimpleCorrelationAnalysis(_applic.getMainMatrixData(),
                                        _corrType);
            ca.setTransformation(_applic.getTransformation());

            SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
            NonSymmetricSimilarityMatrix<Module, Module> simMat = swa.computeCorrelationsBetweenSets(ca,
                    (AnnotatedInteractorSetList) _sm1, (AnnotatedInteractorSetList) _sm2);

            // Rows and columns are reordered by clustering so that similar modules sit next to
            // each other in the display.
            int[] rowOrder = _simClust.clusterRows(simMat);
            int[] colOrder = _simClust.clusterColumns(simMat);

            _applic.getMainWindow().showSimilarityMatrix("Subset Overlap", simMat, rowOrder, colOrder);
            } finally {
            // The progress dialog is hidden after the matrix is shown, and also when the
            // computation fails.
            _applic.getMainWindow().hideProgressDialog();
            }
            
        }
    }
}

/*
 * Shows a matrix of weights between the modules of the active module set, combined from the active
 * custom weights matrix by either average or total according to the chosen scheme. The action
 * starts a worker and shows a progress dialog tied to the module set's progress manager. The
 * worker computes the module-by-module matrix, clusters it to get a display order and shows it.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowInterSubsetWeights extends AbstractAction {

    SubsetAnalyzer _applic;
    SimilaityClustering _simClust = new SimilaityClustering(2);
    WeightCombinationScheme _scheme = null;

    public ShowInterSubsetWeights(SubsetAnalyzer sa, ImageIcon icon, WeightCombinationScheme scheme) {
        // The scheme's display text becomes the action's label.
        super(scheme.toString(), icon);
        _applic = sa;
        _scheme = scheme;
    }

    public void actionPerformed(ActionEvent e) {
        Thread t = new MyOperation();
        t.start();
        _applic.getMainWindow().showProgressDialog("Computing correlations...", _applic.getActiveModuleSet().getProgressManager());

    }

    private class MyOperation extends Thread {

        public MyOperation() {
        }

        @Override
        public void run() {
            SimilarityMatrix<String> allMat = _applic.getActiveCustomWeightsMatrix();
            if (allMat == null) {
                _applic.getMainWindow().hideProgressDialog();
                JOptionPane.showMessageDialog(_applic.getMainWindow(), "No weights available for these subsets");
                return;
            }
            SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
            // The flag is true only for AVERAGE_WEIGHT, so TOTAL_WEIGHT passes false. The active
            // module set is cast to AnnotatedInteractorSetList for this computation.
            SimilarityMatrix<Module> simMat = swa.computeWeightsBetweenSets((AnnotatedInteractorSetList) _applic.getActiveModuleSet(), allMat, _scheme == WeightCombinationScheme.AVERAGE_WEIGHT);
            // Clustering only supplies the display order and leaves the matrix as computed.
            int[] order = _simClust.cluster(simMat);

            _applic.getMainWindow().showSimilarityMatrix("Weights between the subsets", simMat, order, null, null);
            _applic.getMainWindow().hideProgressDialog();
        }
    }
}

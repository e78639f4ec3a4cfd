package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetSelectionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/** This operation calculated the overlap between each pair of modules taking both sets
    into consideration (excluding overlap between two modules from the same set). */
public class CalculateSubsetOverlapBetweenModuleSets extends AbstractAction {

    private SubsetAnalyzer _applic = null;
    private SimilaityClustering simClust = new SimilaityClustering(2);

    public CalculateSubsetOverlapBetweenModuleSets(SubsetAnalyzer sa, ImageIcon icon) {
        super("Calculate module overlap", icon);
        _applic = sa;
    }

    public void actionPerformed(ActionEvent event) {
        ModuleSet sm1 = null;
        ModuleSet sm2 = null;
        // With more than two module sets the user must pick exactly two, and cancelling aborts.
        // Otherwise the first two sets are used, and nothing is done when fewer than two exist.
        if (_applic.getSubsetManagers().length > 2) {
            ModuleSetSelectionDialog msd = new ModuleSetSelectionDialog(_applic.getMainWindow(), _applic, 2, 2);
            msd.setVisible(true);
            if (msd.getSelectedManagers() == null) return;
            sm1 = (ModuleSet) msd.getSelectedManagers().get(0);
            sm2 = (ModuleSet) msd.getSelectedManagers().get(1);
        } else {
            if (_applic.getSubsetManagers().length < 2) return;
            sm1 = _applic.getSubsetManager(0);
            sm2 = _applic.getSubsetManager(1);
        }

        OverlapAnalysis oa = new OverlapAnalysis();
        // Each cell compares a module of the first set with a module of the second. Modules of the
        // same set are never compared with each other.
        NonSymmetricSimilarityMatrix<Module, Module> simMat = oa.computeOverlap(OverlapAnalysis.OverlapCoefficient.MEET_MIN,
                (AnnotatedInteractorSetList) sm1, (AnnotatedInteractorSetList) sm2);
        // This runs on the event thread, so the window does not respond until the overlap and
        // clustering are done.
        int[] rowOrder = simClust.clusterRows(simMat);
        int[] colOrder = simClust.clusterColumns(simMat);

        _applic.getMainWindow().showSimilarityMatrix("Subset Overlap", simMat, rowOrder, colOrder);
    }
}

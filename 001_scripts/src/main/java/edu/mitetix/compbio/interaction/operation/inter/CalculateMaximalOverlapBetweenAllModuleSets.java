/*
 * Fills a square matrix over all loaded module sets, in which cell (i, j) holds the average
 * maximal Dice overlap of set i's modules against set j's, and then shows it in the main window.
 * The work runs directly in actionPerformed on the calling thread, with no progress dialog.
 */
package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/** Calculate the maximal overlap between any module in one module set to any module in another module set */
public class CalculateMaximalOverlapBetweenAllModuleSets extends AbstractAction {

    private SubsetAnalyzer _applic = null;

    public CalculateMaximalOverlapBetweenAllModuleSets(SubsetAnalyzer sa, ImageIcon icon) {
        super("Calculate maximal module overlap between module sets", icon);
        _applic = sa;
        super.putValue(SHORT_DESCRIPTION, "Calculate the maximal overlap between any module in one module set to any module in another module set");
    }

    public void actionPerformed(ActionEvent event) {
        OverlapAnalysis oa = new OverlapAnalysis();
        // Rows and columns are both built from the full module-set array, so index i in the loops
        // below addresses the same set on either axis.
        NonSymmetricSimilarityMatrix simMat = new NonSymmetricSimilarityMatrix(
                            Arrays.asList(_applic.getSubsetManagers()), Arrays.asList(_applic.getSubsetManagers()));
        for (int i=0; i<_applic.getSubsetManagers().length; i++) {
            ModuleSet sm1 = _applic.getSubsetManager(i);
            for (int j=0; j<_applic.getSubsetManagers().length; j++) {
                ModuleSet sm2 = _applic.getSubsetManager(j);
                // Both orders of each pair are computed separately, diagonal included, so cells
                // (i, j) and (j, i) can differ. The casts assume every module set is an
                // AnnotatedInteractorSetList.
                simMat.setSimilarity(i, j, oa.computeAverageMaximalOverlap(OverlapAnalysis.OverlapCoefficient.DICE,
                        (AnnotatedInteractorSetList) sm1, (AnnotatedInteractorSetList) sm2));
            }
        }

        _applic.getMainWindow().showSimilarityMatrix("Module Overlap", simMat);
    }
}

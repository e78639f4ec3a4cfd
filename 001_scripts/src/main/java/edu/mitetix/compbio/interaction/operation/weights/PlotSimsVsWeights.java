/*
 * Builds a scatter plot of expression similarity against custom weight, with one point for every
 * unordered pair of nodes in the selected module. The action runs on the Swing event thread. It
 * checks that a main matrix exists, builds an analyzer on that matrix, starts a worker thread and
 * shows a progress dialog that follows the analyzer's progress manager. The worker reads the
 * selected module, the active weights matrix and the expression data, fills three parallel arrays
 * with one entry per pair and opens the plot. It hides the progress dialog on both its plot path
 * and its no-weights path.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.AbstractList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The action's label is the correlation type's text, and the same text labels the plot's
 * similarity axis.
 */
public class PlotSimsVsWeights extends AbstractAction {

    SubsetAnalyzer _applic;
    /**
     * Fixed at construction and used for every similarity computation this action makes.
     */
    CorrelationType _corrType = null;
    MatrixDataAnalyzer _mda = null;

    public PlotSimsVsWeights(SubsetAnalyzer sa, CorrelationType corrType) {
        super(corrType.toString());
        _applic = sa;
        _corrType = corrType;
    }

    public void actionPerformed(ActionEvent e) {
        // The worker is created after _mda is assigned below and keeps its own copy of it. A module
        // without data of its own therefore uses the analyzer of the main matrix. Without a main
        // matrix only the message is shown and no worker runs.
        if (_applic.getMainMatrixData() != null) {
            _mda = new MatrixDataAnalyzer(_applic.getMainMatrixData());
            Thread t = new MyOperation();
            t.start();
            _applic.getMainWindow().showProgressDialog("Preparing plot...", _mda.getProgressManager());
        } else {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "Expression data not available");
        }
    }

    private class MyOperation extends Thread {

        /**
         * Starts as the main-matrix analyzer and is swapped for one built on the module's data
         * when the module has any. The progress dialog opened by the action keeps following the
         * main analyzer's progress manager.
         */
        private MatrixDataAnalyzer _localMda;

        public MyOperation() {
            _localMda = _mda;
        }

        @Override
        public void run() {
            Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();
            // The module's first data matrix takes precedence over the main matrix.
            MatrixData data = _applic.getMainMatrixData();
            if (m.getData().length > 0) {
                data = m.getData()[0];
                _localMda = new MatrixDataAnalyzer(data);
            }
            // The weights matrix is checked only after the data source has been chosen. Without
            // weights, the worker reports this, closes the progress dialog and returns before any
            // similarity is computed.
            SimilarityMatrix<String> wMat = _applic.getActiveCustomWeightsMatrix();
            if (wMat == null) {
                JOptionPane.showMessageDialog(_applic.getMainWindow(), "No custom weights available for these subsets");
                _applic.getMainWindow().hideProgressDialog();
                return;
            }

            // Only probe ids that the module maps to its node identifiers enter the plot, and the
            // order of this list fixes the order of the pairs below.
            AbstractList<String> ids = m.getNodeIdentifiers(data.getProbeIds());
            SimilarityMatrix<String> simMat = _localMda.getSubmatrixSimilarity(ids, _corrType, false);

            // one point per unordered pair of nodes
            int total = ids.size() * (ids.size() - 1) / 2;
            // For 4 ids, total is 4*3/2 = 6. With 0 or 1 ids it is 0, and the plot receives empty
            // arrays.
            String[] names = new String[total];
            float[] ws = new float[total];
            float[] sims = new float[total];
            int count = 0;
            for (int i = 0; i < ids.size(); i++) {
                String id1 = ids.get(i);
                // Starting j at i + 1 visits each pair once and skips self pairs, so count ends
                // exactly at total.
                for (int j = i + 1; j < ids.size(); j++) {
                    String id2 = ids.get(j);
                    ws[count] = wMat.getSimilarity(id1, id2);
                    sims[count] = simMat.getSimilarity(id1, id2);
                    // The label puts the identifier with the lower list position first.
                    names[count] = id1 + ":" + id2;
                    count++;
                }
            }
            // Similarities go in the position labelled with the correlation type, and weights go
            // in the position labelled "Weight".
            ScatterPlot sp = new ScatterPlot(_applic.getMainWindow(), sims, ws, names, "Similarities vs. Weights", _corrType.toString(), "Weight");
            sp.setVisible(true);
            _applic.getMainWindow().hideProgressDialog();
        }
    }
}

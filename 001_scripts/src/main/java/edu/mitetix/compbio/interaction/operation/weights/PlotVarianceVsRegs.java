/*
 * Plots each node's expression variance against its prior from the active custom priors array, for
 * every node of the selected module that also appears in the active custom weights matrix. The
 * action builds an analyzer on the matrix named "Original data" when that matrix exists and hands
 * it to a worker thread through _mda, which the worker captures when it is constructed. The worker
 * prefers the module's own first data matrix, finds each node's index in the weights matrix to
 * read its prior, opens the plot and then hides the progress dialog.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class PlotVarianceVsRegs extends AbstractAction {

    SubsetAnalyzer _applic;
    MatrixDataAnalyzer _mda = null;

    public PlotVarianceVsRegs(SubsetAnalyzer sa, ImageIcon icon) {
        super("Plot variance Vs. priors", icon);
        _applic = sa;
    }

    public void actionPerformed(ActionEvent e) {
        if (_applic.getMatrixData("Original data") != null) {
            _mda = new MatrixDataAnalyzer(_applic.getMatrixData("Original data"));
            Thread t = new MyOperation();
            t.start();
            _applic.getMainWindow().showProgressDialog("Preparing plot...", _mda.getProgressManager());
        } else {
            // Without the "Original data" matrix the worker still runs with no fallback analyzer,
            // so a module that carries its own data can still be plotted. No progress dialog is
            // opened in this case.
            _mda = null;
            new MyOperation().start();
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "No original variances available");
        }
    }

    private class MyOperation extends Thread {

        /**
         * Captured from _mda when the worker is created, so a later run of the action that
         * reassigns _mda does not change this worker's analyzer.
         */
        private final MatrixDataAnalyzer _fallback = _mda;

        public MyOperation() {
        }

        @Override
        public void run() {
            Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();
            MatrixDataAnalyzer mda = _fallback;
            // The analyzer and its row indexes come from the module's own data when it has any,
            // and from the "Original data" matrix otherwise.
            MatrixData data = _applic.getMatrixData("Original data");
            if (m.getData().length > 0) {
                data = m.getData()[0];
                mda = new MatrixDataAnalyzer(data);
            } else {
                // With neither module data nor a fallback analyzer, the worker stops without a
                // message.
                if (mda == null) {
                    return;
                }
            }
            // Each prior is read at the node's index in the weights matrix, so this array is read
            // in that matrix's row order.
            double[] regs = _applic.getActiveCustomWeightsPriors();
            if (regs == null) {
                JOptionPane.showMessageDialog(_applic.getMainWindow(), "No custom weights available for these subsets");
                _applic.getMainWindow().hideProgressDialog();
                return;
            }
            SimilarityMatrix wMat = _applic.getActiveCustomWeightsMatrix();

            // Only module nodes present in the weights matrix's object set are plotted, and the
            // set's iteration order fixes the point order.
            Set effective = m.getNodes(wMat.getObjectSet());

            float[] isregs = new float[effective.size()];
            float[] isvars = new float[effective.size()];
            String[] names = new String[effective.size()];

            Iterator i = effective.iterator();
            int count = 0;
            while (i.hasNext()) {
                Interactor n = (Interactor) i.next();
                int wInd = wMat.getIndex(n.getIdentifier());
                isregs[count] = (float) regs[wInd];
                names[count] = String.valueOf(n.getIdentifier());
                // The data matrix and the analyzer are built on the same matrix in both branches,
                // so the probe index found in the data is a valid row for the analyzer's variance.
                isvars[count] = mda.getVariance(data.getProbeIndex(n.getIdentifier()));
                count++;
            }
            ScatterPlot sp = new ScatterPlot(_applic.getMainWindow(), isvars, isregs, names, "Variance vs. Weight", "Variance", "Reg");
            sp.setVisible(true);
            _applic.getMainWindow().hideProgressDialog();
        }
    }
}

/*
 * Opens a dialog showing the active custom node priors for the selected module, together with the
 * main expression data. The action shows a message and stops when no priors are active. Otherwise
 * it starts a worker that builds and shows the dialog and then hides the progress dialog the
 * action opened.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PriorsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowSingleSubsetPriors extends AbstractAction {

    SubsetAnalyzer _applic;

    public ShowSingleSubsetPriors(SubsetAnalyzer sa, ImageIcon icon) {
        super("Show custom node weights", icon);
        _applic = sa;
    }

    public void actionPerformed(ActionEvent e) {
        if (_applic.getActiveCustomWeightsPriors() == null) {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "No node weights to show");
            return;
        }
        if (_applic.getActiveCustomWeightsPriors() == null) {
            JOptionPane.showConfirmDialog(_applic.getMainWindow(), "No weights to show.");
            return;
        }
        Thread t = new MyOperation();
        t.start();
        _applic.getMainWindow().showProgressDialog("Preparing weights dialog...");
    }

    private class MyOperation extends Thread {

        public MyOperation() {
        }

        @Override
        public void run() {

            Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();

            // The priors are fetched again inside the worker rather than passed from the check in
            // the action.
            PriorsDialog nwd = new PriorsDialog(_applic.getMainWindow(), m, _applic.getActiveCustomWeightsPriors(), _applic.getMainMatrixData());
            nwd.setVisible(true);
            _applic.getMainWindow().hideProgressDialog();
        }
    }
}

/*
 * Shows the custom weights among the nodes of the selected module as a clustered matrix labelled
 * by node symbols. The worker takes the active weights matrix, keeps only the rows whose
 * identifiers belong to the module, clusters them and swaps the identifier labels for interactor
 * symbols. It then displays the matrix with the module's node properties. This action opens no
 * progress dialog.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowSingleSubsetCustomWeights extends AbstractAction {

    SubsetAnalyzer _applic;
    SimilaityClustering _simClust = new SimilaityClustering(2);

    public ShowSingleSubsetCustomWeights(SubsetAnalyzer sa, ImageIcon icon) {
        super("Show custom similarities within the module", icon);
        _applic = sa;
    }

    public void actionPerformed(ActionEvent e) {
        Thread t = new MyOperation();
        t.start();
    }

    private class MyOperation extends Thread {

        public MyOperation() {
        }

        @Override
        public void run() {
            Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();

            SimilarityMatrix<String> simMat = _applic.getActiveCustomWeightsMatrix();
            if (simMat == null) {
                JOptionPane.showMessageDialog(_applic.getMainWindow(), "No custom weights matrix is available");
                return;
            }
            // The identifiers are the matrix's own objects filtered through the module, so module
            // nodes absent from the weights matrix are left out.
            simMat = simMat.extractMatrix(m.getNodeIdentifiers(simMat.getObjects()));
            
            // Clustering runs before relabelling, and since relabelling does not move rows, the
            // order still indexes the same rows.
            int[] order = _simClust.cluster(simMat);
            InteractionMap im = _applic.getInteractionMap();
            ArrayList<String> nodes = new ArrayList();
            for(int k = 0; k<simMat.size(); k++){
                nodes.add(im.getInteractor(simMat.getObject(k)).getSymbol());
            }
            // Symbols replace identifiers position by position, keeping the row order.
            simMat.setObjects(nodes);
            _applic.getMainWindow().showSimilarityMatrix("Subset Custom Weights", simMat, order, null, m.getNodePropertyMap());
        }
    }
}

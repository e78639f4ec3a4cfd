/*
 * Shows the custom weights among all nodes of the active module set as a clustered similarity
 * matrix. A worker thread builds a node-property map from the selected module's properties plus
 * one entry per module of the set, keyed by the module title. It then cuts the active weights
 * matrix down to the set's identifiers, clusters it and replaces the string row objects with
 * interactors before display. The shared progress manager's title follows the clustering and
 * display stages, and the progress dialog is hidden on each exit path.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ShowAllCustomWeights extends AbstractAction {

    SubsetAnalyzer _applic;
    /**
     * Created once and reused by every run of this action, as is the progress manager below.
     */
    SimilaityClustering _simClust = new SimilaityClustering(2);
    ProgressManager _progMan = new ProgressManager(true);

    public ShowAllCustomWeights(SubsetAnalyzer sa, ImageIcon icon) {
        super("Show all custom similarities", icon);
        _applic = sa;
    }

    public void actionPerformed(ActionEvent e) {
        Thread t = new MyOperation();
        t.start();
        _applic.getMainWindow().showProgressDialog("Preparing weight matrix...", _progMan);

    }

    private class MyOperation extends Thread {

        public MyOperation() {
        }

        @Override
        public void run() {

            Map nodePropMap = null;

            if (_applic.getMainWindow().getSelectedIPFrame() != null) {
                Module m = _applic.getMainWindow().getSelectedIPFrame().getModule();
                nodePropMap = m.getNodePropertyMap();
            }

            if (_applic.getActiveModuleSet() != null) {
                if (nodePropMap == null) {
                    nodePropMap = new HashMap();
                }
                ModuleSet sm = _applic.getActiveModuleSet();
                for (Module m : sm.getModules()) {
                    // Each module title maps to its node collection, so a repeated title
                    // overwrites the earlier entry, and a title equal to an existing property key
                    // replaces that property.
                    nodePropMap.put(m.getTitle(), m.getNodes());
                }
            }

            _progMan.setTitle("Clustering matrix...");
            SimilarityMatrix simMat = _applic.getActiveCustomWeightsMatrix();
            if (simMat == null || _applic.getActiveModuleSet() == null) {
                _applic.getMainWindow().hideProgressDialog();
                return;
            }
            simMat = simMat.extractMatrix(_applic.getActiveModuleSet().getAllIdentifiers());

            // Above 1000 rows the user must confirm, and any answer other than OK ends the run.
            if (simMat.size() > 1000) {
                if (JOptionPane.showConfirmDialog(_applic.getMainWindow(), "The similarity matrix cotains " + simMat.size() + " rows, are you sure?") != JOptionPane.OK_OPTION) {
                    _applic.getMainWindow().hideProgressDialog();
                    return;
                }
            }

            // The returned array gives the display order of the rows.
            int[] order = _simClust.cluster(simMat, -100f);
            InteractionMap im = _applic.getInteractionMap();
            ArrayList<Interactor> nodes = new ArrayList();
            for (int k = 0; k < simMat.size(); k++) {
                // Row objects are cast to String identifiers and mapped to interactors in row
                // order, so tempMat keeps simMat's values and row positions and the clustering
                // order still applies.
                nodes.add(im.getInteractor((String) simMat.getObject(k)));
            }
            SimilarityMatrix tempMat = new SimilarityMatrix(nodes, simMat.getSimilarities());

            _progMan.setTitle("Showing matrix...");
            _applic.getMainWindow().showSimilarityMatrix("Subset Custom Weights", tempMat, order, null, nodePropMap);
            _applic.getMainWindow().hideProgressDialog();
        }
    }
}

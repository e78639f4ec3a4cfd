/*
 * Compares the functional enrichment of two module sets. It collects the union of categories
 * enriched in either set and fetches each set's best enrichment p-values for those categories.
 * Sign-test results at several thresholds are printed to standard output, and the p-values are
 * then shown as a scatter plot on a -log10 scale.
 */
package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.expression.algo.SignTest;
import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.ModuleSetSelectionDialog;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** Open a dialog to select two module-sets. Then show a scatter plot of function enrichment between them. */
public class PlotEnrichmentBetweenModuleSets extends AbstractAction {
    
    private SubsetAnalyzer _applic = null;
    private Module.EnrichmentType _enrichType = null;
    /**
     * Overwritten on every invocation, so these hold the pair chosen by the most recent run.
     */
    private ModuleSet _sm1 = null;
    private ModuleSet _sm2 = null;
    
    public PlotEnrichmentBetweenModuleSets(SubsetAnalyzer sa, Module.EnrichmentType enrichType) {
        super("Plot "+enrichType);
        _applic = sa;
        _enrichType = enrichType;
    }
    
    public void actionPerformed(ActionEvent event) {
        // With more than two sets the user picks exactly two, and a cancel (null selection) ends
        // the action. With fewer than two sets nothing happens.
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
        
        Set<String> funcs1 = _sm1.getAllEnrichedCategories(_enrichType, 1f);
        Set<String> funcs2 = _sm2.getAllEnrichedCategories(_enrichType, 1f);
        // The union lets both sets be scored on the same categories, including categories enriched
        // in only one of them.
        Set<String> allFuncs = new HashSet<String>();
        allFuncs.addAll(funcs1);
        allFuncs.addAll(funcs2);
        String[] funcArr = new String[allFuncs.size()];
        allFuncs.toArray(funcArr);
        
        double[] pvals1 = _sm1.getBestEnrichmentPVals(_enrichType, allFuncs);
        // An empty array leaves nothing to compare, so the action stops after showing a message.
        if (pvals1.length == 0) {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "No enrichmented categories in the first module set");
            return;
        }
        double[] pvals2 = _sm2.getBestEnrichmentPVals(_enrichType, allFuncs);
        if (pvals2.length == 0) {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "No enrichmented categories in the second module set");
            return;
        }
        
        // The sign test is rerun at each cutoff from 1 down to 0.0001. Its results are only
        // printed and do not reach the plot.
        float[] threses = { 1, .05f, .01f, .001f, .0001f };
        for (float thres : threses) {
            System.out.println("Threshold:" + thres);

            SignTest signTest = new SignTest("Lower Values", thres);
            System.out.println("1:" + _sm1.getName());
            System.out.println("2:" + _sm2.getName());
            double pval = signTest.computeDifferencePValue(pvals1, pvals2);
            System.out.println("Sign Test p-value:" + pval);
        }

        // Each p-value becomes -log10(p), so smaller p-values plot higher; for example, 0.001
        // becomes 3. A p-value of exactly 0 has no logarithm and is mapped to 100 instead. Both
        // arrays are indexed by the same k.
        for (int k=0; k<pvals1.length; k++) {
            if (pvals1[k] == 0) {
                pvals1[k] = 100;
            } else {
                pvals1[k] = - ((float) (Math.log(pvals1[k]) / Math.log(10)));
            }
            if (pvals2[k] == 0) {
                pvals2[k] = 100;
            } else {
                pvals2[k] = - ((float) (Math.log(pvals2[k]) / Math.log(10)));
            }
        }
        ScatterPlot plot = new ScatterPlot(_applic.getMainWindow(), pvals1, pvals2, funcArr, _enrichType.toString(),
                                            _sm1.getName(), _sm2.getName());
        plot.setVisible(true);
    }
}

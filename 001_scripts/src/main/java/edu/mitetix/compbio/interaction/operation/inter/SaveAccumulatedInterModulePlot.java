/*
 * Evaluates the enrichment of every loaded module set on a background thread. It then asks for up
 * to three output files and writes accumulated tab-delimited plots: p-values, gene coverage (with
 * a second total file) and, when available, category coverage. actionPerformed starts the worker
 * before showing the progress dialog, and the worker hides that dialog once all evaluations
 * finish, before the file prompts. buildMatrix separately turns one module set's enrichment
 * p-values into a category-by-module score matrix.
 */
package edu.mitetix.compbio.interaction.operation.inter;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.LogTransformation;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.eval.EnrichmentPValEvaluator;
import edu.mitetix.compbio.interaction.eval.results.EvaluationResult;
import edu.mitetix.compbio.interaction.eval.results.Plot;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** Generate accumulated plots (see {@link Plot}) for all the module sets and save them in files. */
public class SaveAccumulatedInterModulePlot extends AbstractAction {

    SubsetAnalyzer _applic = null;
    Module.EnrichmentType _enrichType = Module.EnrichmentType.TANGO;
    ProgressManager _progMan = new ProgressManager();

    public SaveAccumulatedInterModulePlot(SubsetAnalyzer sa, Module.EnrichmentType enrichType) {
        super("Generate accumulated plot comparing "+enrichType);
       _applic = sa;
        _enrichType = enrichType;
    }

    public void actionPerformed(ActionEvent evt) {

        // The evaluation runs off the calling thread. The progress dialog opened next is closed by
        // the worker, not here.
        Thread thread = new MyOperation();
        thread.start();
        _applic.getMainWindow().showProgressDialog("Generating plot...", _progMan);
    }

    private class MyOperation extends Thread {

        public void run() {
            // The answer is asked once and applied to every file written below. Only a Yes answer
            // sets it, since OK_OPTION and YES_OPTION share the same value.
            boolean fillPrevs = JOptionPane.showConfirmDialog(_applic.getMainWindow(), "Fill empty cells with repititions ?", "Plot option", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;

            EnrichmentPValEvaluator eval = new EnrichmentPValEvaluator(_enrichType, _applic.getSpecies(), _applic.getActiveBGSet(),
                                                    _applic.getInteractionMap(), _applic.getAnnotationDBs().getActiveDB());
            // Each array has one slot per module set, so entry k of every plot array belongs to
            // the set named in mfNames[k].
            int smCount = _applic.getSubsetManagers().length;
            Plot[] pval_plots = new Plot[smCount];
            Plot[] coverage_plots1 = new Plot[smCount];
            Plot[] coverage_plots2 = new Plot[smCount];
            Plot[] cat_coverage_plots = new Plot[smCount];

            String[] mfNames = new String[smCount];
            LogTransformation logTrans = new LogTransformation(10.0);
            for (int k=0; k<smCount; k++) {
                ModuleSet sm = _applic.getSubsetManagers()[k];
                mfNames[k] = sm.getName();

                // The results are read by fixed position: index 0 is the p-value plot, 1 and 2 are
                // the two gene coverage plots, and 3 is the category coverage plot, which may be
                // null.
                EvaluationResult[] res = eval.evaluate(sm);
                pval_plots[k] = (Plot) res[0].getValue();
                coverage_plots1[k] = (Plot) res[1].getValue();
                // Coverage x values are moved onto the logarithmic scale of logTrans, while the
                // p-value plot keeps its raw x values.
                coverage_plots1[k].transformXs(logTrans);
                coverage_plots2[k] = (Plot) res[2].getValue();
                coverage_plots2[k].transformXs(logTrans);
                cat_coverage_plots[k] = (Plot) res[3].getValue();
                if (cat_coverage_plots[k] != null) {
                    cat_coverage_plots[k].transformXs(logTrans);
                }
            }

            // Only the evaluation loop is covered by the progress dialog; the prompts and file
            // writing below happen after it is gone.
            _applic.getMainWindow().hideProgressDialog();
            String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,
                            _applic.getMainWindow(), _applic.getSettings(),
                            AnalyzerSettings.OUTPUT_FOLDER, "pvals.txt");
            // A null filename means this save was cancelled. That skips this file only, and the
            // later prompts still appear.
            if (filename != null) {
                try {
                    Plot pvalPlot = new Plot(pval_plots);
                    if (fillPrevs) {
                        pvalPlot.fillNaNsWithPrevious();
                    }
                    pvalPlot.writeTabDelimited(filename, "#P-value", mfNames);
                    // Besides the chosen file, the per-set p-value plots are also written to
                    // pvals.tmp, a path relative to the working directory.
                    Plot.writeAll(pval_plots, "pvals.tmp");
                } catch (IOException exp) {
                    JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save plot: "+exp.getMessage());
                    exp.printStackTrace();
                }
            }

            filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,
                            _applic.getMainWindow(), _applic.getSettings(),
                            AnalyzerSettings.OUTPUT_FOLDER, "gene_coverage.txt");
            if (filename != null) {
                try {
                    Plot coveragePlot1 = new Plot(coverage_plots1);
                    Plot coveragePlot2 = new Plot(coverage_plots2);
                    // The cutoff is 0.05 passed through the same transformation as the x values,
                    // so the comparison is made on the transformed scale.
                    coveragePlot1.retainXs(Float.NEGATIVE_INFINITY, logTrans.transformValue(0.05f));
                    coveragePlot2.retainXs(Float.NEGATIVE_INFINITY, logTrans.transformValue(0.05f));
                    if (fillPrevs) {
                        coveragePlot1.fillNaNsWithPrevious();
                        coveragePlot2.fillNaNsWithPrevious();
                    }
                    coveragePlot1.writeTabDelimited(filename, "#P-value", mfNames);
                    // The second coverage plot goes to a file named by appending .total.txt to the
                    // chosen name; for example, gene_coverage.txt becomes
                    // gene_coverage.txt.total.txt.
                    coveragePlot2.writeTabDelimited(filename+".total.txt", "#P-value", mfNames);
                } catch (IOException exp) {
                    JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save plot: "+exp.getMessage());
                    exp.printStackTrace();
                }
            }
            // The category file is offered only when the first set produced a category coverage
            // plot, and this check looks at index 0 alone.
            if (cat_coverage_plots != null && cat_coverage_plots.length > 0 && cat_coverage_plots[0] != null) {
                filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE,
                                _applic.getMainWindow(), _applic.getSettings(),
                                AnalyzerSettings.OUTPUT_FOLDER, "category_coverage.txt");
                if (filename != null) {
                    try {
                        Plot coveragePlot1 = new Plot(cat_coverage_plots);
                        coveragePlot1.retainXs(Float.NEGATIVE_INFINITY, logTrans.transformValue(0.05f));
                        if (fillPrevs) {
                            coveragePlot1.fillNaNsWithPrevious();
                        }
                        coveragePlot1.writeTabDelimited(filename, "#P-value", mfNames);
                    } catch (IOException exp) {
                        JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save plot: "+exp.getMessage());
                        exp.printStackTrace();
                    }
                }
            }
        }
    }

    /** Build a matrix in which each entry is a score derived from pval(cat, is) */
    public NonSymmetricSimilarityMatrix buildMatrix(ModuleSet sm) {
        // Rows are the categories enriched anywhere in the set, and columns are its modules. A
        // cell is set only when that module is enriched for that category; all other cells keep
        // the matrix's initial value.
        SortedSet pathways = sm.getAllEnrichedCategories(_enrichType);
        AbstractList<Module> sets = sm.getModules();

        NonSymmetricSimilarityMatrix mat = new NonSymmetricSimilarityMatrix(pathways, sm.getModules());


        for(Iterator i=pathways.iterator(); i.hasNext(); ) {
            String func = (String) i.next();

            for(Iterator j=sets.iterator(); j.hasNext(); ) {
                Module is = (Module) j.next();

                if (is.isFunctionEnriched(func)) {
                    double pval = is.getFunctionData().getPValue(func);
                    // Scores fall linearly from 1 at p = 0.001 to 0 at p = 0.1, and are clamped
                    // outside that range. For example, p = 0.0505 gives 1 - 0.0495/0.099 = 0.5.
                    if (pval > .1) {
                        mat.setSimilarity(func, is, 0);
                    } else if (pval <= .001) {
                        mat.setSimilarity(func, is, 1);
                    } else {
                        mat.setSimilarity(func, is, (float) (1 - (pval - .001) / .099));
                    }
                }
            }
        }
        return mat;
    }
}

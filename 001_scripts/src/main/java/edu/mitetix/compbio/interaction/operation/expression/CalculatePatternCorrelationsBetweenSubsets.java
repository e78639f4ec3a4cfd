/*
 * Computes the correlations between the patterns of the different modules in the active module
 * set. It orders the modules by clustering the resulting similarity matrix and shows the matrix in
 * the main window in that order. The work runs on a background thread behind a progress dialog
 * tied to the active set's progress manager.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CalculatePatternCorrelationsBetweenSubsets extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	
	public CalculatePatternCorrelationsBetweenSubsets(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, "Show the correlations between the patterns from different modules");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing similarities...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			// No transformation is set on this analysis, so it works with the default behaviour of
			// SimpleCorrelationAnalysis.
			SimilarityAnalysis sa = new SimpleCorrelationAnalysis(_applic.getMainMatrixData(), _corrType);

			ModuleSet sm = _applic.getActiveModuleSet();
			
			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// The cast requires the active module set to be an AnnotatedInteractorSetList; the
			// result is a module-by-module similarity matrix.
			SimilarityMatrix<Module> simMat = swa.computeCorrelationsBetweenSets(
					(AnnotatedInteractorSetList)sm, sa);
			
			
			// The clustering returns an int array that the window uses to arrange the matrix.
			int[] order = _simClust.cluster(simMat);
			
			// The matrix title starts with the correlation type, followed by " between the
			// subsets".
			_applic.getMainWindow().showSimilarityMatrix(_corrType + " between the subsets", 
					simMat, order, null, null);

			
			
			_applic.getMainWindow().hideProgressDialog();
		}
	}	
}

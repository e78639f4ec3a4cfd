/*
 * Computes the average correlation between the patterns inside each module, using the correlation
 * type chosen at construction and the current transformation. It does this for every module set
 * the application holds, not just the active one. One correlation analysis over the main matrix
 * data is shared by all sets, and a new SimilarityWeightsAnalysis is used for each set. The work
 * runs on a background thread, and the subset attributes are refreshed when it is done.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CalculateIntraModuleCorrelations extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	
	public CalculateIntraModuleCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, 
			"Calculate the average correlation between the patterns within the module");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing correlations...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			// Built once and reused for every module set, so all sets are measured on the same
			// data and transformation.
			CorrelationAnalysis ca = new SimpleCorrelationAnalysis(
					_applic.getMainMatrixData(), _corrType);
			ca.setTransformation(_applic.getTransformation());

			// Covers every module set, although the progress dialog follows only the active set's
			// progress manager.
			for(ModuleSet sm : _applic.getSubsetManagers()) { 
				
				SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
				// Each set must be an AnnotatedInteractorSetList, or the cast throws and the
				// thread stops before the dialog is hidden.
				swa.computeCorrelations((AnnotatedInteractorSetList)sm, ca);				
			}
			
			_applic.getMainWindow().updateSupportedSubsetAttributes();
			_applic.getMainWindow().hideProgressDialog();
		}
	}	
}

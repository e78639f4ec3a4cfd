/*
 * Estimates how significant the expression correlation inside each module of the active module set
 * is. It does this with a repeated-sampling analysis over the main matrix data. A correlation
 * analysis of the chosen type, with the application's current transformation, is passed to
 * SimilarityWeightsAnalysis together with the interaction map, the iteration count and all probe
 * ids. The work runs on a background thread behind a progress dialog, and the subset attributes
 * are refreshed at the end.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.algo.SimilarityWeightsAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CalculateCorrelationSignificance extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	/**
	 * Defaults to 1000 iterations; the background thread reads the value only when it runs.
	 */
	int _iterCount = 1000;
	
	public CalculateCorrelationSignificance(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, 
			"Calculate the statistical significance of the expression correlation within the module");			
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing significance...", _applic.getActiveModuleSet().getProgressManager());		
	}

	/**
	 * Must be called before the action is triggered for the new count to apply to that run.
	 */
	public void setIterationCount(int ic) {_iterCount = ic;} 
	public int getIterationCount() {return _iterCount;}
	
	private class MyOperation extends Thread    {

		public void run() {
			
			MatrixData data = _applic.getMainMatrixData();
			
			CorrelationAnalysis ca = new SimpleCorrelationAnalysis(data, _corrType);
			// Copies the application's current transformation into the analysis, so the
			// correlations are computed on transformed values.
			ca.setTransformation(_applic.getTransformation());
			
			SimilarityWeightsAnalysis swa = new SimilarityWeightsAnalysis();
			// The cast requires the active module set to be an AnnotatedInteractorSetList,
			// otherwise a ClassCastException ends the thread before the dialog is hidden. All
			// probe ids of the main data are passed as the pool to draw from.
			swa.computeSimilaritySignificance((AnnotatedInteractorSetList)_applic.getActiveModuleSet(), ca, _applic.getInteractionMap(), _iterCount, data.getProbeIds(), false);
						
			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();
		}
	}	
}

/*
 * Correlates each pattern of the active module set with the average (background) pattern, using
 * the correlation type chosen at construction. The work runs on a background thread while a
 * progress dialog follows the module set's progress manager. When it finishes, the dialog is
 * hidden and the supported subset attributes are refreshed.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CalculateBackgroundCorrelations extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	
	public CalculateBackgroundCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, "Calculate the correlation of the patterns to the average (background) pattern");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing background correlations...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			// This uses the main matrix data, not the data chosen as active in the window.
			_applic.getActiveModuleSet().computeBackgroundCorrelation(_applic.getMainMatrixData(), _corrType);
						
			_applic.getMainWindow().hideProgressDialog();
			_applic.getMainWindow().updateSupportedSubsetAttributes();
		}
	}	
}

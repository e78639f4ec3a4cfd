/*
 * Computes, for each pattern of the active module set, the average of a chosen descriptor over the
 * active dataset. Like the other actions here, it runs the work on a background thread behind a
 * progress dialog. It then refreshes the window's list of supported subset attributes so the new
 * values can be selected.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CalculateAveragePatternDescriptors extends AbstractAction {

	SubsetAnalyzer _applic;
	PatternDescriptorType _desc;
	
	public CalculateAveragePatternDescriptors(SubsetAnalyzer sa, PatternDescriptorType desc) {
		super(desc.toString());
		_applic = sa;
		_desc = desc;
		super.putValue(SHORT_DESCRIPTION, "Calculate average descriptors (variance etc.) for all the available patterns");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing descriptors...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			// The active module set does the work itself and reports progress through its own
			// progress manager, which is the one the dialog watches.
			_applic.getActiveModuleSet().computeAverageDescriptors(_applic.getMatrixData(_applic.
					getMainWindow().getActiveData()), _desc);
						
			_applic.getMainWindow().hideProgressDialog();
			// Runs after the computation so that the attributes it added show up in the window.
			_applic.getMainWindow().updateSupportedSubsetAttributes();
		}
	}	
}

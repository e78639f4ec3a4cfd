/*
 * Asks the user for exactly two node properties. Then, for each module of the active module set,
 * it averages the correlation between nodes that have the first property and nodes that have the
 * second. Each module gets the result as a named attribute, and that name is registered as a
 * supported attribute of the set. The dialog selection is kept in a field, so the background
 * thread reads it after actionPerformed returns. Progress is reported through this action's own
 * progress manager, updated once per module.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CalculateInterPropertyCorrelations extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	PropertySelectionDialog psd;
	/**
	 * This action's own progress manager, which the module loop updates, is the one the progress
	 * dialog is given.
	 */
	ProgressManager _progMan = new ProgressManager(false);
	
	public CalculateInterPropertyCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, 
			"Calculate the average correlation between two selected" +
					" properties in the modules in the active module set");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		// Offers every node property found in the active module set.
		psd = new PropertySelectionDialog(_applic.getMainWindow(), 
				_applic.getActiveModuleSet().getAllNodeProperties());
		
		psd.setVisible(true);
		
		// A null selection ends the action without starting any work.
		if(psd.getSelected() == null)
			return;
		
		// Any count other than two, including one or three, is rejected before the thread starts.
		if(psd.getSelected().size() != 2) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), 
					"Two properties must be selected");
			return;
		}
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing correlations...", _progMan);		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			CorrelationAnalysis ca = new SimpleCorrelationAnalysis(
					_applic.getMainMatrixData(), _corrType);
			ca.setTransformation(_applic.getTransformation());

			// The order of the selection decides which property comes first in the attribute name
			// and in the average.
			String prop1 = psd.getSelected().get(0);
			String prop2 = psd.getSelected().get(1);
			
			// For example, properties "A" and "B" give "Average correlation between A and B";
			// choosing them in the other order creates a different attribute.
			String attribName = "Average correlation between " + prop1 + " and " + prop2;
			
			int count = 0;
			
			for(Module is : _applic.getActiveModuleSet().getModules()) {
				
				_progMan.setTitle("Computing for " + is.getTitle());
				// The fraction of modules finished before this one: with 10 modules, the fourth
				// one shows 3/10 = 0.3.
				_progMan.setProgress((float)count / (float)_applic.getActiveModuleSet().size());
				
				Set<String> names1 = is.getNodeIdentifiersWithProperty(prop1);
				Set<String> names2 = is.getNodeIdentifiersWithProperty(prop2);
				
				float corr = ca.getAverageSimilarity(names1, names2);	
				
				// Each module gets a value, even when it has no node with one of the properties.
				is.setAttribute(attribName, corr);
				
				count++;
			}
						
			// Registered after the loop, once every module holds the attribute.
			_applic.getActiveModuleSet().addSupportedAttribute(attribName);
						
			_applic.getMainWindow().updateSupportedSubsetAttributes();						
			_applic.getMainWindow().hideProgressDialog();
		}
	}	
}

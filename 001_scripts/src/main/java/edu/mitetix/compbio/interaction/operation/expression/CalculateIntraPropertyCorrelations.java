/*
 * Asks the user to pick node properties. For each picked property and each module of the active
 * module set, it averages the correlation among the nodes that have that property and stores the
 * result as a module attribute. Each property name is registered as a supported attribute once all
 * modules have a value. The selection dialog is held in a field so that the background thread can
 * read the choice.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.expression.algo.CorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;

public class CalculateIntraPropertyCorrelations extends AbstractAction {

	SubsetAnalyzer _applic;
	CorrelationType _corrType;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	PropertySelectionDialog psd;
	
	public CalculateIntraPropertyCorrelations(SubsetAnalyzer sa, CorrelationType corrType) {
		super("Using " + corrType);
		_applic = sa;
		_corrType = corrType;
		super.putValue(SHORT_DESCRIPTION, 
			"Calculate the average correlation between the patterns within the selected properties " +
					"of the modules in the active module set");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		psd = new PropertySelectionDialog(_applic.getMainWindow(), 
				_applic.getActiveModuleSet().getAllNodeProperties());
		
		psd.setVisible(true);
		
		// Only a null selection stops the action; any number of properties is accepted.
		if(psd.getSelected() == null)
			return;
		
		
		Thread thread = new MyOperation();
		thread.start();
		
		_applic.getMainWindow().showProgressDialog("Computing correlations...", _applic.getActiveModuleSet().getProgressManager());		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
			CorrelationAnalysis ca = new SimpleCorrelationAnalysis(
					_applic.getMainMatrixData(), _corrType);
			ca.setTransformation(_applic.getTransformation());

			// Properties are handled one after another, and each one gets its own attribute across
			// all modules.
			for(String prop : psd.getSelected()) {
				
				// For example, property "P" gives the attribute "Average correlation within P".
				String attribName = "Average correlation within " + prop;
				
				for(Module is : _applic.getActiveModuleSet().getModules()) {
				
					Set<String> names = is.getNodeIdentifiersWithProperty(prop);
					
					float corr = ca.getAverageSimilarity(names);	
					
					is.setAttribute(attribName, corr);
				}
				
				// Registered only after every module has a value for this property.
				_applic.getActiveModuleSet().addSupportedAttribute(attribName);
			}
			
			_applic.getMainWindow().updateSupportedSubsetAttributes();
			_applic.getMainWindow().hideProgressDialog();
		}
	}	
}

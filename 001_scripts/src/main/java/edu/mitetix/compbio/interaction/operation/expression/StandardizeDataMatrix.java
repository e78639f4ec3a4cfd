/*
 * Rescales the patterns of the active dataset to mean 0 and standard deviation 1 on a background
 * thread, showing a progress message meanwhile. The dataset is looked up by name when the thread
 * runs, not when the action fires, and the thread hides the message when it finishes.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class StandardizeDataMatrix extends AbstractAction {

	SubsetAnalyzer _applic;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	
	public StandardizeDataMatrix(SubsetAnalyzer sa, ImageIcon icon) {
		super("Standardize (mean 0, std 1)",icon); 
		_applic = sa;
		super.putValue("ShortDescription", "Transforms all the patterns to zero mean and standard deviation of 1");    
	}

	
	public void actionPerformed(ActionEvent arg0) {
		Thread td = new MyOperation();
		td.start();
		
		// No progress manager is passed, so the dialog only shows a message until the worker hides
		// it.
		_applic.getMainWindow().showProgressDialog("Performing transformation...");
	}

	
	private class MyOperation extends Thread {
		public void run() {
			String dataName = _applic.getMainWindow().getActiveData();
			ExtendedDataMatrix data = _applic.getMatrixData(dataName);
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(data);
			// standardize returns nothing, so its result lands in the matrix handed to the
			// normalizer.
			mdn.standardize();
			
			_applic.getMainWindow().hideProgressDialog();
		}
	}

}

/*
 * Fills in the missing values of the active expression matrix with the estimation method chosen at
 * construction. For constant estimation it first asks for an integer constant, and for KNN it asks
 * for an integer k. The estimation then runs on a background thread while a progress dialog is
 * shown. The entered values are kept in fields that the thread passes to MissingValueEstimator.
 */
package edu.mitetix.compbio.interaction.operation.expression;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class EstimateMissingValues extends AbstractAction {

	SubsetAnalyzer _applic;
	MissingValueEstimator.EstimationMethod _estimMethod ;
	SimilaityClustering _simClust = new SimilaityClustering(2);
	/**
	 * -1 marks a value the user has not entered. A value stays in its field across clicks, so a
	 * later run keeps the last one entered.
	 */
	private int _const = -1;
	private int _k = -1;
	
	public EstimateMissingValues(SubsetAnalyzer sa, 
			MissingValueEstimator.EstimationMethod estimMethod) 
	{
		super(estimMethod.toString());
		_applic = sa;
		_estimMethod = estimMethod;
		super.putValue(SHORT_DESCRIPTION, 
			"Estimates the missing values in the expression matrix");
	}
	
	public void actionPerformed( ActionEvent ae ) {
		
		// Only the constant method asks for a constant; cancelling the input dialog returns null,
		// and then nothing starts.
		if(_estimMethod == MissingValueEstimator.EstimationMethod.CONST_ESTIMATION)
		{
			String str = JOptionPane.showInputDialog(_applic.getMainWindow(), 
					"Please specify the constant");
			if(str == null)
				return;
			// Non-integer input shows a message, and no estimation starts.
			try {
				_const = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Please enter an integer");
				return;
			}
		}
		
		// Only KNN asks for k; for example, entering "5" gives _k = 5, while "abc" shows the error
		// message and stops.
		if(_estimMethod == MissingValueEstimator.EstimationMethod.KNN)
		{
			String str = JOptionPane.showInputDialog(_applic.getMainWindow(), 
					"Please specify the k");
			if(str == null)
				return;
			try {
				_k = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(_applic.getMainWindow(), "Please enter an integer");
				return;
			}
		}
		
		
		Thread thread = new MyOperation();
		thread.start();
		
		// This form of the call is given no progress manager, unlike the other actions here.
		_applic.getMainWindow().showProgressDialog("Estimating missing values...");		
	}


	private class MyOperation extends Thread    {

		public void run() {
			
		      String dataName = _applic.getMainWindow().getActiveData();
		      ExtendedDataMatrix data = _applic.getMatrixData(dataName);
			
			MissingValueEstimator mve = new MissingValueEstimator(data);
			
			// Both parameters are passed whatever the method is; the one the method does not use
			// keeps its current or default value.
			mve.setK(_k);
			mve.setConstant(_const);
			
			// The estimator works on the data object returned for the active data name.
			mve.estimate(_estimMethod, false);
			
			
			_applic.getMainWindow().hideProgressDialog();
		}
	}	
}

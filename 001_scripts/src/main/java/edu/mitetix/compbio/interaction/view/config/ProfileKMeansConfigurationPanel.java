/*
 * Builds the form for a profile k-means run and creates the matching finder. Components are laid
 * out only when an expression matrix is available. getFinder passes just the spinner's k.
 * getMatrixData and getSimilarityAnalysis read the matrix and correlation combo boxes afresh on
 * each call, so they follow the current selection without needing an earlier getFinder call.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.interaction.finders.ProfileKMeansFinder;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ProfileKMeansConfigurationPanel extends AbstractConfigurationPanel 
{
	private JSpinner _txtK = null;
	private CorrelationTypeSelector _cmbCorrType = null;
	private MatrixDataSelector _cmbMatrix = null;
	
	public ProfileKMeansConfigurationPanel(SubsetAnalyzer applic) 
	{
		super(applic);
		// Otherwise no controls are created, and getFinder returns null before touching them.
		if (getFeasibilityError() == null)
			initParameterComponents();
	}

	@Override
	public String getFeasibilityError() 
	{
		if (_applic.getMainMatrixData() == null)
			return "No matrix data is available";
		return null;
	}

	@Override
	public void initParameterComponents() 
	{
		// k defaults to 15 and ranges from 1 to 1000.
		_txtK = new JSpinner(new SpinnerNumberModel(15, 1, 1000, 1));
		_cmbCorrType = new CorrelationTypeSelector();
		_cmbMatrix = new MatrixDataSelector();
		

		// Three rows, one for each labelled control added below.
		setLayout(new GridLayout(3, 2, 5, 5));

		JLabel lblK = new JLabel("k:");
		lblK.setForeground(Color.BLUE);

		addLabel("Expression matrix:" ,"The expression matrix analyzed");
		add(_cmbMatrix);
		
		addLabel("Number of clusters:" ,"The k parameter");
		add(_txtK);

		addLabel("Correlation type:", "The type of correlation used for calculating distances");
		add(_cmbCorrType);
	}

	@Override
	public ModuleFinder getFinder() 
	{
		if (getFeasibilityError() != null)
			return null;
		// The spinner's value is an Integer because its model was built from int arguments.
		return new ProfileKMeansFinder("Profile k-means", (Integer) _txtK.getValue());
	}

	@Override
	public SimilarityAnalysis getSimilarityAnalysis() 
	{
		// Built fresh on every call from the combo selections, so calls made before and after the
		// user changes the selection return analyses of different matrices.
		return new SimpleCorrelationAnalysis(_cmbMatrix.getSelectedMatrix(), _cmbCorrType.getSelectedType());
	}

	@Override
	public MatrixData getMatrixData() 
	{
		return _cmbMatrix.getSelectedMatrix();
	}
	
	public String toString()
	{
		return "Expression k-means";
	}

}

/*
 * Builds the configuration panel for finding co-clustered modules on an interaction map together
 * with an expression matrix. The constructor adds the matrix, cluster count and correlation
 * controls only when both inputs exist. getFinder filters the chosen matrix to genes found in the
 * network, stores it, prepares a similarity analysis on it and returns a HanischCombinedFinder for
 * the chosen number of clusters. getMatrixData and getSimilarityAnalysis return null until
 * getFinder has done that work.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.HanischCombinedFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;

import java.awt.GridLayout;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A class for a configuration panel for co-clustering module finding
 */
public class CoClusteringConfigurationPanel extends AbstractConfigurationPanel
{
	/** Spinner for the number of clusters */
	private JSpinner _txtK = null;
	
	private CorrelationTypeSelector _cmbCorrType = null;
		
	private MatrixDataSelector _cmbMatrix = null;
	
	/**
	 * Holds the filtered matrix from the last getFinder call.
	 */
	private MatrixData _data = null;
	
	/**
	 * Holds the correlation analysis over _data and is replaced on each getFinder call.
	 */
	private SimilarityAnalysis _simAna = null;
	
	/**
	 * Constructor
	 * 
	 * @param applic The application
	 */
	public CoClusteringConfigurationPanel(SubsetAnalyzer applic)
	{
		super(applic);
		if (getFeasibilityError() == null)
			initParameterComponents();
	}

	/**
	 * Returns null if the methods can be run on the application, 
	 * or returns a text indicating the error if not
	 * 
	 * @return Null if the method is applicable, text otherwise
	 */
	@Override
	public String getFeasibilityError()
	{
		// A null or empty set of loaded matrices fails before the interaction map is checked, and
		// a map with zero interactions counts as missing.
		if((_applic.getMatrixDatas() == null) || (_applic.getMatrixDatas().isEmpty()))
			return "No matrix data is available";
		if ((_applic.getInteractionMap() != null) && (_applic.getInteractionMap().sizeInteractions() != 0))
			return null;
		return "No interaction map is available";
	}
	
	/**
	 * Initializes the components for the parameters
	 */
	@Override
	public void initParameterComponents()
	{
		// Defaults to 15 clusters within the range 0 to 1000.
		this._txtK = new JSpinner(new SpinnerNumberModel(15, 0, 1000, 1));
		this._cmbCorrType = new CorrelationTypeSelector();
		this._cmbMatrix = new MatrixDataSelector();
		
		// Uses three rows, one for each label and control pair.
		setLayout(new GridLayout(3, 2, 5, 5));
		addLabel("Expression dataset:", "The expression matrix analyzed");
		add(_cmbMatrix);
		addLabel("Number of clusters:", "The number of clusters sought");
		add(_txtK);
		addLabel("Correlation coefficient:", "The correlation coefficient used to compute weights");
		add(_cmbCorrType);
	}
	
	@Override
	public MatrixData getMatrixData() {
		return _data;
	}
	
	@Override
	public ModuleFinder getFinder()
	{
		if(getFeasibilityError() != null)
			return null;
		
		// The spinner model holds integers, so the value casts to Integer.
		Integer num = (Integer)_txtK.getValue();
		
		MatrixData expData = _cmbMatrix.getSelectedMatrix();
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(expData.getDataType());
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(_applic.getInteractionMap().getIdentifiers());
		// Rows whose gene identifiers are absent from the interaction map are dropped.
		mdf.filter(expData, filtered);
		
		_data = filtered;
		
		// Only the dot product is given standardized data.
		if(_cmbCorrType.getSelectedType() == CorrelationType.DOT_PRODUCT)
		{
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(_data);
			mdn.standardize();
		}

		_simAna = new SimpleCorrelationAnalysis(_data, _cmbCorrType.getSelectedType());
		// The finder receives only the cluster count; the data and the similarity analysis stay on
		// this panel, reachable through getMatrixData and getSimilarityAnalysis.
		return new HanischCombinedFinder(num);
	}

	@Override
	public SimilarityAnalysis getSimilarityAnalysis()
	{
		return _simAna;
	}

	@Override
	public String toString()
	{
		return "Co-clustering";
	}
}

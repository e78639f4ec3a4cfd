/*
 * Builds the form for a case-versus-control t-test on a chosen expression matrix and turns it into
 * a TTestFinder. A sample-parameter combo drives two value combos, one for cases and one for
 * controls, through listeners that refill their models. checkParametersProperlySet rejects equal
 * case and control values. getFinder reads the threshold, ratio, correction and sample choices
 * into the finder. getMatrixData returns the matrix recorded by the last getFinder call, and
 * getSimilarityAnalysis always returns null.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.interaction.finders.TTestFinder;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TTestConfigurationPanel extends AbstractConfigurationPanel 
{
	private MatrixDataSelector _cmbMatrix = null;
	private MultipleTestingCorrectionSelector _cmbMTC = null;
	private JSpinner _thres = null;
	private BooleanSelector _cmbUseRatio = null;
	private JSpinner _minRatio = null;
	private JComboBox _cmbSerList = null;
	private JComboBox _cmbSerCase = null;
	private JComboBox _cmbSerControl = null;
	/**
	 * Recorded by getFinder; null before the first successful call.
	 */
	private MatrixData _data;
	
	public TTestConfigurationPanel(SubsetAnalyzer applic) 
	{
		super(applic);
		if (getFeasibilityError() == null)
			initParameterComponents();
	}

	@Override
	public String getFeasibilityError() 
	{
		// With no application there is nothing to check, so no error is reported.
		if (_applic == null)
			return null;
		if (_applic.getMainMatrixData() == null) 
			return "Expression data is not available";
		// At least one sample parameter accepted by getProperSampleParameters is required,
		// otherwise there is nothing to split into cases and controls.
		if (getProperSampleParameters(_applic.getMainMatrixData()).isEmpty())
			return "No sample parameters with at least 2 values are defined";
		return null;
	}
	
	/**
	 * These models are shared with the combo boxes below; the listeners refill them in place, so
	 * the combos show new entries without being replaced.
	 */
	protected SerListModel serListModel = null;
	protected SerValueModel ser1Model = null;
	protected SerValueModel ser2Model = null;

	@Override
	public void initParameterComponents() 
	{
		_cmbMatrix = new MatrixDataSelector();
		_cmbMTC = new MultipleTestingCorrectionSelector();
		// The p-value threshold defaults to 0.05 and ranges from 1e-10 to 1 in steps of 1e-10.
		_thres = new JSpinner(new SpinnerNumberModel(0.05, 0.0000000001, 1, 0.0000000001));
		// The ratio threshold defaults to 1.3 and ranges from 1 to 1000 in steps of 0.001.
		_minRatio = new JSpinner(new SpinnerNumberModel(1.3, 1, 1000,0.001));
		serListModel = new SerListModel(_cmbMatrix.getSelectedMatrix());
		_cmbSerList = new JComboBox<String>(serListModel);
		// The case and control lists start from the matrix's active sample parameter, each in its
		// own model so that the two selections are independent.
		ser1Model = new SerValueModel(_cmbMatrix.getSelectedMatrix(), _cmbMatrix.getSelectedMatrix().getActiveSeriesList());
		_cmbSerCase = new JComboBox<String>(ser1Model);
		ser2Model = new SerValueModel(_cmbMatrix.getSelectedMatrix(), _cmbMatrix.getSelectedMatrix().getActiveSeriesList());
		_cmbSerControl = new JComboBox<String>(ser2Model);
		_cmbUseRatio = new BooleanSelector();
		
		// Eight rows of two columns, matching the eight labelled controls.
		setLayout(new GridLayout(8, 2, 5, 5));
		
		// Changing the matrix refreshes only the sample-parameter list; the value lists are
		// refreshed by the parameter combo's own listener.
		_cmbMatrix.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				serListModel.updateValues(_cmbMatrix.getSelectedMatrix());
			}
		});
		
		// Selecting a parameter refills both value models from the currently selected matrix.
		_cmbSerList.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				ser1Model.updateValues(_cmbMatrix.getSelectedMatrix(), (String) _cmbSerList.getSelectedItem());
				ser2Model.updateValues(_cmbMatrix.getSelectedMatrix(), (String) _cmbSerList.getSelectedItem());
			}
		});

		addLabel("Expression dataset:" ,"The expression matrix data that is going to be analyzed");
		add(_cmbMatrix);
		
		addLabel("Sample parameter:" ,"The sample parameter used to distiguish cases and controls");
		add(_cmbSerList);
		
		addLabel("Control parameter value:" ,"The sample parameter value for control samples");
		add(_cmbSerControl);
		
		addLabel("Case parameter value:" ,"The sample parameter value for case samples");
		add(_cmbSerCase);
		
		addLabel("P-value threshold:", "Threshold above which differential expression will be considered significant");
		add(_thres);
		
		addLabel("Use ratio threshold:", "Specifies whether a ratio threshold can be used (valid only if there are no negative values");
		add(_cmbUseRatio);
		
		addLabel("Ratio threshold:", "Ratio between means which differential expression will be considered significant");
		add(_minRatio);

		addLabel("Multiple testing correction:", "Method for correcting multiple hypothesis testing");
		add(_cmbMTC);		
	}

	@Override
	public ModuleFinder getFinder() 
	{
		if (getFeasibilityError() != null)
			return null;
		_data = _cmbMatrix.getSelectedMatrix();
		// The casts go through Number, so the float conversion works for whatever numeric type the
		// spinner model returns.
		float sThres = ((Number) _thres.getValue()).floatValue();
		float sMinRatio = ((Number) _minRatio.getValue()).floatValue();
		MultipleTestingCorrection sMTC = _cmbMTC.getMultipleTestingCorrection();
		String sSerList = (String) _cmbSerList.getSelectedItem();
		String sSerCase = (String) _cmbSerCase.getSelectedItem();
		String sSerControl = (String) _cmbSerControl.getSelectedItem();

		// The matrix itself is not passed to the finder; callers get it separately through
		// getMatrixData.
		return new TTestFinder(sThres, sMTC, _cmbUseRatio.getSelected(), sMinRatio, sSerList, sSerCase, sSerControl);
	}

	@Override
	public MatrixData getMatrixData() 
	{
		return _data;
	}

	@Override
	public SimilarityAnalysis getSimilarityAnalysis() 
	{
		// No similarity analysis is built for this method, so callers always get null.
		return null;
	}

	/**
	 * Offers no correction, Bonferroni and FDR, with no correction initially selected as the first
	 * item.
	 */
	class MultipleTestingCorrectionSelector extends JComboBox
	{
		public MultipleTestingCorrectionSelector()
		{
			super(new MultipleTestingCorrection[] {
					MultipleTestingCorrection.NO_CORRECTION,
					MultipleTestingCorrection.BONFERRONI_CORRECTION,
					MultipleTestingCorrection.FDR });
		}

		public MultipleTestingCorrection getMultipleTestingCorrection() 
		{
			return (MultipleTestingCorrection) super.getSelectedItem();
		}
	}

	public String toString()
	{
		return "Expression t-test";
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.AbstractConfigurationPanel#checkParametersProperlySet()
	 */
	@Override
	public boolean checkParametersProperlySet() 
	{
		// Equal case and control values would put the same samples in both groups, so the user is
		// told and false is returned; otherwise the method returns true.
		if (_cmbSerCase.getSelectedItem().equals(_cmbSerControl.getSelectedItem()))
		{
			JOptionPane.showMessageDialog(this, "Please select two different sample parameter values for cases and controls");
			return false;
		}
		return true;
	}
}

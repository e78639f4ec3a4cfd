/*
 * Builds a Swing form for configuring a DEGAS search and turns its values into a finder. The
 * constructor creates the controls only when getFeasibilityError finds main expression data, a
 * sample parameter with at least two values, and a non-empty interaction map. Choosing a matrix
 * refreshes the sample-parameter list, and choosing a parameter refreshes both value lists.
 * getFinder filters the selected matrix to genes in the interaction map, collapses it by probe,
 * and asks the user to confirm the gene count. It then stores that matrix for getMatrixData and
 * packs the control values into a DegasFinder.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * This class presents configuration for DEGAS finder.
 */
public class DegasConfigurationPanel extends AbstractConfigurationPanel {

	private AlgorithmSelector _cmbAlgorithm = null;
	private DirectionSelector _cmbDirection = null;
	private JSpinner _startingPoints = null;
	private JSpinner _minK = null;
	private JSpinner _maxK = null;
	private JSpinner _stepK = null;
	private JSpinner _L = null;
	private JSpinner _randIters = null;

	private JSpinner _sig = null;
	private JSpinner _dysRatio = null;

	private JSpinner _moduleCount = null;
	private JSpinner _sizePValThres = null;
	
	private MatrixDataSelector _cmbMatrix = null;
	private JComboBox _cmbSerList = null;
	private JComboBox _cmbSer1 = null;
	private JComboBox _cmbSer2 = null;
	
	private MatrixData _data;
	
	/** Pointer to sample parameter model */
	protected SampleParamModel serListModel = null;
	/** Pointer to sample parameter value model */
	protected SampleParamValueModel ser1Model = null;
	/** Pointer to sample parameter value model */
	protected SampleParamValueModel ser2Model = null;
	
	/**
	 * Constructor that receives pointer to application.
	 * @param applic Pointer to the application
	 */
	public DegasConfigurationPanel(SubsetAnalyzer applic){
		super(applic);
		// When a feasibility error exists, no controls are built and every parameter field stays
		// null, so the panel shows nothing to edit.
		if (getFeasibilityError() == null)
				initParameterComponents();
	}
	
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.FinderConfigurationPanel#getFeasibilityError()
	 */
	@Override
	public String getFeasibilityError(){
		// With no application, there is nothing to check, so the panel reports itself as feasible.
		if (_applic == null)
			return null;
		if (_applic.getMainMatrixData() == null)
			return "Expression data is not available";
		// This runs after the null check above, so getProperSampleParameters always receives a
		// non-null matrix.
		if (getProperSampleParameters(_applic.getMainMatrixData()).isEmpty())
			return "No sample parameters with at least 2 values are defined";
		// The short-circuit test keeps sizeInteractions from being called on a null map.
		if(_applic.getInteractionMap() == null || 
				_applic.getInteractionMap().sizeInteractions() == 0)
			return "Interaction map is not available";
		return null;
	}
	
	@Override
	public void initParameterComponents(){
		_cmbAlgorithm = new AlgorithmSelector();
		_cmbDirection = new DirectionSelector(true);
		// SpinnerNumberModel takes (initial, minimum, maximum, step), so this spinner starts at 20
		// and accepts whole numbers from 1 to 1000.
		_startingPoints = new JSpinner(new SpinnerNumberModel(20, 1, 1000, 1));
		_minK = new JSpinner(new SpinnerNumberModel(10, 1, 1000, 1));		
		_maxK = new JSpinner(new SpinnerNumberModel(50, 1, 1000, 1));
		_stepK = new JSpinner(new SpinnerNumberModel(10, 1, 1000, 1));
		_L = new JSpinner(new SpinnerNumberModel(5, 1, 1000, 1));
		// Unlike the other integer spinners, this one accepts 0 randomizations, and its arrows
		// move in steps of 5.
		_randIters = new JSpinner(new SpinnerNumberModel(10, 0, 100000, 5));
		
		// The threshold starts at 0.05 and is limited to 1e-6 through 0.99, in steps of 1e-6.
		_sig = new JSpinner(new SpinnerNumberModel(0.05, 1e-6, 0.99, 1e-6));
		// The ratio starts at 1.3 and has a floor of 0, so any non-negative ratio up to 1000 can
		// be entered.
		_dysRatio = new JSpinner(new SpinnerNumberModel(1.3, 0, 1000, 1e-6));
		
		_cmbMatrix = new MatrixDataSelector();
		// All three sample models start from whichever matrix the selector shows first; the
		// listeners below keep them in sync afterwards.
		serListModel = new SampleParamModel(_cmbMatrix.getSelectedMatrix());
		ser1Model = new SampleParamValueModel(_cmbMatrix.getSelectedMatrix(), _cmbMatrix.getSelectedMatrix().getActiveSeriesList());	
		_cmbSer1 = new JComboBox(ser1Model);
		// Control and case values use two separate model instances, so each combo box keeps its
		// own selection over the same list of values.
		ser2Model = new SampleParamValueModel(_cmbMatrix.getSelectedMatrix(), _cmbMatrix.getSelectedMatrix().getActiveSeriesList());	
		_cmbSer2 = new JComboBox(ser2Model);

		
		_moduleCount = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		_sizePValThres = new JSpinner(new SpinnerNumberModel(0.05, 1e-5, 1, 1e-5));
		
		// The grid has 16 rows because exactly 16 label/control pairs are added below; adding a
		// parameter means raising this count.
		setLayout(new GridLayout(16, 2, 5, 5));
		
		_cmbMatrix.addActionListener(new ActionListener(){
			
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e){
				// Only the parameter list is reloaded here; the two value lists are refreshed by
				// the listener on _cmbSerList.
				serListModel.updateValues(_cmbMatrix.getSelectedMatrix());
			}
		});
		
		_cmbSerList = new JComboBox(serListModel);
		_cmbSerList.addActionListener(new ActionListener(){

			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent arg0) {
				// Both value models are reloaded from the same matrix and parameter, so the case
				// and control lists always offer the same values.
				ser1Model.updateValues(_cmbMatrix.getSelectedMatrix(), (String)_cmbSerList.getSelectedItem());
				ser2Model.updateValues(_cmbMatrix.getSelectedMatrix(), (String)_cmbSerList.getSelectedItem());
			}			
		});
		
		
		addLabel("Expression dataset:", "The expression matrix data that is going to be analyzed");
		add(_cmbMatrix);
		
		addLabel("Sample parameter:", "The sample parameter used to distiguish cases and controls");
		add(_cmbSerList);
		
		addLabel("Control parameter value:", "The sample parameter value for control samples");
		add(_cmbSer1);
		
		addLabel("Case parameter value:", "The sample parameter value for case samples");
		add(_cmbSer2);
		
		addLabel("Dysregulation direction:", "The direction of dysregulation (cases vs. controls) used in the analysis");
		add(_cmbDirection);
		
		addLabel("Dysregulation significance threshold:", "The signficance threshold used to specify a single gene as dysregulated in a sample");
		add(_sig);		
		
		addLabel("Dysregulation ratio:", "The minimal ratio between the expression value in the case sample and the average value in the control samples " +
				"to specify a single gene as dysregulated in a sample");
		add(_dysRatio);		
		
		addLabel("Optimization algorithm:", "The optimization algorithm used for finding Dysregulated Pathways");
		add(_cmbAlgorithm);
		
		addLabel("Starting points:", "The number of starting points attempted by the algorithm");
		add(_startingPoints);
		
		addLabel("Minimum tested k:", "The minimum value of the k parameter that is tested");
		add(_minK);
				
		addLabel("Maximum tested k:", "The maximum value of the k parameter that is tested");
		add(_maxK);

		addLabel("Tested k step:", "The steps in which different k parameters are tested");
		add(_stepK);

		addLabel("Random iterations for choosing k:", "The number of network randomizations used for choosing the k value");
		add(_randIters);
		
		addLabel("l parameter:", "The value of the l parameter (number of sample outliers)");
		add(_L);
						
		addLabel("Maximum number of modules:", "The maximum number of dysregulated pathways that is sought");
		add(_moduleCount);
		
		addLabel("Size p-value threshold for additional modules:", "P-value above which additional DPs will not be sought");
		add(_sizePValThres);
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.FinderConfigurationPanel#getFinder()
	 */
	@Override
	public ModuleFinder getFinder(){
		// Checking feasibility again means a caller gets null instead of a finder built on missing
		// data.
		if (getFeasibilityError() != null)
			return null;
		
		MatrixData expData = _cmbMatrix.getSelectedMatrix();
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(expData.getDataType());
		MatrixDataFilter mdf = new MatrixDataFilter();
		// The filter keeps only rows whose gene identifiers appear in the interaction map.
		mdf.setGeneIdFilter(_applic.getInteractionMap().getIdentifiers());
		mdf.filter(expData, filtered);
		
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		// Probes that share a gene are merged by averaging their profiles; the collapsed matrix
		// replaces the filtered one.
		filtered = matCollapse.collapse(filtered, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		
		// The message reports how many genes survived filtering and collapsing. Choosing Cancel or
		// closing the dialog returns null and leaves _data unchanged.
		int res = JOptionPane.showConfirmDialog(_applic.getMainWindow(), filtered.sizeProbes() + " genes have both network and expression data", 
				"DEGAS execution", JOptionPane.OK_CANCEL_OPTION);
		if (res != JOptionPane.OK_OPTION)
			return null;
		
		// _data is assigned only after the user confirms, so getMatrixData returns the matrix the
		// finder will use, or null if no search has been confirmed yet.
		_data = filtered;
		
		int sMinK = ((Number)_minK.getValue()).intValue();
		int sMaxK = ((Number)_maxK.getValue()).intValue();
		int sStepK = ((Number)_stepK.getValue()).intValue();
		int sRandIters = ((Number)_randIters.getValue()).intValue();
		int sL = ((Number)_L.getValue()).intValue();
		// Spinner values are read through Number so that the same code works whether the model
		// holds Integer or Double values.
		float sDysThres = ((Number) _sig.getValue()).floatValue();
		float sDysRatio = ((Number) _dysRatio.getValue()).floatValue();
		
		// The cast holds because AlgorithmSelector lists only DegasAlgorithm constants.
		DegasFinder.DegasAlgorithm sAlg = (DegasFinder.DegasAlgorithm) _cmbAlgorithm.getSelectedItem();
		DegasFinder.DysregulationDirection sDir = (DegasFinder.DysregulationDirection) _cmbDirection.getSelectedItem();
		String sSerList = (String)_cmbSerList.getSelectedItem();
		String sSer1 = (String)_cmbSer1.getSelectedItem();
		String sSer2 = (String)_cmbSer2.getSelectedItem();
		int sStartingPoints = ((Number)_startingPoints.getValue()).intValue();

		int sModuleCount = ((Number)_moduleCount.getValue()).intValue();
		float sSizePValueThres = ((Number)_sizePValThres.getValue()).floatValue();
		
		// Besides the user's choices, the finder receives fixed arguments that this panel does not
		// expose: 1, three false flags, null, an empty set, and REWIRE randomization.
		DegasFinder degas = new DegasFinder("DEGAS", sMinK, sMaxK, sStepK, sL, sRandIters, sDysThres, sDysRatio,
				sAlg, sStartingPoints, sDir, sSerList, sSer1, sSer2, sModuleCount, 1, sSizePValueThres,
				false, false, false, null, new HashSet<>(), DegasFinder.RandomizationAlgorithm.REWIRE);
	
		return degas;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.FinderConfigurationPanel#getMatrixData()
	 */
	@Override
	public MatrixData getMatrixData() {
		return _data;
	}

	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.FinderConfigurationPanel#getSimilarityAnalysis()
	 */
	@Override
	public SimilarityAnalysis getSimilarityAnalysis() {
		// This finder is configured without a similarity analysis.
		return null;
	}
	
	/**
	 * A class that presents the selector to choose the optimization algorithm for getting DP.
	 */
	class AlgorithmSelector extends JComboBox{

		/**
		 * Constructor that creates and initializes the algorithms for DP selection
		 */
		public AlgorithmSelector() {
			// Only these four algorithms are offered; the array-based JComboBox constructor
			// preselects the first one, CUSP.
			super(new DegasFinder.DegasAlgorithm[] { DegasFinder.DegasAlgorithm.CUSP,
					DegasFinder.DegasAlgorithm.CUSP_STAR, DegasFinder.DegasAlgorithm.EXTENDING_GREEDY,
					DegasFinder.DegasAlgorithm.CONNECTING_GREEDY });
		}
		
		/**
		 * Returns the optimization algorithm for DP selection.
		 * @return Optimization algorithm for DP selection
		 */
		public DegasFinder.DegasAlgorithm getDegasAlgorithm(){
			return (DegasFinder.DegasAlgorithm) super.getSelectedItem();
		}
	}
	
	@Override
	public String toString(){
		// This text names the panel wherever it is listed as a choice, for example in a combo box
		// of panels.
		return "DEGAS";
	}
	
	/* (non-Javadoc)
	 * @see edu.mitetix.compbio.interaction.view.config.FinderConfigurationPanel#checkParametersProperlySet()
	 */
	public boolean checkParametersProperlySet(){
		// The values are compared with equals. If case and control match, a message is shown and
		// false is returned, so the caller can keep the configuration open.
		if (_cmbSer1.getSelectedItem().equals(_cmbSer2.getSelectedItem())) {
			JOptionPane.showMessageDialog(this, "Please select two different sample parameter values for cases and controls");
			return false;
		}		
		return true;
	}
}

package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.algo.TTestAnalysis.Direction;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.RegulationPriorStrategy;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.SeedType;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.WeightingSchemeType;
import edu.mitetix.compbio.interaction.finders.CliParMatisseFinder;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.interaction.view.expression.FilterPatternsDialog;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Assisting component to generate an instance of an MATISSE-based module finder that utilizes differential expression data. 
 * 
 */
public class DEMatisseConfigurationPanel extends AbstractConfigurationPanel {
	
	/**
	 * Seed type configuration.
	 */
	protected SeedTypeSelector _cmbSeeds = null;
	
	/**
	 * Beta parameter for MATISSE's probabilitic model.
	 */
	protected JSpinner _txtBeta = null;

	/**
	 * Minimum size of the seeds.
	 */
	protected JSpinner _minSeedSize = null;
	
	/**
	 * Maximum size of the seeds.
	 */
	protected JSpinner _maxSeedSize = null;
	
	/**
	 * Minimum size of the output modules.
	 */
	protected JSpinner _minOutputSize = null;
	
	/**
	 * Maximum size of the output modules.
	 */
	protected JSpinner _maxOutputSize = null;
	
	/**
	 * Selectors for the sample parameter and its value.
	 */
	protected JComboBox _cmbSerList = null;
	protected JComboBox _cmbSerValue = null;
	/**
	 * Selector for the DataMatrix
	 */
	protected MatrixDataSelector _cmbMatrix = null;
	
	/**
	 * Selector for the correlation type
	 */
	protected CorrelationTypeSelector _cmbCorrType = null;

	protected MatrixData _data; //differential expression dataset


	
	protected SimilarityAnalysis _simAna;

	protected JButton _btnFilter;
	protected FilterPatternsDialog _filterPatterns;
	protected JComboBox _cmbNumerical;
	protected JSpinner _spnScaleFactor;
	protected JComboBox _cmbDirection;
	
	
	protected SampleParamModel serListModel = null;
	protected SampleParamValueModel serValueListModel = null;
	
	/**
	 * Constructor.
	 */
	public DEMatisseConfigurationPanel(SubsetAnalyzer applic) {
		// The controls are built only when the feasibility check passes. Otherwise they stay null
		// and getFinder returns null before touching them.
		super(applic);
		if (getFeasibilityError() == null) {
			initLayout();
			initParameterComponents();
		}
	}
	
	/**
	 * Creates the container layout for the components of this panel
	 */
	public void initLayout() {
		// Two columns: each row holds a label on the left and its control on the right, in the
		// order they are added below.
		setLayout(new java.awt.GridLayout(15, 2, 5, 5));
	}
	
	
	/**
	 * @return	The feasibility error specific to this finder type <code>null</code> for no error
	 */
	public String getFeasibilityError() {
		
		// An expression dataset loaded
		if (_applic.getMainMatrixData() == null || _applic.getMainMatrixData().sizeProbes() == 0)
			return "Expression data is not available";
		
		// An interaction map is required
		if (_applic.getInteractionMap() == null || _applic.getInteractionMap().sizeInteractions() == 0)
			return "Interaction map is not available";
		
		// At least one sample parameter with at least 2 values is required
		if (getProperSampleParameters(_applic.getMainMatrixData()).isEmpty()) return "No sample parameters with at least 2 values are defined";
				
		return null;
	}
	
	/**
	 * Selects appropriate front nodes for the interaction map. The default version does nothing.
	 */
	protected void selectFrontNodes(){}
	
	/**
	 * Creates the GUI parameter components
	 */
	@SuppressWarnings("unchecked")
	public void initParameterComponents() {
		
		_cmbSeeds = new SeedTypeSelector();
		// All arguments are doubles, so the value is a Double. The cast at the beta read depends
		// on that. Range 0.01 to 0.99, default 0.95.
		_txtBeta = new JSpinner(new SpinnerNumberModel(0.95, 0.01, 0.99, 0.01));
		_minSeedSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxSeedSize = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));
		_minOutputSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxOutputSize = new JSpinner(new SpinnerNumberModel(100, 0, 1000, 1));
		_cmbMatrix = new MatrixDataSelector();
		_cmbCorrType = new AbstractConfigurationPanel.CorrelationTypeSelector();
		
		//create a filter patterns dialog
		_btnFilter = new JButton("Select filter");
		// The dialog is created once per panel, so the chosen filter patterns persist across
		// getFinder calls.
		_filterPatterns = new FilterPatternsDialog(_applic.getMainWindow()); 
		_btnFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				_filterPatterns.setVisible(true);
			}
		});
		
		//create a combobox for numerical/logical parameter
		_cmbNumerical = new JComboBox(new Object[]{"Numerical parameter", "Logical parameter"});
		//create a spinner for balancing differential/co-expression
		_spnScaleFactor = new JSpinner(new SpinnerNumberModel(4.0, 0, 1000, 0.1)); 
		
		//create a combobox for direction of correlation with value 
		_cmbDirection = new JComboBox(new Object[]{"Positive correlation", "Negative correlation"});

	    /*Set up sample parameters list*/
	    serListModel = new SampleParamModel(_cmbMatrix.getSelectedMatrix());
	    // Values are first taken from the matrix selected at construction time. After that they
	    // are refreshed only when the sample parameter changes.
	    serValueListModel = new SampleParamValueModel(_cmbMatrix.getSelectedMatrix(),_cmbMatrix.getSelectedMatrix().getActiveSeriesList());
	    _cmbSerList = new JComboBox(serListModel);
	    _cmbSerList.addActionListener(new ActionListener(){
	    		public void actionPerformed(ActionEvent e) {
	    			serValueListModel.updateValues(_cmbMatrix.getSelectedMatrix(), (String) _cmbSerList.getSelectedItem());
	    		}
	    	});
	    _cmbSerValue = new JComboBox(serValueListModel);
	    // The first parameter type, "Numerical parameter", is selected initially, so the value
	    // selector starts disabled.
	    _cmbSerValue.setEnabled(false);
	    /*End of parameters Selector*/
	    
	    _cmbNumerical.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// This string must match the combo box item exactly. Renaming an item silently
				// changes the result, and the same holds for the comparisons in getFinder.
				_cmbSerValue.setEnabled(_cmbNumerical.getSelectedItem().equals("Logical parameter"));
			}
		});
	    

		
		addLabel("Expression dataset:", "The expression matrix analyzed");
		add(_cmbMatrix);
		
		addLabel("Sample parameter:", "The sample parameter used to distiguish cases and controls");
		add(_cmbSerList);
		
		addLabel("Parameter type:", "Is the studied sample parameter a numerical parameter or logical");
		add(_cmbNumerical);

		addLabel("Logical parameter value:", "The samples that have this parameter value will be compared with the other cells");
		add(_cmbSerValue);
		
		addLabel("Correlation with parameter:", "Whether the correlation between the expression values and the parameter should be positive or negative");
		add(_cmbDirection);

		addLabel("Front nodes:", "The criterion to select front nodes - genes whose expression patterns will be utilized by MATISSE");
		add(_btnFilter);

		addLabel("Seed strategy:", "The strategy used for finding seeds for the algorithm");
		add(_cmbSeeds);

		addLabel("Beta:", "Beta parameter for MATISSE's probabilitic model");
		add(_txtBeta);

		addLabel("Minimum seed size:", "Minimum size of the seeds used by MATISSE");
		add(_minSeedSize);

		addLabel("Maximum seed size:", "Maximum size of the seeds used by MATISSE");
		add(_maxSeedSize);

		addLabel("Minimum module size:", "Minimum size of the returned modules");
		add(_minOutputSize);

		addLabel("Maximum module size:", "Maximum size of the returned modules");
		add(_maxOutputSize);
		
		addLabel("Correlation coefficient:", "The correlation coefficient used for computing weights");
		add(_cmbCorrType);
		
		addLabel("Scale factor:", "The relative constribution of differential expression over co-expression (labmda parameter)");
		add(_spnScaleFactor);
	}
		
	
	/**
	 * Creates an appropriate instance of a module finder accoring to the given parameters in the panel. The returned finder should be
	 * ready for computation.
	 * @return	The newly created instance of the appropraite finder <code>null</code> if an error occurs
	 */
	public ModuleFinder getFinder() {
		
		if (getFeasibilityError() != null)
			return null;
		
		// Get the current expression data
		MatrixData expData = _cmbMatrix.getSelectedMatrix();
		
		// Keep only gene symbols present in the network
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(expData.getDataType());
		// Only probes whose gene identifier is a node of the interaction map are kept.
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(_applic.getInteractionMap().getIdentifiers());
		mdf.filter(expData, filtered);

		// Collapse the matrix by gene symbol
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		// Probes sharing a gene are averaged into a single profile. matchedWithNetwork therefore
		// counts genes after collapsing, not raw probes.
		filtered = matCollapse.collapse(filtered, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		int matchedWithNetwork = filtered.sizeProbes();
		
		// Filter the set of front nodes, based on the chosen patterns
		filtered = _filterPatterns.getFilterPatterns().processData(filtered);
		int matchedWithFrontNodeFilter = filtered.sizeProbes();
		
		// Ask the user to proceed
		int res = JOptionPane.showOptionDialog(_applic.getMainWindow(), 
											   "MATISSE with run with "+
											   matchedWithFrontNodeFilter+" front nodes ("+
											   matchedWithNetwork+" expression patterns matched to network nodes)", 
											   "Front nodes", 
											   JOptionPane.OK_CANCEL_OPTION, 
											   JOptionPane.INFORMATION_MESSAGE, 
											   null, null, null);
		// Anything other than OK aborts here.
		if (res != JOptionPane.OK_OPTION)
			return null;
		
		// Ensure that there are sufficiently many probes
		if (filtered.sizeProbes() < 5) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Unable to run MATISSE with less than five probes");
			return null;
		}
    
		// _data is replaced only after all checks have passed, so a cancelled or failed call
		// leaves the previous data in place.
		_data = filtered;
		
		// Compute the similarity matrix
		if (_cmbCorrType.getSelectedType() == CorrelationType.DOT_PRODUCT) {
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(_data);
			mdn.standardize();
		}
		_simAna = new SimpleCorrelationAnalysis(_data, _cmbCorrType.getSelectedType());
	

		// Choose a suitable name (used for result configuration later on)
		String name = "MatisseDenovo";
		
		// Parse the rest of the parameters
		SeedType seedMethod = _cmbSeeds.getSeedType();
		// The model holds Double values because its arguments are doubles. The size spinners are
		// read through Number, so they do not depend on the boxed type.
		float beta = ((Double)_txtBeta.getValue()).floatValue();
		int minSeed = ((Number)_minSeedSize.getValue()).intValue(); 
		int maxSeed = ((Number)_maxSeedSize.getValue()).intValue(); 
		int minOutput = ((Number)_minOutputSize.getValue()).intValue();
		int maxOutput = ((Number)_maxOutputSize.getValue()).intValue();
		
		//Additional params
	    String sSerList = (String) _cmbSerList.getSelectedItem();
		// The value is read even for a numerical parameter, where its selector is disabled.
		String sSerValue = (String) _cmbSerValue.getSelectedItem();
	    boolean numeric = _cmbNumerical.getSelectedItem().equals("Numerical parameter");
	    float scaleFactor = ((Number)_spnScaleFactor.getValue()).floatValue(); 
		boolean readEM = false;
		// The front nodes are the probe ids of the filtered, collapsed matrix.
		AbstractList<String> ids = _data.getProbeIds();
		String sDir = (String)_cmbDirection.getSelectedItem();
		// Any item other than "Positive correlation" maps to DOWN_REGULATED.
		Direction dir = sDir.equals("Positive correlation")? Direction.UP_REGULATED : Direction.DOWN_REGULATED;
		
		
		// Create the new custom MATISSE finder
		MatisseFinder matisse = new CliParMatisseFinder(
				name, ids, 
				WeightingSchemeType.SIMILARITY_WEIGHTS, 
				GreedyType.SUM_GREEDY, 
				0.0f, 
				RegulationPriorStrategy.DEGENERATE_PRIORS, 
				seedMethod, 
				true,
				sSerList,
				numeric,
				sSerValue,
				dir,
				scaleFactor);
		matisse.setReadWeights(false);
		matisse.setBetaMates(beta);
		matisse.setOutputSizeConstraints(minOutput, minOutput, maxOutput);
		matisse.setSeedSizeConstrains(minSeed, maxSeed);
		matisse.setReadEMData(readEM);
		
		return matisse;
	}

	/**
	 * Returns the underlying matrix data of this MATISSE flavor
	 * @return	The filtered matrix data 
	 */
	public MatrixData getMatrixData() {
		return _data;
	}

	/**
	 * Returns an appropriate similarity analysis tool for the underlying matrix data.
	 * @return	The correlation analysis object.
	 */
	public SimilarityAnalysis getSimilarityAnalysis() {
		return _simAna;
	}
	
	// ======================== Auxiliary Classes ============================
	
	/**
	 * Auxiliary class for selecting a seed type.
	 */
	class SeedTypeSelector extends JComboBox{
		public SeedTypeSelector() {
			super(new SeedType[] {
					SeedType.ALL_NEIS_SEEDS, 
					SeedType.BEST_NEIS_SEEDS, 
					SeedType.HEAVIEST_SUBGRAPH_SEEDS});
		}
		
		/**
		 * @return	The selected seed type
		 */
		public SeedType getSeedType() {
			return (SeedType)super.getSelectedItem();
		}
	}

	/**
	 * Auxiliary class for selecting a regulation prior strategy type.
	 */
	class RegTypeSelector extends JComboBox{
		public RegTypeSelector() {
			super(new RegulationPriorStrategy[] {
					RegulationPriorStrategy.DEGENERATE_PRIORS, 
					RegulationPriorStrategy.SMOOTH_VARIATION_PRIORS,
					RegulationPriorStrategy.SMOOTH_FOLD_PRIORS});
		}
		
		/**
		 * @return	The selected regulation prior strategy
		 */
		public RegulationPriorStrategy getRegType() {
			return (RegulationPriorStrategy)super.getSelectedItem();
		}
	}
	

	/**
	 * @return The string representation of this object - deMATISSE
	 */
	public String toString() {
		return "deMATISSE";
	}
}

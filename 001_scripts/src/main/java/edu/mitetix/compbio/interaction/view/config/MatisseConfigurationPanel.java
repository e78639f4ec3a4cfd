/*
 * Builds the Swing form for configuring a MATISSE run and turns its current settings into a
 * configured MatisseFinder. The constructor lays out the controls only when both an expression
 * matrix and an interaction map are available. getFinder first keeps the selected matrix's rows
 * for network genes and collapses them per probe. It then applies the front-node filter chosen in
 * the dialog, asks the user to confirm the resulting counts and builds the finder. The filtered
 * matrix and similarity analysis it stores are what getMatrixData and getSimilarityAnalysis
 * return, so both stay null until a getFinder call succeeds.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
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

public class MatisseConfigurationPanel extends AbstractConfigurationPanel 
{

	protected SeedTypeSelector _cmbSeeds = null;
	protected RegTypeSelector _cmbReg = null;
	protected JSpinner _txtBeta = null;
	protected JSpinner _minSeedSize = null;
	protected JSpinner _maxSeedSize = null;
	protected JSpinner _minOutputSize = null;
	protected JSpinner _maxOutputSize = null;
	
	protected MatrixDataSelector _cmbMatrix = null;
	protected CorrelationTypeSelector _cmbCorrType = null;
	/**
	 * Set only by a successful getFinder, together with _simAna; holds the filtered,
	 * probe-collapsed matrix, standardized when dot product is the chosen correlation.
	 */
	protected MatrixData _data;
	protected SimilarityAnalysis _simAna;

	public MatisseConfigurationPanel(SubsetAnalyzer applic) 
	{
		super(applic);
		// If the check fails, the panel is left empty and every control field stays null;
		// getFinder repeats the check so it never reaches them.
		if (getFeasibilityError() == null)
		{
			initLayout();
			initParameterComponents();
		}
	}
	
	public void initLayout()
	{
		// Ten rows of two columns, one row for each of the ten labelled controls added in
		// initParameterComponents.
		setLayout(new GridLayout(10, 2, 5, 5));
	}

	@Override
	public String getFeasibilityError() 
	{
		// Both inputs are needed because getFinder filters the expression matrix by the
		// interaction map's identifiers.
		if (_applic.getMainMatrixData() == null)
			return "Expression data is not available";
		if (_applic.getInteractionMap() == null)
			return "Interaction map is not available";

		return null;
	}
	
	/**
	 * The button only opens the dialog; the filter chosen there is read back in getFinder when the
	 * finder is built.
	 */
	protected JButton _btnFilter;
	protected FilterPatternsDialog _filterPatterns;
	
	protected void selectFrontNodes()
	{
		
	}
	
	public void initParameterComponents() 
	{
		_cmbSeeds = new SeedTypeSelector();
		_cmbReg = new RegTypeSelector();
		// Beta defaults to 0.95 and stays within 0.01 to 0.99 in steps of 0.01; the model holds
		// Double values, which getFinder casts back.
		_txtBeta = new JSpinner(new SpinnerNumberModel(0.95, 0.01, 0.99, 0.01));
		// The size spinners hold Integer values from 0 to 1000, defaulting to seeds of 5 to 50 and
		// modules of 5 to 100.
		_minSeedSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxSeedSize = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));
		_minOutputSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxOutputSize = new JSpinner(new SpinnerNumberModel(100, 0, 1000, 1));

		_cmbMatrix = new MatrixDataSelector();
		_cmbCorrType = new CorrelationTypeSelector();

		_btnFilter = new JButton("Select filter");
		// Built once with the main window as owner, so the same dialog and its chosen filter are
		// reused by every getFinder call.
		_filterPatterns = new FilterPatternsDialog(_applic.getMainWindow());
		_btnFilter.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent arg0) 
			{
				_filterPatterns.setVisible(true);
			}
		});

		addLabel("Expression dataset:", "The expression matrix analyzed");
		add(_cmbMatrix);

		addLabel("Front nodes:",
				"The criterion to select front nodes - genes whose expression patterns will be utilized by MATISSE");
		add(_btnFilter);

		addLabel("Seed strategy:", "The strategy used for finding seeds for the algorithm");
		add(_cmbSeeds);

		addLabel("P(R) strategy:", "The strategy used for calculating regulation priors");
		add(_cmbReg);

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
	}

	public ModuleFinder getFinder() 
	{
		if (getFeasibilityError() != null)
			return null;
		
		MatrixData expData = _cmbMatrix.getSelectedMatrix();
		// Rows whose gene ids appear in the interaction map are written into a fresh matrix of the
		// same data type.
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(expData.getDataType());
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(_applic.getInteractionMap().getIdentifiers());
		mdf.filter(expData, filtered);

		// Rows sharing a probe are merged by averaging their profiles; the probe count after this
		// step is the number of patterns matched to network nodes that is shown to the user.
		MatrixCollapsor matCollapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		filtered = matCollapse.collapse(filtered, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
		int matchedWithNetwork = filtered.sizeProbes();
		
		// The dialog's front-node filter narrows the rows further, and this count is the number of
		// front nodes that MATISSE will run on.
		filtered = _filterPatterns.getFilterPatterns().processData(filtered);
		int matchedWithFrontNodeFilter = filtered.sizeProbes();
		
		// Anything other than OK aborts, closing the dialog included.
		int res = JOptionPane.showOptionDialog(_applic.getMainWindow(), "MATISSE with run with "+matchedWithFrontNodeFilter+" front nodes ("+matchedWithNetwork+" expression patterns matched to network nodes)", "Front nodes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
		if (res != JOptionPane.OK_OPTION)
			return null;
		// Checked only after confirmation: for example, 300 matched patterns of which the filter
		// leaves 4 bring up this message, and null is returned.
		if (filtered.sizeProbes() < 5)
		{
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Unable to run MATISSE with less than five probes");
			return null;
		}
			
		// Stored only once all checks pass, so a cancelled or too-small run leaves the previous
		// _data and _simAna in place.
		_data = filtered;
		
		// For dot product, the normalizer is applied to _data before the correlation analysis is
		// built on it; other correlation types use the values as they are.
		if (_cmbCorrType.getSelectedType() == CorrelationType.DOT_PRODUCT)
		{
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(_data);
			mdn.standardize();
		}
		
		_simAna = new SimpleCorrelationAnalysis(_data, _cmbCorrType.getSelectedType());
		
		String name = "MatisseDenovo";
		BasicMatisseFinder.SeedType seedMethod = _cmbSeeds.getSeedType();
		BasicMatisseFinder.RegulationPriorStrategy regMethod = _cmbReg.getRegType();
		float beta = ((Double) _txtBeta.getValue()).floatValue();
		int minSeed = (Integer) _minSeedSize.getValue();
		int maxSeed = (Integer) _maxSeedSize.getValue();
		int minOutput = (Integer) _minOutputSize.getValue();
		int maxOutput = (Integer) _maxOutputSize.getValue();
		boolean readEM = false;

		// Initialize the finder
		AbstractList<String> ids = _data.getProbeIds();

		// Similarity weights and sum-greedy search are fixed; the seed and prior strategies come
		// from the combo boxes.
		MatisseFinder matisse = new MatisseFinder(name, ids,
				BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS, GreedyType.SUM_GREEDY,
				0.0F, regMethod, seedMethod, true);

		// Both read flags are set to false, and beta and the seed and module size limits come from
		// the spinners.
		matisse.setReadWeights(false);
		matisse.setBetaMates(beta);
		matisse.setOutputSizeConstraints(minOutput, minOutput, maxOutput);
		matisse.setSeedSizeConstrains(minSeed, maxSeed);
		matisse.setReadEMData(readEM);

		return matisse;
	}

	/**
	 * Null until getFinder succeeds; afterwards it is the matrix the finder's ids were taken from.
	 */
	public MatrixData getMatrixData() 
	{
		return _data;
	}

	public SimilarityAnalysis getSimilarityAnalysis() 
	{
		return _simAna;
	}

	/**
	 * Offers the three seed strategies, with ALL_NEIS_SEEDS initially selected as the first item.
	 */
	class SeedTypeSelector extends JComboBox 
	{
		public SeedTypeSelector() {
			super(new BasicMatisseFinder.SeedType[] { BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS,
					BasicMatisseFinder.SeedType.BEST_NEIS_SEEDS, BasicMatisseFinder.SeedType.HEAVIEST_SUBGRAPH_SEEDS });
		}

		public BasicMatisseFinder.SeedType getSeedType() 
		{
			return (BasicMatisseFinder.SeedType) super.getSelectedItem();
		}

	}

	/**
	 * Offers the three regulation-prior strategies, with DEGENERATE_PRIORS initially selected as
	 * the first item.
	 */
	class RegTypeSelector extends JComboBox 
	{
		public RegTypeSelector() 
		{
			super(new BasicMatisseFinder.RegulationPriorStrategy[] {
					BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
					BasicMatisseFinder.RegulationPriorStrategy.SMOOTH_VARIATION_PRIORS,
					BasicMatisseFinder.RegulationPriorStrategy.SMOOTH_FOLD_PRIORS });
		}

		public BasicMatisseFinder.RegulationPriorStrategy getRegType() 
		{
			return (BasicMatisseFinder.RegulationPriorStrategy) super.getSelectedItem();
		}
	}

	public String toString()
	{
		return "MATISSE";
	}
}

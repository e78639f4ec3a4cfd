/*
 * Builds the configuration panel for a CEZANNE module search, which needs expression data and an
 * interaction map carrying confidence values. The inherited panel supplies the matrix,
 * correlation, seed, regulation, size and front-node filter controls, and this class adds a
 * confidence threshold spinner. getFinder narrows the selected matrix to probes that are network
 * nodes, collapses it by probe and applies the front-node filter. It then asks the user to confirm
 * the resulting counts, records the data and similarity analysis, and builds a CezanneFinder with
 * log-transformed edge weights.
 */
package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.CezanneFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;

import java.awt.GridLayout;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A class handling configurations for placing modules where the
 * interactions include confidence values, using the CEZANNE algorithm
 */
public class CEZANNEConfigurationPanel extends MatisseConfigurationPanel
{
	/** A spinner for the confidence threshold */
	protected JSpinner _spnConfidence = null;
	
	/**
	 * Constructor
	 * 
	 * @param applic The application
	 */
	public CEZANNEConfigurationPanel(SubsetAnalyzer applic)
	{
		super(applic);
		
		// The spinner is created only when the method is applicable, so _spnConfidence stays null
		// otherwise; in that case getFinder returns before reading it.
		if (getFeasibilityError() == null)
			initSpecificComponents();
	}
	
	@Override
	public void initLayout()
	{
		setLayout(new GridLayout(11, 2, 5, 5));
	}
	
	@Override
	public String getFeasibilityError()
	{
		// The checks run in this order and the first missing input is reported; a non-null message
		// also makes getFinder return null.
		if (_applic.getMainMatrixData() == null)
			return "Expression data is not available";
		else if (_applic.getInteractionMap() == null)
			return "Interaction map is not available";
		else if (!_applic.getInteractionMap().isConfidenceAvailable())
			return "Interaction confidence values are not available";
		
		return null;
	}

	@Override
	protected void selectFrontNodes()
	{

	}
	
	public void initSpecificComponents()
	{
		// Defaults to 0.95 and is limited to the range 0 to 1 in steps of 0.0001.
		_spnConfidence = new JSpinner(new SpinnerNumberModel(0.95, 0.0, 1.0, 0.0001));
		addLabel("Confidence threshold:", "The threshold parameter for minimal connectivity for any two module parts");
		add(_spnConfidence);
	}

	@Override
	public String toString()
	{
		return "CEZANNE";
	}
	
	@Override
	public ModuleFinder getFinder()
	{
		if (getFeasibilityError() != null)
			return null;
		
		MatrixData expData = _cmbMatrix.getSelectedMatrix();
		ExtendedDataMatrix filtered = new ExtendedDataMatrix(expData.getDataType());
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.setGeneIdFilter(_applic.getInteractionMap().getIdentifiers());
		// Keeps only the expression rows whose gene identifiers appear in the interaction map,
		// writing them into a new matrix of the same data type.
		mdf.filter(expData, filtered);
		
		MatrixCollapsor matCollapse =  new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);		
		// Rows that share a probe are merged into one averaged profile.
		filtered = matCollapse.collapse(filtered, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);

		// The count after network matching and the count after the front-node filter are both
		// shown to the user, for example 800 matched patterns of which 120 pass the filter.
		int matchedWithNetwork = filtered.sizeProbes();
		filtered = _filterPatterns.getFilterPatterns().processData(filtered);
		int matchedWithFrontNodeFilter = filtered.sizeProbes();
		
		int res = JOptionPane.showOptionDialog(_applic.getMainWindow(), 
			"CEZANNE with run with " + matchedWithFrontNodeFilter + " front nodes ("+ matchedWithNetwork +" expression patterns matched to network nodes)", 
			"Front nodes", 
			JOptionPane.OK_CANCEL_OPTION, 
			JOptionPane.INFORMATION_MESSAGE, 
			null, null, null
		);
		
		// Anything other than OK aborts, closing the dialog included.
		if (res != JOptionPane.OK_OPTION)
			return null;
		
		// This check comes after the confirmation, so the user sees the count before being told
		// that the run is refused.
		if (filtered.sizeProbes() < 5)
		{
			JOptionPane.showMessageDialog(
				_applic.getMainWindow(), 
				"Unable to run CEZANNE with less than five probes");
			return null;
		}
		
		// _data is stored only after both checks pass, so a cancelled or refused run leaves the
		// earlier data and analysis in place.
		_data = filtered;
		
		// With the dot product the matrix is standardized first; the other correlation types use
		// it unchanged.
		if (_cmbCorrType.getSelectedType() == CorrelationType.DOT_PRODUCT)
		{
			MatrixDataNormalizer mdn = new MatrixDataNormalizer(_data);
			mdn.standardize();
		}

		_simAna = new SimpleCorrelationAnalysis(_data, _cmbCorrType.getSelectedType());
		
		String name = "CEZANNEDenovo";
		BasicMatisseFinder.SeedType seedMethod = _cmbSeeds.getSeedType();
		BasicMatisseFinder.RegulationPriorStrategy regMethod = _cmbReg.getRegType();
		float beta = ((Double)_txtBeta.getValue()).floatValue();
		int minSeed = (Integer)_minSeedSize.getValue();
		int maxSeed = (Integer)_maxSeedSize.getValue();
		int minOutput = (Integer)_minOutputSize.getValue();
		int maxOutput = (Integer)_maxOutputSize.getValue();
		// The value is read through Number because the spinner model was built from double values.
		float thres = ((Number)_spnConfidence.getValue()).floatValue();
		boolean readEM = false;
		
		AbstractList<String> ids = _data.getProbeIds();
		
		// Edge weight is -log(1 - confidence); edges without confidence get zero weight
		Map<Interaction,Double> edgeWeights = new HashMap<Interaction,Double>();
		// A confidence c becomes the weight -ln(1 - c), so higher confidence gives a larger
		// weight: c = 0.9 gives about 2.30 and c = 0.99 about 4.61. A NaN confidence counts as a
		// zero weight.
		for (Interaction e : _applic.getInteractionMap().getEdges())
		{
			if (!Float.isNaN(e.getConfidence()))
				edgeWeights.put(e, -Math.log(1.0f-e.getConfidence()));
			else
				edgeWeights.put(e, 0.0);
		}
		CezanneFinder matisse = new CezanneFinder(
			name,
			ids,
			BasicMatisseFinder.WeightingSchemeType.SIMILARITY_WEIGHTS,
			GreedyType.SUM_GREEDY,
			0.0f,
			regMethod,
			seedMethod,
			true,
			edgeWeights
		);
		// The threshold goes through the same transform so that it is compared in weight units;
		// the default of 0.95 gives about 3.00.
		matisse.setCutWeightThreshold(-Math.log(1.0f-thres));
		matisse.setReadWeights(false);
		matisse.setBetaMates(beta);
		matisse.setOutputSizeConstraints(minOutput, minOutput, maxOutput);
		matisse.setSeedSizeConstrains(minSeed, maxSeed);
		matisse.setReadEMData(readEM);
		
		return matisse;
	}
}

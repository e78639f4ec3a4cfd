package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.RegulationPriorStrategy;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.SeedType;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder.WeightingSchemeType;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.util.CollectionUtil;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Assisting component to generate an instance of an MATISSE-based module finder. 
 * 
 */
public class CustomMatisseConfigurationPanel extends AbstractConfigurationPanel {
	
	/**
	 * Seed type configuration.
	 */
	protected SeedTypeSelector _cmbSeeds = null;
	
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
	 * Push button for selecting the similarity matrix file.
	 */
	protected JButton _btnSelectMatrix = null;
	
	/**
	 * Similarity matrix file
	 */
	protected String _simMatFilename = null;
	
	/**
	 * User specified similarity matrix
	 */
	protected SimilarityMatrix<String> _simMat = null;
	
	/**
	 * Similarity analysis reference.
	 */
	protected SimilarityAnalysis _simAna = null;

	/**
	 * Constructor.
	 */
	public CustomMatisseConfigurationPanel(SubsetAnalyzer applic) {
		// The controls are built only when the feasibility check passes. Otherwise they stay null
		// and the panel stays empty, so anything touching them must check feasibility first.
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
		// Six rows of two cells: each row holds a label on the left and its control on the right,
		// in the order they are added below.
		setLayout(new java.awt.GridLayout(6, 2, 5, 5));
	}
	
	
	/**
	 * @return	The feasibility error specific to this finder type <code>null</code> for no error
	 */
	public String getFeasibilityError() {
		
		// An interaction map is required
		if (_applic.getInteractionMap() == null)
			return "Interaction map is not available";
		
		return null;
	}
	
	/**
	 * Creates the GUI parameter components
	 */
	public void initParameterComponents() {
		
		
		_cmbSeeds = new SeedTypeSelector();
		
		// The default, minimum, maximum and step are all ints, so the spinner holds Integer
		// values. The casts in getFinder depend on that. Example: default 5, range 0 to 1000, step
		// 1.
		_minSeedSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxSeedSize = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));
		_minOutputSize = new JSpinner(new SpinnerNumberModel(5, 0, 1000, 1));
		_maxOutputSize = new JSpinner(new SpinnerNumberModel(100, 0, 1000, 1));
		
		_btnSelectMatrix = new JButton("Select file");
		_btnSelectMatrix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser jfc = null;
				// When a file was chosen before, the chooser reopens at that path.
				if (_simMatFilename != null)
					jfc = new JFileChooser(_simMatFilename);
				else 
					jfc = new JFileChooser();
				int res = jfc.showOpenDialog(_applic.getMainWindow());
				if (res == JFileChooser.APPROVE_OPTION) {
					// Only an approved selection replaces the filename, so cancelling keeps the
					// earlier choice.
					_simMatFilename = jfc.getSelectedFile().getPath();
					System.out.println("Selected "+_simMatFilename);
				}
			}
		});
		
		
		addLabel("Seed strategy:", "The strategy used for finding seeds for the algorithm");
		add(_cmbSeeds);
		
		addLabel("Minimum seed size:", "Minimum size of the seeds used by MATISSE");
		add(_minSeedSize);

		addLabel("Maximum seed size:", "Maximum size of the seeds used by MATISSE");
		add(_maxSeedSize);

		addLabel("Minimum module size:", "Minimum size of the returned modules");
		add(_minOutputSize);

		addLabel("Maximum module size:", "Maximum size of the returned modules");
		add(_maxOutputSize);
		
		addLabel("Weight matrix file:", "The weight matrix file");
		add(_btnSelectMatrix);
	}
		
	
	/**
	 * Creates an appropriate instance of a module finder accoring to the given parameters in the panel. The returned finder should be
	 * ready for computation.
	 * @return	The newly created instance of the appropraite finder <code>null</code> if an error occurs
	 */
	public ModuleFinder getFinder() {
		
		// Repeated here because the controls are null when the panel was not feasible.
		if (getFeasibilityError() != null)
			return null;
		
		// Ensure that the similarity matrix filename has been provided
		if (_simMatFilename == null) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "No similarity matrix file was selected!");
			return null;
		}
		
		// Construct the similarity matrix
		try {
			// A fresh matrix is read on every call, so edits to the file are picked up. If reading
			// fails, _simMat keeps the new, partly read matrix and _simAna keeps its earlier
			// value.
			_simMat = new SimilarityMatrix<String>();
			_simMat.readTabDelimited(_simMatFilename);
		} catch (IOException exp) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Error reading similarity matrix: "+exp.getMessage());
			return null;
		}
		
		// Compute the front node set
		AbstractList<String> ids = new ArrayList<String>(CollectionUtil.getOverlap(
				_applic.getInteractionMap().getIdentifiers(), 
				_simMat.getObjects()));
		int matchedWithFrontNodeFilter = ids.size();
		
		// Ask the user to proceed
		int res = JOptionPane.showOptionDialog(_applic.getMainWindow(), 
				"MATISSE with run with "+
				matchedWithFrontNodeFilter+" front nodes", 
				"Front nodes", 
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.INFORMATION_MESSAGE, 
				null, null, null);
		// Anything other than OK aborts here.
		if (res != JOptionPane.OK_OPTION)
			return null;
		
		// Ensure that there are sufficiently many probes
		if (matchedWithFrontNodeFilter < 3) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(), "Unable to run MATISSE with less than five probes");
			return null;
		}

		

		// Choose a suitable name (used for result configuration later on)
		String name = "MatisseDenovo";
		
		// Parse the rest of the parameters
		SeedType seedMethod = _cmbSeeds.getSeedType();
		// The unboxing casts hold only while the spinner models are built from int arguments.
		int minSeed = (Integer)_minSeedSize.getValue(); 
		int maxSeed = (Integer)_maxSeedSize.getValue(); 
		int minOutput = (Integer)_minOutputSize.getValue();
		int maxOutput = (Integer)_maxOutputSize.getValue();
		
		// Create the new custom MATISSE finder
		MatisseFinder matisse = new MatisseFinder(
				name, ids, 
				WeightingSchemeType.PRESET_WEIGHTS, 
				GreedyType.SUM_GREEDY, 
				0.0f, 
				RegulationPriorStrategy.DEGENERATE_PRIORS, 
				seedMethod, 
				true);
		matisse.setReadWeights(false);
		matisse.setOutputSizeConstraints(minOutput, minOutput, maxOutput);
		matisse.setSeedSizeConstrains(minSeed, maxSeed);
		matisse.setReadEMData(false);
		
		// This is set only after every check has passed. Until the first successful call it is
		// null, and after a failed call it still holds the previous analysis.
		_simAna = new PrecompiledSimilarityAnalysis(_simMat);
		
		
		return matisse;
	}

	/**
	 * Returns the underlying matrix data of this MATISSE flavor. Currently, no matrix data is really used.
	 * @return	<code>null</code>
	 */
	public MatrixData getMatrixData() {
		return null;
	}

	/**
	 * Returns the similarity analysis built from the selected similarity matrix file.
	 * @return	The similarity analysis, <code>null</code> before a finder was created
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
			// The first entry is selected initially, so getSeedType never returns null for a fresh
			// selector.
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
	 * @return The string representation of this object - Custom MATISSE
	 */
	public String toString() {
		return "Custom MATISSE";
	}
}

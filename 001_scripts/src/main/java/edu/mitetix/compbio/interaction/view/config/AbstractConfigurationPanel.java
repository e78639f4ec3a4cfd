package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An abstract class for the configuration of a module finder method
 * dialog. Provides common utilities and basic functionality.
 */
public abstract class AbstractConfigurationPanel extends JPanel implements FinderConfigurationPanel
{
	/** The application the dialog runs on */
	protected SubsetAnalyzer _applic = null;
	
	/** A label for errors */
	private JLabel _lblError = null;

	/**
	 * Constructor
	 * 
	 * @param applic The application the dialog runs on
	 */
	public AbstractConfigurationPanel(SubsetAnalyzer applic)
	{
		// The base constructor calls getFeasibilityError, and the overrides read _applic, so it
		// must be assigned before that call.
		super();
		_applic = applic;
		
		// This call runs the subclass override before the subclass's own fields are initialized,
		// so overrides may rely only on _applic. Subclasses check the same result again to decide
		// whether to build their parameter components.
		String feasibilityError = getFeasibilityError();
		if (feasibilityError != null)
		{
			// The HTML wrapper lets the label break onto a second line at the BR tag.
			_lblError = new JLabel("<HTML><BODY>Method not applicable:<BR>" + feasibilityError);
			_lblError.setForeground(new Color(100,0,0));
			add(_lblError);
		}
	}
	
	@Override
	public MatrixData getMatrixData() {
		// Returns null by default. Panels that build a filtered matrix override this.
		return null;
	}
	
	/**
	 * Adds a left oriented label to the panel
	 * 
	 * @param text The text to show
	 * @param toolTip The label tool tip
	 */
	protected void addLabel(String text, String toolTip)
	{
		JLabel lblMinSize = new JLabel(text);
		lblMinSize.setForeground(Color.BLUE);
		lblMinSize.setToolTipText(toolTip);
		add(lblMinSize);
	}
	
	/**
	 * Initializes the components for the parameters
	 */
	protected abstract void initParameterComponents();
	
	/**
	 * A combo-box for selecting matrix data from those loaded
	 * in the application
	 */
	class MatrixDataSelector extends JComboBox
	{
		/**
		 * Constructor
		 */
		public MatrixDataSelector()
		{
			// With no application the list is empty. Otherwise the entries are the key names of
			// getMatrixDatas, in that map's iteration order.
			super(_applic == null ? new Vector<String>() : new Vector<String>(_applic.getMatrixDatas().keySet()));					
		}
		
		/**
		 * Returns the selected matrix data
		 * 
		 * @return Selected matrix data
		 */
		public ExtendedDataMatrix getSelectedMatrix()
		{
			// The selected item is one of the key names given to the constructor, and it is used
			// to look the matrix up again.
			return _applic.getMatrixData(((String)super.getSelectedItem()));
		}
	}

	/**
	 * A combo-box of correlation types (based on those implemented
	 * in the expression analysis module)
	 */
	class CorrelationTypeSelector extends JComboBox
	{
		/**
		 * Constructor
		 */
		public CorrelationTypeSelector()
		{
			// The first entry is selected by default, so DOT_PRODUCT is the default. Subclasses
			// standardize the data when it is chosen.
			super(new CorrelationType[] {
					CorrelationType.DOT_PRODUCT,
					CorrelationType.EUCLIDEAN_DISTANCE,
					CorrelationType.SPEARMAN_CORR,
					CorrelationType.PARTIAL_CORRELATION,
					CorrelationType.PEARSON_CORR_SUBS_BACKGROUND,
					CorrelationType.MASS_DISTANCE_NORMAL
			});
		}
		
		/**
		 * Returns the selected correlation type
		 * 
		 * @return The correlation type selected
		 */
		public CorrelationType getSelectedType()
		{
			return (CorrelationType)super.getSelectedItem();
		}
	}
	
	/**
	 * A boolean selector - yes or no
	 */
	class BooleanSelector extends JComboBox
	{
		/**
		 * Constructor
		 */
		public BooleanSelector()
		{
			// "No" comes first, so a new selector reads false.
			super(new String[] { "No", "Yes" });
		}
		
		/**
		 * Returns the value selected
		 * 
		 * @return The value selected
		 */
		public boolean getSelected()
		{
			// Compares against the display text, so these labels and the constructor array must
			// match.
			return ((String)super.getSelectedItem()).equals("Yes");
		}
	}
	
    @Override
	public boolean checkParametersProperlySet()
    {
    	// Accepts any input unless overridden.
    	return true;
    }

    /**
	 * For a given set of expression data, returns
	 * a list of proper probe series based on which
	 * partial correlations may be computed
	 * 
	 * @param expData The expression data
	 * @return List of series parameters
	 */
	public static SortedSet<String> getProperSampleParameters(ExtendedDataMatrix expData)
	{
		// A TreeSet keeps the returned names sorted and free of duplicates.
		SortedSet<String> out = new TreeSet<String>();
	
		for (String serParam : expData.getSeriesListNames())
		{
			HashSet<String> tempSet = new HashSet<String>(
				Arrays.asList(expData.getConditionSeriesList(serParam))
			);
			// Empty values do not count as a level. A series qualifies only if it has at least two
			// distinct non-empty values: {"a","a",""} is excluded, {"a","b",""} is kept.
			tempSet.remove("");
			if (tempSet.size() > 1)
				out.add(serParam);
		}
		
		return out;
	}

	/**
	 * A combo-box model for the series of an expression dataset
	 */
	class SerListModel extends DefaultComboBoxModel
	{
		/**
		 * Constructor
		 * 
		 * @param expData The expression data to create a 
		 * combo-box of series for
		 */
		public SerListModel(ExtendedDataMatrix expData)
		{
			updateValues(expData);
		}

		/**
		 * Updates the values of the model
		 * 
		 * @param expData The new expression data. Assumed not null.
		 */
		public void updateValues(ExtendedDataMatrix expData)
		{
			// Clearing first prevents the series of a previous dataset from mixing with the new
			// ones.
			removeAllElements();
			
			for (String ser : expData.getSeriesListNames())
			{
				addElement(ser);
			}
		}
	}

	/**
	 * A combo-box model for the values of a single series
	 */
	class SerValueModel extends DefaultComboBoxModel
	{
		/**
		 * Constructor
		 * 
		 * @param expData The expression data
		 * @param serList The selected series
		 */
		public SerValueModel(ExtendedDataMatrix expData, String serList)
		{
			updateValues(expData, serList);
		}

		/**
		 * Updates the values of the model
		 * 
		 * @param expData The new expression data. 
		 * @param serList The chosen series 
		 */
		public void updateValues(ExtendedDataMatrix expData, String serList)
		{
			removeAllElements();
			
			// A null series or a series with no value list leaves the model empty.
			if (serList == null)
				return;
			
			if (expData.getConditionSeriesList(serList) == null)
				return;
			
			// A TreeSet sorts the values and lists each distinct value once.
			TreeSet<String> vals = new TreeSet<String>();
			
			for (String val : expData.getConditionSeriesList(serList))
			{
				// Null is mapped to "" because a naturally ordered TreeSet throws
				// NullPointerException on null.
				if (val == null)
					vals.add("");
				else
					vals.add(val);
			}

			for (String val : vals)
				addElement(val);
		}
	}
}

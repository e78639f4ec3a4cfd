package edu.mitetix.compbio.interaction.view.config;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.finders.CastConnectivityFinder;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A class for a configuration panel for CAST module finding
 */
public class CASTConfigurationPanel extends AbstractConfigurationPanel
{
	/** Text field for CAST t */
	private JTextField _txtT = null;
	
	/** Text field for minimum cluster size */
	private JTextField _txtMinSize = null;
	/** Text field for minimum node degree */
	private JTextField _txtMinDegree = null;
	
	/**
	 * Constructor
	 * 
	 * @param applic The application
	 */
	public CASTConfigurationPanel(SubsetAnalyzer applic)
	{
		super(applic);
		// When infeasible, the panel shows only the error label added by the base constructor, and
		// the text fields stay null.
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
		// At least one interaction is required. The base constructor also calls this, so it may
		// read only _applic.
		if ((_applic.getInteractionMap() != null) && (_applic.getInteractionMap().sizeInteractions() != 0))
			return null;
		return "No interaction data is avaiable";
	}
	
	/**
	 * Initializes the components for the parameters
	 */
	@Override
	public void initParameterComponents()
	{
		_txtT = new JTextField("0.3");
		
		// Three rows by two columns hold the three label/field pairs. Adding a parameter means
		// raising the row count.
		setLayout(new GridLayout(3, 2, 5, 5));
		JLabel lblT = new JLabel("t:");
		lblT.setToolTipText("The threshould parameter of CAST clustering");
		lblT.setForeground(Color.BLUE);
		
		add(lblT);
		add(_txtT);
		
		JLabel lblMinSize = new JLabel("Minimum size:");
		lblMinSize.setToolTipText("The minimum size of a reported cluster");
		lblMinSize.setForeground(Color.BLUE);
		
		add(lblMinSize);
		_txtMinSize = new JTextField("5");
		add(_txtMinSize);
		
		JLabel lblMinDegree = new JLabel("Minimum degree:");
		lblMinDegree.setToolTipText("The minimum degree of nodes analyzed");
		lblMinDegree.setForeground(Color.BLUE);
		
		add(lblMinDegree);
		_txtMinDegree = new JTextField("3");
		add(_txtMinDegree);
	}

	/**
	 * Returns the value of the CAST t parameter
	 * 
	 * @return CAST t
	 */
	public float getT()
	{
		// Non-numeric text makes parseFloat throw NumberFormatException, and getFinder passes it
		// on to its caller. getMinSize and getMinDegree behave the same way.
		return Float.parseFloat(_txtT.getText());
	}

	/**
	 * Returns the minimum cluster size
	 * 
	 * @return Minimum cluster size
	 */
	public int getMinSize()
	{
		return Integer.parseInt(_txtMinSize.getText());
	}
	
	/**
	 * Returns the minimum node degree
	 * 
	 * @return Minimum node degree
	 */
	public int getMinDegree()
	{
		return Integer.parseInt(_txtMinDegree.getText());
	}
	
	@Override
	public ModuleFinder getFinder()
	{
		// Returns null when infeasible, since the text fields were never created.
		if (getFeasibilityError() != null)
			return null;
		
		return new CastConnectivityFinder(getT(), getMinSize(), getMinDegree());
	}

	@Override
	public SimilarityAnalysis getSimilarityAnalysis()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "CAST network clustering";
	}
}

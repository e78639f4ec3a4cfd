package edu.mitetix.compbio.metareg.prediction.config;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class MIParametersPanel extends JPanel implements ParametersPanel {
	/**
	 * The parameters to display.
	 */
	private MIParameters _params;
	
	private JLabel _lblGibbs;
	
	private JCheckBox _chkGibbs;
	
	private JLabel _lblModes;
	
	private JSpinner _spnModes;
	
	/**
	 * Instantiates a new MI parameters panel.
	 * 
	 * @param params
	 *            the parameters to display.
	 */
	public MIParametersPanel(MIParameters params) {
		// Keeps the given object itself, so applied settings reach every holder of that reference.
		_params = params;
		initComponents();
	}
	
	private void initComponents()
	{
		
	}
	
	@Override
	public void applySettings() {
		
	}

}

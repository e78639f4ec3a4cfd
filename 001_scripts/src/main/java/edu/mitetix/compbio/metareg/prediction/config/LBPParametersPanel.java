/*
 * Shows the LBP cross-validation flag as a labelled checkbox that starts from the current
 * parameter value; the flag is written back to the parameters only when applySettings is called,
 * so toggling the box alone changes nothing.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LBPParametersPanel extends JPanel implements ParametersPanel {
	/**
	 * The parameters to display.
	 */
	private LBPParameters _params;
	
	private JLabel _lblCV;
	
	private JCheckBox _chkCV;
	
	/**
	 * Instantiates a new LBP parameters panel.
	 * 
	 * @param params
	 *            the parameters to display.
	 */
	public LBPParametersPanel(LBPParameters params) {
		_params = params;
		initComponents();
	}
	
	private void initComponents()
	{
		// One row of two cells, label then checkbox, with 3-pixel gaps.
		setLayout(new GridLayout(1, 2, 3, 3));
		_lblCV = new JLabel("Cross Validate:");
		_lblCV.setForeground(Color.BLUE);
		add(_lblCV);
		_chkCV = new JCheckBox("", _params.getCrossValidate());
		add(_chkCV);
	}
	
	@Override
	public void applySettings() {
		// Copies the checkbox state every time, whether or not the user changed it.
		_params.setCrossValidate(_chkCV.isSelected());
		
	}

}

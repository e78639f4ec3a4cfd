package edu.mitetix.compbio.metareg.prediction.config;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class GibbsParametersPanel extends JPanel implements ParametersPanel {
	/**
	 * The parameters to display.
	 */
	private GibbsParameters _params;
	
	private JSpinner _txtN;
	
	private JSpinner _txtT;
	
	/**
	 * Instantiates a new GIBBS parameters panel.
	 * 
	 * @param params
	 *            the parameters to display.
	 */
	public GibbsParametersPanel(GibbsParameters params) {
		_params = params;
		// N accepts whole numbers from 0 to 10000 and T from 0 to the int maximum, in steps of 1.
		// The initial 0 is replaced from the parameters in initComponents.
		_txtN = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
		_txtT = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

		initComponents();
	}
	
	private void initComponents()
	{
		setLayout(new GridLayout(2, 2, 3, 3));
		JLabel lblGibbsN = new JLabel("Gibbs N:");
		lblGibbsN.setForeground(Color.BLUE);
		add(lblGibbsN);
		add(_txtN);
		
		JLabel lblGibbsT = new JLabel("Gibbs T:");
		lblGibbsT.setForeground(Color.BLUE);
		add(lblGibbsT);
		add(_txtT);
		
		setSize(280, 100);
		
		_txtN.setValue(new Integer(_params.getN()));
		_txtN.addInputMethodListener(new InputMethodListener() {
             public void caretPositionChanged(InputMethodEvent e){}

			@Override
			public void inputMethodTextChanged(InputMethodEvent event) 
			{
				// Pushes the spinner value into the parameters as soon as its text changes through
				// an input method, without waiting for applySettings.
				_params.setN((Integer)_txtN.getValue());
			}
        });
		
		_txtT.setValue(new Integer(_params.getT()));
		_txtT.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent e){}

			@Override
			public void inputMethodTextChanged(InputMethodEvent event) 
			{
				_params.setT((Integer)_txtT.getValue());
			}
       });
		
	}
	
	@Override
	public void applySettings() {
		// The casts hold because both spinner models are built from ints and hold Integers.
		// Setters are called only for values that differ.
		int newN = (Integer)_txtN.getValue();
		int newT = (Integer)_txtT.getValue();
		if(_params.getN() != newN)
			_params.setN(newN);
		if(_params.getT() != newT)
			_params.setT(newT);
		
	}

}

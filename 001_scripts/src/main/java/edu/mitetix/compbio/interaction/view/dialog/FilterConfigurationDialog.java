/*
 * Modal dialog that asks for an overlap threshold, from 0.0 to 1.0 in steps of 0.05 starting at
 * 0.7, and a decision attribute taken from the ModuleSet's extended supported attributes.
 * _threshold starts as NaN and is set only by the Done button, so after setVisible returns,
 * isSuccessful tells the caller whether Done was pressed before getThreshold and getAttribute are
 * read.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.ModuleSet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class FilterConfigurationDialog extends JDialog {
	private ModuleSet _sm = null;
	/**
	 * NaN marks that Done was never pressed; isSuccessful tests for it.
	 */
	private float _threshold = Float.NaN;
	private String _attrib = null;
	
	public FilterConfigurationDialog (Frame owner, ModuleSet sm) {
		super (owner, "Filter configuration", true);
		_sm = sm;
		initComponents ();
		pack();
		setLocation(400,200);
	}
	
	public boolean isSuccessful () {
		return !Float.isNaN(_threshold);
	}
	
	public float getThreshold () {
		return _threshold;
	}
	
	public String getAttribute () {
		return _attrib;
	}
	
	private void initComponents () {
		// Six components fill the 3x2 grid row by row: threshold label and spinner, attribute
		// label and combo, Done and Close.
		getContentPane().setLayout(new GridLayout(3,2));
		
		final JLabel lblOverlap = new JLabel ("Overlap threshold:"),
					lblAttrib = new JLabel("Decision attribute:");
		final JSpinner spnOverlap = new JSpinner(new SpinnerNumberModel(0.7, 0.0, 1.0, 0.05));
		// The attribute list is read once when the dialog is built, so later changes to the
		// ModuleSet are not shown.
		final JComboBox cmbAttrib = new JComboBox(_sm.getExtendedSupportedAttribs().toArray());
		
		JButton btnDone = new JButton(new AbstractAction ("", new ImageIcon(getClass().getResource("/images/Check.png"))) {
			public void actionPerformed(ActionEvent arg0) {
				// The spinner model is built from doubles, so its value is a Double; reading it as
				// a Number and taking floatValue turns 0.7 into 0.7f.
				_threshold = ((Number)spnOverlap.getValue()).floatValue();
				_attrib = (String)cmbAttrib.getSelectedItem();
				FilterConfigurationDialog.this.dispose();			
			}
		}),
		btnClose = new JButton(new AbstractAction ("", new ImageIcon(getClass().getResource("/images/Delete16.png"))) {
			public void actionPerformed(ActionEvent arg0) {
				FilterConfigurationDialog.this.dispose();
			}
		});
		
		btnDone.setMaximumSize(new Dimension(100, 40));
		btnClose.setMaximumSize(new Dimension(100, 40));
		
		add(lblOverlap);
		add(spnOverlap);
		
		add(lblAttrib);
		add(cmbAttrib);
		
		add(btnDone);
		add(btnClose);
	}

}

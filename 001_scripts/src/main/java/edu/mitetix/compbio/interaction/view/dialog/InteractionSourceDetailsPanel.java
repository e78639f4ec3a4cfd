/*
 * A form of six labelled text fields that mirrors the editable fields of an InteractionSource. The
 * constructor fills each field from the given source. updateSource copies all six texts back into
 * that same object. The panel never creates a new source, so edits become visible only through the
 * instance passed to the constructor, and only after updateSource is called.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.interaction.InteractionSource;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel to set details of an InteractionSource
 * 
 * 
 */
public class InteractionSourceDetailsPanel extends JPanel
{
	/**
	 * Parent frame
	 */
	Frame _owner = null;

	/**
	 * All fields
	 */
	JTextField _txtSource = new JTextField();
	JTextField _txtSourceID = new JTextField();
	JTextField _txtReference = new JTextField();
	JTextField _txtPMID = new JTextField();
	JTextField _txtMethod = new JTextField();
	JTextField _txtComment = new JTextField();

	/**
	 * Interaction source bean
	 */
	InteractionSource _defSource = null;

	/**
	 * defSource must be non-null, because initComponents calls its getters right away.
	 */
	public InteractionSourceDetailsPanel(Frame owner, InteractionSource defSource)
	{
		_owner = owner;
		_defSource = defSource;
		initComponents();
	}

	private void initComponents()
	{
		// Six rows of label/field pairs. Components fill the grid row by row, so each label must
		// be added directly before its field, and adding a field means raising the row count.
		setLayout(new GridLayout(6, 2));

		add(buildLabel("Method:", "The method used to determine the interaction"));
		// Each field starts with the source's current value, which fixes what Apply writes back
		// when the user changes nothing.
		_txtMethod.setText(_defSource.getMethod());
		add(_txtMethod);

		add(buildLabel("Reference:", "The citation of the paper describing the interaction"));
		_txtReference.setText(_defSource.getReference());
		add(_txtReference);

		add(buildLabel("Pubmed ID:", "The Pubmed ID of the paper describing the interaction"));
		_txtPMID.setText(_defSource.getPMID());
		add(_txtPMID);

		add(buildLabel("Source:", "The database where the interaction was taken from"));
		_txtSource.setText(_defSource.getSource());
		add(_txtSource);

		add(buildLabel("Source ID:", "The identifier of the interaction source in the source database"));
		_txtSourceID.setText(_defSource.getSourceID());
		add(_txtSourceID);

		add(buildLabel("Comment:", "Any additional text"));
		_txtComment.setText(_defSource.getComment());
		add(_txtComment);
	}

	/**
	 * Update the given source according to the text fields
	 */
	public void updateSource()
	{
		// All six setters run on every update, even for untouched fields. A cleared field stores
		// an empty string, because JTextField.getText returns "" rather than null.
		_defSource.setSource(_txtSource.getText());
		_defSource.setSourceID(_txtSourceID.getText());
		_defSource.setMethod(_txtMethod.getText());
		_defSource.setReference(_txtReference.getText());
		_defSource.setComment(_txtComment.getText());
		_defSource.setPMID(_txtPMID.getText());
	}

	/**
	 * Build a label according to some tool tip
	 * 
	 * @param text
	 * @param tooltip
	 * @return
	 */
	private JLabel buildLabel(String text, String tooltip)
	{
		// Blue text plus a tooltip is the shared look of every caption in the form.
		JLabel outLabel = new JLabel(text);
		outLabel.setForeground(Color.BLUE);
		outLabel.setToolTipText(tooltip);
		return (outLabel);
	}
}

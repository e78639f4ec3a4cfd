/*
 * Shows a red one-line summary of an interaction map, giving its interaction count and interactor
 * count. The constructor stores the map before building the label, because building the label
 * calls updateStatus, which reads the map.
 */
package edu.mitetix.compbio.interaction.forms;

import edu.mitetix.compbio.interaction.InteractionMap;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InteractionsMapDescPanel extends JPanel
{
	private JLabel _lblSummary;
	private InteractionMap _im;

	public InteractionsMapDescPanel(InteractionMap im)
	{
			_im = im;
			this.initComponents();
	}

	private void initComponents()
	{
			_lblSummary = new JLabel();
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.add(_lblSummary);
			_lblSummary.setForeground(new Color(200, 30, 30));
			_lblSummary.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			updateStatus();
	}

	/**
	 * Reads the counts from the map each time it is called. Nothing in this panel calls it again
	 * after construction, so the caller refreshes it once the map changes.
	 */
	public void updateStatus()
	{
			_lblSummary.setText(
					"" + _im.sizeInteractions() + " interactions between " +
							_im.sizeInteractors() + " interactors");
	}
}
